/*
 * Receives fetched track info and fills the owner's fields from it, or with empty strings when it
 * is null, then refreshes the track info views and shows dialog 2.
 */
package net.obdevia.quranmp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio523647 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio523647 owner, AudioItem item) {
	  this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		
		Audio523647.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio523647.populateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		
		// Progress is dismissed only after the views are filled, a later point than in
		// ShowTrackInfoRunnable.
		Audio523647.dismissTrackInfoProgress(owner);
		
		owner.showDialog(2);
	}
}
