package corp.csnet.nl.kerkomroep.xml;

import android.util.Log;
import android.util.Xml;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kosharedlibrary.KoStatics.RequestType;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebRequest;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebResponse;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends a request to the server at once, on the calling thread, and reads its XML answer.
 * GET baseUrl (index.php; getstreams.php or notification.php for those targets) with
 * ?command=N and the request's arguments. Each element that KoXmlMessage.createNewinstance knows
 * starts a message; the leaf elements inside it go to setElement, their attributes to setAttribute,
 * every end tag to endElement. The result keeps the server's order, keyed by the message's strKey,
 * or by its position ("1", "2", ...) when it has none.
 * error: 0 fine, 2 server not reached, 3 HTTP error, 4 answer not readable.
 */
public class XmlParser {

    private static final String TAG = "XmlParser";

    public WebResponse webResponse = new WebResponse();

    public XmlParser(WebRequest webRequest) {
        webResponse.webrequest = webRequest;
        webResponse.error = 2;
        try {
            String url = KoApplication.baseUrl;
            if (webRequest.target == RequestType.getstreams || webRequest.target == RequestType.notification)
                url = url.replace("index.php", webRequest.target + ".php");
            StringBuilder query = new StringBuilder("?command=" + webRequest.command);
            if (webRequest.arguments != null) {
                for (Map.Entry<String, String> arg : webRequest.arguments.entrySet())
                    query.append('&').append(URLEncoder.encode(arg.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
            }
            HttpsURLConnection con = (HttpsURLConnection) new URL(url + query).openConnection();
            con.setRequestProperty("User-Agent", KoApplication.getUserAgent());
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            int code = con.getResponseCode();
            webResponse.error = code == HttpsURLConnection.HTTP_OK ? 4 : 3;
            if (code != HttpsURLConnection.HTTP_OK)
                return;
            Map<String, KoXmlMessage> result;
            try (InputStream in = con.getInputStream()) {
                result = parse(in);
            }
            if (webRequest.useResultSet != null) {
                for (Map.Entry<String, KoXmlMessage> e : result.entrySet()) {
                    KoXmlMessage kept = webRequest.useResultSet.get(e.getKey());
                    if (kept != null)
                        kept.merge(e.getValue());
                    else
                        webRequest.useResultSet.put(e.getKey(), e.getValue());
                }
                result = webRequest.useResultSet;
            }
            webResponse.resultSet = result;
            webResponse.error = 0;
        } catch (Exception e) {
            Log.w(TAG, "Request " + webRequest.command + " failed (" + webResponse.error + "): " + e);
        }
    }

    private static Map<String, KoXmlMessage> parse(InputStream in) throws Exception {
        Map<String, KoXmlMessage> result = new LinkedHashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        KoXmlMessage message = null;
        int depth = 0;
        String text = null;     // text of the open element; null once a child element has ended
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (message == null) {
                    message = KoXmlMessage.createNewinstance(parser.getName());
                    depth = parser.getDepth();
                }
                if (message != null) {
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        message.setAttribute(parser.getName(), parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                text = "";
            } else if (event == XmlPullParser.TEXT && text != null) {
                text += parser.getText();
            } else if (event == XmlPullParser.END_TAG && message != null) {
                if (text != null)
                    message.setElement(parser.getName(), text.trim());
                text = null;
                message.endElement(parser.getName());
                if (parser.getDepth() == depth) {
                    result.put(message.strKey.isEmpty() ? String.valueOf(result.size() + 1) : message.strKey, message);
                    message = null;
                }
            }
        }
        return result;
    }
}
