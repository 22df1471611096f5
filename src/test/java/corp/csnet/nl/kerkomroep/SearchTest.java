/*
 * Robolectric tests of the search screen, the result lists of each kind, the buttons on their rows
 * and the row options menu. The static helpers at the top are also used by other tests. They walk
 * the app one screen at a time: tap presses a button and returns the activity started next, search
 * fills in a category's text field, rows reads the result list, and menuOf and choose open and
 * answer a row's options dialog. The tests cover the search grid, every kind of result list,
 * touches on a scrolled list, the live buttons, menu-driven changes to followed churches, errors
 * and the rules for which menu items show.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The search screen, the results of each kind, their buttons and the row options menu. */
public class SearchTest extends AppTestBase {

    // ---- ways through the app, shared with the other tests of these screens ----

    /** Taps a button of a screen and returns the screen the app opens with it. */
    static Activity tap(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        // Host.startNext gives the next activity the app started, or null when the tap started
        // none.
        return Host.startNext();
    }

    /** Main menu, then the search button. */
    static Activity searchScreen() throws Exception {
        return tap(launch(null), R.id.button_menu_search);
    }

    /** Search grid, a text-entry category, the text typed and Zoeken tapped: the results screen. */
    static Activity search(int category, String text) throws Exception {
        // category is the id of a grid button that opens a text-entry screen.
        Activity entry = tap(searchScreen(), category);
        ((EditText) entry.findViewById(R.id.searchText)).setText(text);
        return tap(entry, R.id.searchButton);
    }

    static ListView list(Activity results) {
        return results.findViewById(R.id.searchResultList);
    }

