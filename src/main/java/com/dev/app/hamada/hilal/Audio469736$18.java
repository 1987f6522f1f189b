package com.dev.app.hamada.hilal;

final class Audio469736$18 implements Runnable {
    final Audio469736 owner;
    final AudioItem item;

	Audio469736$18(Audio469736 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	Audio469736.access$5300(owner);
    	Audio469736.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio469736.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
