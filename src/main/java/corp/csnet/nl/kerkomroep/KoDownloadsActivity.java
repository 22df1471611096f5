/*
 * Shows the downloads screen: it sets a custom-font title, places the menu and downloads fragments
 * into whichever containers the current layout provides, and adds a cast button plus settings and
 * up navigation to the action bar.
 */
package corp.csnet.nl.kerkomroep;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;

import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.fragment.DownloadsFrag;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class KoDownloadsActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main);

        // The font is applied through a span over the whole title string, so only the title text
        // uses it.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", font);
        SpannableString spannableString = new SpannableString(getString(R.string.title_activity_ko_downloads));
        spannableString.setSpan(koTypefaceSpan, 0, spannableString.length(), 0);
        setTitle(spannableString);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        boolean needsUpdate = false;

        // Fragments are looked up by tag first because after recreation the fragment manager has
        // already restored them, and adding them again would stack duplicates.
        MainMenuFrag menu = (MainMenuFrag) fm.findFragmentByTag("menu_res");
        if (findViewById(R.id.fragment_content_sr_1) != null) {
            if (menu == null) {
                ft.replace(R.id.fragment_content_sr_1, new MainMenuFrag(), "menu_res");
                needsUpdate = true;
            }
        } else {
            // When the layout has no menu container, a restored menu fragment is removed instead.
            if (menu != null) {
                ft.remove(menu);
                needsUpdate = true;
            }
        }
        if (findViewById(R.id.fragment_content_sr_2) != null) {
            DownloadsFrag downloadsFrag = (DownloadsFrag) fm.findFragmentByTag("download_res");
            if (downloadsFrag == null) {
                ft.replace(R.id.fragment_content_sr_2, new DownloadsFrag(), "download_res");
                needsUpdate = true;
            }
        }
        // The transaction is committed only when something was added or removed.
        if (needsUpdate)
            ft.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animations suppresses the transition when leaving this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_ko_downloads, menu);
        // Wires the cast button in the menu to the Cast media route chooser.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(getBaseContext(), KoPrefActivity.class));
                return true;
            case android.R.id.home:
                Intent intent = new Intent(this, KoMainActivity.class);
                // Map root activity to the Up button
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Return without a transition animation
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
