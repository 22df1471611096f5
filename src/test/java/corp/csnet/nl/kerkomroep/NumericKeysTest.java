/*
 * Robolectric tests of the numeric-keys mode, in which digit keys drive the app. The @Before
 * method writes the preference before any test builds an activity. Each test then sends key
 * presses through press and checks labels, list rows, the next started activity or the latest
 * popup. The tests cover four things: numbered menu buttons with 0 to leave, paging of result
 * lists with 9 and 0, a downloads list whose fragment view is rebuilt, and, in D-pad mode, the
 * numbered popup of a live church row.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import corp.csnet.nl.kosharedlibrary.KoStatics;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With "numeric keys" on, digit keys press the numbered menu buttons and page the result lists; D-pad mode. */
public class NumericKeysTest extends AppTestBase {

    @Before
    public void numericKeysOn() {
        // The preference must be in place before launch, because activities are built inside each
        // test after this runs.
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is already stored when the first activity
        // starts. The file name and the key taken from R.string.prefs_numeric must be the ones the
        // app reads.
        app.getSharedPreferences("ko_prefs", Context.MODE_PRIVATE).edit().putBoolean(app.getString(R.string.prefs_numeric), true).commit();
    }

    /**
     * Sends a full key stroke, down then up. Activity.dispatchKeyEvent routes each event through
     * the window to the focused view first and then to the activity's own key callbacks. The
     * handler being tested can therefore act on either event, in a view or in the activity.
     */
    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void digitKeysPressNumberedMenuButtonsAndZeroGoesBack() throws Exception {
        KoMainActivity main = launch(null);
        // On the main screen each menu label carries its digit, so the digit keys have buttons to
        // press.
        assertEquals("1. Zoeken", text(main, R.id.button_menu_search));
        assertEquals("5. Account", text(main, R.id.button_menu_account));
        // KEYCODE_5 presses the button labelled "5.", which asks for the account screen;
        // Host.startNext then returns that screen.
        press(main, KeyEvent.KEYCODE_5);
        Activity account = Host.startNext();
        assertTrue(account instanceof KoAccountActivity);
        // the account form hands the activity an empty map: the menu loses its numbers, 0 is typed, not "back"
        assertEquals("Zoeken", text(account, R.id.button_menu_search));
        // The username field takes focus so the 0 reaches the EditText first.
        account.findViewById(R.id.unameText).requestFocus();
        press(account, KeyEvent.KEYCODE_0);
        assertFalse(account.isFinishing());
        // The field holds "0", so the key was typed as text and did not close the screen.
        assertEquals("0", text(account, R.id.unameText));
        // The main screen still has its numbered menu, so 0 there finishes it.
        press(main, KeyEvent.KEYCODE_0);
        assertTrue(main.isFinishing());
    }

    /** The texts of a row as shown: "n. place name", or the header's or footer's text. */
    private static String row(ListView list, int position) {
        // getView with a null convert view builds a fresh row, so any adapter position can be
        // read, including rows not laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        // The two texts are joined by a space and trimmed. A row with one empty text, such as a
        // header or footer, therefore yields just the other text.
        return (((TextView) row.findViewById(R.id.resultRowText1)).getText() + " " + ((TextView) row.findViewById(R.id.resultRowText2)).getText()).trim();
    }

