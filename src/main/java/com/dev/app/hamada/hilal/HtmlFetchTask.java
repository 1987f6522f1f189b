package com.dev.app.hamada.hilal;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's server and reports the stream's status. The
 * page sits at the root of the stream's host: stream "http://host:8000/stream" has its status at
 * "http://host:8000/7.html".
 */
public class HtmlFetchTask extends TrackInfoTask<String, StreamInfo> {
    private static final String TAG = "HtmlFetchTask";

    /** No status page could be read: no connection, or the server answered with an error. */
    public static final int ERROR_NO_PAGE = -1;
    /** The page was read but holds no stream status. */
    public static final int ERROR_NO_INFO = -3;

    public interface ResultListener {
        /** On the main thread: the stream's status, or StreamInfo.empty() when it gave none. */
        void onResult(StreamInfo info);

        /**
         * From the task's thread, before onResult, when the stream gives no status: url is the
         * stream's, errorCode ERROR_NO_PAGE or ERROR_NO_INFO.
         */
        void onError(String url, int errorCode);
    }

    private final ResultListener listener;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String url = urls[0];
        StreamInfo info;
        try {
            info = StreamInfo.parse(fetch(new URL(new URL(url), "/7.html")));
        } catch (IOException e) {
            Log.w(TAG, "No status page for " + url + ": " + e);
            listener.onError(url, ERROR_NO_PAGE);
            return StreamInfo.empty();
        }

        if (info == null) {
            Log.w(TAG, "No stream status in the page of " + url);
            listener.onError(url, ERROR_NO_INFO);
            return StreamInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onResult(info);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0)
                page.write(buffer, 0, count);
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
