/*
 * Base activity for the app's screens, adding number-key shortcuts and a network watchdog.
 * setNumericMap takes a map from key codes to views. It restores the labels of the buttons in the
 * previous map and prefixes each clickable button in the new one with its number. dispatchKeyEvent
 * then turns a key press into a focus-and-click on the mapped view, or into a back action for key
 * 0. onCreate builds a connectivity receiver that onResume registers and onPause unregisters, so
 * the receiver and the blocking no-network alert are only active while the activity is in the
 * foreground.
 */
package corp.csnet.nl.kerkomroep.actionBarComp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

import java.util.Locale;

public abstract class ActionBarActivity extends AppCompatActivity {
	private static final String TAG = "ActionBarActivity";

    protected MainMenuFrag _menuFrag;

    /**
     * Key code to view for the current screen's shortcuts. While it is null, dispatchKeyEvent
     * leaves every key to the default handling.
     */
    private SparseArray<View> _numericViewMap;
    /**
     * Button labels as they were before numbering, stored under the same keys, so they can be put
     * back when another map replaces this one.
     */
    private SparseArray<String> _numericStringOrigMap;

    /**
     * Passing the instance already held does nothing, so labels are never prefixed twice.
     */
    public void setNumericMap(SparseArray<View> map) {
        if (_numericViewMap == null || _numericViewMap != map) {
            // Restore step: the old map's buttons get their original labels back before the
            // switch.
            if (_numericViewMap != null) {
                for (int i = 0;  i < _numericViewMap.size(); i++) {
                    int key = _numericViewMap.keyAt(i);
                    View curView = _numericViewMap.get(key);
                    String curString = _numericStringOrigMap.get(key);
                    if (curView!= null && curView instanceof Button && curString != null) {
                        Button curBut = (Button) curView;
                        curBut.setText(curString);
                    }
                }
            }
            _numericViewMap = map;

            // Only buttons that get a prefix below are recorded here, so a later restore touches
            // only those.
            _numericStringOrigMap = new SparseArray<String>();
            for (int i = 0;  i < _numericViewMap.size(); i++) {
                int key = _numericViewMap.keyAt(i);
                View curView = _numericViewMap.get(key);
                if (curView != null && curView.isClickable() && curView instanceof Button) {
                    Button curBut = (Button) curView;
                    String origStr = curBut.getText().toString();
                    _numericStringOrigMap.put(key, origStr);
                    // Default prefix is the raw key code, e.g. key 100 gives "100. Label".
                    String newStr = String.format(Locale.US, "%d. %s", key, origStr);
                    // Digit keys show their digit instead of their code: KEYCODE_3 minus KEYCODE_0
                    // is 3, giving "3. Label".
                    if (key >= KeyEvent.KEYCODE_1 && key <= KeyEvent.KEYCODE_9) {
                        newStr = String.format(Locale.US, "%d. %s", (key - KeyEvent.KEYCODE_0), origStr );
                    }
                    curBut.setText(newStr);
                }
            }

        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Shortcuts apply only when numeric labels or d-pad navigation are switched on
        // application-wide.
        if (KoApplication.showNumeric || KoApplication.useDpad) {
            if (_numericViewMap != null) {
                // Only the press is handled, so a key's release does not click a second time;
                // releases still go to super.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View curView = _numericViewMap.get(key);
                    // Focus is moved first so the highlight lands on the clicked view; the event
                    // is then consumed.
                    if (curView != null && curView.isClickable()) {
                        curView.requestFocus();
                        curView.performClick();
                        return true;
                    }
                    else if (key == KeyEvent.KEYCODE_0) {
                        if (isAccountActivity) {
                            isAccountActivity = false;
                        }
                        else {
                            onBackPressed();
                            return true;
                        }
                    }
                }
            }
        }
 	    return super.dispatchKeyEvent(event);
    }

    private boolean isNotification = false;
    private String mountpoint = "";

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    private AlertDialog.Builder alert;
    private AlertDialog alertDial;
    private BroadcastReceiver mNetworkStateIntentReceiver;
    private IntentFilter mNetworkStateChangedFilter;

    /**
     * Nothing here sets it to true; the key 0 handling clears it on first use.
     */
    protected boolean isAccountActivity = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null baseUrl is taken to mean the application has not run init yet, so init runs
        // before the globals read below.
        if (KoApplication.baseUrl == null) {
            ((KoApplication)getApplication()).init();
        }

        this.mNetworkStateChangedFilter = new IntentFilter();
        this.mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Shows the alert when the application reports no network and dismisses it once
        // checkNetwork succeeds again.
        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (!((KoApplication)getApplication()).checkNetwork()) {
                        showNetworkAlert();
                    } else {
                        if (alertDial != null && alertDial.isShowing()) {
                            alertDial.dismiss();
                        }
                    }
                }
            }
        };
        // Read once per creation, so a changed setting applies from the next onCreate.
        if (KoApplication.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


    }


    private void showNetworkAlert() {
        // The builder is made once and reused, so the font asset is loaded only for the first
        // alert.
        if (alert == null) {

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
            KoTypefaceSpan typefaceSpan = new KoTypefaceSpan("", tf);

            SpannableString title = new SpannableString("Geen netwerkverbinding");
            title.setSpan(typefaceSpan, 0, title.length(), 0);

            SpannableString message = new SpannableString("Er is momenteel geen verbinding met Internet. Om deze applicatie te kunnen gebruiken heeft u een internetverbinding nodig.");
            message.setSpan(typefaceSpan, 0, message.length(), 0);

            SpannableString ok = new SpannableString("Ok");
            ok.setSpan(typefaceSpan, 0, ok.length(), 0);

            alert = new AlertDialog.Builder(this);
            // Not cancelable, so back or a touch outside does not close it.
            alert.setCancelable(false);
            alert.setTitle(title);
            alert.setMessage(message);

            alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (((KoApplication) getApplication()).checkNetwork()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        // Prevents stacking: while one alert is showing, further broadcasts do not open another.
        if (alertDial == null || !alertDial.isShowing()) {
            alertDial = alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause. The check after it covers a
        // network lost while paused, when no broadcast was received.
        this.registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
        if (!((KoApplication)getApplication()).checkNetwork()) {
            showNetworkAlert();
        }

        // Shared flag that is true from this activity's resume until its pause.
        KoApplication.appIsActive = true;
    }

    @Override
    protected void onPause() {
        // The alert is closed before pausing so no dialog stays attached; onResume shows it again
        // if the network is still down.
        if (alertDial != null && alertDial.isShowing()) {
            alertDial.dismiss();
        }
        super.onPause();
        this.unregisterReceiver(this.mNetworkStateIntentReceiver);
        KoApplication.appIsActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkStateIntentReceiver = null;
        mNetworkStateChangedFilter = null;
        alert = null;
        alertDial = null;
        _menuFrag = null;
        _numericViewMap = null;
        _numericStringOrigMap = null;

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }




    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }


}
