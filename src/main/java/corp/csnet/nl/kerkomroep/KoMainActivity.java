/*
 * Runs the main menu screen. It titles itself in the Abel font, places the main menu and a
 * WelcomeFrag into the layout's slots, and starts the NotificationIntent service. On a fresh
 * creation it may forward straight to the player: this happens when the launching intent carries
 * type, mountpoint and isOnline, and isOnline is true. The action bar offers the cast button, Up
 * to this same screen and settings.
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
import corp.csnet.nl.kerkomroep.fragment.WelcomeFrag;
import corp.csnet.nl.kerkomroep.notifications.NotificationIntent;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class KoMainActivity extends ActionBarActivity {

    /**
     * Extras of the launching intent, read once in onCreate; null when that intent carries none.
     */
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_main_menu);

        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_main));
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);
        extras = getIntent().getExtras();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Set only when a fragment is added or removed, so a fully restored screen commits no
        // transaction.
        boolean commit = false;

        MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

        // A layout variant without the first slot gets its restored menu fragment removed, since
        // that fragment would have no container.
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

        layout = findViewById(R.id.fragment_content_sr_2);
        if (layout != null) {
            WelcomeFrag frag = (WelcomeFrag) fm.findFragmentByTag("welcome_res");
            if (frag == null) {
                commit = true;
                frag = new WelcomeFrag();
                transaction.setCustomAnimations(R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim, R.anim.tween_anim);
                transaction.replace(R.id.fragment_content_sr_2, frag, "welcome_res");
            }
        }
        if (commit) {
            transaction.commit();
        }

        // Runs on every creation, rotations included; calling startService on a service that is
        // already running delivers the intent again instead of creating a second instance.
        Intent connectionIntent = new Intent(KoMainActivity.this, NotificationIntent.class);
        startService(connectionIntent);
        // A recreated screen (e.g. after a rotation) keeps its extras, but the player is open
        // already.
        if (extras != null && savedInstanceState == null) {
            // Example: extras type=3, mountpoint "m" and isOnline=false start nothing. With
            // isOnline=true the player receives type 3 and mountpoint "m". If any one of the three
            // keys is missing, there is no forward.
            if (extras.containsKey("type") && extras.containsKey("mountpoint") && extras.containsKey("isOnline")) {
                if (extras.getBoolean("isOnline")) {
                    Intent notifyintent = new Intent(this, KoPlayerActivity.class);
                    notifyintent.putExtra("type", extras.getInt("type"));
                    notifyintent.putExtra("mountpoint", extras.getString("mountpoint"));
                    notifyintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notifyintent);
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ko_main, menu);
        // Turns the media route item of the inflated menu into the cast button.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        // Null until the action bar first asks for its menu.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    private Menu menu;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up here targets this same activity; CLEAR_TOP clears anything stacked above it
                // in the task, and NO_ANIMATION skips the switch animation.
                Intent i = new Intent(this, KoMainActivity.class);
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
