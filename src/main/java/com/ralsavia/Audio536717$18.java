package com.ralsavia;

final class Audio536717$18 implements Runnable {
	final Audio536717 activity;
	final AudioItem item;

	Audio536717$18(Audio536717 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the track-info dialog with only the item's title and description. Unlike the listener
	 * path, access$5500 runs before the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio536717.access$5300(activity);
		Audio536717.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio536717.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
