/*
 * Listener bound to one item's stream info fetch. A result goes to Audio469736.deliverStreamInfo
 * together with that item, and an error keeps the failing url for two codes only.
 */
package com.dev.app.hamada.hilal;

final class Audio469736_StreamInfoListener implements HtmlFetchTask.ResultListener {
    final Audio469736 owner;
    final AudioItem item;

	/**
	 * The item is fixed at construction, so each fetch needs its own listener.
	 */
	Audio469736_StreamInfoListener(Audio469736 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
    	Audio469736.deliverStreamInfo(owner, item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_NO_INFO and ERROR_NO_PAGE keep the text in lastBadHtml. Other codes are ignored.
        if (errorCode == HtmlFetchTask.ERROR_NO_INFO || errorCode == HtmlFetchTask.ERROR_NO_PAGE)
        {
            owner.lastBadHtml = url;
            return;
        }
    }
}
