/*
 * Walks the main menu from KoInfoActivity to every screen and checks that each screen's options
 * menu reaches KoPrefActivity. It then covers settings kept in the "ko_prefs" shared preferences,
 * the account form's check and the info screen. Screens opened by a click are taken with
 * Host.startNext. Intents the app only fires, such as settings or external links, are read with
 * nextStarted. The tap helper clicks a preference's row through the list adapter, as a user would.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu on the other screens, each screen's settings item, settings, account, info. */
public class MenuSettingsTest extends AppTestBase {

    /**
     * Takes the next recorded intent off the shadow's queue. It returns null when the queue is
     * empty, so a caller's getComponent then throws.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertSettingsItemOpensSettings(Activity screen) {
        // performIdentifierAction returns true only if the menu item exists and is handled. screen
        // + "" names the failing screen in the message.
        assertTrue(shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0));
        assertEquals(screen + "", KoPrefActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuOnOtherScreensOpensEachScreenWhoseSettingsItemOpensSettings() throws Exception {
        KoMainActivity main = launch(null);
        assertSettingsItemOpensSettings(main);
        main.findViewById(R.id.button_menu_info).performClick();
        Activity info = Host.startNext();
        assertTrue(info instanceof KoInfoActivity);
        // Each pair holds a menu button and the activity class it must open. Favorites and radio
        // both open KoSearchResultActivity and are told apart by the extras checked below.
        Object[][] buttons = {{R.id.button_menu_search, KoSearchActivity.class}, {R.id.button_menu_favorites, KoSearchResultActivity.class},
                {R.id.button_menu_radio, KoSearchResultActivity.class}, {R.id.button_menu_downloaded, KoDownloadsActivity.class},
                {R.id.button_menu_account, KoAccountActivity.class}, {R.id.button_menu_info, KoInfoActivity.class}};
        for (Object[] button : buttons) {
            // Every button is clicked on the same info screen, not on the screen the last click
            // opened.
            info.findViewById((Integer) button[0]).performClick();
            Activity screen = Host.startNext();
            assertEquals(button[1], screen.getClass());
            if ((Integer) button[0] == R.id.button_menu_favorites)
                assertEquals(8, screen.getIntent().getIntExtra("commandType", 0));
            if ((Integer) button[0] == R.id.button_menu_radio)
                assertEquals(7, screen.getIntent().getIntExtra("searchType", 0));
            assertSettingsItemOpensSettings(screen);
        }
        // No menu button opens a church page, so it is built directly with church id "00001".
        assertSettingsItemOpensSettings(Robolectric.buildActivity(KoKiActivity.class, new Intent().putExtra("id", "00001")).setup().get());
        info.findViewById(R.id.facebookButton).performClick();
        assertEquals("http://www.facebook.com/ExampleBroadcaster", nextStarted().getDataString());
        info.findViewById(R.id.twitterButton).performClick();
        assertEquals("http://www.twitter.com/examplebroadcaster", nextStarted().getDataString());
    }

    /** Taps the settings row of the preference with this key, as the user does. */
    private static void tap(PreferenceFragment frag, String key) {
        ListView list = frag.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity: the adapter's items are the Preference objects themselves.
            if (adapter.getItem(i) == frag.findPreference(key)) {
                // Passes the bound row, its position and its id, so the list's item-click listener
                // runs as it would for a touch.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void settingsAreStoredInKoPrefsAndTakeEffect() throws Exception {
        KoMainActivity main = launch(null);
        assertEquals("Zoeken", text(main, R.id.button_menu_search));
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0);
        Activity settings = Host.startNext();
        PreferenceFragment frag = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("pref_res");
        for (int key : new int[]{R.string.prefs_show_closed_church_key, R.string.prefs_start_full_screen_key, R.string.prefs_audio_in_background_key,
                R.string.prefs_keep_screen_on_key, R.string.prefs_dpad, R.string.prefs_numeric, R.string.prefs_mediabox, R.string.prefs_arch_hls}) {
            // The key string is the message, so a missing preference is named.
            assertNotNull(settings.getString(key), frag.findPreference(settings.getString(key)));
        }
        // KoCheckBoxPreference binds its row in the app's colour
        TextView title = ((ListView) frag.getView().findViewById(android.R.id.list)).getAdapter().getView(1, null, null).findViewById(android.R.id.title);
        assertEquals(ContextCompat.getColor(settings, R.color.ko_donkerblauw), title.getCurrentTextColor());

        SharedPreferences stored = settings.getSharedPreferences("ko_prefs", Context.MODE_PRIVATE);
        tap(frag, settings.getString(R.string.prefs_numeric));
        // A tap turns the unchecked box on and writes the value at once.
        assertTrue(stored.getBoolean(settings.getString(R.string.prefs_numeric), false));
        // A newly launched main screen reads the setting and numbers its menu labels.
        assertEquals("1. Zoeken", text(launch(null), R.id.button_menu_search));

        tap(frag, settings.getString(R.string.prefs_server_key));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        choice.dismiss();   // the preference posts this on the dialog's window, which the host doesn't run
        // Runs what the click and dismiss posted, so the stored value and the KoApplication fields
        // are updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", stored.getString(settings.getString(R.string.prefs_server_key), null));
        assertEquals(1, KoApplication.domain);
        // Picking item 0 stores "1" and switches KoApplication.domain and baseUrl at once, without
        // a restart.
        assertEquals("https://www.dev.broadcast.example/xml/index.php", KoApplication.baseUrl);
    }

    @Test
    public void accountRefusesHalfFilledForm() throws Exception {
        KoMainActivity main = launch(null);
        main.findViewById(R.id.button_menu_account).performClick();
        Activity account = Host.startNext();
        EditText user = account.findViewById(R.id.unameText);
        assertEquals("", user.getText().toString());
        user.setText("koster");
        account.findViewById(R.id.buttonOk).performClick();
        // A user name without a password is refused with this dialog.
        assertEquals("Geen geldige gebruikersnaam of wachtwoord.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // a full form goes on to the login, whose session stops at KoPrefs' hidden key material: no message
        ((EditText) account.findViewById(R.id.pwtext)).setText("geheim");
        // Clears the last dialog, so the assertNull below sees only a dialog raised by the second
        // click.
        ShadowAlertDialog.reset();
        account.findViewById(R.id.buttonOk).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoShowsNameAndVersion() throws Exception {
        KoMainActivity main = launch(null);
        main.findViewById(R.id.button_menu_info).performClick();
        Activity info = Host.startNext();
        assertEquals("Kerkomroep", text(info, R.id.infoAppName));
        // The expected text is built from the installed package's versionName, so it follows the
        // build.
        assertEquals("Versie " + info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName, text(info, R.id.infoVersion));
    }
}