    /** The rows of a results screen once they are on screen, as shown: "place name", or a province's name. */
    static List<String> rows(Activity results) throws Exception {
        ListView lv = list(results);
        // Waits until rows are laid out or the adapter is empty, so a search with no results also
        // ends the wait.
        assertTrue(waitFor(() -> lv.getAdapter() != null && (lv.getChildCount() > 0 || lv.getAdapter().isEmpty())));
        List<String> rows = new ArrayList<>();
        // Every adapter position is read through a fresh getView, not only the rows currently on
        // screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add((text(row, R.id.resultRowText1) + " " + text(row, R.id.resultRowText2)).trim());
        }
        return rows;
    }

    /** Taps a row of a results screen; returns the screen the app opens for it. */
    static Activity tapRow(Activity results, int row) throws Exception {
        ListView lv = list(results);
        // getChildAt counts only the rows on screen, so row is both a child index and an adapter
        // position only while the list is not scrolled.
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        return Host.startNext();
    }

    /** Taps a button of a row on screen; returns the activity the app then asks for (not started), if any. */
    static Intent tapInRow(Activity results, int row, int button) throws Exception {
        list(results).getChildAt(row).findViewById(button).performClick();
        // The wait's result is ignored; when no start request comes, getNextStartedActivity
        // returns null. The activity is taken from the queue without being started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The labels of the options menu the view opens (the row's option button, or a long press). */
    static List<String> menuOf(View row, boolean longPress) {
        // A long press on the row and a click on its option button must open the same menu.
        if (longPress) row.performLongClick();
        else row.findViewById(R.id.option_button).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add(items.getAdapter().getItem(i).toString());
        return labels;
    }

    /** Chooses an item of the options menu that is open. */
    static void choose(String label) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(label)) {
                // The item is clicked with a null view; only its position counts.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // A missing label fails the test rather than passing silently.
        fail("No menu item " + label);
    }

    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    // ---- search ----

    @Test
    public void gridOpensTextEntryAndEmptyFieldStartsNothing() throws Exception {
        Activity grid = searchScreen();
        // The grid screen shows its buttons and hides the text-entry frame.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.buttonHolder).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.search_frame_search).getVisibility());

        Activity entry = tap(grid, R.id.button_search_kname);
        assertEquals("Zoeken op kerknaam", entry.getTitle().toString());
        EditText field = entry.findViewById(R.id.searchText);
        assertEquals("Kerknaam", field.getHint().toString());
        // With an empty field, neither the search button nor the IME Done action starts anything.
        assertNull(tap(entry, R.id.searchButton));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(Host.startNext());

        field.setText("bethel");
        // The IME Done action searches just like the button, and the results title quotes the
        // typed text.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity results = Host.startNext();
        assertEquals("Naam met 'bethel'", results.getTitle().toString());
        assertEquals(Arrays.asList("Zwolle Bethelkerk"), rows(results));
    }

    // ---- results ----

    @Test
    public void eachKindListsItsChurches() throws Exception {
        Activity grid = searchScreen();
        Activity provinces = tap(grid, R.id.button_search_prov);
        assertEquals("Zoeken in provincie", provinces.getTitle().toString());
        assertEquals(Arrays.asList("Groningen", "Friesland", "Overijssel", "Utrecht", "Zuid-Holland"), rows(provinces));
        // Row 2 of the province list is Overijssel, whose list is titled "Provincie OV".
        Activity province = tapRow(provinces, 2);
        assertEquals("Provincie OV", province.getTitle().toString());
        assertEquals(Arrays.asList("Zwolle Bethelkerk", "Zwolle Sionskerk", "Kampen Kruiskerk"), rows(province));

        Activity denominations = tap(grid, R.id.button_search_denom);
        assertEquals("Zoeken met denominatie", denominations.getTitle().toString());
        assertEquals(5, rows(denominations).size());
        // Row 4 of the denominations opens the list titled "Denominatie RK".
        Activity denomination = tapRow(denominations, 4);
        assertEquals("Denominatie RK", denomination.getTitle().toString());
        assertEquals(Arrays.asList("Utrecht Sint-Jozefkerk"), rows(denomination));

        Activity video = tap(grid, R.id.button_search_video);
        assertEquals("Beeld uitzendingen", video.getTitle().toString());
        assertEquals(Arrays.asList("Groningen Ontmoetingskerk", "Zwolle Bethelkerk", "Kampen Kruiskerk",
                "Utrecht Immanuëlkerk", "Amersfoort Pniëlkerk"), rows(video));

        Activity online = tap(grid, R.id.button_search_online);
        assertEquals("Nu online", online.getTitle().toString());
        assertEquals(Arrays.asList("Groningen Noorderkerk", "Zwolle Bethelkerk", "Kampen Kruiskerk",
                "Utrecht Immanuëlkerk", "Gouda Radio Lichtbaken"), rows(online));

        Activity radio = tap(grid, R.id.button_menu_radio);
        assertEquals("Radiostations", radio.getTitle().toString());
        assertEquals(Arrays.asList("Gouda Radio Lichtbaken"), rows(radio));

        Activity place = search(R.id.button_search_loc, "Zwolle");
        assertEquals("Plaats met 'Zwolle'", place.getTitle().toString());
        assertEquals(Arrays.asList("Zwolle Bethelkerk", "Zwolle Sionskerk"), rows(place));
    }

    @Test
    @Config(qualifiers = "h300dp")      // the list scrolls
    public void tapOnRowOfScrolledProvinceListClicksThatRow() throws Exception {
        Activity provinces = tap(searchScreen(), R.id.button_search_prov);
        rows(provinces);
        ListView lv = list(provinces);
        // setSelection(3) scrolls Utrecht to the top, so child 0 now shows adapter position 3.
        lv.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        View row = lv.getChildAt(0);        // Utrecht
        AdapterView.OnItemClickListener app = lv.getOnItemClickListener();
        View[] clicked = new View[1];
        // Wraps the app's own click listener so the test can record which view was clicked while
        // the app still handles the click.
        lv.setOnItemClickListener((parent, view, position, id) -> app.onItemClick(parent, clicked[0] = view, position, id));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        // The clicked view must be the touched row, which opens the Utrecht province list.
        assertSame(row, clicked[0]);
        assertEquals("Provincie UT", Host.startNext().getTitle().toString());
    }

    @Test
    public void liveButtonsPlayTheStreamAndClosedSaysSo() throws Exception {
        Activity grid = searchScreen();
        Activity online = tap(grid, R.id.button_search_online);
        rows(online);
        Intent audio = tapInRow(online, 0, R.id.button_audio);
        assertEquals(KoPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(5, audio.getIntExtra("type", 0));
        assertEquals("00001", audio.getStringExtra("mountpoint"));
        // A live audio button on the online list asks for player type 5 on mountpoint 00001 and
        // marks the current broadcast as live.
        assertTrue(KoApplication.koUitzending.live);

        list(online).getChildAt(1).findViewById(R.id.button_audio).performClick();
        // Row 1 of the online list is Bethelkerk, which is besloten; its audio button shows a
        // dialog instead of asking for the player.
        assertEquals("Deze uitzending is besloten.", dialogMessage());

        Activity video = tap(grid, R.id.button_search_video);
        rows(video);
        // Row 2 of the video list, Kampen Kruiskerk, asks for live video type 3 on mountpoint
        // 00005.
        Intent live = tapInRow(video, 2, R.id.button_video);
        assertEquals(3, live.getIntExtra("type", 0));
        assertEquals("00005", live.getStringExtra("mountpoint"));
    }

    @Test
    public void rowMenuAddsRemovesAndSwitchesAlertsAndAutoStart() throws Exception {
        // Registrations are cleared so the later check only sees those made in this test.
        StandInServer.registrations().clear();
        Activity results = search(R.id.button_search_loc, "Groningen");
        rows(results);
        View row = list(results).getChildAt(0);
        assertEquals(Arrays.asList("Toevoegen aan Mijn kerken"), menuOf(row, false));
        choose("Toevoegen aan Mijn kerken");
        assertEquals("'Noorderkerk' is succesvol toegevoegd.", dialogMessage());
        assertTrue(KoApplication.mijnKerken.containsKey("00001"));

        // Once a church is followed, the menu offers removal, notifications and auto-start.
        // Opening it with a long press gives the same items.
        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken", "Notificaties inschakelen", "Automatisch starten inschakelen"),
                menuOf(row, true));
        choose("Notificaties inschakelen");
        assertTrue(KoApplication.mpSet.contains("00001"));
        assertTrue(waitFor(() -> StandInServer.registrations().values().stream().anyMatch(j -> j.contains("00001"))));
        // A freshly built row shows the notify icon for a church with notifications on.
        assertEquals(View.VISIBLE, list(results).getAdapter().getView(0, null, list(results)).findViewById(R.id.icon_notify).getVisibility());

        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken", "Notificaties uitschakelen", "Automatisch starten inschakelen"),
                menuOf(row, false));
        choose("Automatisch starten inschakelen");
        assertEquals("00001", KoApplication.KoSharedPrefs.getFavKerk(results));

        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken", "Notificaties uitschakelen", "Automatisch starten uitschakelen"),
                menuOf(row, false));
        choose("Verwijderen uit Mijn kerken");
        assertEquals("'Noorderkerk' is succesvol verwijderd.", dialogMessage());
        assertFalse(KoApplication.mijnKerken.containsKey("00001"));
        assertFalse(KoApplication.KoSharedPrefs.getMyMountpoints(results).contains("00001"));
        // Removing the church also clears its auto-start setting and its stored mountpoint.
        assertEquals("", KoApplication.KoSharedPrefs.getFavKerk(results));
        assertEquals(Arrays.asList("Toevoegen aan Mijn kerken"), menuOf(row, false));
    }

    @Test
    public void searchErrorsAreToldToTheUser() throws Exception {
        // A place with no churches leaves an empty adapter and shows a toast.
        Activity none = search(R.id.button_search_loc, "Assen");
        assertTrue(waitFor(() -> list(none).getAdapter() != null));
        assertEquals("Geen Kerken gevonden", ShadowToast.getTextOfLatestToast());

        StandInServer.stop();
        search(R.id.button_search_loc, "Zwolle");
        // With the server stopped, the next search reports that it cannot connect.
        assertTrue(waitFor(() -> "Kan geen verbinding maken met kerkomroep server.".equals(ShadowToast.getTextOfLatestToast())));
    }

    // ---- rules: which row-menu items show for which state ----

    @Test
    public void optionTypesFollowChurchTypeAndTheOneAutoStartChurch() throws Exception {
        Activity radio = tap(launch(null), R.id.button_menu_radio);
        rows(radio);
        menuOf(list(radio).getChildAt(0), false);
        choose("Toevoegen aan Mijn kerken");
        // The menu for a followed radio station offers only removal, without notifications or
        // auto-start.
        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken"), menuOf(list(radio).getChildAt(0), false));

        Activity results = search(R.id.button_search_loc, "Groningen");
        rows(results);
        View first = list(results).getChildAt(0), second = list(results).getChildAt(1);
        menuOf(first, false);
        choose("Toevoegen aan Mijn kerken");
        menuOf(second, false);
        choose("Toevoegen aan Mijn kerken");
        menuOf(first, false);
        choose("Automatisch starten inschakelen");
        menuOf(second, false);
        choose("Automatisch starten inschakelen");
        // Only one church can start automatically. Turning it on for a second church asks first,
        // in a dialog with this title.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Automatisch starten wijzigen", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's result is applied on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00002", KoApplication.favKerk);
        // The first church loses auto-start, but its notifications stay on; they were switched on
        // together with auto-start.
        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken", "Notificaties uitschakelen", "Automatisch starten inschakelen"),
                menuOf(first, false));

        menuOf(second, false);
        choose("Notificaties uitschakelen");
        // Switching notifications off for the auto-start church also clears it as the auto-start
        // church.
        assertEquals("", KoApplication.KoSharedPrefs.getFavKerk(results));
        assertEquals(Arrays.asList("Verwijderen uit Mijn kerken", "Notificaties inschakelen", "Automatisch starten inschakelen"),
                menuOf(second, false));
    }
}
