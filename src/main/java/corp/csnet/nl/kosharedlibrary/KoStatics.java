/*
 * Shared types for the XML web service. A parser fills the message classes through setElement,
 * setAttribute and endElement, and the request and response records carry them; dialog and bitmap
 * helpers sit alongside. Message classes map element names case-insensitively to public fields and
 * ignore unknown names, and several set messageInstance and messageType in their constructors and
 * key or strKey from an id. KoXmlMessageKi alone builds nested parts from attributes and files
 * each one when an element ends. The church and broadcast messages are Serializable for local
 * storage.
 */
package corp.csnet.nl.kosharedlibrary;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KoStatics {

    /**
     * Church entry (root "kerk"). The fixed serialVersionUID keeps stored objects readable after
     * compatible field additions, as readObject shows for afstand.
     */
    static public class KoXmlMessageKerken extends KoXmlMessage implements Serializable {
        private static final long serialVersionUID = -2638407437450715790L;

        final static String ID = "id";
        final static String NAAM = "kerknaam";
        final static String PLAATS = "plaats";
        final static String TYPE = "type";
        final static String VO = "video_openbaar";
        final static String VA = "video_aktief";
        final static String AO = "audio_openbaar";
        final static String AA = "audio_aktief";
        final static String AFSTAND = "afstand";

        /**
         * No parsed element sets allow_mp.
         */
        public boolean allow_mp = false;

        public String id;
        public String plaats;
        public String kerknaam;
        public String type;
        public boolean audio_openbaar = false;
        public boolean video_openbaar = false;
        public boolean audio_aktief = false;
        public boolean video_aktief = false;
        public String afstand = "";

        public KoXmlMessageKerken() {
            messageInstance = "kerk";
            messageType = MessageTypes.KERK;
        }

        @Override
        public void setElement(String name, String value) {
            // id always sets strKey and sets key only when it parses as an int, e.g. "123" gives
            // key 123, while "abc" leaves key as it was.
            if (name.equalsIgnoreCase(ID)) {
                id = value;
                try {
                    key = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {

                }
                strKey = value;
            }
            else if (name.equalsIgnoreCase(PLAATS)) {
                plaats = value;
            }
            else if (name.equalsIgnoreCase(NAAM)) {
                kerknaam = value;
            }
            else if (name.equalsIgnoreCase(TYPE)) {
                type = value;
            }
            else if (name.equalsIgnoreCase(AO)) {
                // Flags are true only for exactly "1"; "true" or "0" give false.
                audio_openbaar = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(VO)) {
                video_openbaar = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(AA)) {
                audio_aktief = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(VA)) {
                video_aktief = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(AFSTAND)) {
                afstand = value;
            }
        }

        // Files stored before afstand existed leave it null on reading.
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            if (afstand == null)
                afstand = "";
        }

        @Override
        public void setAttribute(String attribute, String name, String value) {
        }

        @Override
        public void endElement(String localName) {
            if (localName.equalsIgnoreCase(ID)) {
            }
        }

        @Override
        public void merge(KoXmlMessage other) {
            // Takes over only the four availability flags; id, names, place, type and afstand stay
            // as they are. The other message must be a KoXmlMessageKerken, or the cast throws.
            KoXmlMessageKerken otherKerk = (KoXmlMessageKerken)other;
            audio_openbaar = otherKerk.audio_openbaar;
            video_openbaar = otherKerk.video_openbaar;
            audio_aktief = otherKerk.audio_aktief;
            video_aktief = otherKerk.video_aktief;
        }
    }

    // Base of the messages that read no attributes and do nothing at an element's end.
    static abstract class PlainMessage extends KoXmlMessage {
        @Override
        public void setAttribute(String path, String name, String value) {
        }

        @Override
        public void endElement(String name) {
        }
    }

    /**
     * Church info (root "kerkinfo", or "rss"). Websites, paragraphs and e-mail addresses come as
     * elements whose attributes hold their fields, e.g. {@code <website naam=".." adres=".."/>}.
     */
    static public class KoXmlMessageKi extends KoXmlMessage {
        final static String NAAM = "naam";
        final static String PLAATS = "plaats";
        final static String FOTO = "foto";
        final static String STRAAT = "straat";
        final static String HUISNUMMER = "huisnummer";
        final static String POSTCODE = "postcode";
        final static String WEBSITE = "website";
        final static String PARAGRAAF = "paragraaf";
        final static String EMAIL = "email";

        public String naam;
        public String plaats;
        public String foto;
        public String straat;
        public String huisnummer;
        public String postcode;
        /**
         * Websites are keyed 1, 2, 3 in arrival order, and LinkedHashMap keeps that order when
         * iterating.
         */
        public Map<Integer, KoXmlMessage> websites = new LinkedHashMap<>();
        public List<Paragraaf> paragrafen = new ArrayList<>();
        public List<Emailadres> emails = new ArrayList<>();
        /**
         * Part being filled from the current element's attributes; endElement files it and clears
         * it.
         */
        private KoXmlMessage part;

        public KoXmlMessageKi() {
            this("kerkinfo");
        }

        public KoXmlMessageKi(String root) {
            messageInstance = root;
            // Root "rss" gives the RSS type; any other root gives KERKINFO.
            messageType = root.equalsIgnoreCase("rss") ? MessageTypes.RSS : MessageTypes.KERKINFO;
        }

        @Override
        public void setElement(String name, String value) {
            if (name.equalsIgnoreCase(NAAM)) naam = value;
            else if (name.equalsIgnoreCase(PLAATS)) plaats = value;
            else if (name.equalsIgnoreCase(FOTO)) foto = value;
            else if (name.equalsIgnoreCase(STRAAT)) straat = value;
            else if (name.equalsIgnoreCase(HUISNUMMER)) huisnummer = value;
            else if (name.equalsIgnoreCase(POSTCODE)) postcode = value;
        }

        @Override
        public void setAttribute(String path, String name, String value) {
            // The first attribute of a website, paragraaf or email element creates the part, and
            // later attributes fill it. Attributes of other elements are ignored while no part is
            // open.
            if (part == null) {
                if (path.equalsIgnoreCase(WEBSITE)) part = new Webadres();
                else if (path.equalsIgnoreCase(PARAGRAAF)) part = new Paragraaf();
                else if (path.equalsIgnoreCase(EMAIL)) part = new Emailadres();
                else return;
            }
            part.setElement(name, value);
        }

        @Override
        public void endElement(String name) {
            // Every element end clears the part, and with no part nothing is filed. E.g. <website
            // naam="A" adres="x"/> becomes Webadres A/x under key 1 when it is the first website.
            if (part instanceof Webadres) websites.put(websites.size() + 1, part);
            else if (part instanceof Paragraaf) paragrafen.add((Paragraaf) part);
            else if (part instanceof Emailadres) emails.add((Emailadres) part);
            part = null;
        }

        static public class Webadres extends PlainMessage {
            public String naam;
            public String adres;

            @Override
            public void setElement(String name, String value) {
                if (name.equalsIgnoreCase("naam")) naam = value;
                else if (name.equalsIgnoreCase("adres")) adres = value;
            }
        }

        static public class Paragraaf extends PlainMessage {
            public String kopje;
            public String alinea1;
            public String alinea2;

            @Override
            public void setElement(String name, String value) {
                if (name.equalsIgnoreCase("kopje")) kopje = value;
                else if (name.equalsIgnoreCase("alinea1")) alinea1 = value;
                else if (name.equalsIgnoreCase("alinea2")) alinea2 = value;
            }
        }

        static public class Emailadres extends PlainMessage {
            public String naam;
            public String functie;
            public String adres;

            @Override
            public void setElement(String name, String value) {
                if (name.equalsIgnoreCase("naam")) naam = value;
                else if (name.equalsIgnoreCase("functie")) functie = value;
                else if (name.equalsIgnoreCase("adres")) adres = value;
            }
        }

        static public class MediaItem {
        }
    }

    /**
     * One broadcast (root "uitzending"). Downloads keep these with Java serialization.
     */
    static public class KoXmlMessageUitzending extends PlainMessage implements Serializable {
        /**
         * Downloads stored with this value stay readable only while the field layout stays
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        final static String ID = "id";
        final static String TITLE = "title";
        final static String DESCRIPTION = "description";
        final static String NAAM = "naam";
        final static String PLAATS = "plaats";
        final static String AUDIO = "audio";
        final static String VIDEO = "video";
        final static String LIVE = "live";
        final static String AUDIO_URL = "audio_url";
        final static String VIDEO_URL = "video_url";
        final static String AUDIO_DOWNLOAD_URL = "audio_download_url";
        final static String VIDEO_DOWNLOAD_URL = "video_download_url";
        final static String IMAGE_URL = "image_url";
        final static String VOORGANGER = "voorganger";
        final static String THEMA = "thema";
        final static String SCHRIFTLEZING = "schriftlezing";
        final static String SAMENVATTING = "samenvatting";
        final static String TIJDSDUUR = "tijdsduur";
        final static String DAGDEEL = "dagdeel";

        public String id;
        public String title;
        public String description;
        public String naam;
        public String plaats;
        public boolean audio = false;
        public boolean video = false;
        public boolean live = false;
        public String audio_url;
        public String video_url;
        public String audio_download_url;
        public String video_download_url;
        public String image_url;
        /**
         * Not set by parsing.
         */
        public String downloaded_file;
        public String voorganger;
        public String thema;
        public String schriftlezing;
        public String samenvatting;
        public long tijdsduur;          // seconden
        public TimeOfDayType timeOfDay;

        public KoXmlMessageUitzending() {
            messageInstance = "uitzending";
            messageType = MessageTypes.STREAMS;
        }

        @Override
        public void setElement(String name, String value) {
            if (name.equalsIgnoreCase(ID)) {
                id = value;
                strKey = value;
            }
            else if (name.equalsIgnoreCase(TITLE)) title = value;
            else if (name.equalsIgnoreCase(DESCRIPTION)) description = value;
            else if (name.equalsIgnoreCase(NAAM)) naam = value;
            else if (name.equalsIgnoreCase(PLAATS)) plaats = value;
            else if (name.equalsIgnoreCase(AUDIO)) audio = value.contentEquals("1");
            else if (name.equalsIgnoreCase(VIDEO)) video = value.contentEquals("1");
            else if (name.equalsIgnoreCase(LIVE)) live = value.contentEquals("1");
            else if (name.equalsIgnoreCase(AUDIO_URL)) audio_url = value;
            else if (name.equalsIgnoreCase(VIDEO_URL)) video_url = value;
            else if (name.equalsIgnoreCase(AUDIO_DOWNLOAD_URL)) audio_download_url = value;
            else if (name.equalsIgnoreCase(VIDEO_DOWNLOAD_URL)) video_download_url = value;
            else if (name.equalsIgnoreCase(IMAGE_URL)) image_url = value;
            else if (name.equalsIgnoreCase(VOORGANGER)) voorganger = value;
            else if (name.equalsIgnoreCase(THEMA)) thema = value;
            else if (name.equalsIgnoreCase(SCHRIFTLEZING)) schriftlezing = value;
            else if (name.equalsIgnoreCase(SAMENVATTING)) samenvatting = value;
            else if (name.equalsIgnoreCase(TIJDSDUUR)) {
                // A non-numeric duration keeps the previous value, 0 by default.
                try {
                    tijdsduur = Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                }
            }
            else if (name.equalsIgnoreCase(DAGDEEL)) {
                // Matches a TimeOfDayType name case-insensitively, e.g. "Evening" gives evening.
                // An unknown value leaves timeOfDay as it was, null by default.
                for (TimeOfDayType t : TimeOfDayType.values())
                    if (t.name().equalsIgnoreCase(value)) timeOfDay = t;
            }
        }
    }

    // Province (root "provincie"): its name and the abbreviation a province search sends.
    static public class KoXmlMessageProvinces extends PlainMessage {
        final static String NAAM = "naam";
        final static String AFK = "afk";

        public String naam;
        public String afk;

        public KoXmlMessageProvinces() {
            messageInstance = "provincie";
            messageType = MessageTypes.PROVINCES;
        }

        @Override
        public void setElement(String name, String value) {
            if (name.equalsIgnoreCase(NAAM)) naam = value;
            else if (name.equalsIgnoreCase(AFK)) {
                afk = value;
                // The abbreviation also becomes strKey.
                strKey = value;
            }
        }
    }

    // Denomination (root "modaliteit"), with the same fields as a province.
    static public class KoXmlMessageMods extends KoXmlMessageProvinces {
        public KoXmlMessageMods() {
            messageInstance = "modaliteit";
            messageType = MessageTypes.MODS;
        }
    }

    // Mountpoints an account may play (root "allowed", one <mp> each; a single "all" allows all).
    static public class KoXmlMessageAllowed extends PlainMessage {
        public List<String> mp = new ArrayList<>();

        @Override
        public void setElement(String name, String value) {
            // Each mp element adds one entry, duplicates included.
            if (name.equalsIgnoreCase("mp")) mp.add(value);
        }
    }

    // Login answer: <auth>1</auth> when accepted.
    static public class KoXmlMessageAuth extends PlainMessage {
        public boolean auth = false;

        @Override
        public void setElement(String name, String value) {
            // Only exactly "1" counts as accepted.
            if (name.equalsIgnoreCase("auth")) auth = value.contentEquals("1");
        }
    }

    /**
     * Root "published"; it keeps no element values.
     */
    static public class KoXmlMessageWowza extends PlainMessage {
        public KoXmlMessageWowza() {
            messageInstance = "published";
            messageType = MessageTypes.WOWZA;
        }

        @Override
        public void setElement(String name, String value) {
        }
    }

    public enum RequestType { webservice, getstreams, notification }

    public enum TimeOfDayType { morning, afternoon, evening }

    /**
     * command picks the service call (the login screen uses 5 and 6), and arguments holds its
     * named parameters.
     */
    static public class WebRequest {
        public RequestType target;
        public int command;
        public int requestAction = 0;
        public Map<String, String> arguments;
        public Map<String, KoXmlMessage> useResultSet;
    }

    /**
     * resultSet maps keys to parsed messages; the login screen reads its answer under "1".
     */
    static public class WebResponse {
        public WebRequest webrequest;
        public Map<String, KoXmlMessage> resultSet;
        public int error = 0;
    }

    public static void showTitleAndMessageDialog(FragmentActivity activity, String title, String message, String okText) {
        // With a null listener the button just closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(okText, null).show();
    }

    // Empty title or button text leaves that part out; callers dismiss the returned dialog.
    public static AlertDialog showTitleAndViewDialog(FragmentActivity activity, String title, View view, String okText) {
        return new AlertDialog.Builder(activity).setTitle(title).setView(view).setPositiveButton(okText, null).show();
    }

    // Decodes the resource at the largest power-of-two reduction that still covers width x height.
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = 1;
        // Doubles while the next halving still covers both sides. E.g. a 2000x1500 image for
        // 400x300 goes 1, 2, 4 and stops because 2000/8 = 250 < 400, so it decodes at 500x375.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Numeric type codes that the message constructors assign; no class here uses MEDIA_ITEM or
     * DOWNLOADS.
     */
    static public class MessageTypes {
        static public final int RSS = 1;
        static public final int KERKINFO = 2;
        static public final int MEDIA_ITEM = 3;
        static public final int KERK = 4;
        static public final int PROVINCES = 5;
        static public final int WOWZA = 6;
        static public final int MODS = 7;
        static public final int STREAMS = 8;
        static public final int DOWNLOADS = 9;

    }

}
