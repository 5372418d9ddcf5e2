/*
 * Shows dialog 2 with only the item's own title and description, blanking artist, album, year and
 * Shoutcast fields, after removing dialog 3 and dismissing progress.
 */
package net.obdevia.quranmp3;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio523647 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio523647 owner, AudioItem item) {
	  this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audio523647.resetTrackInfo(owner);
		Audio523647.dismissTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio523647.populateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
