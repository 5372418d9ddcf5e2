/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.obdevia.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio523647 owner;

	TrackInfoErrorRunnable(Audio523647 owner) {
	  this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
