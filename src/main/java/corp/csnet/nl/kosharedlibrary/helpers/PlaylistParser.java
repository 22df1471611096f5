/*
 * Runs one HTTPS GET off the main thread for the first URL passed to execute, reads the response
 * line by line, and hands a result string to the listener on the main thread. The result starts as
 * the empty string. It stays empty when the status is not 200 or when one of the caught exceptions
 * is logged. The connection is disconnected in finally on every path.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PlaylistParser extends AsyncTask<String, Void, String> {

    private static final String TAG = "PlaylistParser";

    private PlaylistParserListener listener;
    private String useragent;

    public PlaylistParser(PlaylistParserListener listener, String useragent) {
        this.listener = listener;
        this.useragent = useragent;
    }

    @Override
    protected String doInBackground(String...urls) {

        HttpsURLConnection urlConnection = null;
        String result = "";
        InputStream in;
        String line;

        try {

            // Only the first argument is used; calling execute with no URLs throws
            // ArrayIndexOutOfBoundsException, which is caught below and leaves the result empty.
            String url = urls[0];

            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", useragent);
            // 30000 ms, or 30 seconds, bounds only the time to establish the connection.
            urlConnection.setConnectTimeout(30000);
            urlConnection.connect();

            // getResponseCode waits for the status line; only 200 leads to reading the body, and
            // any other code returns the empty result.
            int response = urlConnection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {

                in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                while ((line = reader.readLine()) != null) {
                    if (line.contains("chunklist") && !line.contains("")) {
                        //THE CHUNKLIST REPLACES THE PLAYLIST FILE NAME IN THE REQUESTED URL
                        result = url.replace("playlist.m3u8", line);
                    }
                }

            }

        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Runs on the main thread with the value returned by doInBackground, so the listener may
     * update views directly.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "Chunklist URL: " + result);
        listener.onTaskCompleted(result);
    }

}
