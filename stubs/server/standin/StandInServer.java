// Stand-in (host side, not app code) for the broadcast web service the app reads (xml/index.php, and
// xml/getstreams.php / xml/notification.php for command 11), for the media and photos its answers point at, and
// for the push server of DeviceClient (PUT /api/device/{token}). Every answer is worked out on each request from
// kerken.xml beside this file. HTTPS on 127.0.0.1:443 with the key store named by javax.net.ssl.trustStore
// (PKCS12); the run's hosts file points the app's host names here. Media are made in code: a WAV tone (recorded
// and live audio, recorded video, downloads), a live HLS stream of fragmented-MP4 PCM segments, PNG/JPEG photos.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    // The server and the registrations live in the system properties: one server per JVM, seen from every
    // Robolectric sandbox (each loads this class anew).
    private static final String SERVER = "standin.server";
    private static final String REGISTRATIONS = "standin.registrations";
    private static final int RATE = 8000;           // Hz, mono, 16-bit PCM
    private static final int SEGMENT = 2;           // seconds per HLS segment
    private static final Locale NL = Locale.forLanguageTag("nl-NL");
    private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter TITEL = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy HH:mm", NL);
    private static final Pattern MEDIA = Pattern.compile("/(images/kerk|media|live)/([^/]+?)(/index\\.m3u8|/init\\.mp4|/(\\d+)\\.mp4|\\.wav|\\.png)");
    private static final AtomicLong playlistLoads = new AtomicLong();
    private static Node data;
    private static byte[] wav;

    record Node(String name, Map<String, String> at, List<Node> kids) {
        String a(String key) {
            return at.getOrDefault(key, "");
        }

        List<Node> all(String kind) {
            return kids.stream().filter(k -> k.name.equals(kind)).toList();
        }

        boolean is(String key) {
            return a(key).equals("1");
        }
    }

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(SERVER) != null)
            return;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
        data = node(dbf.newDocumentBuilder().parse(StandInServer.class.getResourceAsStream("kerken.xml")).getDocumentElement());
        // This stub answers every recording, download and live audio URL with this one ten-second
        // tone, whatever duur the broadcast gives, not with the broadcast's own media.
        wav = wav(10);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens where the run's hosts setting points the app's host names.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("www.broadcast.example"), 443);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.getProperties().put(SERVER, server);
        System.out.println("Stand-in server: " + address);
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
        if (server != null)
            server.stop(0);
    }

    /** Device registrations received by the stand-in push server: token -> JSON body (the latest). */
    @SuppressWarnings("unchecked")
    public static Map<String, String> registrations() {
        return (Map<String, String>) System.getProperties().computeIfAbsent(REGISTRATIONS, k -> new ConcurrentHashMap<String, String>());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String[] uri = ex.getRequestURI().toString().split("\\?", 2);     // CastFrag's URLs may start with "//"
            String path = uri[0].replaceAll("/+", "/");
            Map<String, String> q = query(uri.length > 1 ? uri[1] : null);
            String base = "https://" + ex.getRequestHeaders().getFirst("Host");
            Matcher m = MEDIA.matcher(path);
            Node kerk = m.matches() ? kerk(m.group(2)) : null;
            if (path.startsWith("/api/device/") && ex.getRequestMethod().equals("PUT")) {
                String token = path.substring("/api/device/".length());
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                registrations().put(token, body);
                System.out.println("Stand-in push server: device " + token + " " + body);
                send(ex, 200, "application/json", "{\"result\":\"ok\"}".getBytes(UTF_8));
            } else if (path.matches("/xml/(index|getstreams|notification)\\.php")
                    && q.getOrDefault("command", "").equals("11") != path.endsWith("index.php")) {
                String xml = answer(base, q);
                send(ex, xml == null ? 400 : 200, "text/xml; charset=utf-8", (xml == null ? "Onbekend commando" : xml).getBytes(UTF_8));
            } else if (path.equals("/images/standaardkerkfoto.jpg")) {
                send(ex, 200, "image/jpeg", image("jpg"));
            } else if (path.equals("/media/download.php") && recorded(q.getOrDefault("file", "").replaceAll("\\.wav$", ""))) {
                send(ex, 200, "audio/wav", wav);
            } else if (m.matches() && m.group(1).equals("media") && m.group(3).equals(".wav") && recorded(m.group(2))) {
                send(ex, 200, "audio/wav", wav);
            } else if (kerk != null && m.group(1).equals("images/kerk") && m.group(3).equals(".png") && kerk.is("foto")) {
                send(ex, 200, "image/png", image("png"));
            } else if (kerk != null && m.group(1).equals("live") && live(kerk) != null && kerk.is(m.group(3).equals(".wav") ? "audio" : "video")) {
                if (m.group(3).equals(".wav"))
                    send(ex, 200, "audio/wav", wav);
                else if (m.group(3).equals("/index.m3u8"))
                    send(ex, 200, "application/vnd.apple.mpegurl", playlist().getBytes(UTF_8));
                else if (m.group(3).equals("/init.mp4"))
                    send(ex, 200, "video/mp4", hlsInit());
                else if (m.group(4) != null)
                    send(ex, 200, "video/mp4", hlsSegment(Long.parseLong(m.group(4))));
                else
                    send(ex, 404, "text/plain", "Niet gevonden".getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "Niet gevonden".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    /** The XML answer to a command of the web service, or null for an unknown command. */
    static String answer(String base, Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<antwoord>");
        String searchStr = q.getOrDefault("searchStr", "").toLowerCase(NL);
        switch (q.getOrDefault("command", "")) {
            case "1":       // zoeken
                for (Node k : data.all("kerk"))
                    if (matches(k, q.getOrDefault("searchType", ""), searchStr))
                        kerk(x, k, "");
                break;
            case "2":       // kerkinfo
                Node info = kerk(q.get("mountpoint"));
                if (info != null)
                    kerkinfo(x, base, info);
                break;
            case "3":
            case "4":       // provincies, denominaties
                String kind = q.get("command").equals("3") ? "provincie" : "modaliteit";
                for (Node n : data.all(kind)) {
                    x.append('<').append(kind).append('>');
                    el(x, "naam", n.a("naam"));
                    el(x, "afk", n.a("afk"));
                    x.append("</").append(kind).append('>');
                }
                break;
            case "5":       // login: the session string is sealed with key material the app hides, so it can't be read here
                // Every login is answered with auth 0, whatever arguments the request carries.
                el(x, "auth", "0");
                break;
            case "6":       // mountpoints the account may play
                x.append("<allowed>");
                for (Node a : data.all("account"))
                    if (a.a("naam").equals(q.get("account")))
                        for (String mp : a.a("mp").split(" "))
                            el(x, "mp", mp);
                x.append("</allowed>");
                break;
            case "7":
            case "9":       // kerkgegevens, mijn kerken: the ids are the argument keys
                for (Node k : data.all("kerk"))
                    if (q.containsKey(k.a("id")))
                        kerk(x, k, "");
                break;
            case "10":      // in de buurt, nearest first
                try {
                    double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
                    double max = Double.parseDouble(q.getOrDefault("distance", "10"));
                    data.all("kerk").stream().map(k -> Map.entry(k, km(lat, lon, k))).filter(e -> e.getValue() <= max)
                            .sorted(Map.Entry.comparingByValue())
                            .forEach(e -> kerk(x, e.getKey(), String.format(NL, "%.1f km", e.getValue())));
                } catch (RuntimeException e) {
                    // no position given: no churches
                }
                break;
            case "11":      // uitzendingen
                Node k = kerk(q.get("id"));
                if (k != null)
                    for (Node u : k.all("uitzending"))
                        uitzending(x, base, k, u);
                break;
            default:
                return null;
        }
        return x.append("</antwoord>").toString();
    }

    private static boolean matches(Node k, String searchType, String s) {
        return switch (searchType) {
            case "1" -> k.a("provincie").equalsIgnoreCase(s);
            case "2" -> k.a("modaliteit").equalsIgnoreCase(s);
            case "3" -> k.is("video");
            case "4" -> live(k) != null;
            case "5" -> !s.isEmpty() && k.a("plaats").toLowerCase(NL).contains(s);
            case "6" -> !s.isEmpty() && k.a("naam").toLowerCase(NL).contains(s);
            case "7" -> k.a("type").equals("2");
            default -> false;
        };
    }

    private static void kerk(StringBuilder x, Node k, String afstand) {
        boolean live = live(k) != null;
        x.append("<kerk>");
        el(x, "id", k.a("id"));
        el(x, "kerknaam", k.a("naam"));
        el(x, "plaats", k.a("plaats"));
        el(x, "type", k.a("type"));
        el(x, "audio_openbaar", k.a("openbaar"));
        el(x, "video_openbaar", k.a("openbaar"));
        el(x, "audio_aktief", live && k.is("audio") ? "1" : "0");
        el(x, "video_aktief", live && k.is("video") ? "1" : "0");
        if (!afstand.isEmpty())
            el(x, "afstand", afstand);
        x.append("</kerk>");
    }

    private static void kerkinfo(StringBuilder x, String base, Node k) {
        x.append("<kerkinfo>");
        el(x, "naam", k.a("naam"));
        el(x, "plaats", k.a("plaats"));
        if (k.is("foto"))
            el(x, "foto", photo(base, k));
        el(x, "straat", k.a("straat"));
        el(x, "huisnummer", k.a("huisnummer"));
        el(x, "postcode", k.a("postcode"));
        for (Node n : k.kids) {         // <website>, <paragraaf>, <email> as in the data, fields as attributes
            if (n.name.equals("uitzending"))
                continue;
            x.append('<').append(n.name);
            n.at.forEach((key, value) -> x.append(' ').append(key).append("=\"").append(esc(value)).append('"'));
            x.append("/>");
        }
        x.append("</kerkinfo>");
    }

    // A besloten church's broadcasts come without media URLs: the session that would open them can't be read here.
    private static void uitzending(StringBuilder x, String base, Node k, Node u) {
        boolean live = u.is("live"), audio = k.is("audio"), video = k.is("video"), open = k.is("openbaar");
        String id = uid(k, u), file = base + "/media/" + id + ".wav";
        LocalDateTime datum = LocalDateTime.parse(u.a("datum"), DATUM);
        int dagdeel = datum.getHour() < 12 ? 0 : datum.getHour() < 18 ? 1 : 2;
        x.append("<uitzending>");
        el(x, "id", id);
        el(x, "title", live ? "Live uitzending" : datum.format(TITEL));
        el(x, "description", new String[] {"Ochtenddienst", "Middagdienst", "Avonddienst"}[dagdeel]);
        el(x, "naam", k.a("naam"));
        el(x, "plaats", k.a("plaats"));
        el(x, "audio", audio ? "1" : "0");
        el(x, "video", video ? "1" : "0");
        el(x, "live", live ? "1" : "0");
        if (open && audio)
            el(x, "audio_url", live ? base + "/live/" + k.a("id") + ".wav" : file);
        if (open && video)
            el(x, "video_url", live ? base + "/live/" + k.a("id") + "/index.m3u8" : file);
        if (open && audio && !live)
            el(x, "audio_download_url", base + "/media/download.php?file=" + id + ".wav");
        if (open && video && !live)
            el(x, "video_download_url", base + "/media/download.php?file=" + id + ".wav");
        el(x, "image_url", photo(base, k));
        el(x, "voorganger", u.a("voorganger"));
        el(x, "thema", u.a("thema"));
        el(x, "schriftlezing", u.a("schriftlezing"));
        el(x, "samenvatting", u.a("samenvatting"));
        el(x, "tijdsduur", u.a("duur"));
        el(x, "dagdeel", new String[] {"morning", "afternoon", "evening"}[dagdeel]);
        x.append("</uitzending>");
    }

    private static Node kerk(String id) {
        return data.all("kerk").stream().filter(k -> k.a("id").equals(id)).findFirst().orElse(null);
    }

    private static Node live(Node k) {
        return k.all("uitzending").stream().filter(u -> u.is("live")).findFirst().orElse(null);
    }

    private static String uid(Node k, Node u) {
        return k.a("id") + "-" + (u.is("live") ? "live" : u.a("datum").replaceAll("\\D", ""));
    }

    private static boolean recorded(String uid) {
        return data.all("kerk").stream().anyMatch(k -> k.all("uitzending").stream().anyMatch(u -> !u.is("live") && uid(k, u).equals(uid)));
    }

    private static String photo(String base, Node k) {
        return base + (k.is("foto") ? "/images/kerk/" + k.a("id") + ".png" : "/images/standaardkerkfoto.jpg");
    }

    // Great-circle distance (haversine) in km from lat/lon to the church.
    private static double km(double lat, double lon, Node k) {
        double la = Math.toRadians(Double.parseDouble(k.a("lat"))), lo = Math.toRadians(Double.parseDouble(k.a("lon")));
        double h = Math.pow(Math.sin((la - Math.toRadians(lat)) / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(la) * Math.pow(Math.sin((lo - Math.toRadians(lon)) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static void el(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
                if (pair.indexOf('=') > 0)
                    q.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        return q;
    }

    private static Node node(Element e) {
        Map<String, String> at = new LinkedHashMap<>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            at.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        List<Node> kids = new ArrayList<>();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                kids.add(node((Element) c));
        return new Node(e.getTagName(), at, kids);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- media made in code ----

    // A 440 Hz tone, little-endian 16-bit mono samples from sample number first on.
    private static byte[] pcm(long first, int frames) {
        ByteBuffer b = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = first; i < first + frames; i++)
            b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        return b.array();
    }

    private static byte[] wav(int seconds) {
        byte[] pcm = pcm(0, seconds * RATE);
        return ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(pcm.length).put(pcm).array();
    }

    // A church on a sky-blue ground.
    private static byte[] image(String format) throws IOException {
        // Every church photo and the default photo show this same drawn picture, only encoded as
        // PNG or JPEG.
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++) {
                boolean church = (x >= 50 && x < 110 && y >= 60) || (x >= 70 && x < 90 && y >= 25) || (y >= 5 && y < 25 && Math.abs(x - 80) <= (y - 5) / 2);
                img.setRGB(x, y, church ? 0x8b4513 : 0x87ceeb);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // Live media playlist: each load shows the window one segment further on, so a player always finds new segments
    // (whatever clock it runs on) and never a stuck playlist.
    private static String playlist() {
        long first = playlistLoads.getAndIncrement();
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (long n = first; n < first + 6; n++)
            m.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(n).append(".mp4\n");
        return m.toString();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    // ISO BMFF box: 32-bit size, type, contents.
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(u(4, body.length + 8), type.getBytes(US_ASCII), body);
    }

    // Big-endian unsigned values, each width bytes wide.
    private static byte[] u(int width, long... values) {
        ByteBuffer b = ByteBuffer.allocate(width * values.length);
        for (long v : values)
            for (int i = width - 1; i >= 0; i--)
                b.put((byte) (v >> (8 * i)));
        return b.array();
    }

    // Init segment: one fragmented audio track, 'sowt' (16-bit little-endian PCM), mono, RATE Hz.
    private static byte[] hlsInit() {
        byte[] matrix = u(4, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        // The live video stream carries only this one audio track, so it holds no picture.
        return cat(box("ftyp", "isom".getBytes(US_ASCII), u(4, 0), "isomiso6".getBytes(US_ASCII)),
                box("moov",
                        box("mvhd", u(4, 0, 0, 0, 1000, 0, 0x10000), u(2, 0x100), new byte[10], matrix, new byte[24], u(4, 2)),
                        box("trak",
                                box("tkhd", u(4, 7, 0, 0, 1, 0, 0), new byte[8], u(2, 0, 0, 0x100, 0), matrix, u(4, 0, 0)),
                                box("mdia",
                                        box("mdhd", u(4, 0, 0, 0, RATE, 0), u(2, 0x55c4, 0)),
                                        box("hdlr", u(4, 0, 0), "soun".getBytes(US_ASCII), new byte[13]),
                                        box("minf",
                                                box("smhd", u(4, 0, 0)),
                                                box("dinf", box("dref", u(4, 0, 1), box("url ", u(4, 1)))),
                                                box("stbl",
                                                        box("stsd", u(4, 0, 1), box("sowt", new byte[6], u(2, 1), new byte[8], u(2, 1, 16, 0, 0), u(4, (long) RATE << 16))),
                                                        box("stts", u(4, 0, 0)), box("stsc", u(4, 0, 0)), box("stsz", u(4, 0, 2, 0)), box("stco", u(4, 0, 0)))))),
                        box("mvex", box("trex", u(4, 0, 1, 1, 0, 0, 0)))));
    }

    // Media segment n: one fragment of SEGMENT seconds in 20 samples, timed from n * SEGMENT seconds.
    private static byte[] hlsSegment(long n) {
        int count = 20, frames = SEGMENT * RATE / count;
        long[] entries = new long[count * 2];       // per sample: duration, size
        for (int i = 0; i < count; i++) {
            entries[2 * i] = frames;
            entries[2 * i + 1] = frames * 2;
        }
        // trun: flags data-offset, sample-duration, sample-size; the data starts after moof (88 + 8 * count) and mdat's header
        byte[] moof = box("moof", box("mfhd", u(4, 0, n + 1)),
                box("traf", box("tfhd", u(4, 0x20000, 1)), box("tfdt", u(4, 0x1000000), u(8, n * SEGMENT * RATE)),
                        box("trun", u(4, 0x301, count, 96 + 8 * count), u(4, entries))));
        return cat(moof, box("mdat", pcm(n * SEGMENT * RATE, SEGMENT * RATE)));
    }
}
