/*
 * An AsyncTask that reads a Shoutcast server's /7.html status line for a stream URL and turns it
 * into a ShoutcastInfo. doInBackground fetches and parses on a worker thread and stores the URL
 * and an error code in fields. Unless the task is cancelled, onPostExecute then calls exactly one
 * listener method on the main thread. A null result always means failure, and errorCode tells
 * whether the fetch or the parse went wrong.
 */
package com.ralsavia;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page /7.html from the host and port of a stream URL. Its body is
 * one line, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle", where the song title may itself contain commas. Errors are reported with the
 * stream URL that was asked for.
 */
class HtmlTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements PendingRequest {
    /**
     * The page could not be fetched: a bad URL, no connection or an HTTP error status.
     */
    static final int ERROR_REQUEST_FAILED = -1;
    /**
     * The page is not a status line.
     */
    static final int ERROR_NOT_STATUS_LINE = -3;

    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String requestedUrl, int errorCode);
    }

    private final Listener listener;
    /**
     * Set in doInBackground and read in onPostExecute, so onError can name the stream URL even
     * when parsing failed.
     */
    private String requestedUrl;
    /**
     * Holds one of the ERROR_ constants and is only meaningful when the result is null.
     */
    private int errorCode;

    HtmlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        requestedUrl = urls[0];
        String page;
        try {
            URL stream = new URL(requestedUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server answers anything but a browser with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_REQUEST_FAILED;
                    return null;
                }
                // Not text, so not the status page; it is not read, as a stream never ends.
                String contentType = connection.getContentType();
                if (contentType == null || !contentType.startsWith("text/")) {
                    errorCode = ERROR_NOT_STATUS_LINE;
                    return null;
                }
                StringBuilder buf = new StringBuilder();
                // The body is decoded as UTF-8 whatever charset the Content-Type names, and
                // joining the lines drops the line breaks.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line);
                }
                reader.close();
                page = buf.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            errorCode = ERROR_REQUEST_FAILED;
            return null;
        }

        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_LINE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onShoutcastInfo(info);
        } else {
            listener.onError(requestedUrl, errorCode);
        }
    }

    /**
     * The status line inside the page's body, or null when the body is not one.
     */
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        // The tags are searched in the lowercased copy, so <BODY> is found as well.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a page whose closing tag comes before its opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth inside the title:
        // "5,1,9,100,7,128,Artist, Song" gives fields[6] = "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Fewer than six commas means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The song title is HTML text, so entities such as &amp; are decoded.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not a number, such as text from an ordinary HTML
            // page, fails the parse.
            return null;
        }
    }
}
