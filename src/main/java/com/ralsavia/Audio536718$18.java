package com.ralsavia;

final class Audio536718$18 implements Runnable {
	final Audio536718 activity;
	final AudioItem item;

	Audio536718$18(Audio536718 activity, AudioItem item) {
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
		Audio536718.access$5300(activity);
		Audio536718.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio536718.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
