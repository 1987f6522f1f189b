/*
 * Bound to one item. A fetched StreamInfo goes to activity.showTrackInfo with that item, and a
 * failed fetch keeps its url in lastBadHtml only for ERROR_NO_INFO or ERROR_NO_PAGE.
 */
package com.dev.app.hamada.hilal;

final class Audio469740_StreamInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469740 activity;
	private final AudioItem item;
	
	Audio469740_StreamInfoListener(Audio469740 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		// only these error codes keep the url for a later retry
		if (error != HtmlFetchTask.ERROR_NO_INFO && error != HtmlFetchTask.ERROR_NO_PAGE) {
			return;
		}
		activity.lastBadHtml = url;
	}
}
