package com.brametia.scaryringtonestodays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream's SHOUTcast server in the background: the server's /7.html
 * page, whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE". Executed with the stream URL; the result goes to the callback on the UI
 * thread.
 */
public class MetadataTask extends TrackInfoTask<TrackMetadata> {

    public interface MetadataCallback {

        void onMetadata(TrackMetadata metadata);

        // url is the stream URL given to execute. Codes -1 (the page is not a status page) and
        // -3 (a bad URL or an HTTP error) will not change on a retry; -2 (not reached) may.
        void onError(String url, int code);
    }

    /**
     * In ms; applied to the connect and to each read separately.
     */
    private static final int TIMEOUT = 15000;

    private final MetadataCallback callback;
    private String url;
    private int error;

    public MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        // Kept for onError, which reports the URL the task was given.
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself instead of the page to clients it does
            // not take for a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 counts as permanent, like a bad URL.
                error = -3;
                return null;
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                error = -1;
            }
            return metadata;
        }
        catch (MalformedURLException e) {
            error = -3;
            return null;
        }
        catch (IOException e) {
            // Timeouts and other I/O failures; a retry may succeed.
            error = -2;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    // Reads the seven fields from the page's text; null when the page does not hold them.
    static TrackMetadata parse(String page) {
        // Tags are stripped first; the limit of 7 keeps commas in the title:
        // "<body>5,1,9,50,4,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // The first six fields must be whole numbers, surrounding spaces allowed; anything
            // else means not a status page.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        }
        else {
            callback.onError(url, error);
        }
    }
}
