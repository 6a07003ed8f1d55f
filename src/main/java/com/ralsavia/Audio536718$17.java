package com.ralsavia;

final class Audio536718$17 implements TrackInfoListener {
	final Audio536718 activity;
	final AudioItem item;

	Audio536718$17(Audio536718 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2. A null trackInfo leaves artist, album and year blank.
	 * The shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio536718.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio536718.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio536718.access$5500(activity);
		activity.showDialog(2);
	}
}
