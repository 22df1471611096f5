/*
 * Registers this device for push messages. The followed mountpoints from KoApplication.mpSet go
 * into a JSON body with the device type, which is sent by HTTP PUT to a base URL chosen by
 * KoApplication.domain, with the device token as the last path segment. The request runs on a new
 * thread, so RegisterDevice returns before it finishes, and failures only reach the log.
 */
package corp.csnet.nl.kerkomroep.notifications;

import android.util.Log;

import corp.csnet.nl.kerkomroep.KoApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceClient {
    private static final String TAG = "DeviceClient";

    /**
     * Value written to the JSON type field.
     */
    public static final int ANDROID = 2;

    public static void RegisterDevice(String deviceToken) {
        ArrayList<String> mountpoints = getMijnKerken();

        String json =  createJson(mountpoints, ANDROID);
        CallRestApi(json, deviceToken);
    }

    private static void CallRestApi(final String json, String deviceToken){
        final String URL = createURL();
        final byte[] postData;

        // The body is encoded once as UTF-8 before the thread starts, so Content-Length matches
        // the bytes written.
        postData = json.getBytes(StandardCharsets.UTF_8);
        final int postDataLength = postData.length;

        Thread thread = new Thread(() -> {
            HttpURLConnection con = null;
            try {
                // The path is base, then device, then the token. When the domain matches no case
                // the base is empty, the URL has no scheme, and the thrown exception is caught and
                // logged below.
                URL url = new URL(String.format("%s/%s/%s", URL, "device", deviceToken));

                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("PUT");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                con.setRequestProperty("User-Agent", KoApplication.getUserAgent());
                con.setDoOutput(true);

                DataOutputStream output = new DataOutputStream(con.getOutputStream());
                output.write(postData);
                output.flush();
                output.close();

                // getInputStream throws for error status codes, which also lands in the catch; on
                // success, response lines are joined with a carriage return and logged.
                InputStream inputStream = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null)
                    responseStrBuilder.append(inputStr).append('\r');

                bufferedReader.close();
                Log.d(TAG, responseStrBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the connection and its streams, also after an error.
                if (con != null)
                    con.disconnect();
            }
        });

        thread.start();
    }

    public static ArrayList<String> getMijnKerken(){
        ArrayList<String> mountpoints = new ArrayList<String>();

        // A null set gives an empty list, so the body then carries an empty mountpoints array.
        if(KoApplication.mpSet != null)
            mountpoints.addAll(KoApplication.mpSet);

        return mountpoints;
    }

    public static String createJson(ArrayList<String> mountpoints, int type){
        JSONObject json = new JSONObject();
        String result = "";

        try {
            // For example, mountpoints a and b with type 2 give
            // {"mountpoints":["a","b"],"type":2}. If a put fails, the exception is logged and the
            // empty initial result is returned.
            json.put("mountpoints", new JSONArray(mountpoints));
            json.put("type", type);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String createURL(){
        // Domain values 1 to 4 each select a push server base; any other value returns an empty
        // string.
        switch (KoApplication.domain) {
            case 4:
                return "https://push.test.service.example/api";
            case 3:
                return "https://push.service.example/api";
            case 2:
                return "https://push-acc.service.example/api";
            case 1:
                return "https://push.dev.service.example/api";
            default:
                return "";
        }
    }
}
