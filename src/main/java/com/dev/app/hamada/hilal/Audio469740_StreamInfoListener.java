package com.dev.app.hamada.hilal;

final class Audio469740_StreamInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469740 this$0;
	private final AudioItem item;
	
	Audio469740_StreamInfoListener(Audio469740 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		this$0.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		// only these error codes keep the url for a later retry
		if (error != -3 && error != -1) {
			return;
		}
		this$0.lastBadHtml = url;
	}
}
