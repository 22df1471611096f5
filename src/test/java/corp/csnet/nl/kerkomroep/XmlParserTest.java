/*
 * Drives XmlParser against StandInServer through ask, which builds a WebRequest from name/value
 * pairs and returns the parsed WebResponse. Before each test, preInit runs on the application. The
 * tests check that resultSet keys keep the answer's order and that a given useResultSet map is
 * filled in place, keeping its existing entries and objects. They also check the error codes: 2
 * with the server stopped, 3 for command 99, and 4 when the answer is not XML.
 */
package corp.csnet.nl.kerkomroep;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageKerken;
import corp.csnet.nl.kosharedlibrary.KoStatics.RequestType;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebRequest;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebResponse;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules every list rests on: XmlParser's result keys, the server's order, the merge in place, the error codes. */
public class XmlParserTest extends AppTestBase {

    @Before
    public void server() {
        ((KoApplication) RuntimeEnvironment.getApplication()).preInit();
    }

    /**
     * Arguments are read in pairs, name then value, so ("id", "00001") gives {id=00001]. An odd
     * count throws at arguments[i + 1]. The LinkedHashMap keeps the pairs in the order they were
     * given.
     */
    private static WebResponse ask(RequestType target, int command, Map<String, KoXmlMessage> useResultSet, String... arguments) {
        WebRequest request = new WebRequest();
        request.target = target;
        request.command = command;
        request.arguments = new LinkedHashMap<>();
        for (int i = 0; i < arguments.length; i += 2)
            request.arguments.put(arguments[i], arguments[i + 1]);
        request.useResultSet = useResultSet;
        return new XmlParser(request).webResponse;
    }

    @Test
    public void resultKeysFollowTheAnswerInTheServersOrder() {
        // nearby from Kampen: nearest first, which is not the ids' order
        WebResponse nearby = ask(RequestType.webservice, 10, null, "latitude", "52.5550", "longitude", "5.9114", "distance", "20", "searchType", "", "searchStr", "");
        assertEquals(0, nearby.error);
        // List.copyOf takes the key set in iteration order, so this asserts the server's
        // nearest-first order and not sorted ids.
        assertEquals(List.of("00005", "00004", "00003"), List.copyOf(nearby.resultSet.keySet()));
        assertEquals(List.of("1"), List.copyOf(ask(RequestType.webservice, 2, null, "mountpoint", "00001", "type", "1").resultSet.keySet()));
        assertEquals(List.of("00001-live", "00001-202405121000", "00001-202405051830"),
                List.copyOf(ask(RequestType.getstreams, 11, null, "id", "00001").resultSet.keySet()));
    }

    @Test
    public void useResultSetIsMergedInPlace() {
        Map<String, KoXmlMessage> mine = new LinkedHashMap<>();
        KoXmlMessageKerken kept = new KoXmlMessageKerken();
        kept.kerknaam = "Noorderkerk (bewaard)";
        mine.put("00001", kept);
        // Each argument's name and value are both the church id. 00001 is already in the map and
        // 00005 is not.
        WebResponse details = ask(RequestType.webservice, 7, mine, "00005", "00005", "00001", "00001");
        assertSame(mine, details.resultSet);
        assertSame(kept, mine.get("00001"));
        assertTrue(kept.audio_aktief);      // 00001 is on air now
        assertEquals("Noorderkerk (bewaard)", kept.kerknaam);
        // The existing 00001 keeps its place and its kept name, and the new 00005 is appended
        // after it.
        assertEquals(List.of("00001", "00005"), List.copyOf(mine.keySet()));
    }

    @Test
    public void errorCodesTellWhatWentWrong() throws Exception {
        StandInServer.stop();
        // The finally block restarts the server, so later tests find it running even when an
        // assertion here fails.
        try {
            WebResponse stopped = ask(RequestType.webservice, 3, null);
            assertEquals(2, stopped.error);
            assertNull(stopped.resultSet);
        } finally {
            StandInServer.start();
        }
        assertEquals(3, ask(RequestType.webservice, 99, null).error);
        // an answer that is no XML: the server's photo where the web service should be
        KoApplication.baseUrl = "https://www.broadcast.example/images/standaardkerkfoto.jpg";
        assertEquals(4, ask(RequestType.webservice, 3, null).error);
    }
}
