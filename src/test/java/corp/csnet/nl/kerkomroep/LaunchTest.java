/*
 * Starts KoMainActivity and checks the menu buttons, the welcome fragment, the default base URL
 * and the background token registration. It also checks that extras naming a broadcast open
 * KoPlayerActivity just once, even after recreation. Host.startNext gives the activity the app
 * started last, or null when none was started.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchShowsMenuAndWelcomeAndRegistersToken() throws Exception {
        KoMainActivity main = launch(null);
        assertEquals("Kerkomroep", main.getTitle().toString());
        for (int id : new int[]{R.id.button_menu_search, R.id.button_menu_favorites, R.id.button_menu_radio,
                R.id.button_menu_downloaded, R.id.button_menu_account, R.id.button_menu_info}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("welcome_res"));
        assertEquals("https://www.broadcast.example/xml/index.php", KoApplication.baseUrl);
        // Registration runs in the background, so the test waits until the server has recorded at
        // least one.
        assertTrue(waitFor(() -> !StandInServer.registrations().isEmpty()));
    }

    @Test
    public void launchWithExtrasOpensPlayer() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("type", 7);
        extras.putString("mountpoint", "00001");
        extras.putBoolean("isOnline", true);
        // setup runs create, start and resume, so the extras have been handled before
        // Host.startNext is called.
        ActivityController<KoMainActivity> main = Robolectric.buildActivity(KoMainActivity.class, new Intent().putExtras(extras)).setup();
        Activity player = Host.startNext();
        assertTrue(player instanceof KoPlayerActivity);
        assertEquals("00001", player.getIntent().getStringExtra("mountpoint"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();    // the player's own
        main.recreate();        // e.g. rotated: the player is open already
        // After recreate the same extras are still in the intent, yet no second player may be
        // started.
        assertNull(Host.startNext());
    }
}
