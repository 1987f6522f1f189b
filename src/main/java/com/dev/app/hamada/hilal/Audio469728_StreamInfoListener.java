package com.dev.app.hamada.hilal;

/**
 * Forwards a fetched stream to the outer activity together with the item it was requested for.
 */
final class Audio469728_StreamInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469728 outer;
	final AudioItem item;
	
    Audio469728_StreamInfoListener(final Audio469728 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
	@Override
	public void onResult(final StreamInfo streamInfo) {
		Audio469728.deliverStreamInfo(outer, this.item, streamInfo);
	}
	
	@Override
	public void onError(final String url, final int errorCode) {
		// Only ERROR_NO_INFO and ERROR_NO_PAGE keep the returned url on the outer instance; any
		// other code is ignored.
		switch (errorCode) {
		case HtmlFetchTask.ERROR_NO_INFO:
        case HtmlFetchTask.ERROR_NO_PAGE: {
        	outer.lastBadHtml = url;
        	break;
        }
		}
	}
}
