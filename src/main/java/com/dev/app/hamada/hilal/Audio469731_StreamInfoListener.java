package com.dev.app.hamada.hilal;

final class Audio469731_StreamInfoListener
implements HtmlFetchTask.ResultListener
{
@Override
public final void onResult(StreamInfo streamInfo) {
Audio469731.deliverStreamInfo(owner, item, streamInfo);
}

@Override
public final void onError(String url, int errorCode) {
// Only ERROR_NO_INFO and ERROR_NO_PAGE keep the URL on the owner; all other codes discard it.
switch (errorCode) {
case HtmlFetchTask.ERROR_NO_INFO:
case HtmlFetchTask.ERROR_NO_PAGE:
owner.lastBadHtml = url;
break;
default:
break;
}
}

Audio469731_StreamInfoListener(Audio469731 audio469731, AudioItem audioItem) {
super();
this.owner = audio469731;
this.item = audioItem;
}

final Audio469731 owner;
final AudioItem item;

}
