package com.ralsavia;

/**
 * Records the URL in lastBadUrl only for error codes -3 and -1. Other codes are ignored.
 */
final class Audio536717$16 implements HtmlTrackInfoTask.Listener {
	final Audio536717 activity;
	final AudioItem item;

	Audio536717$16(Audio536717 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Hands the info to the activity together with the item this listener was built for.
		Audio536717.access$3300(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String requestedUrl, final int errorCode) {
		// remember the URL that caused one of these errors
		if(errorCode == -3
				|| errorCode == -1) {
			activity.lastBadUrl = requestedUrl;
		}
	}
}
