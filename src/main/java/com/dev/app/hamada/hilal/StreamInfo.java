package com.dev.app.hamada.hilal;

import android.text.Html;

/**
 * A live stream's status as its server's status page gives it. The page is SHOUTcast's 7.html, one
 * line of comma-separated values in an html body: current listeners, stream status, peak listeners,
 * maximum listeners, unique listeners, bitrate and the song playing, for example
 * "12,1,20,100,9,128,Artist - Song".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 while the stream is on air, 0 when its server has no source. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String description = "";

    /** The one instance that stands for "no stream info"; callers compare with ==. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song the stream is playing now; "" when the page names none. */
    public String getDescription() {
        return description;
    }

    /** Reads a status page; null when the page holds no stream status. */
    static StreamInfo parse(String html) {
        // The song may itself hold commas, so it is everything after the sixth.
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length < 6)
            return null;

        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (values.length == 7)
            info.description = values[6].trim();
        return info;
    }
}
