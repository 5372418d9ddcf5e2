/*
 * Plays one playlist with a single MediaPlayer at a time, on the main thread. Control arrives
 * through onStartCommand actions or through bound calls. playTrack builds a fresh player for each
 * track, and onPrepared, onCompletion and onError move the state on. Every state change passes
 * through setState, which broadcasts it. A PLAY for a playlist that is not in memory parks the
 * track in the pending fields and fires the manager's load intent; the manager's static hooks
 * later hand the playlist back through runningService.
 */
package net.obdevia.quranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. It plays the tracks of one playlist with MediaPlayer: an asset of the playlist's
 * folder, a local file, or a stream. Screens bind to it (action START) to read its state and hand
 * it their playlist, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. What it
 * does is told through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {

	/**
	 * Per track: Preparing after playTrack, then Playing or Paused after onPrepared. Stopped
	 * follows stop, an error, the end of the list or an empty playlist.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "net.example.quranmp3";
	private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + ".extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	private static final String EXTRA_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	private static final String ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * The running player, for the playlist managers' static hooks (null when none runs).
	 */
	private static AudioService runningService;

	/**
	 * Where the next prepared track starts, in ms. The screens write 0; SEEK_TO sets it.
	 */
	public int resumePosition;
	/**
	 * Who asked for playback: 0 the audio section, 2 the podcast section (PLAYER_TYPE extra).
	 */
	public int playerType;
	/**
	 * Index in the playlist of the track in the player, -1 for none.
	 */
	public int currentIndex = -1;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	/**
	 * A main-looper handler, so playlists delivered from the managers' threads change the fields
	 * on the same thread as the player callbacks and start commands.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Reported while no playlist is set. A playlist set later keeps its own mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. Position, duration and seeking depend on it
	 * because the player cannot answer them before preparation.
	 */
	private boolean prepared;
	/**
	 * streaming and playingFromCache are set fresh by setDataSource for each track. Both are false
	 * for an asset or a local file.
	 */
	private boolean streaming;
	private boolean playingFromCache;
	/**
	 * Start playing as soon as the track is prepared; a PAUSE while preparing clears it.
	 */
	private boolean active = true;
	/**
	 * Play the waiting track when its playlist arrives from the manager; screens clear it.
	 */
	private boolean autoPlay;
	/**
	 * Set by waitForPlaylist and cleared by clearPending. takePlaylist matches a delivered list
	 * against this id.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	/**
	 * Registered only while waiting for a playlist, and unregistered by clearPending.
	 */
	private BroadcastReceiver managerReceiver;

	public static void onPlaylistLoaded(final Playlist loaded) {
		deliverPlaylist(loaded);
	}

	public static void onPlaylistExpanded(final Playlist expanded) {
		deliverPlaylist(expanded);
	}

	/**
	 * The managers call from their worker thread; the running player takes the playlist on the
	 * main thread when it holds or waits for one with the same id.
	 */
	private static void deliverPlaylist(final Playlist newPlaylist) {
		final AudioService service = runningService;
		// A playlist without an id is dropped because takePlaylist matches by id. Nothing happens
		// when no service is running.
		if (service != null && newPlaylist != null && newPlaylist.id != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(newPlaylist);
				}
			});
		}
	}

	private void takePlaylist(Playlist newPlaylist) {
		// Example: pending id "p" with index 3 when "p" arrives clears the wait and sets the list.
		// With autoPlay still true it plays index 3; otherwise it only reports Stopped.
		if (newPlaylist.id.equals(pendingPlaylistId)) {
			int index = pendingTrackIndex;
			clearPending();
			setPlaylist(newPlaylist);
			if (autoPlay) {
				autoPlay = false;
				playTrack(index);
			} else {
				// A screen took over meanwhile
				setState(PlaybackState.Stopped);
			}
		} else if (playlist != null && newPlaylist.id.equals(playlist.id) && newPlaylist.size() > 0) {
			// The new copy keeps pointing at the track in the player. A copy without tracks is
			// not taken, or the player would lose its list
			if (currentItem != null) {
				// The track is found again by uri because the new copy may order its tracks
				// differently: one at index 2 before might now be at 5. When it is not found, the
				// old index stays.
				int index = newPlaylist.indexOfUri(currentItem.uri);
				if (index != -1) {
					newPlaylist.setCurrentIndex(index);
					currentIndex = index;
				}
			}
			// The new copy gets the current state, because setState only wrote to the old playlist
			// object.
			newPlaylist.playerState = state;
			setPlaylist(newPlaylist);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// The playlist's play order and repeat mode say where to go; past the end it stays
			if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the system does not recreate the service until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		clearPending();
		releasePlayer();
		// The check keeps a newer instance's registration when an older instance is destroyed
		// later.
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only the list changes; what plays goes on playing.
	 */
	public void setPlaylist(Playlist playlist) {
		// currentIndex and the new list's playerState are left as they are; takePlaylist sets them
		// itself before calling here.
		this.playlist = playlist;
	}

	/**
	 * The track in the player, or the empty item that matches no track.
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean isPlayingFromCache() {
		return playingFromCache;
	}

	/**
	 * A track is in the player (preparing, playing or paused).
	 */
	public boolean hasTrack() {
		return player != null;
	}

	public int getPlayerType() {
		return playerType;
	}

	/**
	 * Position in ms, -1 when unknown.
	 */
	public int getPosition() {
		// A player can exist while still preparing, so prepared is checked rather than player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length in ms, -1 when unknown.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Before preparation the position is kept for onPrepared. Example: seekTo(30000) while
	 * Preparing makes onPrepared seek to 30 s and then reset the value to 0.
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		} else {
			resumePosition = position;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private void play(Intent intent) {
		// An explicit PLAY always undoes a pause made while preparing, so the prepared track will
		// start.
		active = true;
		// Without the PLAYER_TYPE extra the previous type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 means no SEEK_TO extra; 0 is a valid seek to the start.
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		if (seekTo >= 0) {
			resumePosition = seekTo;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
		// The wait starts only when an id and a load intent are both given and the list in memory
		// has a different id. An id without a load intent falls through to the current list.
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.id))) {
			// The playlist is not here: its manager loads it and the hooks hand it over
			waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_MANAGER_PREFIX),
					intent.getStringExtra(EXTRA_TITLE), loadIntent);
			return;
		}
		if (playlist == null) {
			return;
		}
		// An invalid index falls back to the playlist's current index, else 0. Example: -1 with
		// current 4 gives 4; with current -1 it gives 0. On an empty playlist index 0 is invalid,
		// so playTrack reports Stopped.
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex())
					? playlist.getCurrentIndex() : 0;
		}
		// "Same track" needs an existing player, the same index and the same item by uri and
		// title. Anything else starts the track over.
		if (player != null && index == currentIndex && currentItem != null
				&& currentItem.isSameItem(playlist.getItem(index))) {
			// The same track goes on from where it is
			if (prepared) {
				if (seekTo >= 0) {
					player.seekTo(seekTo);
				}
				// Cleared because the track is already prepared; left set, it would apply to the
				// next track's preparation.
				resumePosition = 0;
				if (state == PlaybackState.Paused) {
					player.start();
					setState(PlaybackState.Playing);
				}
			} else if (state == PlaybackState.Paused) {
				// A track paused while preparing goes back to Preparing. active is already true,
				// so onPrepared will start it.
				setState(PlaybackState.Preparing);
			}
		} else {
			playTrack(index);
		}
	}

	private void waitForPlaylist(String playlistId, int index, String managerPrefix,
			String title, PendingIntent loadIntent) {
		// The old player and any earlier wait go first, so only one manager receiver is ever
		// registered.
		releasePlayer();
		clearPending();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		// takePlaylist plays the track only while this is still true. A screen that calls
		// setAutoPlay(false) meanwhile gets the list set with a Stopped state.
		autoPlay = true;
		if (managerPrefix != null) {
			// A playlist the manager cannot load ends the wait
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					clearPending();
					broadcastError();
				}
			};
			// For a prefix "x." the receiver hears "x.broadcast.PLAYLIST_NOT_LOADED" and
			// "x.broadcast.ERROR". The filter must list every category the broadcast carries,
			// hence DEFAULT.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		setNowPlayingText(title != null ? title : "");
		setState(PlaybackState.Preparing);
		try {
			// A canceled pending intent ends the wait at once with an error.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			clearPending();
			broadcastError();
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			// Set to null so that repeated calls do nothing.
			managerReceiver = null;
		}
	}

	private void playTrack(int index) {
		// Releasing first means an invalid index still leaves no old player behind.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlaybackState.Stopped);
			return;
		}
		// The playlist's own index moves too, so NEXT and PREVIOUS continue from this track.
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = playlist.getItem(index);
		Intent trackChanged = new Intent(TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcast(trackChanged);
		// An item with no title shows its uri instead.
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
				? currentItem.title : currentItem.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Listeners are attached before prepareAsync so that no prepared or error callback is
		// missed.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Preparing is broadcast before the data source is set. A failure right after then moves
		// on to Stopped through broadcastError.
		setState(PlaybackState.Preparing);
		try {
			setDataSource(player, currentItem);
			// prepareAsync returns at once; onPrepared or onError follows later on the main
			// thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			broadcastError();
		}
	}

	/**
	 * The one place where a track's data source is chosen: an asset of the playlist's folder, a
	 * local file, or else a stream (remote file or live stream).
	 */
	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
		playingFromCache = false;
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			// Example: folder "sura" and uri "001.mp3" open "sura/001.mp3". A null or empty folder
			// uses the uri as it stands.
			String path = (folder == null || "".equals(folder)) ? item.uri : folder + "/" + item.uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
			} finally {
				// The descriptor is closed once setDataSource returns, success or not; the player
				// no longer needs it.
				afd.close();
			}
		} else if (item.isLocal()) {
			mediaPlayer.setDataSource(item.uri);
		} else if (AudioCacheService.getDownloadedFile(item.uri) != null) {
			// A downloaded track plays from its file in the download cache instead of the network
			playingFromCache = true;
			mediaPlayer.setDataSource(AudioCacheService.getDownloadedFile(item.uri));
		} else {
			streaming = true;
			mediaPlayer.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Only positive positions seek, since 0 is where playback starts anyway.
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
		}
		resumePosition = 0;
		// With active false, after a PAUSE while preparing, the track stays prepared and Paused at
		// the resume position.
		if (active) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// ONE_TRACK plays the track again, ALL_TRACKS starts over after the last one, OFF stops there
		if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			// Stopping also clears resumePosition and any pending wait.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		releasePlayer();
		broadcastError();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		// The position is broadcast only once the seek has finished, so screens see the new
		// position.
		broadcastPosition();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// Pausing only acts from Playing or Preparing; Stopped and Paused ignore it.
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition();
		} else if (state == PlaybackState.Preparing) {
			// The player keeps preparing; onPrepared then sees active false and stays Paused.
			active = false;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		clearPending();
		releasePlayer();
		// currentItem and currentIndex are kept, so later state broadcasts still name the last
		// track.
		resumePosition = 0;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is reset even when there was no player.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored onto the playlist so screens reading the playlist see it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(STATE_CHANGED);
		intent.putExtra(PREFIX + ".extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Before any track has played, the item is null.
		intent.putExtra(PREFIX + ".extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = new Intent(POSITION_CHANGED);
		// -1 is sent when the player is not prepared.
		intent.putExtra(PREFIX + ".extra.SEEK_POSITION", getPosition());
		intent.putExtra(PREFIX + ".extra.FILE", currentItem != null ? currentItem.uri : null);
		broadcast(intent);
	}

	/**
	 * The track cannot be played: the player stops and the screens show the message.
	 */
	private void broadcastError() {
		// The Stopped state is broadcast before the ERROR, so receivers see the state first.
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(ERROR);
		intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play, nowPlayingText));
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, matching receivers whose filters list it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
