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
	public final void onError(String url, int errorCode)
	{
		// Only ERROR_NO_INFO and ERROR_NO_PAGE keep the url in lastBadHtml; other codes are ignored.
		if (errorCode == HtmlFetchTask.ERROR_NO_INFO || errorCode == HtmlFetchTask.ERROR_NO_PAGE)
		{
			owner.lastBadHtml = url;
		}
	}

}
