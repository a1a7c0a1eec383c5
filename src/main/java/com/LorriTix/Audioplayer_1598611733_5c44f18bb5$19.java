package com.LorriTix;

import android.widget.Toast;

/**
 * Removes dialog 3 and leaves the track-info fields unchanged; dialog 2 is not shown.
 */
final class Audioplayer_1598611733_5c44f18bb5$19 implements Runnable {

	Audioplayer_1598611733_5c44f18bb5$19(
			Audioplayer_1598611733_5c44f18bb5 listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(listener,
				R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Audioplayer_1598611733_5c44f18bb5 listener;
}
