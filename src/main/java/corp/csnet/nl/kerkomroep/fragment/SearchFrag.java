/*
 * Runs the search screen in one of two modes chosen from the host activity's intent extras. With
 * both "searchType" and "commandType" present it shows a text field whose hint and activity title
 * depend on searchType, and launchSearch turns the typed text into a KoSearchResultActivity
 * request. Otherwise it shows seven category buttons: four open result screens directly and three
 * restart KoSearchActivity with commandType 1 and searchType 5, 6 or 8, which brings this fragment
 * back in text mode. For searchType 8, onCreate also asks for location permission when neither
 * level is granted. Digit keys map to the buttons through activateNumericControl and the
 * ActionBarActivity host, as in the main menu.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoSearchActivity;
import corp.csnet.nl.kerkomroep.KoSearchResultActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

public class SearchFrag extends Fragment {
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;

    private static final String TAG = "SearchFrag";

    /**
     * Checked only in onCreateView; set it before the view is built to move D-pad focus to the
     * text field or first button and to activate numeric keys.
     */
    public boolean hasfocus = false;

    private EditText searchtext;
    private LinearLayout buttonframe;
    private LinearLayout searchFrame;
    /**
     * Filled from the host intent in onCreateView and read again by launchSearch; null when the
     * activity started without extras.
     */
    private Bundle extras;

    // Map that contains numeric control views
    private SparseArray<View> _fragmentNumericViewMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A local variable that shadows the field of the same name; the field itself is assigned
        // only in onCreateView.
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("searchType")) {
            if(extras.getInt("searchType") == 8) {
                int coarse_location = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                int fine_location = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                // Asks only when both coarse and fine location are denied; if either one is
                // granted, nothing is requested.
                if (coarse_location == PackageManager.PERMISSION_DENIED && fine_location == PackageManager.PERMISSION_DENIED) {
                    // The launcher is registered during onCreate, where the result API allows
                    // registration. The answer is only logged, and nothing here waits for it or
                    // checks it before searching.
                    ActivityResultLauncher<String[]> launcher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        granted -> {
                            Log.d(TAG, "Launcher result: " + granted.toString());
                        });
                    launcher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search, container, false);
        // The main menu's search button sends no extras and so lands in the button grid below; the
        // place, name and location buttons send both keys and land in text mode.
        extras = getActivity().getIntent().getExtras();
        searchFrame = view.findViewById(R.id.search_frame_search);
        buttonframe = view.findViewById(R.id.buttonHolder);
        if(extras != null && extras.containsKey("searchType") && extras.containsKey("commandType")){
            searchFrame.setVisibility(View.VISIBLE);
            buttonframe.setVisibility(View.GONE);

            setEditTextFocus(true);
            searchtext = view.findViewById(R.id.searchText);

            if (KoApplication.useDpad && hasfocus) {
                searchtext.requestFocus();
            }

            Button searchButton = view.findViewById(R.id.searchButton);

            // The font is loaded from the app's assets on every view creation and serves both the
            // span and the field's own typeface below.
            Typeface titleFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");
            // One span instance is applied to both the hint and the title; each setSpan covers the
            // whole string, from 0 to its length.
            KoTypefaceSpan typefaceSpan = new KoTypefaceSpan("", titleFont);

            // Example: the place button sends searchType 5 and gets the "Plaatsnaam" hint; the
            // name button sends 6, which has no branch of its own and takes the "Kerknaam" texts
            // in the final else.
            if(extras.getInt("searchType") == 5){
                SpannableString hint = new SpannableString("Plaatsnaam");
                hint.setSpan(typefaceSpan, 0, hint.length(), 0);
                searchtext.setHint(hint);
                SpannableString actionTitle = new SpannableString("Zoeken op plaats");
                actionTitle.setSpan(typefaceSpan, 0, actionTitle.length(), 0);
                getActivity().setTitle(actionTitle);
            } else if (extras.getInt("searchType") == 8) {
                SpannableString hint = new SpannableString("Huidige locatie");
                hint.setSpan(typefaceSpan, 0, hint.length(), 0);
                searchtext.setHint(hint);
                SpannableString actionTitle = new SpannableString("Zoeken op locatie");
                actionTitle.setSpan(typefaceSpan, 0, actionTitle.length(), 0);
                getActivity().setTitle(actionTitle);
            } else{
                SpannableString hint = new SpannableString("Kerknaam");
                hint.setSpan(typefaceSpan, 0, hint.length(), 0);
                searchtext.setHint(hint);
                SpannableString actionTitle = new SpannableString("Zoeken op kerknaam");
                actionTitle.setSpan(typefaceSpan, 0, actionTitle.length(), 0);
                getActivity().setTitle(actionTitle);
            }

            searchtext.setTypeface(titleFont);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSearch();
                }
            });
            searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // NEXT, DONE or a hardware Enter key starts the search. Returning
                    // launchSearch's result lets the editor's default handling run when nothing
                    // was launched; any other action returns true and is consumed.
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        return launchSearch();
                    }
                    return true;
                }
            });
            searchtext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v == searchtext) { // test for correct textview
                        // Gaining focus forces the soft keyboard open for the field; losing focus
                        // hides it through the field's window token.
                        if (hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(searchtext, InputMethodManager.SHOW_FORCED);
                        } else {
                            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchtext.getWindowToken(), 0);
                        }
                    }
                }
            });
        } else {
            searchFrame.setVisibility(View.GONE);
            buttonframe.setVisibility(View.VISIBLE);
            Button bprovince = view.findViewById(R.id.button_search_prov);
            Button bdenomination = view.findViewById(R.id.button_search_denom);
            Button bvideo = view.findViewById(R.id.button_search_video);
            Button bonline = view.findViewById(R.id.button_search_online);
            Button blocation = view.findViewById(R.id.button_search_loc);
            Button bname = view.findViewById(R.id.button_search_kname);
            Button bgeoloc = view.findViewById(R.id.button_search_geoloc);

            if(KoApplication.showNumeric) {
                // Keys 1 to 7 follow the order of the seven category buttons.
                _fragmentNumericViewMap = new SparseArray<View>();
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_1, bprovince);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_2, bdenomination);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_3, bvideo);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_4, bonline);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_5, blocation);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_6, bname);
                _fragmentNumericViewMap.put(KeyEvent.KEYCODE_7, bgeoloc);
                // Activated at once only when the host marked this fragment focused; otherwise the
                // map waits for a later activateNumericControl call.
                if(hasfocus) activateNumericControl();
            }

            if (KoApplication.useDpad && hasfocus) {
                bprovince.requestFocus();
            }

            bprovince.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Province and denomination (commandType 3 and 4) go straight to the result
                    // screen with no searchType; video and online use commandType 1 with
                    // searchType 3 and 4.
                    intent.putExtra("commandType", 3);
                    startActivity(intent);
                }
            });
            bdenomination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 4);
                    startActivity(intent);
                }
            });
            bvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 1);
                    intent.putExtra("searchType", 3);
                    startActivity(intent);
                }
            });
            bonline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 1);
                    intent.putExtra("searchType", 4);
                    startActivity(intent);
                }
            });
            blocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These three reopen KoSearchActivity with both keys set, which puts the new
                    // SearchFrag in text mode; unlike the result buttons they do not set
                    // CLEAR_TOP.
                    Intent intent = new Intent(getActivity(), KoSearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 1);
                    intent.putExtra("searchType", 5);
                    startActivity(intent);
                }
            });
            bname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 1);
                    intent.putExtra("searchType", 6);
                    startActivity(intent);
                }
            });

            bgeoloc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), KoSearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("commandType", 1);
                    // searchType 8 makes the new SearchFrag request location permission in
                    // onCreate and show the current-location hint.
                    intent.putExtra("searchType", 8);
                    startActivity(intent);
                }
            });
        }

        return view;
    }

    /**
     * Returns true once a result screen starts and false when there is nothing to search, which
     * the editor listener passes on. Reachable only from text mode, where extras is non-null and
     * holds searchType.
     */
    private boolean launchSearch(){
        setEditTextFocus(false);
        // Non-empty text wins for every searchType, including 8. Example: typing "Zwolle" under
        // searchType 5 sends commandType 1, searchType 5 and searchString "Zwolle".
        if (searchtext != null && !searchtext.getText().toString().isEmpty() && extras.containsKey("searchType")) {
            Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("commandType", 1);
            intent.putExtra("searchType", extras.getInt("searchType"));
            intent.putExtra("searchString", searchtext.getText().toString());
            startActivity(intent);
            return true;
        } else if(extras.containsKey("searchType") && extras.getInt("searchType") == 8) {
            // Location search needs no search text
            Intent intent = new Intent(getActivity(), KoSearchResultActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("commandType", 1);
            intent.putExtra("searchType", extras.getInt("searchType"));
            startActivity(intent);
            return true;
        }
        // Empty text for any searchType other than 8 ends here, and the screen stays open.
        return false;
    }

    public void setEditTextFocus(boolean isFocused) {
    }

    /**
     * A no-op while the map is null, and the host must be an ActionBarActivity for the cast to
     * succeed.
     */
    public void activateNumericControl(){
        if (_fragmentNumericViewMap != null) {
            ActionBarActivity abActivity = (ActionBarActivity)getActivity();
            abActivity.setNumericMap(_fragmentNumericViewMap);
        }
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
        // The map is cleared on every stop but rebuilt only in onCreateView, so after a restart
        // that reuses the view, activateNumericControl does nothing.
        _fragmentNumericViewMap = null;
        super.onStop();
    }
}
