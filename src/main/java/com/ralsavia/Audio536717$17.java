package com.ralsavia;

final class Audio536717$17 implements TrackInfoListener {
	final Audio536717 activity;
	final AudioItem item;

	Audio536717$17(Audio536717 activity, AudioItem item) {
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
		Audio536717.access$5300(activity);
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
		Audio536717.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio536717.access$5500(activity);
		activity.showDialog(2);
	}
}
