package com.dev.app.hamada.hilal;

final class Audio469736_StreamInfoListener implements HtmlFetchTask.ResultListener {
    final Audio469736 owner;
    final AudioItem item;

	Audio469736_StreamInfoListener(Audio469736 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
    	Audio469736.deliverStreamInfo(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
            return;
        }
    }
}
