/*
 * Builds the search screen on the shared main layout. onCreate puts the main menu in the first
 * container when the layout has one, and removes a restored menu when it has none. It puts a
 * SearchFrag marked as focused in the second container, and all changes go into one fragment
 * transaction that is committed only when something changed. The title is drawn in the Abel font.
 * The options menu carries the cast button; Up returns to KoMainActivity and the settings item
 * opens KoPrefActivity.
 */
package corp.csnet.nl.kerkomroep;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;

import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kerkomroep.fragment.SearchFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

/**
 * Search screen: the main menu in the first container when the layout has one, and the search
 * fragment, which has the focus, in the second.
 */
public class KoSearchActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);

        // The font is loaded from assets on every create and spread over the whole title string by
        // a span, so the title set below is shown in it.
        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_search));
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        boolean commit = false;
        // Restored fragments are found by tag, so one is added only when missing.
        MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

        // With no first container in this layout, a menu fragment the manager restored is removed
        // rather than kept without a place to show.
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
        layout = findViewById(R.id.fragment_content_sr_2);
        if (layout != null) {
            // hasfocus is set on both paths, so a fragment restored under the tag gets it as well
            // as a newly made one.
            SearchFrag frag = (SearchFrag) fm.findFragmentByTag("search_res");
            if (frag != null) {
                frag.hasfocus = true;
            } else {
                commit = true;
                frag = new SearchFrag();
                frag.hasfocus = true;
                transaction.replace(R.id.fragment_content_sr_2, frag, "search_res");
            }
        }
        // Commit only when something was queued.
        if (commit) {
            transaction.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // No transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // CastButtonFactory binds the cast button to media_route_menu_item, so that item must
        // exist in activity_ko_search.
        getMenuInflater().inflate(R.menu.activity_ko_search, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP returns to an existing KoMainActivity and drops the screens above it
                // instead of stacking a new main screen; NO_ANIMATION matches the transition-free
                // onPause.
                Intent i = new Intent(this, KoMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case R.id.menu_settings:
                // Settings opens on top of this screen, so Back comes here again.
                startActivity(new Intent(getBaseContext(), KoPrefActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
