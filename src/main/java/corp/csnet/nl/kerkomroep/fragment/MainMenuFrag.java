/*
 * Builds the app's main menu: six buttons that each start an activity with fixed intent extras,
 * and two buttons that open social media pages in an installed app or in a browser. onCreateView
 * picks one of two layouts from the host activity type, wires every listener and, when numeric
 * keys are enabled, records which digit key selects which button. The host must set hasfocus
 * before the view is built for the numeric map and D-pad focus to apply at once; otherwise it can
 * call activateNumericControl later, which hands the map to the ActionBarActivity host.
 * mFragmentFrameState is kept across recreation in the saved Bundle under "curState".
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.List;

import corp.csnet.nl.kerkomroep.KoAccountActivity;
import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoDownloadsActivity;
import corp.csnet.nl.kerkomroep.KoInfoActivity;
import corp.csnet.nl.kerkomroep.KoMainActivity;
import corp.csnet.nl.kerkomroep.KoSearchActivity;
import corp.csnet.nl.kerkomroep.KoSearchResultActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;

public class MainMenuFrag extends Fragment {

    private static final int SEARCH_STATE = 2;
    private static final int INIT_STATE = 0;

    private static final String TAG = "MainMenuFrag";

    /**
     * Read only in onCreateView, so it must be set before the view is built to activate numeric
     * keys and give the search button the first D-pad focus.
     */
    public boolean hasfocus = false;

    /**
     * Restored in onCreateView and written back in onSaveInstanceState; the search button sets it
     * to SEARCH_STATE before leaving.
     */
    public int mFragmentFrameState;

    // Map that contains numeric control views
    private SparseArray<View> _fragmentNumericViewMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored only when recreating from saved state; on a first creation the field keeps its
        // value, which is 0 (INIT_STATE) for a new instance.
        if (savedInstanceState != null) mFragmentFrameState = savedInstanceState.getInt("curState", INIT_STATE);

        View view;
        // Both layouts must hold all eight button ids, since every lookup below is used without a
        // null check.
        if (getActivity() instanceof KoMainActivity) {
            view = inflater.inflate(R.layout.frag_main_menu_init, container, false);
        } else {
            view = inflater.inflate(R.layout.frag_main_menu, container, false);
        }
        Button bsearch = view.findViewById(R.id.button_menu_search);
        Button bfavorites = view.findViewById(R.id.button_menu_favorites);
        Button bradio = view.findViewById(R.id.button_menu_radio);
        Button bdownloaded = view.findViewById(R.id.button_menu_downloaded);
        Button baccount = view.findViewById(R.id.button_menu_account);
        Button binfo = view.findViewById(R.id.button_menu_info);

        ImageButton bfacebook = view.findViewById(R.id.facebookButton);
        ImageButton btwitter = view.findViewById(R.id.twitterButton);

        // With D-pad navigation the two social buttons leave the focus order, so arrow keys move
        // only between the six menu buttons.
        if (KoApplication.useDpad) {
            bfacebook.setFocusable(false);
            btwitter.setFocusable(false);
        }

        if (KoApplication.showNumeric) {
            // Keys 1 to 6 follow the button order on screen. The map is built before
            // activateNumericControl, which passes it to the host activity.
            _fragmentNumericViewMap = new SparseArray<View>();
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_1, bsearch);
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_2, bfavorites);
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_3, bradio);
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_4, bdownloaded);
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_5, baccount);
            _fragmentNumericViewMap.put(KeyEvent.KEYCODE_6, binfo);

            if (hasfocus) activateNumericControl();
        }

        if (KoApplication.useDpad && hasfocus) {
            bsearch.requestFocus();
        }

        // Starts KoSearchActivity with no extras, so SearchFrag there shows its category button
        // grid rather than the text field. CLEAR_TOP removes any activities above an existing
        // instance of the target in the task, and NO_ANIMATION suppresses the transition; the
        // other menu buttons use the same pair.
        bsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentFrameState = SEARCH_STATE;
                Intent intent = new Intent(getActivity(), KoSearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        bfavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorites reuse the result screen with commandType 8 and no searchType.
                Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("commandType",8);
                startActivity(intent);
            }
        });

        bradio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Radio sends commandType 1 with searchType 7, the same pair of keys SearchFrag
                // uses for its category results.
                Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("commandType", 1);
                intent.putExtra("searchType", 7);
                startActivity(intent);
            }
        });

        bdownloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KoDownloadsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        baccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KoAccountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        binfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KoInfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        bfacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFacebook();
            }
        });

        btwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTwitter();
            }
        });

        return view;
    }

    /**
     * Does nothing until onCreateView has built the map with showNumeric on, and again after
     * onDestroy clears it. The host must be an ActionBarActivity, or the cast throws
     * ClassCastException.
     */
    public void activateNumericControl(){
        if (_fragmentNumericViewMap != null) {
            ActionBarActivity abActivity = (ActionBarActivity)getActivity();
            abActivity.setNumericMap(_fragmentNumericViewMap);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with the read in onCreateView under the same "curState" key; renaming only one
        // side loses the state on recreation.
        savedInstanceState.putInt("curState", mFragmentFrameState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dropping the map releases its references to the button views; activateNumericControl is
        // a no-op afterwards.
        _fragmentNumericViewMap = null;
        super.onDestroy();
    }

    public final void launchFacebook() {
        // Open the page in the Facebook app when installed, otherwise in the browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("fb://page/100000000000001"));
        // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents with the
        // default category, the set startActivity picks from.
        List<ResolveInfo> list = getActivity().getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means no installed app handles the page URI, so the same ACTION_VIEW
        // intent is pointed at the web page instead.
        if (list.size() == 0) {
            intent.setData(Uri.parse("http://www.facebook.com/ExampleBroadcaster"));
        }
        startActivity(intent);
    }

    public final void launchTwitter() {
        String PACKAGE_NAME = "com.twitter.android";
        Intent twitterIntent = new Intent();
        twitterIntent.setType("text/plain");
        twitterIntent.setAction(Intent.ACTION_SEND);

        PackageManager packManager = getActivity().getPackageManager();
        // Lists every activity that accepts a plain-text ACTION_SEND; the loop below uses it only
        // to detect whether the Twitter package is installed.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.packageName.equals(PACKAGE_NAME)) {
                try {
                    // The app URI opens through a fresh ACTION_VIEW intent. If starting it throws,
                    // the exception is swallowed, resolved stays false and the loop keeps checking
                    // later entries.
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://ExampleBroadcaster/"));
                    startActivity(twitterIntent);
                    resolved = true;
                    break;
                } catch (Exception e) {
                }
            }
        }

        // Reached when the package is absent or every app launch failed; the web page opens in a
        // browser, and a failure here is also ignored silently.
        if (!resolved) {
            try {
                twitterIntent = new Intent(Intent.ACTION_VIEW);
                twitterIntent.setData(Uri.parse("http://www.twitter.com/examplebroadcaster"));
                startActivity(twitterIntent);
            } catch (Exception e) {
            }
        }
    }
}
