/*
 * Shows a screen with the main menu in one fragment slot and a KiFrag in the other, under a title
 * drawn in the Abel font. onCreate looks fragments up by tag first, so fragments restored after
 * recreation are reused, and all changes go into one transaction. The action bar offers a cast
 * button, Up to the main screen and settings.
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
import corp.csnet.nl.kerkomroep.fragment.KiFrag;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class KoKiActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);

        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_ki));
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Becomes true only when the transaction gains an add or a removal, so an unchanged screen
        // commits nothing.
        boolean commit = false;
        MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

        // When the inflated layout lacks the first slot, a menu fragment left from a layout that
        // had it is removed, since it has no container.
        View layout = findViewById(R.id.fragment_content_sr_1);
        if (layout != null) {
            // Here the menu fragment's hasfocus flag is left untouched, and the replace runs
            // without custom animations.
            if (frag1 == null) {
                frag1 = new MainMenuFrag();
                commit = true;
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
            // A KiFrag restored under "ki_res" is kept; a new one is added only when none exists.
            KiFrag frag = (KiFrag) fm.findFragmentByTag("ki_res");
            if (frag == null) {
                commit = true;
                frag = new KiFrag();
                transaction.replace(R.id.fragment_content_sr_2, frag, "ki_res");
            }
        }
        if (commit) {
            transaction.commit();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero for both animations suppresses the transition as this screen leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ko_ki, menu);
        // Turns the media route item of the inflated menu into the cast button.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                Intent i = new Intent(this, KoMainActivity.class);
                // CLEAR_TOP brings an existing main screen forward and finishes the activities
                // above it in the task; NO_ANIMATION skips the switch animation.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case R.id.menu_settings:
                Intent intent = new Intent(getBaseContext(), KoPrefActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
