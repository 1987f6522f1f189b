package com.dev.app.hamada.hilal;

final class Audio469731_StreamInfoListener
implements HtmlFetchTask.ResultListener
{
@Override
public final void onResult(StreamInfo streamInfo) {
Audio469731.deliverStreamInfo(owner, item, streamInfo);
}

@Override
public final void onError(String html, int streamType) {
// Only stream types -3 and -1 keep the fetched HTML on the owner; all other types discard it.
switch (streamType) {
case -3:
case -1:
owner.lastHtml = html;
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
