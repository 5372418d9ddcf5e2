package net.obdevia.quranmp3;

final class HtmlFetchListener implements HtmlFetcher.OnFetchListener {
	final Audio523647 owner;
	final AudioItem item;

	HtmlFetchListener(Audio523647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetchError(String url, int responseCode) {
		// Only these two codes record the url in lastBadHtml; any other error code is ignored.
		switch (responseCode) {
		case HtmlFetcher.ERROR_NOT_STATUS_PAGE:
		case HtmlFetcher.ERROR_UNREACHABLE:
			owner.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onFetchSuccess(ListenerStats result) {
		owner.showTrackInfo(item, result);
	}
}
