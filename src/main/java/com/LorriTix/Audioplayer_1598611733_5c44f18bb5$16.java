package com.LorriTix;

/**
 * Hands the item info, together with audioItem, back to its
 * Audioplayer_1598611733_5c44f18bb5.
 */
final class Audioplayer_1598611733_5c44f18bb5$16
		implements
		ItemInfoFetcher.Listener {

	Audioplayer_1598611733_5c44f18bb5$16(
			Audioplayer_1598611733_5c44f18bb5 listener, AudioItem item) {
		this.listener = listener;
		audioItem = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if (code == -3 || code == -1) {
			listener.errorMessage = message;
		}
	}

	@Override
	public final void onItemInfo(ItemInfo itemInfo) {
		Audioplayer_1598611733_5c44f18bb5.handleItemInfo(listener, audioItem,
				itemInfo);
	}

	final Audioplayer_1598611733_5c44f18bb5 listener;
	final AudioItem audioItem;
}
