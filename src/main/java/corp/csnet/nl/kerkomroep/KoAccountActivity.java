/*
 * Shows a menu fragment and an account fragment, each only when the inflated layout has a
 * container for it. onCreate styles the title with a bundled font, then builds one fragment
 * transaction that adds each missing fragment under a fixed tag and removes the menu fragment when
 * its container is absent. It commits only if something changed. The options menu sets up a Cast
 * button and sends the settings and home items to other activities, and key events pass through
 * after a check on the 0 key.
 */
package corp.csnet.nl.kerkomroep;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;

import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.fragment.AccountFrag;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class KoAccountActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);

        // The font is loaded from assets on every create and spans the whole title, from 0 to its
        // length, so every character uses it.
        Typeface mTypeface = Typeface.createFromAsset(getAssets(),"fonts/Abel-Regular.ttf");
        KoTypefaceSpan mKoTypefaceSpan = new KoTypefaceSpan("", mTypeface);

        SpannableString mSpannableString = new SpannableString(getString(R.string.title_activity_ko_account));
        mSpannableString.setSpan(mKoTypefaceSpan, 0, mSpannableString.length(), 0);

        setTitle(mSpannableString);

        FragmentManager lFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = lFragmentManager.beginTransaction();

        boolean changedFrags = false; //de frags van layout verscillen per grootte, dus init false

        // menu_res
         MainMenuFrag menu_res = (MainMenuFrag) lFragmentManager.findFragmentByTag("menu_res");
        // Looking the fragment up by tag before creating it keeps a fragment restored by the
        // system, as after a rotation, from being added a second time.
        if (findViewById(R.id.fragment_content_sr_1) != null) {
            //er show er 1 in iedere situatie, dus toon of laat staan
            if (menu_res == null) {
                //frag 1 wordt bij openen altijd toegevoegd
                menu_res = new MainMenuFrag();
                menu_res.hasfocus = true;
                //TODO focus natuurlijk op juiste object mee geven
                mFragmentTransaction.setCustomAnimations(R.anim.anim2, R.anim.anim2, R.anim.anim2, R.anim.anim2);
                mFragmentTransaction.replace(R.id.fragment_content_sr_1, menu_res, "menu_res");
                changedFrags = true;
            }
        } else {
            //TODO mogelijk verwijderen?
            if (menu_res != null) {
                // When the current layout has no first container, a restored menu fragment is
                // removed so it does not stay attached without a place to show.
                mFragmentTransaction.remove(menu_res);
                changedFrags = true;
            };
        }

        // accountFrag_res
        if(findViewById(R.id.fragment_content_sr_2) != null) {
            AccountFrag accountFrag_res = (AccountFrag) lFragmentManager.findFragmentByTag("accountFrag_res");
            if (accountFrag_res == null) {
                //frag 2 wordt bij openen altijd toegevoegd
                accountFrag_res = new AccountFrag();
                //TODO focus natuurlijk op juiste object mee geven
                mFragmentTransaction.setCustomAnimations(R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim);
                // The animations are set just before each replace because setCustomAnimations
                // applies to the operations added after it in the same transaction.
                mFragmentTransaction.replace(R.id.fragment_content_sr_2, accountFrag_res, "accountFrag_res");
                changedFrags = true;
            }
        }

        // The commit is skipped when no fragment was added or removed, as on a re-create where
        // both were restored into their containers.
        if (changedFrags) {
            mFragmentTransaction.commit();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Passing 0 for both animations removes the transition when this screen pauses.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.activity_ko_search, menu);

        // Initialize Cast.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_settings)
        {
            Intent i = new Intent(getBaseContext(), KoPrefActivity.class);
            startActivity(i);

            //do not return false
            return true;
        }

        if (id == android.R.id.home)
        {
            Intent intent = new Intent(this, KoMainActivity.class);
            // CLEAR_TOP reuses a main activity already in the back stack and finishes the
            // activities above it, this one included, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            //do not return false
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // The action is not tested, so both the down and the up event of the key set the flag, and
        // nothing here sets it back to false. The event is still dispatched normally afterwards.
        if(keyCode == KeyEvent.KEYCODE_0)
        {
            isAccountActivity = true;
        }

        return super.dispatchKeyEvent(event);
    }
}