    @Test
    @Config(qualifiers = "h740dp")      // a phone's height: the app fits the page size to the rows it shows
    public void digitKeysPageTheResultList() throws Exception {
        // The nine churches the list is expected to show for "kerk", in display order; the page
        // checks index into this array.
        String[] found = {"Groningen Noorderkerk", "Groningen Ontmoetingskerk", "Zwolle Bethelkerk", "Zwolle Sionskerk", "Kampen Kruiskerk",
                "Utrecht Immanuëlkerk", "Utrecht Sint-Jozefkerk", "Amersfoort Pniëlkerk", "Leeuwarden Maranathakerk"};
        // Builds the results screen directly from the intent extras it reads, without going
        // through the search screen.
        Intent search = new Intent().putExtra("commandType", 1).putExtra("searchType", 6).putExtra("searchString", "kerk");
        Activity results = Robolectric.buildActivity(KoSearchResultActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.searchResultList);
        // The count must exceed 2 because one header row and one footer row are always counted
        // with the page's churches.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2));
        // perPage removes the header and footer; pages rounds up. For example, 6 adapter rows give
        // perPage 4 and pages (9 + 3) / 4 = 3.
        int perPage = list.getAdapter().getCount() - 2, pages = (found.length + perPage - 1) / perPage;
        // Requires at least three pages so that a middle page and a shorter last page are both
        // reached.
        assertTrue(perPage > 1 && pages > 2);
        assertEquals("0. Terug", row(list, 0));
        assertEquals("1. " + found[0], row(list, 1));
        assertEquals(perPage + ". " + found[perPage - 1], row(list, perPage));
        // The footer of a page that has more to follow is bound to 9.
        assertEquals("9. Volgende pagina", row(list, perPage + 1));
        press(results, KeyEvent.KEYCODE_9);
        // After paging forward, the header's 0 means the previous page rather than "Terug", and
        // numbering restarts at 1.
        assertEquals("0. Vorige pagina", row(list, 0));
        assertEquals("1. " + found[perPage], row(list, 1));
        // Presses 9 another pages - 2 times, which lands on the last page.
        for (int page = 3; page <= pages; page++)
            press(results, KeyEvent.KEYCODE_9);
        // the last page holds the rest and no footer
        assertEquals(found.length - (pages - 1) * perPage + 1, list.getAdapter().getCount());
        // With perPage 4 and pages 3, the count is 9 - 8 + 1 = 2, and row 1 is found[8].
        assertEquals("1. " + found[(pages - 1) * perPage], row(list, 1));
        // Presses 0 pages - 1 times to return to the first page.
        for (int page = pages; page > 1; page--)
            press(results, KeyEvent.KEYCODE_0);
        assertEquals("0. Terug", row(list, 0));
        assertEquals("1. " + found[0], row(list, 1));
        // Digit 2 picks found[1] on the first page, so the opened church page carries id "00002".
        press(results, KeyEvent.KEYCODE_2);
        assertEquals("00002", Host.startNext().getIntent().getStringExtra("id"));
        // On the first page 0 is "Terug" and finishes the results screen.
        press(results, KeyEvent.KEYCODE_0);
        assertTrue(results.isFinishing());
    }

    @Test
    public void downloadsListKeepsItsKeysWhenItsViewIsRebuilt() throws Exception {
        // Builds one running download by hand; the app takes its row text from naam and its file
        // from downloaded_file.
        KoStatics.KoXmlMessageUitzending running = new KoStatics.KoXmlMessageUitzending();
        running.messageType = 9;
        running.naam = "Noorderkerk";
        running.downloaded_file = "/KoDownloads/audio.wav";
        KoApplication.downloads = new LinkedHashMap<>(Map.of("audio.wav", running));
        // A separate map, so the test can see this one emptied while downloads keeps its entry.
        KoApplication.downloadingUitzendingen = new LinkedHashMap<>(KoApplication.downloads);
        KoDownloadsActivity downloads = Robolectric.buildActivity(KoDownloadsActivity.class).setup().get();
        FragmentManager fm = downloads.getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("download_res");
        // Detaching and reattaching with commitNow destroys and recreates the fragment's view
        // synchronously. The digit key must still work on the new list view.
        fm.beginTransaction().detach(frag).commitNow();
        fm.beginTransaction().attach(frag).commitNow();
        // Runs any work the reattach posted to the main thread before the key is sent.
        shadowOf(Looper.getMainLooper()).idle();
        downloads.findViewById(R.id.downloadsList).requestFocus();
        press(downloads, KeyEvent.KEYCODE_1);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1. Download stoppen", ((TextView) popup.findViewById(R.id.dialoguegotoKI)).getText().toString());
        // Lets the popup finish its layout so it receives the next key.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the down event is sent, so the popup's handler acts on key down.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // Choosing "Download stoppen" removes the entry from the running downloads.
        assertTrue(KoApplication.downloadingUitzendingen.isEmpty());
    }

    @Test
    public void dpadRowOfALiveChurchOffersItsStreamAndPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // D-pad mode is switched on in addition to the numeric keys set by @Before.
        app.getSharedPreferences("ko_prefs", Context.MODE_PRIVATE).edit().putBoolean(app.getString(R.string.prefs_dpad), true).commit();
        Intent online = new Intent().putExtra("commandType", 1).putExtra("searchType", 4);
        Activity results = Robolectric.buildActivity(KoSearchResultActivity.class, online).setup().get();
        ListView list = results.findViewById(R.id.searchResultList);
        // Waits until rows are laid out as child views, not just present in the adapter.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1));
        press(results, KeyEvent.KEYCODE_1);     // Noorderkerk, live audio
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1. Audio afspelen", ((TextView) popup.findViewById(R.id.dialogueAudioPlayView)).getText().toString());
        assertEquals("2. Ga Naar kerkpagina", ((TextView) popup.findViewById(R.id.dialoguegotoKI)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();     // the popup is laid out and takes the keys
        // Key 2 chooses the church page, which opens with that church's id and closes the popup.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("00001", Host.startNext().getIntent().getStringExtra("id"));
        assertFalse(popup.isShowing());
    }
}
