/*
 * Shows one podcast episode, the item at trackIndex in a shared playlist, and drives its playback
 * and download through two bound services: the audio playback service and the audio cache service.
 * onStart picks the playlist, loads the track, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds and unregisters, so the service fields are
 * only set between those calls and must be null-checked everywhere else. Buttons and menus call a
 * bound service directly, or send an Intent through startService when it is not bound. Service
 * broadcasts come back through the receivers, which update the seek bar, buttons, status text and
 * menu items only when the broadcast concerns the episode on screen.
 */
package net.obdevia.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.obdevia.quranmp3.AudioService.PlaybackState;

/**
 * Episode detail activity. Seek positions are in milliseconds and are stored per episode URI in
 * the cache service, so a position survives leaving and reopening the screen.
 */
public class Podcast37094_Episode
	extends
		AndromoActivity
{
	@Override
	protected String getActivityTitleForAnalytics ()
	{
		// Analytics uses the same title string as the toolbar.
		return getString (R.string.Podcast37094_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Podcast Episode";
	}

	/**
	 * Index into playlist of the episode shown, or -1 before any track is loaded. loadTrack
	 * changes it only when the playlist has an item at the new index. It is written to the saved
	 * state under "Track" and read back in onCreate.
	 */
	private int                       trackIndex                      = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean                   shareEnabled                    = false;
	/**
	 * Play mode used by the play button and the context menu's Play entry. Every onStart replaces
	 * it with the default mode from the podcast preferences.
	 */
	private PlayerType                playerType                      = PlayerType.STREAM;

	//
	// Static members
	//

	private static AndromoActivity.ActivityHelper
											  activityHelper                  = new AndromoActivity.ActivityHelper ();
	/**
	 * Gates all download entries. When false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu adds neither "download and play" nor "download".
	 */
	private static boolean            downloadEnabled;

	/**
	 * Item ids for the context menu built in onCreateContextMenu and handled in
	 * onContextItemSelected. They only have to differ from each other inside that menu.
	 */
	private static final int          MENU_PLAY_AND_DOWNLOAD          = 11;
	private static final int          MENU_DOWNLOAD                   = 12;
	private static final int          MENU_CANCEL_DOWNLOAD            = 13;
	private static final int          MENU_STREAM                     = 14;
	private static final int          MENU_PLAY                       = 15;
	private static final int          MENU_PAUSE                      = 16;
	private static final int          MENU_STOP                       = 17;
	private static final int          MENU_REWIND                     = 18;
	private static final int          MENU_DELETE_CACHE               = 19;

	/**
	 * Created while the activity is being constructed, so its posts run on that thread's looper.
	 * It is used only to restore the status text some time after a cached file is deleted.
	 */
	private final Handler             handler                         = new Handler ();

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop. Any code outside the
	 * connection callback must test it for null.
	 */
	private AudioService              audioService;
	/**
	 * True only after the connection delivered a non-null service. If the service reference is
	 * null, the flag stays false while audioBindRequested stays true.
	 */
	private boolean                   audioBound;
	/**
	 * Tint for the play and pause icons and for the time, status, track and date texts. applyColor
	 * replaces this starting value with the theme color or the toolbar swatch color.
	 */
	private int                       accentColor                     = 0xdfffffff;
	private int                       toolbarColor;
	private Playlist                  playlist;
	/**
	 * Set when bindService is called and cleared only in onStop. It stops onStart from binding a
	 * second time while a connection is still pending, and it makes onStop unbind even when the
	 * connection never arrived.
	 */
	private boolean                   audioBindRequested;

	/**
	 * Cache service, set in cacheConnection. When it is null, cache actions fall back to
	 * startService intents. Menu and status updates that depend on it skip their work, or hide the
	 * download items.
	 */
	private AudioCacheService         audioCache;
	private boolean                   cacheBound;
	private boolean                   cacheBindRequested;
	/**
	 * All three receivers listen on this in-process broadcast manager, so only broadcasts sent
	 * inside the app reach them. Each receiver is registered in onStart and unregistered and
	 * nulled in onStop. The null checks in onStart keep any receiver from being registered twice.
	 */
	private LocalBroadcastManager     localBroadcast;
	private AudioServiceReceiver      audioReceiver;
	private FileDownloaderReceiver    downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists. updateGoToTrackItem,
	 * updateDownloadMenu and onPrepareOptionsMenu check them before use.
	 */
	private MenuItem                  goToTrackItem;
	private MenuItem                  downloadItem;
	private MenuItem                  cancelDownloadItem;
	private MenuItem                  deleteItem;

	/**
	 * Looked up lazily and set back to null in onStop. Later users look it up again.
	 */
	private TextView                  statusText;
	private ProgressBar               downloadProgress;

	/**
	 * onStop also clears this field. Because progressUpdater stops rescheduling when it is null,
	 * clearing it ends the once-a-second position loop. updateSeekBar always looks the view up
	 * again.
	 */
	private SeekBar                   seekBar;
	private TextView                  currentTimeText;
	private TextView                  totalTimeText;
	/**
	 * Visibility that the blink runnable applies on its next call. It flips on each call, so the
	 * current-time text alternates between visible and invisible.
	 */
	private boolean                   timeTextVisible;
	private ImageButton               playButton;
	private ImageButton               pauseButton;
	private View                      buttonsView;
	/**
	 * One instance of each listener, reused. setPlayButtonState swaps which one handles clicks on
	 * the buttons container.
	 */
	private final PlayClickListener   playListener              = new PlayClickListener ();
	private final PauseClickListener  pauseListener             = new PauseClickListener ();

	/**
	 * Each call of this runnable toggles the current-time text, so the position display blinks
	 * while the controller keeps calling it. The runnable does nothing until setCurrentTime has
	 * looked the view up.
	 */
	private BlinkController          blinker                         = new BlinkController (new Runnable ()
																												{
																													@Override
																													public void run ()
																													{
																														if (currentTimeText != null)
																														{
																															currentTimeText
																																	.setVisibility (timeTextVisible ? View.VISIBLE
																																			: View.INVISIBLE);
																															timeTextVisible = !timeTextVisible;
																														}
																													}
																												});

	//
	// Service connections and receivers
	//

	private ServiceConnection         audioConnection             = new ServiceConnection ()
																												{
																													@Override
																													public void onServiceConnected (
																															ComponentName className,
																															IBinder serviceBinder)
																													{
																														// The binder holds a reference to the service. If
																														// get() returns null, the method returns with
																														// audioBound still false; audioBindRequested stays
																														// set, so onStop still unbinds.
																														audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get ();
																														if (audioService == null)
																															return;

																														audioBound = true;
																														updateSeekBar ();

																														// Update playlist from
																														// service state if possible
																														if (playlist != null)
																														{
																															Playlist servicePlaylist = audioService
																																	.getPlaylist ();
																															if (servicePlaylist == null ||
																																	servicePlaylist
																																			.size () == 0)
																															{
																																audioService
																																		.setPlaylist (playlist);
																																audioService.playerType = 2;
																															} else
																															{
																																if (playlist
																																		.isSameList (servicePlaylist))
																																	playlist = servicePlaylist;
																																else if (servicePlaylist.playerState != PlaybackState.Preparing &&
																																		servicePlaylist.playerState != PlaybackState.Playing &&
																																		servicePlaylist.playerState != PlaybackState.Paused)
																																{
																																	audioService
																																			.setPlaylist (playlist);
																																	audioService.playerType = 2;
																																}
																															}
																															// Lets onPrepareOptionsMenu recompute the
																															// go-to-track item now that the playlist may have
																															// changed.
																															supportInvalidateOptionsMenu ();

																															// If the service is paused on the episode shown, the
																															// time display stops blinking and stays steady.
																															if (audioService != null &&
																																	playlist !=
																																		 null &&
																																	playlist.getCurrentIndex () == trackIndex &&
																																	audioService.getState () == PlaybackState.Paused)
																															{
																																AudioItem audioItem = playlist
																																		.getCurrentItem ();
																																if (audioItem != null &&
																																		audioItem.isSameItem (audioService.getCurrentItem ()))
																																{
																																	stopBlinking ();
																																}
																															}
																														} else
																														{
																															// With no playlist of its own, the activity adopts
																															// the service's list, but only if player type 2 set
																															// it. Its recorded class name must also equal this
																															// activity's class name or be a fragment of it. The
																															// activity then shows the service's current track.
																															Playlist servicePlaylist = audioService
																																	.getPlaylist ();
																															if (servicePlaylist != null &&
																																	servicePlaylist.size () > 0 &&
																																	audioService.getPlayerType () == 2)
																															{
																																String episodeClassName = Podcast37094_Episode.this
																																		.getClass ()
																																		.getName ();
																																if (episodeClassName
																																		.equals (servicePlaylist.className) ||
																																		episodeClassName
																																				.contains (servicePlaylist.classNameFragment))
																																{
																																	playlist = servicePlaylist;
																																	loadTrack (playlist.getCurrentIndex ());
																																}
																															}
																														}
																													}

																													@Override
																													public void onServiceDisconnected (
																															ComponentName className)
																													{
																														// Only the fields are cleared here. The bind is
																														// still counted as requested, and onStop unbinds it.
																														audioBound = false;
																														audioService = null;
																													}
																												};

	private ServiceConnection         cacheConnection             = new ServiceConnection ()
																												{
																													@Override
																													public void onServiceConnected (
																															ComponentName className,
																															IBinder serviceBinder)
																													{
																														// cacheBound is set even when the reference is null.
																														// onStop then still unbinds, and menu code sees a
																														// null audioCache and hides the download items.
																														audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get ();
																														cacheBound = true;
																														if (audioCache != null)
																														{
																															// Selects the shared cache file and then merges this
																															// podcast's cache file into it. onStart makes the
																															// same two calls, in the same order, when the cache
																															// is already bound.
																															audioCache.selectFile ("audio_cache.dat");
																															audioCache.mergeFile (CACHE_NAME);

																															if (playlist != null)
																															{
																																AudioItem audioItem = playlist
																																		.getItem (trackIndex);
																																if (audioItem != null)
																																{
																																	// The saved position is restored only when the
																																	// service is not on this track. When it is,
																																	// updateSeekBar and progressUpdater show the live
																																	// position, and a stored value would overwrite it.
																																	updateStatusFor (audioItem.uri);

																																	boolean matchesCurrentTrack = audioService != null &&
																																			playlist
																																					.isSameList (audioService.getPlaylist ()) &&
																																			audioService.currentIndex == trackIndex;
																																	if (!matchesCurrentTrack)
																																	{
																																		restoreProgress (audioItem.uri);
																																	}
																																}

																																// The menu visibility depends on the cache, which
																																// was unavailable until this point.
																																updateDownloadMenu ();
																															}
																														}
																													}

																													@Override
																													public void onServiceDisconnected (
																															ComponentName className)
																													{
																														cacheBound = false;
																														audioCache = null;
																													}
																												};

	/**
	 * Refreshes the seek bar and current time once a second by posting itself again on the seek
	 * bar. The loop stops when playback pauses, when the service goes away, or when onStop clears
	 * seekBar.
	 */
	private Runnable                  progressUpdater             = new Runnable ()
																												{
																													public void run ()
																													{
																														if (seekBar != null && audioService != null &&
																																(audioService.isPlaying () || audioService.isPaused ()))
																														{
																															// The loop keeps running while the service plays
																															// another track, but it only writes positions for
																															// the episode shown. A position of 0 or less shows
																															// as 0 and "0:00".
																															boolean matchesCurrentTrack = playlist != null &&
																																	playlist.isSameList (audioService.getPlaylist ()) &&
																																	audioService.currentIndex == trackIndex;

																															if (matchesCurrentTrack)
																															{
																																int currentPosition = audioService.getPosition ();
																																if (currentPosition > 0)
																																{
																																	seekBar.setProgress (currentPosition);
																																	setCurrentTime (TimeFormatter
																																			.formatTime (currentPosition));
																																} else
																																{
																																	seekBar.setProgress (0);
																																	setCurrentTime ("0:00");
																																}
																															}

																															if (audioService.isPlaying ())
																																seekBar.postDelayed (progressUpdater,
																																		1000);
																														}
																													}
																												};

	/**
	 * startService keeps the service running after the bind is released. The method binds only
	 * when not yet bound. If already bound, the connection callback will not run again, so the
	 * seek bar is refreshed here.
	 */
	private void startAudioService (Intent intent)
	{
		startService (intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar ();
	}

	/**
	 * Adds an entry only if the menu has no item with that id yet, so the same id is never listed
	 * twice.
	 */
	private static void addMenuItem (ContextMenu contextMenu,
																	 int id,
																	 int title)
	{
		if (contextMenu.findItem (id) == null)
			contextMenu.add (0, id, 0, title);
	}

	@Override
	protected void setContentView ()
	{
		// The episode layout includes the music_controls stub that onCreate inflates.
		setContentView (R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		// The helper is asked with the key "material" whether the parent screen can be reached.
		return activityHelper.isReachable (this, "material");
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed ()
	{
		finish ();
		super.onBackPressed ();
	}

	/**
	 * Every case returns true, even when its guard skips the action (for example, no playlist, or
	 * the service is on another track). Only unknown ids reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			// Downloads the episode and then plays it. A new request code for each call keeps the
			// PendingIntent from being matched to an earlier one with the same code. Without a
			// bound cache, the same request goes as a DOWNLOAD intent with autoplay set and the
			// pending intent attached.
			case MENU_PLAY_AND_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					if (audioItem != null)
					{
						int requestCode = IdGenerator.nextId ();
						PendingIntent playbackPendingIntent = Podcast37094.createPlayPendingIntent (this,
																																													playlist,
																																													trackIndex,
																																													audioItem.title,
																																													requestCode);

						if (audioCache != null)
							audioCache.startDownload (getCurrentFile (),
																				false,
																				true,
																				playbackPendingIntent);
						else
						{
							Intent intent = new Intent ("net.example.quranmp3.AudioCache.action.DOWNLOAD",
																					null,
																					getApplicationContext (),
																					AudioCacheService.class);
							intent.putExtra ("net.example.quranmp3.extra.FROM_URI",
															 getCurrentFile ());
							intent.putExtra ("net.example.quranmp3.extra.AUTOPLAY",
															 true);
							intent.putExtra ("net.example.quranmp3.extra.AUTOPLAY_INTENT",
															 playbackPendingIntent);
							startService (intent);
						}
					}
				}
				return true;
			// A plain download without autoplay. It uses the bound cache if there is one,
			// otherwise a DOWNLOAD intent with autoplay set to false.
			case MENU_DOWNLOAD:
				if (audioCache != null)
					audioCache.download (getCurrentFile (), false);
				else
				{
					Intent intent = new Intent ("net.example.quranmp3.AudioCache.action.DOWNLOAD",
																			null,
																			getApplicationContext (),
																			AudioCacheService.class);
					intent.putExtra ("net.example.quranmp3.extra.FROM_URI",
													 getCurrentFile ());
					intent.putExtra ("net.example.quranmp3.extra.AUTOPLAY",
													 false);
					startService (intent);
				}
				return true;
			case MENU_STREAM:
				// Streams even when the preferred play mode is something else.
				playEpisode (PlayerType.STREAM);
				return true;
			case MENU_PLAY:
				playEpisode (playerType);
				return true;
			case MENU_PAUSE:
				// Pause needs the service to be on this exact track, not just on this playlist.
				if (isServiceOnThisTrack ())
					pausePlayback ();
				return true;
			case MENU_STOP:
				// Stop needs only a playlist match. It therefore also stops the service when it is
				// playing another episode of the same list.
				if (isServiceOnThisPlaylist ())
				{
					Intent intent = new Intent ("net.example.quranmp3.audio.action.STOP",
																			null,
																			getApplicationContext (),
																			AudioService.class);
					startService (intent);
				}
				return true;
			case MENU_REWIND:
				// Seeks the service's current track to 0 and clears the saved progress of the
				// playlist's current item, which may not be the episode shown. The visible seek
				// bar is reset only when the service is on this track.
				if (isServiceOnThisPlaylist ())
				{
					// isServiceOnThisPlaylist has already guaranteed that audioService is non-null.
					audioService.seekTo (0);
					if (audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist
								.getCurrentItem ();
						if (audioItem != null)
							audioCache.setProgress (audioItem.uri,
																			 0);
					}

					if (getSeekBar () != null && isServiceOnThisTrack ())
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				return true;
			case MENU_DELETE_CACHE:
				// Deletes the cached file for this episode. Without a bound cache it sends a
				// DELETE intent carrying the URI.
				if (audioCache != null)
					audioCache.deleteCache (getCurrentFile ());
				else
				{
					Intent intent = new Intent ("net.example.quranmp3.AudioCache.action.DELETE",
																			null,
																			getApplicationContext (),
																			AudioCacheService.class);
					intent.putExtra ("net.example.quranmp3.extra.FROM_URI",
													 getCurrentFile ());
					startService (intent);
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				// Cancel has no intent fallback, so it does nothing when the cache is unbound.
				if (audioCache != null)
					audioCache.cancelDownload (getCurrentFile ());
				return true;
		}

		return super.onContextItemSelected (item);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Podcast37094_activity_title);

		// Inflates the controls stub. setInflatedId(View.NO_ID) keeps the inflated layout's own
		// ids. If inflation returns null, the stub is hidden.
		ViewStub musicControlsBar = findViewById (R.id.music_controls);
		if (musicControlsBar != null)
		{
			musicControlsBar.setLayoutResource (R.layout.episode_controls);
			musicControlsBar.setInflatedId (View.NO_ID);
			if (musicControlsBar.inflate () == null)
				musicControlsBar.setVisibility (View.GONE);
		}

		// Play, pause and the container around them all open the same context menu on long press.
		// Each listener is attached once and then reused.
		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener (playListener);
			registerForContextMenu (playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById (R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (pauseListener);
			registerForContextMenu (pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu (buttonsView);
		}

		// Restore saved data
		if (savedInstanceState != null)
		{
			// onStart loads the restored index, looking up the playlist first if it is still null.
			trackIndex = savedInstanceState.getInt ("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack (trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent ();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra ("TRACK_INDEX",
																						 -1);

				playlist = Podcast37094_PlaylistManager.getCurrentPlaylist ();
				loadTrack (trackIndex);
			}
		}

		AdLoader2.loadBanner (this,
										(LinearLayout) findViewById (R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// -1 makes applyColor use the toolbar theme's primary color until a toolbar swatch
		// arrives.
		applyColor (-1);
	}

	/**
	 * Without both a bound cache and a playlist, only the header title is set. Otherwise there are
	 * two branches. If the episode needs no download (the item is missing, not downloadable, or
	 * already cached), the menu offers play, pause and stop. If not, it offers download, cancel
	 * and stream entries based on the cache status.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu,
																	 View view,
																	 ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle (R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem (trackIndex);
			if (audioItem == null || !audioItem.isDownloadable () ||
					audioCache.isCached (getCurrentFile ()))
			{
				// When audioService is null, isServiceOnThisTrack is false, so the condition
				// short-circuits before audioService is dereferenced and Play is always offered.
				if (audioService == null)
				{
					if (!isServiceOnThisTrack () || !audioService.isPlaying ())
						addMenuItem (menu,
												 MENU_PLAY,
												 R.string.audio_context_menu_play);
				} else
				{
					if (!isServiceOnThisTrack () || !audioService.isPlaying ())
						addMenuItem (menu,
												 MENU_PLAY,
												 R.string.audio_context_menu_play);
					if (isServiceOnThisTrack () && audioService.isPlaying ())
						addMenuItem (menu,
												 MENU_PAUSE,
												 R.string.audio_context_menu_pause);
					if (isServiceOnThisTrack () &&
							(audioService.isPlaying () || audioService.isPaused ()))
						addMenuItem (menu,
												 MENU_STOP,
												 R.string.audio_context_menu_stop);
				}
			} else
			{
				// Download entries appear only when downloads are enabled and the cache status is
				// not queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload (getCurrentFile ()))
				{
					addMenuItem (menu,
											 MENU_PLAY_AND_DOWNLOAD,
											 R.string.audio_context_menu_download_and_play);
					addMenuItem (menu,
											 MENU_DOWNLOAD,
											 R.string.audio_context_menu_download);
				}
				// Cancel is offered while the file is queued or downloading.
				if (isQueuedOrDownloading (getCurrentFile ()))
				{
					addMenuItem (menu,
											 MENU_CANCEL_DOWNLOAD,
											 R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the cache is not already streaming, downloading,
				// playing or pausing this file and has not finished downloading it.
				CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
				if (audioCache != null)
					cacheStatus = audioCache.getStatus (getCurrentFile ());

				if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
						cacheStatus != CacheItem.CacheStatus.PLAYING &&
						cacheStatus != CacheItem.CacheStatus.PAUSED)
				{
					addMenuItem (menu,
											 MENU_STREAM,
											 R.string.audio_context_menu_stream);
				}

				// isServiceOnThisTrack being true guarantees that audioService is non-null here.
				if (isServiceOnThisTrack () && audioService.isPlaying ())
					addMenuItem (menu,
											 MENU_PAUSE,
											 R.string.audio_context_menu_pause);
				if (isServiceOnThisTrack () &&
						(audioService.isPlaying () || audioService.isPaused ()))
					addMenuItem (menu,
											 MENU_STOP,
											 R.string.audio_context_menu_stop);
			}

			// Rewind is offered once the seek bar is past 0. That holds both for live playback and
			// for a position restored from the cache.
			if (seekBar != null && seekBar.getProgress () > 0)
				addMenuItem (menu,
										 MENU_REWIND,
										 R.string.audio_context_menu_rewind);
			// audioCache is non-null here because of the enclosing check.
			if (audioCache.isCached (getCurrentFile ()))
				addMenuItem (menu,
										 MENU_DELETE_CACHE,
										 R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the download, cancel, delete and go-to-track items so later callbacks
	 * can change their visibility without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem (R.id.goto_current_track);
		downloadItem = menu.findItem (R.id.download);
		cancelDownloadItem = menu.findItem (R.id.cancel_download);
		deleteItem = menu.findItem (R.id.delete);

		if (shareEnabled)
		{
			// Show action item as Action Bar icon
			MenuItem share = menu.findItem (R.id.share);
			if (share != null)
			{
				share.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem (R.id.share);

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdLoader2.loadBanner (this,
										(LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
	}

	/**
	 * A color of -1 leaves the controls bar and the episode header backgrounds unchanged.
	 * accentColor is passed on, and applyColor treats -1 as "use the theme color".
	 */
	@Override
	protected void onToolbarSwatchReady (int color, int accentColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout musicControlsBar = findViewById (R.id.music_controls);
			if (musicControlsBar != null)
				musicControlsBar.setBackgroundColor (toolbarColor);

			LinearLayout episodeHeader = findViewById (R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor (toolbarColor);
		}

		applyColor (accentColor);
	}

	/**
	 * Update the controls with the given color.
	 */
	private void applyColor (int color)
	{
		// With -1, the primary color of the toolbar theme is used. If the attribute resolves to 0,
		// the previous accentColor is kept. SRC_IN keeps each icon's shape but replaces its color
		// with the accent.
		if (color == -1)
		{
			int themeId = ThemeUtils.getResourceAttr (this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils
						.getPrimaryColor (ThemeUtils.obtainTheme (this,
																												themeId));
			}
		} else
			accentColor = color;

		ImageView play = findViewById (R.id.play);
		if (play != null)
			play.setColorFilter (accentColor,
													 PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById (R.id.pause);
		if (pause != null)
			pause.setColorFilter (accentColor,
														PorterDuff.Mode.SRC_IN);


		TextView timeCurrent = findViewById (R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor (accentColor);

		TextView statusText = findViewById (R.id.status_text);
		if (statusText != null)
			statusText.setTextColor (accentColor);

		TextView timeTotal = findViewById (R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor (accentColor);

		TextView tracksText = findViewById (R.id.track_text);
		if (tracksText != null)
			tracksText.setTextColor (accentColor);

		TextView dateText = findViewById (R.id.date_text);
		if (dateText != null)
			dateText.setTextColor (accentColor);
	}

	/**
	 * Reuses the current playlist from the manager when it has one. The track changes only if the
	 * new intent carries TRACK_INDEX; otherwise the episode shown stays.
	 */
	@Override
	public void onNewIntent (Intent intent)
	{
		if (intent != null)
		{
			setIntent (intent);

			Playlist currentPlaylist = Podcast37094_PlaylistManager.getCurrentPlaylist ();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int trackIndex = intent.getIntExtra ("TRACK_INDEX",
																					 -1);
			if (trackIndex != -1)
				loadTrack (trackIndex);
		}
	}

	/**
	 * Mirrors the context menu's download, delete, rewind and stop actions, with the same guards
	 * and the same intent fallbacks when the cache is unbound.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case R.id.preferences:
				Intent intent = new Intent (this, PodcastPreferences.class);
				startActivity (intent);
				return true;
			case R.id.cancel_download:
				if (audioCache != null)
					audioCache.cancelDownload (getCurrentFile ());
				return true;
			case R.id.download:
				if (audioCache != null)
					audioCache.download (getCurrentFile (), false);
				else
				{
					Intent downloadIntent = new Intent ("net.example.quranmp3.AudioCache.action.DOWNLOAD",
																							null,
																							getApplicationContext (),
																							AudioCacheService.class);
					downloadIntent.putExtra ("net.example.quranmp3.extra.FROM_URI",
																	 getCurrentFile ());
					downloadIntent.putExtra ("net.example.quranmp3.extra.AUTOPLAY",
																	 false);
					startService (downloadIntent);
				}
				return true;
			case R.id.delete:
				if (audioCache != null)
					audioCache.deleteCache (getCurrentFile ());
				else
				{
					Intent deleteIntent = new Intent ("net.example.quranmp3.AudioCache.action.DELETE",
																						null,
																						getApplicationContext (),
																						AudioCacheService.class);
					deleteIntent.putExtra ("net.example.quranmp3.extra.FROM_URI",
																 getCurrentFile ());
					startService (deleteIntent);
				}
				return true;
			case R.id.rewind:
				if (isServiceOnThisPlaylist ())
				{
					audioService.seekTo (0);
					if (audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist
								.getCurrentItem ();
						if (audioItem != null)
							audioCache.setProgress (audioItem.uri,
																			 0);
					}

					if (getSeekBar () != null && isServiceOnThisTrack ())
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isServiceOnThisPlaylist ())
				{
					Intent stopIntent = new Intent ("net.example.quranmp3.audio.action.STOP",
																					null,
																					getApplicationContext (),
																					AudioService.class);
					startService (stopIntent);
				}
				return true;
			// Builds the share text from the title, then author, subtitle and a short date in
			// parentheses separated by commas, then a space and the URI. For example, title "Ep 3"
			// by author "A" with no subtitle and a date that parses gives "Ep 3 (A, <date>)
			// <uri>". A date that does not parse is left out. Without a playlist, the activity
			// title is shared instead.
			case R.id.share:
				String episodeTitle = "";
				String programTitle = getTitle ().toString ();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					if (audioItem != null)
					{
						episodeTitle = audioItem.title;

						String author = audioItem.author;
						String subtitle = audioItem.subtitle;
						String pubDate = audioItem.pubDate;

						boolean hasAuthor = (author != null && author.length () > 0);
						boolean hasSubtitle = (subtitle != null && subtitle.length () > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length () > 0);

						if (hasAuthor || hasSubtitle || hasPubDate)
						{
							episodeTitle += " (";
							if (hasAuthor)
							{
								episodeTitle += author;
								if (hasSubtitle)
									episodeTitle += ", " + subtitle;
								if (hasPubDate)
								{
									Date publicationDate = DateParser
											.parse (pubDate);
									if (publicationDate != null)
										episodeTitle += ", " +
																		DateUtils
																				.formatDateTime (this,
																												 publicationDate.getTime (),
																												 DateUtils.FORMAT_ABBREV_ALL |
																														 DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasSubtitle)
							{
								episodeTitle += subtitle;
								if (hasPubDate)
								{
									Date publicationDate = DateParser
											.parse (pubDate);
									if (publicationDate != null)
										episodeTitle += ", " +
																		DateUtils
																				.formatDateTime (this,
																												 publicationDate.getTime (),
																												 DateUtils.FORMAT_ABBREV_ALL |
																														 DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasPubDate)
							{
								Date publicationDate = DateParser
										.parse (pubDate);
								if (publicationDate != null)
									episodeTitle += DateUtils
											.formatDateTime (this,
																			 publicationDate.getTime (),
																			 DateUtils.FORMAT_ABBREV_ALL |
																					 DateUtils.FORMAT_SHOW_DATE);
							}

							episodeTitle += ")";
						}

						episodeTitle += " ";
						episodeTitle += audioItem.uri;
					}

					programTitle = episodeTitle;
				}

				// Create an intent to share your content
				Intent sharingIntent = new Intent (Intent.ACTION_SEND);
				sharingIntent.setType ("text/plain");
				sharingIntent.putExtra (Intent.EXTRA_TEXT,
																getString (R.string.listening_to,
																					 programTitle));
				startActivity (sharingIntent);

				return true;
			case R.id.goto_current_track:
				// The assignment inside the condition reads the playlist's current index once. The
				// toast tells a missing playlist apart from a list with no current track.
				int index = -1;
				if (playlist != null &&
						(index = playlist.getCurrentIndex ()) != -1)
					loadTrack (index);
				else
					Toast.makeText (this,
													playlist == null ? R.string.error_no_playlist
																			: R.string.no_current_track,
													Toast.LENGTH_LONG)
							 .show ();
				return true;
			default:
				return super.onOptionsItemSelected (item);
		}
	}

	/**
	 * Go-to-track is visible only when the service holds the same list, that list has a current
	 * index, and the index differs from the episode shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist == null || audioService == null)
				goToTrackItem.setVisible (false);
			else
			{
				boolean matchesPlaylist = playlist.isSameList (audioService
																 .getPlaylist ());
				int currentTrack = playlist.getCurrentIndex ();
				goToTrackItem.setVisible (matchesPlaylist && currentTrack != -1 &&
																	currentTrack != trackIndex);
			}
		}

		// Download is shown when the item is downloadable, not cached and canDownload allows it.
		// Cancel is shown while the file is queued or downloading. Delete is shown when the file
		// is cached.
		if (downloadEnabled && audioCache != null && playlist != null)
		{
			String fileName = getCurrentFile ();
			AudioItem audioItem = playlist.getItem (trackIndex);
			boolean showIfDownloadSupported = audioItem != null &&
					audioItem.isDownloadable ();

			if (downloadItem != null)
				downloadItem.setVisible (showIfDownloadSupported &&
																 !audioCache.isCached (fileName) &&
																 canDownload (fileName));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (showIfDownloadSupported &&
																			 isQueuedOrDownloading (fileName));

			if (deleteItem != null)
				deleteItem.setVisible (showIfDownloadSupported &&
															 audioCache
																	 .isCached (getCurrentFile ()));
		} else
		{
			if (downloadItem != null)
				downloadItem.setVisible (false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (false);

			if (deleteItem != null)
				deleteItem.setVisible (false);
		}

		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);

		// onCreate reads this index back. The playlist itself is not saved; onStart fetches it
		// again from the playlist manager.
		outState.putInt ("Track", trackIndex);
	}

	@Override
	public void onStart ()
	{
		// Steps run in order: choose the playlist, load the track, read the play mode, bind both
		// services, register the receivers, then refresh the seek bar. The seek bar refresh does
		// nothing until the audio connection has delivered a service.
		super.onStart ();

		if (playlist == null)
			playlist = Podcast37094_PlaylistManager.getCurrentPlaylist ();

		if (playlist != null)
		{
			// Initialize the track index from an intent passed to the activity if available
			if (trackIndex != -1)
			{
				loadTrack (trackIndex);
			} else
			{
				Intent intent = getIntent ();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra ("TRACK_INDEX",
																							 -1);
					if (trackIndex != -1)
						loadTrack (trackIndex);
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode (this);

		// The audio service is only bound here, and BIND_AUTO_CREATE creates it. It is started
		// explicitly only when playback begins through startAudioService.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent ("net.example.quranmp3.audio.action.START",
																	null,
																	getApplicationContext (),
																	AudioService.class);
			intent.putExtra ("net.example.quranmp3.extra.PLAYER_TYPE",
											 2);
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while the activity is bound.
			cacheBindRequested = true;
			Intent intent = new Intent ("net.example.quranmp3.AudioCache.action.START",
																	null,
																	getApplicationContext (),
																	AudioCacheService.class);
			startService (intent);
			bindService (intent, cacheConnection,
									 Context.BIND_AUTO_CREATE |
											 Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCache != null)
		{
			audioCache.selectFile ("audio_cache.dat");
			audioCache.mergeFile (CACHE_NAME);
		}

		if (audioReceiver == null)
		{
			// The ERROR action here comes from the audio service. The download and cache receivers
			// below use their own ERROR actions.
			IntentFilter filter = new IntentFilter ("net.example.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction ("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("net.example.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction ("net.example.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction ("net.example.quranmp3.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioReceiver	= new AudioServiceReceiver ();
			if (audioReceiver != null)
				localBroadcast.registerReceiver (audioReceiver, filter);
		}

		if (downloadReceiver == null)
		{
			// Register for FileDownloader broadcasts
			IntentFilter filter = new IntentFilter ("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction ("net.example.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction ("net.example.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("net.example.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver ();
			if (downloadReceiver != null)
				localBroadcast.registerReceiver (downloadReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			// Register for AudioCacheService broadcasts
			IntentFilter filter = new IntentFilter ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction ("net.example.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver ();
			if (cacheReceiver != null)
				localBroadcast.registerReceiver (cacheReceiver, filter);
		}

		// Looks up the seek bar again, because onStop cleared it.
		updateSeekBar ();
	}

	@Override
	public void onStop ()
	{
		super.onStop ();

		// Saving happens before the unbind, while audioCache still refers to the bound service.
		AudioCacheService.requestSave (this,
																	 audioCache);

		// A bind still waiting for its connection, or ignored for a null service, is let go too.
		if (audioBound || audioBindRequested)
		{
			unbindService (audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService (cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			localBroadcast.unregisterReceiver (downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these views stops progressUpdater from rescheduling. The next onStart or
		// callback looks them up again.
		statusText = null;
		seekBar = null;
	}

	//
	// Internal methods
	//

	private void playEpisode (PlayerType playerType)
	{
		// Does nothing when the playlist is missing or trackIndex is out of range.
		if (playlist == null || !playlist.isValidIndex (trackIndex))
			return;

		// Points the service at this playlist with player type 2 and marks it active before the
		// PLAY intent arrives. Broadcasts for this list then pass the receiver's playerType == 2
		// check.
		if (audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.playerType = 2;
			audioService.setActive (true);
		}

		AudioItem audioItem = playlist.getItem (trackIndex);
		if (audioItem == null)
			return;

		// Local files and bundled assets play at once from the seek bar's current position. That
		// position is also saved as the episode's progress.
		if (audioItem.isLocal () || audioItem.isAsset ())
		{
			// Play immediately
			Intent intent = new Intent ("net.example.quranmp3.audio.action.PLAY",
																	null,
																	getApplicationContext (),
																	AudioService.class);
			intent.putExtra ("net.example.quranmp3.extra.TRACK_INDEX",
											 trackIndex);
			intent.putExtra ("net.example.quranmp3.extra.PLAYER_TYPE",
											 2);
			int currentPosition = getSeekPosition ();
			intent.putExtra ("net.example.quranmp3.extra.SEEK_TO",
											 currentPosition);
			if (audioCache != null)
				audioCache.setProgress (audioItem.uri,
																 currentPosition);

			// Shows PLAYING right away, before the service reports any state.
			showCacheStatus (CacheItem.CacheStatus.PLAYING);
			startAudioService (intent);
		} else if (!audioItem.isStreamOnly () &&
				audioItem.isDownloadable ())
		{
			// A remote item that is downloadable and not stream-only needs the cache to decide
			// between playing, streaming and downloading. Without the cache, only a toast is
			// shown.
			if (audioCache != null)
			{
				// See if we need to download or stream
				String uri = audioItem.uri;
				// A cached file is played from the cache. Otherwise the item is streamed when the
				// play mode is STREAM, or downloaded with download(uri, true) when the cache
				// allows a new download for it.
				// isCached is true for any entry (a saved position too), so only a downloaded file plays from here.
				if (audioCache.isDownloaded (uri))
				{
					// Play from the downloaded file
					Intent intent = new Intent ("net.example.quranmp3.audio.action.PLAY",
																			null,
																			getApplicationContext (),
																			AudioService.class);
					intent.putExtra ("net.example.quranmp3.extra.TRACK_INDEX",
													 trackIndex);
					intent.putExtra ("net.example.quranmp3.extra.PLAYER_TYPE",
													 2);
					int currentPosition = getSeekPosition ();
					intent.putExtra ("net.example.quranmp3.extra.SEEK_TO",
													 currentPosition);
					audioCache.setProgress (audioItem.uri,
																	 currentPosition);

					// When the service is already streaming this same file, the status shows
					// STREAMING instead of PLAYING.
					boolean matchesCurrentTrack = audioService != null &&
							isCurrentFile (audioService.getCurrentItem ().uri);
					showCacheStatus (matchesCurrentTrack &&
													 audioService.isStreaming ()
													 ? CacheItem.CacheStatus.STREAMING
													 : CacheItem.CacheStatus.PLAYING);
					startAudioService (intent);
				} else if (playerType == PlayerType.STREAM)
				{
					// Stream the file
					Intent intent = new Intent ("net.example.quranmp3.audio.action.PLAY",
																			null,
																			getApplicationContext (),
																			AudioService.class);
					intent.putExtra ("net.example.quranmp3.extra.TRACK_INDEX",
													 trackIndex);
					intent.putExtra ("net.example.quranmp3.extra.PLAYER_TYPE",
													 2);
					int currentPosition = getSeekPosition ();
					intent.putExtra ("net.example.quranmp3.extra.SEEK_TO",
													 currentPosition);
					audioCache.setProgress (audioItem.uri,
																	 currentPosition);

					boolean matchesCurrentTrack = audioService != null &&
							isCurrentFile (audioService.getCurrentItem ().uri);
					// The status shows PLAYING only if the service is already on this file and
					// playing it from the cache. Any other case shows STREAMING.
					showCacheStatus (matchesCurrentTrack &&
													 audioService.isPlayingFromCache ()
													 ? CacheItem.CacheStatus.PLAYING
													 : CacheItem.CacheStatus.STREAMING);
					startAudioService (intent);
				} else if (canDownload (uri))
				{
					if (uri != null && uri.length () > 0)
					{
						if (NetworkChecker.isStorageAvailable ())
						{
							// The seek position is stored before the download starts, so the entry
							// keeps where the user left off.
							audioCache.setProgress (audioItem.uri,
																			 getSeekPosition ());
							if (!audioCache.download (uri, true))
								Toast.makeText (this,
																R.string.error_unable_to_start_download,
																Toast.LENGTH_LONG)
										 .show ();
						} else
							Toast.makeText (this,
															R.string.error_external_storage_not_available,
															Toast.LENGTH_LONG)
									 .show ();
					}
				}
			} else
				Toast.makeText (this,
												R.string.error_unable_to_access_cache,
												Toast.LENGTH_LONG)
						 .show ();
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click on the container pauses while playing and
	 * plays otherwise. The views are looked up lazily, because this can run before onCreate has
	 * found them.
	 */
	private void setPlayButtonState (boolean isPlaying)
	{
		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById (R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener (isPlaying ? pauseListener
																								: playListener);

		if (playButton != null)
			playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
	}

	private void setStatusMessage (String status)
	{
		if (statusText == null)
			statusText = findViewById (R.id.status_text);

		if (statusText != null)
			statusText.setText (status);
	}

	/**
	 * Live branch: when the service has a track and is on this episode, the bar takes the
	 * service's duration and position, and the once-a-second updater starts if playback is
	 * running. Saved branch: otherwise the bar shows the position saved in the cache, and its max
	 * stays as loadTrack set it from the item duration.
	 */
	private void updateSeekBar ()
	{
		seekBar = findViewById (R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean matchesPlaylist = playlist != null && playlist
					.isSameList (audioService.getPlaylist ());
			boolean matchesCurrentTrack = matchesPlaylist &&
					audioService.currentIndex == trackIndex;

			if (audioService.hasTrack () && matchesCurrentTrack)
			{
				seekBar.setMax (audioService.getDuration ());
				int currentPosition = audioService.getPosition ();
				if (currentPosition > 0)
				{
					seekBar.setProgress (currentPosition);
					setCurrentTime (TimeFormatter.formatTime (currentPosition));
				} else
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}

				int totalDuration = audioService.getDuration ();
				setTotalTime (totalDuration > 0 ? TimeFormatter
																							.formatTime (totalDuration)
																					: "0:00");

				if (audioService.isPlaying ())
					seekBar.postDelayed (progressUpdater, 1000);
			} else
			{
				AudioItem audioItem = (playlist != null ? playlist
																									.getItem (trackIndex)
																								: null);
				if (audioCache != null && audioItem != null)
				{
					int currentPosition = audioCache.getProgress (audioItem.uri);
					if (currentPosition > 0)
					{
						seekBar.setProgress (currentPosition);
						setCurrentTime (TimeFormatter
																.formatTime (currentPosition));
					} else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				} else
					seekBar.setProgress (0);
			}

			// A new listener is attached on every call. Setting it again replaces the earlier one.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
			{
				public void onProgressChanged (SeekBar seekBar,
																			 int progress,
																			 boolean fromUser)
				{
					// Only drags by the user act. They seek the service when it is on this track,
					// and they always update the time text and the saved progress. playEpisode
					// later starts from that position through getSeekPosition.
					if (fromUser && audioService != null)
					{
						boolean matchesCurrentTrack = playlist != null &&
								playlist.isSameList (audioService.getPlaylist ()) &&
								audioService.currentIndex == trackIndex;

						if (matchesCurrentTrack)
							audioService.seekTo (progress);
						setCurrentTime (TimeFormatter
																.formatTime (progress));

						// Save progress
						if (audioCache != null)
							audioCache.setProgress (getCurrentFile (),
																			 progress);
					}
				}

				public void onStartTrackingTouch (SeekBar seekBar)
				{}

				public void onStopTrackingTouch (SeekBar seekBar)
				{}
			});

			// The pause button shows only if the service is playing this very episode.
			setPlayButtonState (audioService.isPlaying () && matchesCurrentTrack);
		}
	}

	private void setCurrentTime (String time)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById (R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText (time);
	}

	private void setTotalTime (String time)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById (R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText (time);
	}

	private void startBlinking ()
	{
		// Needs currentTimeText, which setCurrentTime looks up. If it was never looked up, nothing
		// starts. The text is made visible first, so blinking begins from a shown state.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start ();
			currentTimeText.setVisibility (View.VISIBLE);
		}
	}

	private void stopBlinking ()
	{
		if (blinker != null)
			blinker.stop ();
	}

	/**
	 * Starts playback in the preferred play mode.
	 */
	final class PlayClickListener
			implements
				View.OnClickListener
	{
		@Override
		public void onClick (View v)
		{
			playEpisode (playerType);
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this track.
	 */
	final class PauseClickListener
			implements
				View.OnClickListener
	{
		@Override
		public void onClick (View v)
		{
			pausePlayback ();
		}
	}

	/**
	 * Playlist match plus same index. The service's playback state is not
	 * checked; callers test isPlaying or isPaused separately. A true result also guarantees
	 * audioService is non-null.
	 */
	private boolean isServiceOnThisTrack ()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameList (audioService
														.getPlaylist ()) &&
				audioService.currentIndex == trackIndex);
	}

	/**
	 * Same checks as isServiceOnThisTrack but without the index, so it is true while the service
	 * plays any episode of this list. A true result means audioService is non-null.
	 */
	private boolean isServiceOnThisPlaylist ()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameList (audioService
														.getPlaylist ()));
	}

	/**
	 * Null and empty strings never match, so the empty string from getCurrentFile cannot match a
	 * broadcast that carries no file.
	 */
	private boolean isCurrentFile (String uri)
	{
		return (uri != null && uri.length () > 0 &&
				uri.equals (getCurrentFile ()));
	}

	/**
	 * URI of the episode shown. It is the key for every cache lookup in this class. It returns ""
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile ()
	{
		String fileName = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem (trackIndex);
			if (audioItem != null)
				fileName = audioItem.uri;
		}

		return fileName;
	}

	private int getSeekPosition ()
	{
		// 0 when the layout has no seek bar. Otherwise it is the bar's position in milliseconds,
		// whether it came from live playback, a drag or a restored value.
		return getSeekBar () != null ? seekBar.getProgress () : 0;
	}

	private SeekBar getSeekBar ()
	{
		if (seekBar == null)
			seekBar = findViewById (R.id.seekbar);

		return seekBar;
	}

	private void pausePlayback ()
	{
		// Marks the file PAUSED in the cache first, then asks the service to pause. Both happen
		// only when the service is on this exact track.
		boolean matchesCurrentTrack = audioService != null &&
				playlist != null &&
				playlist.isSameList (audioService.getPlaylist ()) &&
				audioService.currentIndex == trackIndex;

		if (matchesCurrentTrack)
		{
			if (audioCache != null)
				audioCache.setStatus (getCurrentFile (),
															CacheItem.CacheStatus.PAUSED);

			Intent intent = new Intent ("net.example.quranmp3.audio.action.PAUSE",
																	null,
																	getApplicationContext (),
																	AudioService.class);
			startService (intent);
		}
	}

	/**
	 * Invalidates the options menu only when visibility actually changes. Shown when the service
	 * is on this list and the playlist's current index is not the episode shown.
	 */
	private void updateGoToTrackItem ()
	{
		if (goToTrackItem != null)
		{
			boolean wasVisible = goToTrackItem.isVisible ();
			boolean show = (audioService != null && trackIndex != -1 &&
					isServiceOnThisPlaylist () && !isOnCurrentTrack ());

			if (wasVisible != show)
			{
				goToTrackItem.setVisible (show);
				supportInvalidateOptionsMenu ();
			}
		}
	}

	private boolean isOnCurrentTrack ()
	{
		// Compares against the playlist's current index. When the activity adopted the service's
		// playlist instance, that index is the service's position in the list.
		return playlist != null && playlist.getCurrentIndex () == trackIndex;
	}

	/**
	 * False when the cache is unbound. Otherwise it is true for the QUEUED and DOWNLOADING
	 * statuses.
	 */
	private boolean isQueuedOrDownloading (String fileName)
	{
		boolean isQueuedOrDownloading = false;
		if (audioCache != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCache.getStatus (fileName);
			if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
					cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
				isQueuedOrDownloading = true;
		}

		return isQueuedOrDownloading;
	}

	private boolean isDownloading (String fileName)
	{
		boolean isDownloading = false;
		if (audioCache != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCache.getStatus (fileName);
			if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
				isDownloading = true;
		}

		return isDownloading;
	}

	/**
	 * NONE when the cache is unbound, so callers treat an unbound cache like a file with no entry.
	 */
	private CacheItem.CacheStatus getCacheStatus (String fileName)
	{
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCache != null)
			cacheStatus = audioCache.getStatus (fileName);

		return cacheStatus;
	}

	/**
	 * False when the cache is unbound. Otherwise it allows any status except queued, downloading,
	 * downloaded and playing, NONE included.
	 */
	private boolean canDownload (String fileName)
	{
		boolean canDownload = false;
		if (audioCache != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCache.getStatus (fileName);
			if (cacheStatus != CacheItem.CacheStatus.QUEUED &&
					cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
					cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
					cacheStatus != CacheItem.CacheStatus.PLAYING)
			{
				canDownload = true;
			}
		}

		return canDownload;
	}

	/**
	 * Same rules as onPrepareOptionsMenu, except that cancel shows only while actually
	 * downloading. Items are changed only when their visibility differs, and the menu is
	 * invalidated at most once. Without a cache or a playlist, any visible item is hidden.
	 */
	private void updateDownloadMenu ()
	{
		boolean invalidateOptionsMenu = false;
		if (audioCache != null && playlist != null)
		{
			String fileName = getCurrentFile ();
			AudioItem audioItem = playlist.getItem (trackIndex);
			boolean showIfDownloadSupported = audioItem != null &&
					audioItem.isDownloadable ();

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible ();
				boolean visible = (showIfDownloadSupported &&
						!audioCache.isCached (fileName) &&
						canDownload (fileName));
				if (wasVisible != visible)
				{
					downloadItem.setVisible (visible);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible ();
				boolean visible = (showIfDownloadSupported &&
						isDownloading (fileName));
				if (wasVisible != visible)
				{
					cancelDownloadItem.setVisible (visible);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible ();
				boolean visible = (showIfDownloadSupported && audioCache
						.isCached (getCurrentFile ()));
				if (wasVisible != visible)
				{
					deleteItem.setVisible (visible);
					invalidateOptionsMenu = true;
				}
			}
		} else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible ())
				{
					downloadItem.setVisible (false);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible ())
				{
					cancelDownloadItem.setVisible (false);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible ())
				{
					deleteItem.setVisible (false);
					invalidateOptionsMenu = true;
				}
			}
		}

		if (invalidateOptionsMenu)
			supportInvalidateOptionsMenu ();
	}

	private void hideDownloadProgress ()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById (R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility (View.GONE);
	}

	private void loadTrack (int newIndex)
	{
		// An index with no item leaves trackIndex and the whole screen unchanged.
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem (newIndex);
		if (audioItem == null)
			return;

		trackIndex = newIndex;
		String trackDescription = audioItem.description;
		String date = "";
		// The date is shown relative to now, abbreviated and at minute precision. A date published
		// two hours ago shows as an abbreviated "2 hours ago" style string. A pubDate that
		// DateParser cannot read is shown as written.
		if (audioItem.pubDate != null && audioItem.pubDate.length () > 0)
		{
			Date publicationDate = DateParser.parse (audioItem.pubDate);
			Date currentDate = new Date ();
			if (publicationDate != null)
				date = DateUtils.getRelativeTimeSpanString (publicationDate.getTime (),
																										currentDate.getTime (),
																										DateUtils.MINUTE_IN_MILLIS,
																										DateUtils.FORMAT_ABBREV_RELATIVE |
																												DateUtils.FORMAT_ABBREV_MONTH)
												.toString ();
			else
				date = audioItem.pubDate;
		}

		TextView titleText = findViewById (R.id.title_text);
		if (titleText != null)
			titleText.setText (audioItem.title);

		TextView tracksText = findViewById (R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The track label is 1-based. trackIndex 0 in a list of 12 is formatted with 1 and 12.
			String trackNumberText = getString (R.string.x_of_y,
																					trackIndex + 1,
																					playlist.size ());
			if (tracksText != null)
			{
				tracksText.setText (trackNumberText);
				tracksText.setVisibility (View.VISIBLE);
			}
		} else if (tracksText != null)
			tracksText.setVisibility (View.GONE);

		TextView dateText = findViewById (R.id.date_text);
		if (date != null && date.length () > 0)
		{
			if (dateText != null)
			{
				dateText.setText (date);
				dateText.setVisibility (View.VISIBLE);
			}
		} else if (dateText != null)
			dateText.setVisibility (View.GONE);

		TextView descriptionText = findViewById (R.id.description_text);
		if (descriptionText != null)
		{
			descriptionText.setText (trackDescription == null ? getString (R.string.no_description)
																								: trackDescription);
		}

		TextView artistHeading = findViewById (R.id.artist_heading);
		View artistLine = findViewById (R.id.artist_line);
		TextView artistText = findViewById (R.id.artist_text);
		String artist = "";
		if (artist.length () > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility (View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility (View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText (artist);
				artistText.setVisibility (View.VISIBLE);
			}
		} else
		{
			if (artistHeading != null)
				artistHeading.setVisibility (View.GONE);
			if (artistLine != null)
				artistLine.setVisibility (View.GONE);
			if (artistText != null)
				artistText.setVisibility (View.GONE);
		}

		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		// Shows the cache status, hides the download bar unless the file is downloading, and puts
		// the seek bar at the saved position.
		updateStatusFor (audioItem.uri);
		cacheStatus = getCacheStatus (audioItem.uri);
		if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress ();
		restoreProgress (audioItem.uri);

		// A duration of 95 seconds sets the total time to 95000 ms and the seek bar max to 95000.
		// For a duration of 0, the previous values stay.
		if (audioItem.durationSeconds > 0)
		{
			// The formatter takes milliseconds, the item holds seconds.
			setTotalTime (TimeFormatter.formatTime (audioItem.durationSeconds * 1000));
			if (getSeekBar () != null)
				seekBar.setMax (audioItem.durationSeconds * 1000);
		}

		updateGoToTrackItem ();
		updateDownloadMenu ();

		// Syncing runs last, so a live service state can override the saved position and status
		// just shown.
		syncWithService ();
	}

	private void updateStatusFor (String fileName)
	{
		if (audioCache != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCache.getStatus (fileName);
			showCacheStatus (cacheStatus);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other status shows its own label.
	 */
	private void showCacheStatus (CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
			statusText = findViewById (R.id.status_text);

		if (statusText != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
					cacheStatus == CacheItem.CacheStatus.READY)
				statusText.setText ("");
			else
				statusText.setText (cacheStatus.getLabel (this));
		}
	}

	private void restoreProgress (String fileName)
	{
		if (audioCache != null)
		{
			// A saved position of 0 or below leaves the seek bar untouched instead of resetting
			// it. Callers that need a reset call resetProgress.
			int currentPosition = audioCache.getProgress (fileName);
			if (currentPosition > 0)
			{
				if (getSeekBar () != null)
				{
					seekBar.setProgress (currentPosition);
					setCurrentTime (TimeFormatter
															.formatTime (currentPosition));
				}
			}
		}
	}

	/**
	 * Puts the bar at 0 and the time at "0:00" without touching the saved progress.
	 */
	private void resetProgress ()
	{
		if (seekBar == null)
			seekBar = findViewById (R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress (0);
		setCurrentTime ("0:00");
	}

	/**
	 * Applies the service's state to the screen the way a STATE_CHANGED broadcast does, without
	 * checking that the service is on this episode. Preparing returns before showCacheStatus, so
	 * the buffering message stays. States other than the four handled change nothing after the
	 * button update.
	 */
	private void syncWithService ()
	{
		if (audioService != null)
		{
			setPlayButtonState (audioService.isPlaying ());

			PlaybackState state = audioService.getState ();
			CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
			if (state == PlaybackState.Playing)
			{
				updateSeekBar ();
				startBlinking ();
				cacheStatus = resolveCacheStatus (getCurrentFile (),
																					CacheItem.CacheStatus.PLAYING);
			} else if (state == PlaybackState.Paused)
			{
				stopBlinking ();
				cacheStatus = CacheItem.CacheStatus.PAUSED;
			} else if (state == PlaybackState.Stopped)
			{
				resetProgress ();
				startBlinking ();
				cacheStatus = resolveCacheStatus (getCurrentFile (),
																					CacheItem.CacheStatus.STOPPED);
			} else if (state == PlaybackState.Preparing)
			{
				startBlinking ();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					if (audioItem != null && audioItem.isDownloadable ())
					{
						if (audioCache == null || !audioCache
								.isCached (audioItem.uri))
						{
							setStatusMessage (getString (R.string.buffering));
						}
					}
				}

				return;
			} else
				return;

			showCacheStatus (cacheStatus);
		}
	}

	/**
	 * The cache's own status wins unless it is NONE. For example, a downloaded file that starts
	 * playing shows DOWNLOADED, and a file without a cache entry shows the default PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus (String fileName,
																										CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus cacheStatus = audioCache != null ? audioCache.getStatus (fileName)
																													: CacheItem.CacheStatus.NONE;

		return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus
																										 : defaultStatus;
	}

	/**
	 * Constants used in this class
	 */
	final static String CACHE_NAME                = "Podcast37094_cache.dat";

	/**
	 * A receiver object that listens to AudioService broadcast messages.
	 * 
	 */
	public class AudioServiceReceiver
			extends
				BroadcastReceiver
	{
		/**
		 * Reacts to playback broadcasts from the audio service. The STATE_CHANGED handling mirrors
		 * syncWithService, but only for this episode.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("net.example.quranmp3.broadcast.STATE_CHANGED".equals (action))
			{
				String stateName = intent.getStringExtra ("net.example.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra ("net.example.quranmp3.extra.PLAYER_TYPE",
																						 0);
				AudioItem audioItem = intent.getParcelableExtra ("net.example.quranmp3.extra.CURRENT_ITEM");

				// Applies the new state only if the service uses player type 2 and the playlist's
				// current index is the episode shown. The reported item must also match the
				// playlist's current item. Otherwise the screen goes back to a stopped look:
				// progress 0, play button shown, time blinking.
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex () == trackIndex &&
						audioItem.isSameItem (playlist.getCurrentItem ()))
				{
					PlaybackState state = PlaybackState.valueOf (stateName);
					boolean isPlaying = (state == PlaybackState.Playing);
					setPlayButtonState (isPlaying);
					CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
					if (state == PlaybackState.Playing)
					{
						updateSeekBar ();
						startBlinking ();
						cacheStatus = resolveCacheStatus (getCurrentFile (),
																							CacheItem.CacheStatus.PLAYING);
					} else if (state == PlaybackState.Paused)
					{
						stopBlinking ();
						cacheStatus = CacheItem.CacheStatus.PAUSED;
					} else if (state == PlaybackState.Stopped)
					{
						resetProgress ();
						startBlinking ();
						cacheStatus = resolveCacheStatus (getCurrentFile (),
																							CacheItem.CacheStatus.STOPPED);
					} else if (state == PlaybackState.Preparing)
					{
						startBlinking ();
						if (playlist != null)
						{
							audioItem = playlist.getItem (trackIndex);
							if (audioItem != null && audioItem.isDownloadable ())
							{
								if (audioCache == null || !audioCache
										.isCached (audioItem.uri))
								{
									setStatusMessage (getString (R.string.buffering));
								}
							}
						}

						return;
					} else
						return;

					showCacheStatus (cacheStatus);
					// A track that starts playing can change whether the go-to-track item should
					// show.
					if (state == PlaybackState.Playing)
					{
						// Update "Go To Current Track" menu item
						updateGoToTrackItem ();
					}
				} else
				{
					resetProgress ();
					setPlayButtonState (false);
					startBlinking ();
				}
			} else if ("net.example.quranmp3.broadcast.POSITION_CHANGED".equals (action))
			{
				// Matches on the FILE extra, so positions for other files are ignored. The
				// position is shown and also saved as progress.
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FILE");
				if (isCurrentFile (fileName))
				{
					// It's a current position change
					int currentPosition = intent.getIntExtra ("net.example.quranmp3.extra.SEEK_POSITION",
																										0);
					if (getSeekBar () != null)
					{
						seekBar.setProgress (currentPosition);
						setCurrentTime (TimeFormatter
																.formatTime (currentPosition));
					}

					// Save current progress
					if (audioCache != null)
						audioCache.setProgress (fileName,
																		 currentPosition);
				}
			} else if ("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{} else if ("net.example.quranmp3.broadcast.TRACK_CHANGED".equals (action))
			{
				// When the service moves to another track of the same list, the screen follows it.
				int trackIndex = intent.getIntExtra ("net.example.quranmp3.extra.TRACK_INDEX",
																						 -1);

				if (trackIndex != Podcast37094_Episode.this.trackIndex && isServiceOnThisPlaylist ())
					loadTrack (trackIndex);
			} else if ("net.example.quranmp3.broadcast.ERROR".equals (action))
			{
				// The error status is shown only while an audio service is bound.
				if (audioService != null)
				{
					showCacheStatus (CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * A receiver object that listens to FileDownloader broadcast messages.
	 * 
	 */
	public class FileDownloaderReceiver
			extends
				BroadcastReceiver
	{
		/**
		 * Tracks downloader progress for the episode shown. When the total size is known, the
		 * status shows downloaded and total bytes, and the progress bar is hidden once the current
		 * value reaches the max. When it is unknown, only the downloaded bytes are shown.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("net.example.quranmp3.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					long downloadedBytes = intent.getLongExtra ("net.example.quranmp3.extra.PROGRESS_BYTES",
																											0);
					long totalSize = intent.getLongExtra ("net.example.quranmp3.extra.TOTAL_BYTES",
																								0);
					if (totalSize > 0)
					{
						setStatusMessage (TimeFormatter
																	.formatDownloadProgress (context,
																													 downloadedBytes,
																													 totalSize,
																													 context.getString (R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion, so the current value
						// and the max stay in the same units.
						int currentProgress = TimeFormatter
								.toProgressValue (downloadedBytes);
						int maxProgress = TimeFormatter.toProgressValue (totalSize);

						if (downloadProgress == null)
							downloadProgress = findViewById (R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax (maxProgress);
							downloadProgress.setProgress (currentProgress);
							downloadProgress.setVisibility (currentProgress < maxProgress
																											? View.VISIBLE
																											: View.GONE);
						}
					} else
					{
						setStatusMessage (TimeFormatter
																	.formatDownloadedBytes (context,
																													downloadedBytes,
																													context.getString (R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu ();
				}
			} else if ("net.example.quranmp3.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				// A cancelled download clears the progress bar and updates the menu for the
				// episode shown.
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					showCacheStatus (CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress ();
					updateDownloadMenu ();
				}
			} else if ("net.example.quranmp3.FileDownloader.broadcast.ERROR".equals (action))
			{
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					// A non-empty error message from the downloader is shown as it is. Otherwise
					// the generic error label appears.
					String message = intent.getStringExtra ("net.example.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length () > 0)
						setStatusMessage (context.getString (R.string.error_message,
																								 message));
					else
						showCacheStatus (CacheItem.CacheStatus.ERROR);

					hideDownloadProgress ();
					updateDownloadMenu ();
				}
			}
		}
	}

	/**
	 * A receiver object that listens to AudioCacheService broadcast messages.
	 * 
	 */
	public class AudioCacheServiceReceiver
			extends
				BroadcastReceiver
	{
		/**
		 * Updates the status text and download menu when the cache service reports changes for the
		 * episode shown.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("net.example.quranmp3.AudioCache.broadcast.LOADED".equals (action))
			{
				// Either cache file finishing loading can change what the download menu should
				// show.
				String filename = intent.getStringExtra ("net.example.quranmp3.extra.FILENAME");
				if (filename != null &&
						(filename.equals ("audio_cache.dat") || filename
								.equals (CACHE_NAME)))
					updateDownloadMenu ();
			} else if ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADING".equals (action))
			{
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
					updateDownloadMenu ();
			} else if ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED".equals (action) ||
					"net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action))
			{
				// A finished download and an already-cached file are handled the same way:
				// progress bar hidden, menu updated, DOWNLOADED shown and recorded in the cache.
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					hideDownloadProgress ();
					updateDownloadMenu ();
					showCacheStatus (CacheItem.CacheStatus.DOWNLOADED);
					if (audioCache != null && playlist != null)
					{
						// -1 marks "the service is not on this track". In that case only the status
						// is saved, and the stored position is kept.
						int currentPosition = -1;
						if (isServiceOnThisTrack ())
							currentPosition = audioService.getPosition ();

						if (currentPosition != -1)
							audioCache
									.setProgressAndStatus (fileName,
																				 currentPosition,
																				 CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCache.setStatus (fileName,
																		CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.DELETED".equals (action))
			{
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					setStatusMessage (context.getString (R.string.status_deleted));

					// Shows "deleted" for 4500 ms, then restores the real status. That status is
					// playing or paused when a service is bound and in that state; otherwise it
					// comes from the cache. The menu is updated after that.
					if (handler != null)
					{
						handler.postDelayed (new Runnable ()
						{
							public void run ()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying ())
										showCacheStatus (CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused ())
										showCacheStatus (CacheItem.CacheStatus.PAUSED);
									else if (audioCache != null)
										showCacheStatus (audioCache.getStatus (getCurrentFile ()));
								} else if (audioCache != null)
									showCacheStatus (audioCache.getStatus (getCurrentFile ()));

								updateDownloadMenu ();
							}
						}, 4500L);
					}

					// The toast appears at once, alongside the temporary status text.
					Toast.makeText (Podcast37094_Episode.this,
													context.getString (R.string.downloaded_file_deleted),
													Toast.LENGTH_LONG)
							 .show ();
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.CANCELLED".equals (action))
			{
				// A cancel reported by the cache service updates the status and menu but does not
				// touch the progress bar.
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					showCacheStatus (CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenu ();
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.ERROR".equals (action))
			{
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FROM_URI");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					// Same message handling as the downloader's error. The menu is refreshed so
					// the download entries show again.
					String message = intent.getStringExtra ("net.example.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length () > 0)
						setStatusMessage (context.getString (R.string.error_message,
																								 message));
					else
						showCacheStatus (CacheItem.CacheStatus.ERROR);

					updateDownloadMenu ();
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals (action))
			{
				// This action carries the file in the FILE extra, not FROM_URI. The status string
				// is converted back to the enum by name.
				String fileName = intent.getStringExtra ("net.example.quranmp3.extra.FILE");
				if (fileName != null &&
						fileName.length () > 0 &&
						fileName.equals (getCurrentFile ()))
				{
					String status = intent.getStringExtra ("net.example.quranmp3.extra.STATUS");
					if (status != null)
					{
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus
								.valueOf (status);
						showCacheStatus (cacheStatus);
						updateDownloadMenu ();
					}
				}
			}
		}
	}
}
