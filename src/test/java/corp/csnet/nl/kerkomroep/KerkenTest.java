/*
 * Drives Mijn kerken (the app's list of favourite churches) through the screens and checks what
 * the app writes, as a Java object stream, to the private file "myK3". One test adds a church from
 * place-search results and reopens the list, also after freshProcess. Another seeds the file as an
 * older app wrote it, keyed by Integer, next to an empty downloads file. A third opens a church
 * page while its background tasks are held back. storedMijnKerken reads the file from disk on each
 * call, so every check on it sees the last write rather than KoApplication.mijnKerken in memory.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import static corp.csnet.nl.kerkomroep.SearchTest.choose;
import static corp.csnet.nl.kerkomroep.SearchTest.dialogMessage;
import static corp.csnet.nl.kerkomroep.SearchTest.list;
import static corp.csnet.nl.kerkomroep.SearchTest.menuOf;
import static corp.csnet.nl.kerkomroep.SearchTest.rows;
import static corp.csnet.nl.kerkomroep.SearchTest.search;
import static corp.csnet.nl.kerkomroep.SearchTest.tap;
import static corp.csnet.nl.kerkomroep.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mijn kerken, the church page and the files KoApplication keeps. */
public class KerkenTest extends AppTestBase {

    /**
     * Reads the whole file as one Map. It throws if the file is missing or holds another type, so
     * call it only after the app has written the file. The try-with-resources closes the stream on
     * both paths.
     */
    private static Map<?, ?> storedMijnKerken() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("myK3"))) {
            return (Map<?, ?>) in.readObject();
        }
    }

    /**
     * Binds adapter position 0 into a new view (null convertView) instead of reading a laid-out
     * child, so it reflects the adapter's current data even before the list lays the row out
     * again. It needs at least one row.
     */
    private static View firstRow(Activity results) {
        return list(results).getAdapter().getView(0, null, list(results));
    }

    @Test
    public void mijnKerkenListedKeptAcrossRestartAndRefreshed() throws Exception {
        Activity results = search(R.id.button_search_loc, "Groningen");
        rows(results);
        // The false flag is passed on to SearchTest.menuOf unchanged.
        menuOf(list(results).getChildAt(0), false);
        choose("Toevoegen aan Mijn kerken");
        // The file is keyed by the church's id string, not by a number.
        assertTrue(storedMijnKerken().containsKey("00001"));

        // The stored copy knows no live state; the details asked for on opening (command 7) are merged into it.
        Activity mine = tap(launch(null), R.id.button_menu_favorites);
        assertEquals("Mijn kerken", mine.getTitle().toString());
        assertEquals(Arrays.asList("Groningen Noorderkerk"), rows(mine));
        // The audio button shows only once the merged details have come in, so the test polls
        // instead of asserting at once.
        assertTrue(waitFor(() -> firstRow(mine).findViewById(R.id.button_audio).getVisibility() == View.VISIBLE));

        // After this the list can come only from the file, which shows that it survives a restart.
        // The second waitFor shows that the refresh runs again.
        freshProcess();
        Activity again = tap(launch(null), R.id.button_menu_favorites);
        assertEquals(Arrays.asList("Groningen Noorderkerk"), rows(again));
        assertTrue(waitFor(() -> firstRow(again).findViewById(R.id.button_audio).getVisibility() == View.VISIBLE));
    }

    @Test
    public void storedFilesOfAnOlderVersionAndEmptyOnesAreRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The value class is current, but the map is keyed by Integer 4 instead of the id string
        // "00004".
        KoStatics.KoXmlMessageKerken old = new KoStatics.KoXmlMessageKerken();
        old.id = "00004";
        old.plaats = "Zwolle";
        old.kerknaam = "Oude naam";
        Map<Integer, KoXmlMessage> oldFile = new LinkedHashMap<>();
        oldFile.put(4, old);
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("myK3", Context.MODE_PRIVATE))) {
            out.writeObject(oldFile);
        }
        // A zero-byte downloads file must not break startup; the next lines expect it to load as
        // no downloads.
        assertTrue(new File(app.getFilesDir(), "KoDownloads").createNewFile());

        launch(null);
        assertTrue(KoApplication.downloads.isEmpty());
        // The Integer key has been replaced by the church's id string.
        assertEquals(Arrays.asList("00004"), Arrays.asList(KoApplication.mijnKerken.keySet().toArray()));
        // "Oude naam" from the file gives way to the name the server returns, once the refresh
        // arrives.
        assertTrue(waitFor(() -> "Sionskerk".equals(((KoStatics.KoXmlMessageKerken) KoApplication.mijnKerken.get("00004")).kerknaam)));
        // The converted map has been written back under the string key.
        assertTrue(storedMijnKerken().containsKey("00004"));
    }

    @Test
    public void churchPageShowsInfoAndBroadcastsPlaysOneAndAddsToMijnKerken() throws Exception {
        Activity results = search(R.id.button_search_loc, "Groningen");
        rows(results);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted while the override is active is only collected, so the page's
        // loads wait.
        ShadowPausedAsyncTask.overrideExecutor(held::add);      // info is opened and closed before the church's data is there
        Activity page = tapRow(results, 0);
        assertTrue(page instanceof KoKiActivity);
        Button info = page.findViewById(R.id.ki_button_info);
        info.performClick();
        // After an even number of clicks the page is back on its broadcasts. The third click below
        // depends on this and opens info again.
        info.performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Normal execution is restored first, then the held tasks run on the pool, so the loads
        // finish after the clicks.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ListView broadcasts = page.findViewById(R.id.kiResultList);
        ImageView photo = page.findViewById(R.id.ki_image);
        // The broadcasts and the photo load separately, so the test waits for both before reading
        // any text.
        assertTrue(waitFor(() -> broadcasts.getAdapter() != null && photo.getDrawable() != null));
        assertEquals("Noorderkerk", page.getTitle().toString());
        assertEquals("Noorderhaven 4", text(page, R.id.kiText2));
        assertEquals("9712 AB Groningen", text(page, R.id.kiText3));
        assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(3, broadcasts.getAdapter().getCount());
        // Position 1 of the three broadcasts is bound fresh. Its date, speaker and theme fields
        // are checked.
        View recorded = broadcasts.getAdapter().getView(1, null, broadcasts);
        assertEquals("zondag 12 mei 2024 10:00", SearchTest.text(recorded, R.id.resultRowText1));
        assertEquals("ds. A. Bakker", SearchTest.text(recorded, R.id.resultRowDetailText1));
        assertEquals("Psalm 23", SearchTest.text(recorded, R.id.resultRowDetailText3));

        // The click goes to the laid-out child, not a freshly bound view, because the list's own
        // row carries the working handler.
        broadcasts.getChildAt(1).findViewById(R.id.button_audio).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("type", 0));
        assertEquals("00001", play.getStringExtra("mountpoint"));
        // KoApplication.koUitzending is set to the chosen broadcast before the player starts, so
        // its thema is already readable here.
        assertEquals("De Heer is mijn herder", KoApplication.koUitzending.thema);

        info.performClick();
        // With the details shown, the button label switches to the way back.
        assertEquals("Uitzendingen", info.getText().toString());
        ViewGroup details = page.findViewById(R.id.kiScrollView);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("https://noorderkerk.example", SearchTest.text(details, R.id.webUrl));
        // All paragraphs sit in one TextView, the first child of kiparaFrame, joined by newlines
        // with a trailing one.
        assertEquals("Welkom\nDe Noorderkerk is een wijkgemeente in het noorden van de stad.\n\nElke zondag om 10:00 uur is er een dienst.\n",
                ((TextView) ((ViewGroup) details.findViewById(R.id.kiparaFrame)).getChildAt(0)).getText().toString());
        assertEquals("scriba@noorderkerk.example", SearchTest.text(details, R.id.emailText));
        assertEquals("Secretariaat", SearchTest.text(details, R.id.emailFunctieText));

        Button mijnKerken = page.findViewById(R.id.ki_button_mijnkerken);
        assertEquals("Toevoegen aan Mijn kerken", mijnKerken.getText().toString());
        // Each click flips the label and rewrites "myK3", so the file is checked after each of the
        // two clicks.
        mijnKerken.performClick();
        assertEquals("'Noorderkerk' is succesvol toegevoegd.", dialogMessage());
        assertEquals("Verwijderen uit Mijn kerken", mijnKerken.getText().toString());
        assertTrue(storedMijnKerken().containsKey("00001"));
        mijnKerken.performClick();
        assertEquals("'Noorderkerk' is succesvol verwijderd.", dialogMessage());
        assertFalse(storedMijnKerken().containsKey("00001"));
    }
}
