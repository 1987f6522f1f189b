package com.dev.app.hamada.hilal;

/**
 * Forwards a fetched stream to the outer activity together with the item it was requested for.
 */
final class Audio469727_StreamInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469727 outer;
	final AudioItem item;
	
    Audio469727_StreamInfoListener(final Audio469727 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
	@Override
	public void onResult(final StreamInfo streamInfo) {
		Audio469727.deliverStreamInfo(outer, this.item, streamInfo);
	}
	
	@Override
	public void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned html on the outer instance; any other code
		// is ignored.
		switch (errorCode) {
		case -3:
        case -1: {
        	this.outer.lastHtml = html;
        	break;
        }
		}
	}
}
