/*
 * Exercises search by location. The device's position or a typed place name becomes coordinates,
 * churches within the radius are listed with their distance, and dragging the radius bar searches
 * again. HostGeocoder answers place names and knows only Kampen. inGroningen grants both location
 * permissions and feeds a GPS fix through the shadow LocationManager. results walks the menus to
 * the results list and keeps the search screen in the static field search for the permission
 * check. Rows are read by binding each adapter position afresh.
 */
package corp.csnet.nl.kerkomroep;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HostGeocoder applies to every test in this class.
 */
@Config(shadows = NearbyTest.HostGeocoder.class)
public class NearbyTest extends AppTestBase {

    /** The host's geocoder: knows Kampen (the real one asks a service that isn't here). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address kampen = new Address(Locale.forLanguageTag("nl-NL"));
            kampen.setFeatureName("Kampen");
            kampen.setLatitude(52.5550);
            kampen.setLongitude(5.9114);
            return name.equalsIgnoreCase("kampen") ? List.of(kampen) : List.of();
        }
    }

    @Test
    public void nearbyListsChurchesAroundDeviceWithDistance() throws Exception {
        inGroningen();
        ListView list = results(null);
        // Rows arrive asynchronously, so the test waits for exactly two.
        assertTrue(waitFor(() -> rows(list).size() == 2));
        // Distances show one decimal with a comma and the unit km.
        assertEquals(List.of("Noorderkerk 0,5 km", "Ontmoetingskerk 2,2 km"), rows(list));
        // Only the position reaches the click listener, so a null view and id 0 are enough.
        list.performItemClick(null, 0, 0);      // a found church opens its page
        assertEquals("00001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("id"));

        // a row that showed a distance, bound again to a church without one, shows none
        View row = list.getAdapter().getView(0, null, list);
        Activity place = SearchTest.search(R.id.button_search_loc, "Groningen");
        SearchTest.rows(place);
        ListView other = SearchTest.list(place);
        // Passing the old row as convertView makes the adapter set distanceText back to GONE
        // instead of leaving the earlier distance visible.
        assertEquals(View.GONE, other.getAdapter().getView(0, row, other).findViewById(R.id.distanceText).getVisibility());
    }

    @Test
    public void typedPlaceIsGeocodedAndWiderRadiusListsMore() throws Exception {
        // Coarse permission alone and no simulated fix: the typed place is enough for the search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ListView list = results("Kampen");
        assertTrue(waitFor(() -> rows(list).size() == 1));
        // Kampen's coordinates from HostGeocoder put Kruiskerk at 0,0 km.
        assertEquals(List.of("Kruiskerk 0,0 km"), rows(list));
        Activity activity = (Activity) list.getContext();
        // Before any drag the radius is 10 km.
        assertEquals("Kerken in de buurt van Kampen met een radius van 10 Km.", text(activity, R.id.progress));

        radius25(activity);
        assertEquals(25, KoApplication.geoLoc_radius);
        // The radius is kept both in KoApplication.geoLoc_radius and in ko_prefs under
        // "prefs_geoloc".
        assertEquals(25, RuntimeEnvironment.getApplication().getSharedPreferences("ko_prefs", 0).getInt("prefs_geoloc", 0));
        assertEquals("Kerken in de buurt van Kampen met een radius van 25 Km.", text(activity, R.id.progress));
        // Letting go of the bar starts a new search, which finds three churches.
        assertTrue(waitFor(() -> rows(list).size() == 3));
        assertEquals(List.of("Kruiskerk 0,0 km", "Sionskerk 12,0 km", "Bethelkerk 13,2 km"), rows(list));
    }

    @Test
    public void unknownPlaceThenRadiusSearchesAroundDevice() throws Exception {
        inGroningen();
        ListView list = results("Nergens");
        // The geocoder's empty list for "Nergens" ends in this toast.
        assertTrue(waitFor(() -> "Geen Kerken gevonden".equals(ShadowToast.getTextOfLatestToast())));
        // With no place found, the new radius search runs around the GPS fix set by inGroningen.
        radius25((Activity) list.getContext());
        assertTrue(waitFor(() -> rows(list).size() == 2));
    }

    @Test
    public void withoutLastLocationTheUpdatesEndWithTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These extras open the results screen directly, without the menus. No fix was simulated,
        // so there is no last location.
        ActivityController<KoSearchResultActivity> results = Robolectric.buildActivity(KoSearchResultActivity.class,
                new Intent().putExtra("commandType", 1).putExtra("searchType", 8)).setup();
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With no last location the app has asked for GPS updates.
        assertFalse(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        results.pause().stop().destroy();
        // Destroying the screen must remove that request.
        assertTrue(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutPermissionTheAppAsksAndTheSearchSaysSo() throws Exception {
        results(null);
        // No permission was granted. The app asks for coarse then fine location, in this order,
        // from the search screen that results stored.
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(search).getLastRequestedPermission().requestedPermissions));
        assertEquals("Om geolocatie te gerbuiken moet Kerkomroep gemachtigd zijn tot uw locatie.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Written by results on each call; read only by the permission test.
     */
    private static Activity search;

    private static void inGroningen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.2194);      // Groningen, Grote Markt
        here.setLongitude(6.5665);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Drags the radius bar to 25 km and lets go. */
    private static void radius25(Activity activity) {
        SeekBar bar = activity.findViewById(R.id.seekBarRadius);
        // x lies 24/49 of the way along the track between the paddings. For example, width 500
        // with 10 px padding on each side gives 10 + 480 * 24 / 49 ≈ 245.1. The radius test checks
        // that this lands on 25.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 24 / 49f;
        // Down, move and up at the same point. The up ends the drag, which is where the bar's new
        // value takes effect.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    /** Main menu, Zoeken, Zoeken op locatie, optionally a place, Zoeken: the results' list. */
    private static ListView results(String place) throws Exception {
        launch(null).findViewById(R.id.button_menu_search).performClick();
        // Each Host.startNext hands over the screen the previous click opened: first the search
        // menu, then the location search.
        Host.startNext().findViewById(R.id.button_search_geoloc).performClick();
        search = Host.startNext();
        assertEquals("Zoeken op locatie", search.getTitle().toString());
        if (place != null) ((EditText) search.findViewById(R.id.searchText)).setText(place);
        search.findViewById(R.id.searchButton).performClick();
        // The third start is the results screen.
        return Host.startNext().findViewById(R.id.searchResultList);
    }

    /** Church name and distance of each row the list shows (scrolled into view one by one). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The loop stops at once while the list is hidden or has no adapter, giving an empty list,
        // so callers poll with waitFor.
        for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Name and distance are joined by a space, for example "Noorderkerk 0,5 km".
            rows.add(text(row, R.id.resultRowText2) + " " + text(row, R.id.distanceText));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
