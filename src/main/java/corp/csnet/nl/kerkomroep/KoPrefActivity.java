/*
 * Builds the settings screen on the shared main layout: a title drawn in the bundled Abel font,
 * then the fragments for the layout's two containers. Each fragment is looked up by its tag first,
 * so a recreated activity keeps the fragment its manager restored instead of adding a second one.
 * The menu fragment goes through the support manager and the preference fragment through the
 * framework manager, since they come from different fragment libraries. While the preference
 * fragment is resumed, every settings change makes the application reinitialise.
 */
package corp.csnet.nl.kerkomroep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;

import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

/**
 * Settings screen: the main menu in the first container when the layout has one, and the
 * settings (a framework PreferenceFragment on "ko_prefs") in the second.
 */
public class KoPrefActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);

        // The font is loaded from the assets on each onCreate; createFromAsset throws if the file
        // is missing from the APK.
        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_pref));
        // The span runs from 0 to the full length, so the whole title uses the custom font.
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // This stays false when the fragments already match the layout, so no empty transaction is
        // committed.
        boolean commit = false;
        MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

        // A layout without the first container leaves no room for the menu, so a menu fragment
        // restored from an earlier layout is removed below.
        View layout = findViewById(R.id.fragment_content_sr_1);
        if (layout != null) {
            if (frag1 == null) {
                commit = true;
                frag1 = new MainMenuFrag();
                transaction.replace(R.id.fragment_content_sr_1, frag1, "menu_res");
            }
        } else {
            if (frag1 != null) {
                commit = true;
                transaction.remove(frag1);
            }
        }
        if (commit) {
            transaction.commit();
        }
        // A PreferenceFragment is a framework fragment, so it goes through the framework manager.
        layout = findViewById(R.id.fragment_content_sr_2);
        // Both the container and the tag are checked: a fragment restored under "pref_res" is
        // kept, and a layout without this container gets none.
        if (layout != null && getFragmentManager().findFragmentByTag("pref_res") == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_content_sr_2, new PrefFrag(), "pref_res").commit();
        }
    }

    /**
     * Shows res/xml/preferences.xml on "ko_prefs". Each change re-runs preInit, which reads the
     * server and the flags again into KoApplication.
     */
    public static class PrefFrag extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must come before addPreferencesFromResource, so the preferences read and write
            // the named file and not the default one.
            getPreferenceManager().setSharedPreferencesName(KoApplication.KoSharedPrefs.PREFS_NAME);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering here and unregistering in onPause means preInit only runs while the
            // screen is in front, when getActivity is not null.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * The key is ignored: any change reloads all of the application's settings.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ((KoApplication) getActivity().getApplication()).preInit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called after super.onPause, this drops the exit animation when another screen comes up.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_ko_search, menu);
        // The activity_ko_search menu must contain media_route_menu_item for the cast button to be
        // set up.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_settings is this screen already, so only Up is handled.
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, KoMainActivity.class);
            // CLEAR_TOP finishes this screen and anything else above an existing KoMainActivity in
            // the task instead of starting a second copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
