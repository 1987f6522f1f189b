package com.dev.app.hamada.hilal;

final class Audio469732_StreamInfoListener implements HtmlFetchTask.ResultListener
{

	final Audio469732 owner;
	final AudioItem item;

	Audio469732_StreamInfoListener(Audio469732 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}

}
