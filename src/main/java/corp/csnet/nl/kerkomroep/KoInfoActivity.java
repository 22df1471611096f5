/*
 * Shows an information screen whose title is drawn in the Abel font, with the main menu in one
 * fragment slot and an InfoFrag in the other. onCreate looks each fragment up by tag before adding
 * it, so a fragment restored after recreation is reused instead of being added twice. All changes
 * go into one transaction. The action bar offers a cast button, Up to the main screen and
 * settings.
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
import corp.csnet.nl.kerkomroep.fragment.InfoFrag;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class KoInfoActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);
        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_info));
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Set only when a fragment is added or removed, so a screen whose fragments were all
        // restored commits nothing.
        boolean commit = false;
        MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

        // Some variants of the inflated layout have no first slot. In that case a menu fragment
        // restored from a layout that had one is removed, because it would have no container.
        View layout = findViewById(R.id.fragment_content_sr_1);
        if (layout != null) {
            if (frag1 != null) {
                frag1.hasfocus = true;
            } else {
                commit = true;
                frag1 = new MainMenuFrag();
                frag1.hasfocus = true;
                transaction.setCustomAnimations(R.anim.anim2, R.anim.anim2, R.anim.anim2, R.anim.anim2);
                transaction.replace(R.id.fragment_content_sr_1, frag1, "menu_res");
            }
        } else {
            if (frag1 != null) {
                commit = true;
                transaction.remove(frag1);
            }
        }
        // An InfoFrag already under "info_res" is kept as it is; nothing is removed when the
        // second slot is missing.
        layout = findViewById(R.id.fragment_content_sr_2);
        if (layout != null) {

            InfoFrag frag = (InfoFrag) fm.findFragmentByTag("info_res");
            if (frag == null) {
                commit = true;
                frag = new InfoFrag();
                transaction.setCustomAnimations(R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim);
                transaction.replace(R.id.fragment_content_sr_2, frag, "info_res");
            }
        }
        if (commit) {
            transaction.commit();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition played as this screen leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ko_info, menu);
        // Binds the media route item of the inflated menu to the cast framework so it acts as the
        // cast button.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                Intent i = new Intent(this, KoMainActivity.class);
                // CLEAR_TOP finishes whatever sits above an existing main screen in the task and
                // brings that screen forward instead of stacking a new copy; NO_ANIMATION skips
                // the switch animation.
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
