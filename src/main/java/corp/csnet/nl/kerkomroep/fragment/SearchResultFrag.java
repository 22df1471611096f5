/*
 * Shows search results for the screen that launched it. onCreateView turns the commandType and
 * searchType extras of the launching intent into a KoStatics.WebRequest for DownloadXmlTask, whose
 * onPostExecute fills the list or chains a follow-up: church ids (command 1 or 10) lead to a
 * command 7 details request, a stream click (command 2) to a command 11 getstreams request, and
 * that answer to the player. Row clicks open a new search, the church page or a numbered d-pad
 * popup, while the context menu edits the Mijn kerken, notification and auto-start settings kept
 * in KoApplication. In numeric mode a header and footer row page the list, and currentCommand
 * tells onItemClick how to cast rows.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoKiActivity;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.KoSearchResultActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.helpers.SwipeListLayout;
import corp.csnet.nl.kerkomroep.helpers.SwipeStatus;
import corp.csnet.nl.kerkomroep.notifications.NotificationIntent;
import corp.csnet.nl.kerkomroep.xml.XmlAdapter;
import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives row button and options clicks from XmlAdapter through its two listener interfaces, and
 * radius seekbar changes for the nearby search.
 */
public class SearchResultFrag extends Fragment implements XmlAdapter.OnButtonClickedListener, SeekBar.OnSeekBarChangeListener, XmlAdapter.OnOptionsClickedListener
{
    /**
     * Kept from onCreateView and reused to inflate the d-pad popup and the paginator rows, so
     * those paths need onCreateView to have run first.
     */
    public LayoutInflater mInflater;
    /**
     * Set to this in onCreate and passed to every XmlAdapter built here, including from inside
     * anonymous listeners and DownloadXmlTask.
     */
    public Fragment mFragment;
    /**
     * Inflated once by setListViewHeader and reused; its tag holds its own TextView so the text
     * can switch between "0. Terug" and "0. Vorige pagina" without another lookup.
     */
    public View paginatorHeaderView;
    /**
     * Inflated once by setListViewFooter with the fixed text "9. Volgende pagina", then added to
     * or removed from the list as pages change.
     */
    public View paginatorFooterView;

    private static final String TAG = "SearchResultFrag";
    private ListView listView;
    private XmlAdapter listViewAdapter;

    private AlertDialog alertFrame;                         // Popup dialoog, gebruikt bij de dpad optie
    private SparseArray<View> popupNumericViewMap;          // Map van de popup buttons, de buttons zijn dynamisch geladen en worden in deze map geladen zodat deze met het toetsenbord te gebruiken zijn.
    /**
     * Written by onCreateContextMenu and read by onContextItemSelected, so a menu choice applies
     * to the church whose menu was opened last.
     */
    private KoStatics.KoXmlMessageKerken selectedChurch;    // De laatst aangeklikt kerk
    /**
     * Shown while a request runs and hidden again at the start of onPostExecute.
     */
    private ProgressBar mProgressBar;
    /**
     * Set by doInBackground before parsing and cleared by onPostExecute or by a parse exception. A
     * task that finds it set waits 2 seconds once; if it is still set, that task returns null and
     * its onPostExecute only hides the progress bar and clears the flag.
     */
    private boolean taskActive = false;
    /**
     * Guard read by startActivityOnce; cleared again in onCreateView and onResume.
     */
    private boolean nextActivityStarted = false;
    /**
     * commandType and searchtype come from the intent extras. currentCommand is the command whose
     * rows the list shows and selects the cast in onItemClick; 0 means onCreateView sent no
     * request.
     */
    private int currentCommand, commandType, searchtype;
    /**
     * Hidden unless a nearby search was given a place name.
     */
    private RelativeLayout radiusWrapper;
    private FusedLocationProviderClient locationClient;
    private Location loc;
    /**
     * Progress is zero-based: progress 9 stands for a radius of 10 km.
     */
    private SeekBar seekBarRadius;
    /**
     * Holds KoApplication.geoLoc_radius minus one after onCreateView, which is the seekbar
     * progress value.
     */
    private int radius = 10;
    private TextView progressText;

    /**
     * Both flags record whether the paginator row is attached to listView, so the add and remove
     * calls in setListViewHeader and setListViewFooter happen at most once per state.
     */
    public boolean paginatorHeaderViewActive = false;
    public boolean paginatorFooterViewActive = false;
    private View lastSelectedRowView = null;
    private boolean lastSelectedRowViewExpanded = false;
    /**
     * Visibility applied to radiusWrapper in onCreateView; the place search sets it to VISIBLE so
     * a later view created by this same instance shows the bar again.
     */
    private int showRadiusBar = View.GONE;
    /**
     * Text under the radius seekbar, rebuilt whenever the radius or the place changes.
     */
    private String summary;
    /**
     * Place name for a nearby search; empty means the device location is used. It is replaced by
     * the geocoder's feature name when one is found, and onProgressChanged and the empty-result
     * check in onPostExecute read it.
     */
    private String plaats = "";
    /**
     * Activity title, set by the request switch and falling back to the default result title when
     * left empty.
     */
    String title = "";


    /**
     * Runs once per fragment instance, before any onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = this;
    }

    /**
     * Builds the list view, then either reattaches an adapter kept from an earlier view of the
     * same command or starts a new request. Every path ends by setting the title and installing
     * the scroll and item-click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A freshly created view may start activities again.
        nextActivityStarted = false;

        final View view = inflater.inflate(R.layout.frag_search_result, container, false);
        mInflater = inflater;
        // The activity must be started with extras; a null Bundle throws at the containsKey calls
        // below.
        Bundle extras = getActivity().getIntent().getExtras();

        mProgressBar = view.findViewById(R.id.search_result_ProgressBar);
        listView = view.findViewById(R.id.searchResultList);
        // Focusable rows, single choice and a selector drawn on top let d-pad and keyboard users
        // see and move the selected row.
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.drawable.listitem_selector);
        listView.setDrawSelectorOnTop(true);


        // Used by getCurrentLocation; its location updates are removed in onDestroy.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // A long-press on a row now calls onCreateContextMenu; OnOptionsClicked opens the same
        // menu.
        registerForContextMenu(listView);

        // Radius instelling
        radiusWrapper = view.findViewById(R.id.radiusWrapper);
        // showRadiusBar keeps the bar visible when a place search on this instance ran earlier.
        radiusWrapper.setVisibility(showRadiusBar);
        progressText = view.findViewById(R.id.progress);
        // Seekbar progress is zero-based, so a stored radius of 10 km becomes progress 9.
        radius = KoApplication.geoLoc_radius - 1;
        Log.d("RADIUS", String.valueOf(radius));
        // radius + 1 + "" adds first and converts afterwards, so radius 9 fills "$1" with "10",
        // not "91".
        summary = getResources().getString(R.string.geoloc_settings_summary).replace("$1", radius + 1 + "");
        progressText.setText(summary);
        seekBarRadius = view.findViewById(R.id.seekBarRadius);
        // The listener is set before setProgress, so a progress change here runs
        // onProgressChanged, which writes the same radius back and rebuilds summary.
        seekBarRadius.setOnSeekBarChangeListener(SearchResultFrag.this);
        seekBarRadius.setProgress(radius);


        // The font reaches the activity title through the span applied at the end of this method.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan typefaceSpan = new KoTypefaceSpan("", font);

        // Missing extras leave both at 0; commandType 0 skips all loading and only the title is
        // set.
        commandType = 0;
        searchtype = 0;
        if (extras.containsKey("searchType")) searchtype = extras.getInt("searchType", 0);
        if (extras.containsKey("commandType")) commandType = extras.getInt("commandType", 0);

        // Rows animate in only when a command is given.
        if (commandType > 0) {
            try {
                // Fade- en schuifanimatie voor de rijen
                AnimationSet set = new AnimationSet(true);
                // Each row fades in over 100 ms while sliding down from one row height above its
                // place.
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(100);
                set.addAnimation(animation);
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(100);
                set.addAnimation(animation);
                // A delay of 0.5 starts each next row half an animation later, 50 ms here. A
                // failure in this block only leaves the rows without animation.
                LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
                // Apply the AnimationController
                listView.setLayoutAnimation(controller);
            }
            catch (Exception e) {

            }

            // Als commando niet veranderd is door gebruiker (zoeken, of venster opnieuw gestart)
            // En listViewAdapter bestaat al, dan de opgebouwde adapter opnieuw toekennen.
            if (listViewAdapter != null && currentCommand == commandType) {
                // A new view has a new ListView with no header attached, so the flag must be
                // cleared before setupHeaderFooter can add the header again.
                paginatorHeaderViewActive = false;
                setupHeaderFooter(0);   // key listener and header; a size of 0 leaves the footer to the lines below
                // Page 1 gets "0. Terug", any later page "0. Vorige pagina".
                setListViewHeader(listViewAdapter.numericListitemsPage);
                if (paginatorFooterViewActive) {
                    // Cleared first so setListViewFooter adds the row to the new ListView. The
                    // argument is false, meaning add, when more pages follow: 25 rows at 8 per
                    // page give ceil(3.125) = 4 pages, so page 2 adds the footer and page 4 does
                    // not.
                    paginatorFooterViewActive = false;
                    setListViewFooter(listViewAdapter.getdataSize() > 0 && listViewAdapter.showNumericListitemsPerPage > 0 && Math.ceil((double)listViewAdapter.getdataSize() / listViewAdapter.showNumericListitemsPerPage) > listViewAdapter.numericListitemsPage ? false:true);
                }
                // Header and footer are added before setAdapter, and the kept adapter still holds
                // its page and data.
                listView.setAdapter(listViewAdapter);
            }
            else { // Nieuwe aanvraag
                // Recorded before the switch; cases that cannot send a request set it back to 0.
                currentCommand = commandType;

                // Each case fills target, command, requestAction and arguments; case 8 passes
                // useResultSet as well.
                KoStatics.WebRequest webRequest = new KoStatics.WebRequest();
                Map<String, String> arguments;

                switch (commandType) {
                    // Every sub-search here sends command 1 with requestAction 6, except
                    // searchType 8, which sends command 10; searchStr defaults to empty.
                    case 1:     // Kerken
                        arguments = new HashMap<>();
                        arguments.put("searchType", "");
                        arguments.put("searchStr", "");
                        title = getString(R.string.title_activity_ko_search_result);
                        switch(searchtype) {
                            case 1:     // Provincie
                                // Province abbreviation from the "prov" extra, as sent by the
                                // province list in onItemClick.
                                if (extras.containsKey("prov")) {
                                    title = String.format("Provincie %s", extras.getString("prov"));
                                    arguments.put("searchType", Integer.toString(searchtype));
                                    arguments.put("searchStr", extras.getString("prov"));
                                    webRequest.target = KoStatics.RequestType.webservice;
                                    webRequest.requestAction = 6;
                                    webRequest.command = commandType;
                                    webRequest.arguments = arguments;
                                }
                                break;
                            case 2:     // Denominatie
                                // Denomination abbreviation from the "mod" extra, as sent by the
                                // denomination list in onItemClick.
                                if (extras.containsKey("mod")) {
                                    title = String.format("Denominatie %s", extras.getString("mod"));
                                    arguments.put("searchType", Integer.toString(searchtype));
                                    arguments.put("searchStr", extras.getString("mod"));
                                    webRequest.target = KoStatics.RequestType.webservice;
                                    webRequest.requestAction = 6;
                                    webRequest.command = commandType;
                                    webRequest.arguments = arguments;
                                }
                                break;
                            case 3:     // Beeld uitzendingen
                                // Video (3), live (4) and radio station (7) searches send only the
                                // searchType with an empty searchStr.
                                title = "Beeld uitzendingen";
                                arguments.put("searchType", Integer.toString(searchtype));
                                webRequest.target = KoStatics.RequestType.webservice;
                                webRequest.requestAction = 6;
                                webRequest.command = commandType;
                                webRequest.arguments = arguments;
                                break;
                            case 4:     // Nu online
                                title = "Nu online";
                                arguments.put("searchType", Integer.toString(searchtype));
                                webRequest.target = KoStatics.RequestType.webservice;
                                webRequest.requestAction = 6;
                                webRequest.command = commandType;
                                webRequest.arguments = arguments;
                                break;
                            case 5:     // Plaats
                            case 6:     // Naam
                                // Place (5) and name (6) searches share the request and differ
                                // only in the title.
                                if (extras.containsKey("searchString")) {
                                    title = searchtype == 6  ?
                                            String.format("Naam met '%s'", extras.getString("searchString")) :
                                            String.format("Plaats met '%s'", extras.getString("searchString"));
                                    arguments.put("searchStr", extras.getString("searchString"));
                                    arguments.put("searchType", Integer.toString(searchtype));
                                    webRequest.target = KoStatics.RequestType.webservice;
                                    webRequest.requestAction = 6;
                                    webRequest.command = commandType;
                                    webRequest.arguments = arguments;
                                }
                                break;
                            case 7:     // Radiostations
                                title = "Radiostations";
                                arguments.put("searchType", Integer.toString(searchtype));
                                webRequest.target = KoStatics.RequestType.webservice;
                                webRequest.requestAction = 6;
                                webRequest.command = commandType;
                                webRequest.arguments = arguments;
                                break;
                            case 8:     // Kerken in de buurt gebaseerd op locatie of opgegeven plaats
                                // Reset so an earlier place does not carry into a current-location
                                // search.
                                plaats = "";
                                title = "Kerken in de buurt van huidige locatie";

                                if (extras.containsKey("searchString")) {
                                    plaats = extras.getString("searchString");
                                }

                                int permissionCoarse = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                                int permissionFine = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                                String latStr = "", lonStr = "";

                                // Either coarse or fine permission is enough to continue.
                                if (permissionCoarse != PackageManager.PERMISSION_GRANTED && permissionFine != PackageManager.PERMISSION_GRANTED) {
                                    Toast.makeText(getActivity(), "Om geolocatie te gerbuiken moet Kerkomroep gemachtigd zijn tot uw locatie.", Toast.LENGTH_LONG).show();
                                } else {
                                    //get device location lat/lng
                                    if (plaats != null && !plaats.isEmpty()) {
                                        // A place name shows the radius bar and geocodes the name
                                        // instead of reading the device location.
                                        if (radiusWrapper != null) {
                                            // Remembered on the fragment, see showRadiusBar.
                                            showRadiusBar = View.VISIBLE;
                                            radiusWrapper.setVisibility(View.VISIBLE);
                                        }
                                        // Opvragen locatie
                                        Geocoder geocoder = new Geocoder(getContext());

                                        try {
                                            List<Address> addresses = geocoder.getFromLocationName(plaats, 1);      // List met maar 1 resultaat

                                            // Only a single match is used; with no match the
                                            // coordinates stay empty and the title keeps "huidige
                                            // locatie".
                                            if (addresses != null && !addresses.isEmpty() && addresses.size() == 1) { // Locatie gevonden
                                                // Kept in adres so onStopTrackingTouch can search
                                                // again with a new radius without geocoding.
                                                adres = addresses.get(0);
                                                if (adres.hasLatitude() && adres.hasLongitude()) {
                                                    latStr = String.valueOf(adres.getLatitude());
                                                    lonStr = String.valueOf(adres.getLongitude());
                                                }
                                                String featureName = adres.getFeatureName();        // Heet de locatie zoals gezocht of de plaats waar deze lat/long geassocieerd mee is.
                                                if (featureName != null && !featureName.isEmpty()) {
                                                    plaats = featureName;
                                                }
                                                // Title and summary use the resolved name and radius
                                                // + 1, so progress 9 reads "radius van 10 Km".
                                                title = String.format(("Kerken in de buurt van %s"), plaats);
                                                summary = String.format("Kerken in de buurt van %s met een radius van %d Km.",plaats,radius+1);
                                                progressText.setText(summary);
                                            }
                                        } catch (
                                                IOException e) {
                                            // On a geocoder IOException the request below goes out
                                            // with empty coordinates; if no churches come back,
                                            // onPostExecute still shows an empty list because
                                            // plaats is set.
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        // getCurrentLocation sends its own command 10 request once
                                        // a last location is known, and sets currentCommand back
                                        // to commandType then. Setting it to 0 here stops the
                                        // request below from going out with empty coordinates.
                                        getCurrentLocation();
                                        currentCommand = 0;
                                    }
                                }
                                // distance is the stored radius in km, already 1-based, unlike the
                                // radius field. currentCommand stays 1, so rows of this command 10
                                // search are opened as churches.
                                arguments.put("searchType", Integer.toString(searchtype));
                                arguments.put("latitude", latStr);
                                arguments.put("longitude", lonStr);
                                arguments.put("distance", Integer.toString(KoApplication.geoLoc_radius));
                                webRequest.target = KoStatics.RequestType.webservice;
                                webRequest.requestAction = 6;
                                webRequest.command = 10;
                                webRequest.arguments = arguments;
                                break;
                        }
                        break;

                    case 3:         // Provincies
                    case 4:         // Denominatie
                        // Province and denomination lists need no arguments or requestAction;
                        // onPostExecute lists them through its command 3 and 4 branch.
                        title = commandType == 3 ? "Zoeken in provincie" : "Zoeken met denominatie";
                        webRequest.target = KoStatics.RequestType.webservice;
                        webRequest.command = commandType;
                        break;

                    case 8:     // Mijn kerken
                        title = "Mijn kerken";
                        // Asks the application to load the list when it is not in memory yet.
                        if (KoApplication.mijnKerken == null) {
                            KoApplication appl = (KoApplication) getActivity().getApplication();
                            appl.refreshMijnKerken();
                        }

                        // The cached map is listed at once; the command 7 request carries the same
                        // map as useResultSet, and because listViewAdapter is then set,
                        // onPostExecute only calls notifyDataSetChanged on it.
                        if (KoApplication.mijnKerken != null) {
                            arguments = new HashMap<>();

                            // The arguments are the church ids, each mapped to itself.
                            for (Map.Entry<String, KoXmlMessage> entry : KoApplication.mijnKerken.entrySet()) {
                                String key = entry.getKey();
                                arguments.put(key, key);
                            }
                            listViewAdapter = new XmlAdapter(mFragment, KoApplication.mijnKerken);
                            setupHeaderFooter(KoApplication.mijnKerken.size());
                            listView.setAdapter(listViewAdapter);

                            webRequest.target = KoStatics.RequestType.webservice;
                            webRequest.command = 7;
                            webRequest.requestAction = 6;
                            webRequest.arguments = arguments;
                            webRequest.useResultSet = KoApplication.mijnKerken;
                        }
                        break;

                    default:
                        // Unknown commands send nothing and leave the list empty.
                        currentCommand = 0;
                        break;
                }

                // Commands 1, 3, 4 and 8 pass; 0 from the default case or from a pending location
                // lookup does not.
                if (currentCommand > 0 && currentCommand <= 8) {
                    // The list stays hidden until onPostExecute receives a result set.
                    listView.setVisibility(View.GONE);
                    if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                    new DownloadXmlTask().execute(webRequest);
                }
            }
        }

        // For example commandType 0 sets no title, so the default result title is shown.
        if (title.isEmpty()) title = getString(R.string.title_activity_ko_search_result);
        SpannableString s = new SpannableString(title);
        s.setSpan(typefaceSpan, 0, s.length(), 0);
        getActivity().setTitle(s);


        // Tracks scrolling in SwipeStatus and closes open swipe rows when a touch scroll starts.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("ScrollStateChanged", "SCROLLING");
                // Nothing changes while SwipeStatus has no set.
                Set<SwipeListLayout> set = SwipeStatus.getOpenItems();
                if (set != null){
                    switch(scrollState){
                        case SCROLL_STATE_IDLE:
                            SwipeStatus.setIsScrolling(false);
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            SwipeStatus.setIsScrolling(true);
                            // Each open row is closed and removed through the iterator, then the
                            // emptied set is stored back.
                            if (set.size() > 0){
                                Iterator<SwipeListLayout> it = set.iterator();
                                while (it.hasNext()){
                                    SwipeListLayout s = it.next();
                                    s.setStatus(false);
                                    it.remove();
                                }
                                SwipeStatus.setOpenItems(set);
                            }
                            break;
                        case SCROLL_STATE_FLING:
                            SwipeStatus.setIsScrolling(true);
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //// DOnt do anything
            }
        });

        // Rows with id -1 come from the paginator header and footer, which HeaderViewListAdapter
        // reports with that id, or from the number-key listener; other ids are used as data
        // indexes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                Intent intent;
                Log.d("ListView", "Click");
                if (id < 0) {  // Paginator, kijken wat er geklikt is, bijv. Terug, Vorige Pagina, Volgende Pagina
                    // Position 0 is the header: "Terug" on page 1 leaves the activity, otherwise
                    // it goes one page back.
                    if (position == 0) {
                        if (listViewAdapter.numericListitemsPage == 1) {
                            getActivity().onBackPressed();
                            return;
                        }
                        // showPreviousPage returns true while an earlier page still exists, so the
                        // header switches back to "Terug" once page 1 is reached.
                        if (listViewAdapter.showPreviousPage()) {   // true = met vorige button
                            setListViewHeader(2);
                        } else { // false = zonder vorige button
                            setListViewHeader(1);
                        }
                        // Going back leaves at least one later page, so false is passed, which
                        // adds the footer.
                        if (paginatorFooterView != null) setListViewFooter(false);
                    }
                    else { // Footer
                        // Any other negative-id position is the footer: after moving forward the
                        // header offers the previous page, and the footer is removed when
                        // showNextpage reports no further page.
                        setListViewHeader(2);
                        if (!listViewAdapter.showNextpage()) setListViewFooter(true);
                        else setListViewFooter(false);
                    }
                    // The adapter now draws the new page.
                    listViewAdapter.notifyDataSetChanged();
                    return;
                }

                // The id is passed to getItem as the data index; the key listener supplies that
                // index as id.
                int i = (int)id;

                if (i > listViewAdapter.getdataSize()) return;

                KoStatics.KoXmlMessageProvinces provincie;
                KoStatics.KoXmlMessageMods mods;
                KoStatics.KoXmlMessageKerken kerk;

                // currentCommand decides which message type the rows hold: churches (1 and 8),
                // provinces (3) or denominations (4).
                switch(currentCommand) {
                    case 1:
                        kerk = (KoStatics.KoXmlMessageKerken)listViewAdapter.getItem(i);    // Verkrijg geselecteerd item.

                        // Stored app-wide so the popup button handlers below can read it after the
                        // click. The popup appears only in d-pad mode and when at least one stream
                        // is active and either public or allowed by allow_mp.
                        KoApplication.currentChurch = kerk;
                        // Dpad optie in gebruik bij de Android Box? Dan popup met beschikbare uitzendingen en button naar KI pagina etc.
                        if (KoApplication.useDpad && ((kerk.audio_aktief && (kerk.audio_openbaar || kerk.allow_mp)) || (kerk.video_aktief && (kerk.video_openbaar || kerk.allow_mp))))
                        {
                            View dialogView = mInflater.inflate(R.layout.popup_view, null);     // Laad popup layout
                            // Popup numbering follows the visible options. Audio only gives audio
                            // on 1 and the church page on 2. Video only gives video on 2 and the
                            // church page on 3 (index + keyNumber is KEYCODE_3). Both give 1, 2
                            // and 3.
                            int index = KeyEvent.KEYCODE_1;      // Toets 1, zo komt de toetskeuze overeen met de tekst op het scherm.
                            popupNumericViewMap = new SparseArray<>();  // De buttons worden in de map geladen, zodat ze gevonden kunnen worden als de werkelijke toetsen van het toetsenbord gebruikt worden.
                            // One listener serves all popup buttons: a number key found in
                            // popupNumericViewMap clicks the mapped button, whichever button has
                            // focus.
                            final View.OnKeyListener dialoguelistener = new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    View view = popupNumericViewMap.get(keyCode);   // Keycode is een numerieke toets? Zoek button bij id.
                                    if (popupNumericViewMap != null && popupNumericViewMap.size() > 0 && view != null && event.getAction() == KeyEvent.ACTION_DOWN) {    // Alleen ACTION_DOWN, anders komen er 2 events door.
                                        if (view.isClickable()) {
                                            view.performClick();  //voer de klik op de button uit
                                        }
                                        return true; // Alles is al gebeurd, dus consumeer de tik.
                                    }
                                    return false;
                                }
                            };

                            TextView  tv = dialogView.findViewById(R.id.dialoguePopupTitle);
                            TextView  dialoggotoKI = dialogView.findViewById(R.id.dialoguegotoKI);
                            TextView  dialogAudioPlayViewButton = dialogView.findViewById(R.id.dialogueAudioPlayView);
                            TextView  dialogVideoPlayViewButton = dialogView.findViewById(R.id.dialogueVideoPlayView);
                            // keyNumber ends as the last number used by a stream button, and the
                            // church page takes the next one.
                            int keyNumber = 1;

                            if (kerk.audio_aktief && (kerk.audio_openbaar || kerk.allow_mp)) {
                                popupNumericViewMap.put(index, dialogAudioPlayViewButton);
                                dialogAudioPlayViewButton.setText(keyNumber + ". Audio afspelen");
                                dialogAudioPlayViewButton.setTag(view.findViewById(R.id.button_audio));  // Koppel main button aan popup button zodat dezelfde functionalteit uitgevoerd wordt.
                                dialogAudioPlayViewButton.setVisibility(View.VISIBLE);
                                dialogAudioPlayViewButton.setOnKeyListener(dialoguelistener);  // Koppel luisteraar
                                // The tag holds the row's own audio button, so playLiveStream
                                // receives R.id.button_audio and takes the audio branch.
                                dialogAudioPlayViewButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View pv) {
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                        if(KoApplication.currentChurch != null) {
                                            View v = (View) pv.getTag();  // Pak de gekoppelde button
                                            playLiveStream(KoApplication.currentChurch, v.getId());  // Start streaming met het id van de gekoppelde button
                                        }
                                    }
                                });
                            }
                            if (kerk.video_aktief && (kerk.video_openbaar || kerk.allow_mp)) {
                                keyNumber = 2;
                                popupNumericViewMap.put(index + 1, dialogVideoPlayViewButton);
                                dialogVideoPlayViewButton.setText(keyNumber + ". Video afspelen");
                                dialogVideoPlayViewButton.setTag(view.findViewById(R.id.button_video));  // Koppel main button aan popup button zodat dezelfde functionalteit uitgevoerd wordt.
                                dialogVideoPlayViewButton.setVisibility(View.VISIBLE);
                                dialogVideoPlayViewButton.setOnKeyListener(dialoguelistener);  // Koppel luisteraar
                                // Same as the audio handler, with R.id.button_video selecting the
                                // video branch.
                                dialogVideoPlayViewButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View pv) {
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                        if(KoApplication.currentChurch != null) {
                                            View v = (View) pv.getTag();  // Pak de gekoppelde button
                                            playLiveStream(KoApplication.currentChurch, v.getId());  // Start streaming met het id van de gekoppelde button
                                        }
                                    }
                                });
                            }

                            popupNumericViewMap.put(index + keyNumber, dialoggotoKI);
                            // The popup title falls back to the place when the church name is
                            // empty.
                            tv.setText(kerk.kerknaam.isEmpty() ? kerk.plaats : kerk.kerknaam);
                            dialoggotoKI.setText((keyNumber + 1) + ". Ga Naar kerkpagina");
                            // Focus starts on the church page button, which every popup has.
                            dialoggotoKI.requestFocus();
                            dialoggotoKI.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (KoApplication.currentChurch != null) {
                                        Intent intent = new Intent(getActivity(), KoKiActivity.class);
                                        intent.putExtra("id", KoApplication.currentChurch.id);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // The guard in startActivityOnce keeps a repeated key
                                        // press from opening a second church page.
                                        startActivityOnce(intent);
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                    }
                                }
                            });
                            dialoggotoKI.setOnKeyListener(dialoguelistener);

                            // Maak alert dialoog
                            alertFrame = KoStatics.showTitleAndViewDialog(getActivity(), "", dialogView, "");
                        }
                        else {
                            // Without the popup the church page opens at once with the church id.
                            intent = new Intent(getActivity(), KoKiActivity.class);
                            intent.putExtra("id", kerk.id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityOnce(intent);
                        }
                        break;

                    case 3:
                        // A province row starts a new result activity that runs case 1, searchType
                        // 1, with the province abbreviation.
                        provincie = (KoStatics.KoXmlMessageProvinces)listViewAdapter.getItem(i);
                        intent = new Intent(getActivity(), KoSearchResultActivity.class);
                        intent.putExtra("commandType", 1);
                        intent.putExtra("searchType", 1);
                        intent.putExtra("prov", provincie.afk);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityOnce(intent);
                        break;
                    case 4:
                        // A denomination row starts a new result activity that runs case 1,
                        // searchType 2, with the denomination abbreviation.
                        mods = (KoStatics.KoXmlMessageMods)listViewAdapter.getItem(i);
                        intent = new Intent(getActivity(), KoSearchResultActivity.class);
                        intent.putExtra("commandType", 1);
                        intent.putExtra("searchType", 2);
                        intent.putExtra("mod", mods.afk);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityOnce(intent);
                        break;

                    case 8: // Mijn kerken
                        // Same popup and church-page flow as case 1, for rows of the Mijn kerken
                        // list.
                        KoStatics.KoXmlMessageKerken ki = (KoStatics.KoXmlMessageKerken)listViewAdapter.getItem(i);    // Verkrijg geselecteerd item.
                        KoApplication.currentChurch = ki;
                        // Dpad optie in gebruik bij de Android Box? Dan popup met beschikbare uitzendingen en button naar KI pagina etc.
                        if (KoApplication.useDpad && ((ki.audio_aktief && (ki.audio_openbaar || ki.allow_mp)) || (ki.video_aktief && (ki.video_openbaar || ki.allow_mp))))
                        {
                            View dialogView = mInflater.inflate(R.layout.popup_view, null);     // Laad popup layout
                            int index = KeyEvent.KEYCODE_1;      // Toets 1, zo komt de toetskeuze overeen met de tekst op het scherm.
                            popupNumericViewMap = new SparseArray<>();  // De buttons worden in de map geladen, zodat ze gevonden kunnen worden als de werkelijke toetsen van het toetsenbord gebruikt worden.
                            final View.OnKeyListener dialoguelistener = new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    View view = popupNumericViewMap.get(keyCode);   // Keycode is een numerieke toets? Zoek button bij id.
                                    if (popupNumericViewMap != null && popupNumericViewMap.size() > 0 && view != null && event.getAction() == KeyEvent.ACTION_DOWN) {    // Alleen ACTION_DOWN, anders komen er 2 events door.
                                        if (view.isClickable()) {
                                            view.performClick();  //voer de klik op de button uit
                                        }
                                        return true; // Alles is al gebeurd, dus consumeer de tik.
                                    }
                                    return false;
                                }
                            };

                            TextView  tv = dialogView.findViewById(R.id.dialoguePopupTitle);
                            TextView  dialoggotoKI = dialogView.findViewById(R.id.dialoguegotoKI);
                            TextView  dialogAudioPlayViewButton = dialogView.findViewById(R.id.dialogueAudioPlayView);
                            TextView  dialogVideoPlayViewButton = dialogView.findViewById(R.id.dialogueVideoPlayView);
                            int keyNumber = 1;

                            if (ki.audio_aktief && (ki.audio_openbaar || ki.allow_mp)) {
                                popupNumericViewMap.put(index, dialogAudioPlayViewButton);
                                dialogAudioPlayViewButton.setText(keyNumber + ". Audio afspelen");
                                dialogAudioPlayViewButton.setTag(view.findViewById(R.id.button_audio));  // Koppel main button aan popup button zodat dezelfde functionalteit uitgevoerd wordt.
                                dialogAudioPlayViewButton.setVisibility(View.VISIBLE);
                                dialogAudioPlayViewButton.setOnKeyListener(dialoguelistener);  // Koppel luisteraar
                                dialogAudioPlayViewButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View pv) {
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                        if(KoApplication.currentChurch != null) {
                                            View v = (View) pv.getTag();  // Pak de gekoppelde button
                                            playLiveStream(KoApplication.currentChurch, v.getId());  // Start streaming met het id van de gekoppelde button
                                        }
                                    }
                                });
                            }
                            if (ki.video_aktief && (ki.video_openbaar || ki.allow_mp)) {
                                keyNumber = 2;
                                popupNumericViewMap.put(index + 1, dialogVideoPlayViewButton);
                                dialogVideoPlayViewButton.setText(keyNumber + ". Video afspelen");
                                dialogVideoPlayViewButton.setTag(view.findViewById(R.id.button_video));  // Koppel main button aan popup button zodat dezelfde functionalteit uitgevoerd wordt.
                                dialogVideoPlayViewButton.setVisibility(View.VISIBLE);
                                dialogVideoPlayViewButton.setOnKeyListener(dialoguelistener);  // Koppel luisteraar
                                dialogVideoPlayViewButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View pv) {
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                        if(KoApplication.currentChurch != null) {
                                            View v = (View) pv.getTag();  // Pak de gekoppelde button
                                            playLiveStream(KoApplication.currentChurch, v.getId());  // Start streaming met het id van de gekoppelde button
                                        }
                                    }
                                });
                            }

                            popupNumericViewMap.put(index + keyNumber, dialoggotoKI);
                            tv.setText(ki.kerknaam.isEmpty() ? ki.plaats : ki.kerknaam);
                            dialoggotoKI.setText((keyNumber + 1) + ". Ga Naar kerkpagina");
                            dialoggotoKI.requestFocus();
                            dialoggotoKI.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (KoApplication.currentChurch != null) {
                                        Intent intent = new Intent(getActivity(), KoKiActivity.class);
                                        intent.putExtra("id", KoApplication.currentChurch.id);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivityOnce(intent);
                                        alertFrame.dismiss();      // View weghalen
                                        popupNumericViewMap = null;     // Bestaat niet meer, niet hergebruiken
                                    }
                                }
                            });
                            dialoggotoKI.setOnKeyListener(dialoguelistener);

                            // Maak alert dialoog
                            alertFrame = KoStatics.showTitleAndViewDialog(getActivity(), "", dialogView, "");
                        }
                        else {
                            intent = new Intent(getActivity(), KoKiActivity.class);
                            intent.putExtra("id", ki.id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityOnce(intent);
                        }
                        break;
                }
            }   // OnItemClick
        });

        return view;
    }
    // Mogelijk animatie om bij ShowNumeric de rijen in beeld te tekenen
    public void animationTest(View view, int index) {
        // Slides the given view in with the slide_right_to_left animation resource.
        Animation slide_right_to_left = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
        view.startAnimation(slide_right_to_left);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn and the launch guard is cleared when the user comes back from an opened
        // activity.
        listView.invalidateViews();    // redraw listView
        nextActivityStarted = false;
    }

    @Override
    public void onDestroy() {
        // Stops the location updates getCurrentLocation may have started; the callback is null
        // when no lookup ran.
        if (mLocationCallback != null) locationClient.removeLocationUpdates(mLocationCallback);
        // Drops the references to the popup map and the favourite-church dialog.
        popupNumericViewMap = null;
        alertFavKerk = null;
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based, so progress 4 gives 5 km.
        int rad = progress + 1;
        String radiusText = String.valueOf(rad);
        // A place search names the place; a current-location search fills "$1" in the resource
        // string.
        if (plaats != null && !plaats.isEmpty()) {      // Zoeken als, "Kerken in de buurt van Heemstede"
            summary = String.format("Kerken in de buurt van %s met een radius van %s Km.",plaats,radiusText);
        }
        else {                                          // Zoeken als, "Kerken in de buurt van jouw huidige locatie"
            summary = getResources().getString(R.string.geoloc_settings_summary).replace("$1", radiusText);
        }
        progressText.setText(summary);
        // Each step is saved at once through KoSharedPrefs and in KoApplication.geoLoc_radius; a
        // new search only starts in onStopTrackingTouch.
        KoApplication.KoSharedPrefs.setGeoLocRadius(getContext(), rad);
        KoApplication.geoLoc_radius = rad;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Notify the user when they have started tracking
        Log.d("onStartTrackingTouch", "Start tracking touch");
    }

    /**
     * When the user releases the seekbar the nearby search runs again with the new radius, from
     * the geocoded adres when it has coordinates, else from the device location.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Notify the user when they have stopped tracking
        Log.d("onStopTrackingTouch", "Stop tracking touch");
        KoStatics.WebRequest request = new KoStatics.WebRequest();
        Map<String, String> arguments = new HashMap<>();

        if (adres != null && adres.hasLatitude() && adres.hasLongitude()) {
            String latStr = String.valueOf(adres.getLatitude());
            String lonStr = String.valueOf(adres.getLongitude());
            arguments.put("searchStr", "");
            arguments.put("searchType", Integer.toString(searchtype));
            arguments.put("latitude", latStr);
            arguments.put("longitude", lonStr);
            // geoLoc_radius was already updated by onProgressChanged, so the request uses the
            // released value.
            arguments.put("distance", Integer.toString(KoApplication.geoLoc_radius));
            request.target = KoStatics.RequestType.webservice;
            request.requestAction = 6;
            request.command = 10;
            request.arguments = arguments;
            listViewAdapter = null;
            listView.setVisibility(View.GONE);
            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
            new DownloadXmlTask().execute(request);
        } else {
            // getCurrentLocation sends the search itself once a last location is known.
            getCurrentLocation();
        }
    }

    /**
     * Called by XmlAdapter for a row's audio or video button; id is that button's id, which
     * playLiveStream uses to pick the stream type. Messages that are not churches, and churches
     * without an id, are ignored.
     */
    @Override
    public void OnButtonClicked(KoXmlMessage koXmlMessage, int id) {
        if (koXmlMessage == null  || koXmlMessage.messageType != KoStatics.MessageTypes.KERK) {
            return;
        }

        KoStatics.KoXmlMessageKerken kerk = (KoStatics.KoXmlMessageKerken)koXmlMessage;
        if (kerk == null  || kerk.id == null) return;
        playLiveStream(kerk, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is filled only for church rows; other rows and churches without an id get just
        // what super added.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            // info.position counts the header row, so it is subtracted. For example page 3 with 8
            // rows per page and position 2: inf 1, index 1 + 2 * 8 = 17.
            int inf = info.position - listView.getHeaderViewsCount();
            int index;
            // "position" is relative to the current page of entries
            // but index should refer to the global list
            index = KoApplication.showNumeric?
                    inf + (listViewAdapter.numericListitemsPage - 1) * listViewAdapter.showNumericListitemsPerPage :
                    inf;

            KoXmlMessage xmlMessage = (KoXmlMessage)listViewAdapter.getItem(index);  // Get selected item
            if (xmlMessage == null || xmlMessage.messageType != KoStatics.MessageTypes.KERK) {    // Clicked item is not a church
                return;
            }

            selectedChurch = (KoStatics.KoXmlMessageKerken) xmlMessage;
            if (selectedChurch.id == null) {
                return;
            }

            // Sets optionType, which chooses the items below.
            setOptionType(selectedChurch.id, selectedChurch.type);
            // The item labels get the app font through a typeface span.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");
            KoTypefaceSpan typefaceSpan = new KoTypefaceSpan("", font);

            SpannableString popupKerkInfoString = new SpannableString("Wat wilt u doen met deze kerk?");
            popupKerkInfoString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff33b5e5")), 0, popupKerkInfoString.length(), 0);
            SpannableString s1 = new SpannableString(getString(R.string.button_mijn_kerken_plus));
            s1.setSpan(typefaceSpan, 0, s1.length(), 0);
            SpannableString s2 = new SpannableString(getString(R.string.button_mijn_kerken_min));
            s2.setSpan(typefaceSpan, 0, s2.length(), 0);
            SpannableString s3 = new SpannableString(getString(R.string.button_notificaties_inschakelen));
            s3.setSpan(typefaceSpan, 0, s3.length(), 0);
            SpannableString s4 = new SpannableString(getString(R.string.button_notificaties_uitschakelen));
            s4.setSpan(typefaceSpan, 0, s4.length(), 0);
            SpannableString s5 = new SpannableString(getString(R.string.button_autostart_inschakelen));
            s5.setSpan(typefaceSpan, 0, s5.length(), 0);
            SpannableString s6 = new SpannableString(getString(R.string.button_autostart_uitschakelen));
            s6.setSpan(typefaceSpan, 0, s6.length(), 0);
            // Up to API 18 the header title gets the font span and items use plain strings; newer
            // versions use the span strings s1 to s6.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                popupKerkInfoString.setSpan(typefaceSpan, 0, popupKerkInfoString.length(), 0);
                menu.setHeaderTitle(popupKerkInfoString);

                // Items by state: not listed gives only add; listed gives remove plus, for type
                // "1", notifications on and auto-start on; with notifications, remove,
                // notifications off and auto-start on; with auto-start, remove, notifications off
                // and auto-start off.
                switch (optionType) {
                    case Geen:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_TOEVOEGEN, 0, getString(R.string.button_mijn_kerken_plus));
                        break;
                    case InMijnKerken:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, getString(R.string.button_mijn_kerken_min));
                        if (selectedChurch.type != null && selectedChurch.type.equals("1")) {
                            menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_INSCHAKELEN, 1, getString(R.string.button_notificaties_inschakelen));
                            menu.add(0, OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN, 2, getString(R.string.button_autostart_inschakelen));
                        }
                        break;
                    case NotifactiesOntvangen:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, getString(R.string.button_mijn_kerken_min));
                        menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN, 1, getString(R.string.button_notificaties_uitschakelen));
                        menu.add(0, OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN, 2, getString(R.string.button_autostart_inschakelen));
                        break;
                    case AutomatischStarten:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, getString(R.string.button_mijn_kerken_min));
                        menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN, 1, getString(R.string.button_notificaties_uitschakelen));
                        menu.add(0, OPTION_MENU_ITEM_FAVKERK_UITSCHAKELEN, 2, getString(R.string.button_autostart_uitschakelen));
                        break;
                }
            }
            else {
                menu.setHeaderTitle(popupKerkInfoString);

                switch (optionType) {
                    case Geen:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_TOEVOEGEN, 0, s1);
                        break;
                    case InMijnKerken:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, s2);
                        if (selectedChurch.type != null && selectedChurch.type.equals("1")) {
                            menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_INSCHAKELEN, 1, s3);
                            menu.add(0, OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN, 2, s5);
                        }
                        break;
                    case NotifactiesOntvangen:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, s2);
                        menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN, 1, s4);
                        menu.add(0, OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN, 2, s5);
                        break;
                    case AutomatischStarten:
                        menu.add(0, OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN, 0, s2);
                        menu.add(0, OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN, 1, s4);
                        menu.add(0, OPTION_MENU_ITEM_FAVKERK_UITSCHAKELEN, 2, s6);
                        break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Nothing changes when no church was selected, but open swipe rows are still closed below.
        if (selectedChurch != null) {
            // The NotificationIntent service is started after the changes to notification or
            // auto-start state.
            Intent intent = new Intent(getContext(), NotificationIntent.class);
            String key = selectedChurch.id;

            switch (item.getItemId()) {
                case OPTION_MENU_ITEM_MIJN_KERKEN_TOEVOEGEN:
                    // A new church message with the copied fields is stored under the church id;
                    // adding an id already present replaces that entry.
                    KoStatics.KoXmlMessageKerken newKerk = new KoStatics.KoXmlMessageKerken();
                    newKerk.audio_openbaar = selectedChurch.audio_openbaar;
                    newKerk.video_openbaar = selectedChurch.video_openbaar;
                    newKerk.id = selectedChurch.id;
                    newKerk.key =selectedChurch.key;
                    newKerk.strKey = selectedChurch.strKey;
                    newKerk.type = selectedChurch.type;
                    newKerk.messageInstance = selectedChurch.messageInstance;
                    newKerk.kerknaam = selectedChurch.kerknaam;
                    newKerk.plaats = selectedChurch.plaats;
                    KoApplication.mijnKerken.put(selectedChurch.id, newKerk);
                    KoApplication appl = (KoApplication) getActivity().getApplication();
                    appl.putMijnKerken();
                    KoStatics.showTitleAndMessageDialog(getActivity(), "","'" + selectedChurch.kerknaam + "' is succesvol toegevoegd.", "Ok");
                    break;
                case OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN:
                    // Removing also drops the church from mpSet and clears auto-start when it
                    // pointed here, passing each change to KoSharedPrefs before the adapter
                    // reloads.
                    if (KoApplication.mijnKerken.containsKey(key)) {
                        KoApplication.mijnKerken.remove(key);
                        appl = (KoApplication) getActivity().getApplication();
                        appl.putMijnKerken();
                    }
                    if (KoApplication.mpSet.contains(key)) {
                        KoApplication.mpSet.remove(key);
                        KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                    }
                    if (KoApplication.favKerk.equals(key)) {
                        KoApplication.favKerk = "";
                        KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), KoApplication.favKerk);
                    }
                    listViewAdapter.reloadData();
                    KoStatics.showTitleAndMessageDialog(getActivity(), "","'" + selectedChurch.kerknaam + "' is succesvol verwijderd.","Ok");
                    getContext().startService(intent);
                    break;
                case OPTION_MENU_ITEM_NOTIFICATIES_INSCHAKELEN:
                    // The id joins mpSet, which is then passed to KoSharedPrefs.
                    KoApplication.mpSet.add(key);
                    KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                    getContext().startService(intent);
                    break;
                case OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN:
                    // Turning notifications off also clears auto-start for the same church,
                    // matching auto-start on, which also turns notifications on.
                    if (KoApplication.mpSet.contains(key)) {
                        KoApplication.mpSet.remove(key);
                        KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                        if (KoApplication.favKerk.equals(key)) {
                            KoApplication.favKerk = "";
                            KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), KoApplication.favKerk);
                        }
                    }
                    getContext().startService(intent);
                    break;
                case OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN:
                    // Only one church can auto-start: with none set this one takes the role and
                    // gets notifications too, otherwise showFavKerkAlert asks before replacing the
                    // current one.
                    if (KoApplication.favKerk == null || KoApplication.favKerk.equals("")) {
                        KoApplication.favKerk = key;
                        KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), KoApplication.favKerk);
                        KoApplication.mpSet.add(key);
                        KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                        getContext().startService(intent);
                    }
                    else {
                        showFavKerkAlert(key);
                    }
                    break;
                case OPTION_MENU_ITEM_FAVKERK_UITSCHAKELEN:
                    // Turning auto-start off leaves notifications on and starts no service.
                    if (KoApplication.favKerk.equals(key)) {
                        KoApplication.favKerk = "";
                        KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), KoApplication.favKerk);
                    }
                    break;
            }
        }

        Set<SwipeListLayout> set = SwipeStatus.getOpenItems();
        // Every menu action closes open swipe rows, as a touch scroll does.
        if (set != null && set.size() > 0){
            Iterator<SwipeListLayout> it = set.iterator();
            while (it.hasNext()){
                SwipeListLayout s = it.next();
                s.setStatus(false);
                it.remove();
            }
            SwipeStatus.setOpenItems(set);
        }

        // Rows are redrawn so the new state shows.
        listView.invalidateViews();    // redraw listView
        return super.onContextItemSelected(item);
    }

    /**
     * Last favourite-church confirmation dialog, kept so a second one is not opened while it
     * shows.
     */
    private AlertDialog alertFavKerk;

    /**
     * Asks before moving auto-start to another church. The dialog cannot be cancelled; "Ja" makes
     * the given id the auto-start church, adds it to mpSet, passes both to KoSharedPrefs, redraws
     * the rows and starts the NotificationIntent service, while "Nee" changes nothing.
     */
    private void showFavKerkAlert(String key) {
        final String mountpoint = key;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setTitle("Automatisch starten wijzigen");
        alert.setMessage("U kunt maar één kerk automatisch laten afspelen. Weet u zeker dat u een andere kerk hiervoor wil selecteren?");
        alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                KoApplication.favKerk = mountpoint;
                KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), KoApplication.favKerk);
                KoApplication.mpSet.add(mountpoint);
                KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                listView.invalidateViews();    // redraw listView
                Intent intent = new Intent(getContext(), NotificationIntent.class);
                getContext().startService(intent);
            }
        });
        alert.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        // A call while the previous dialog still shows does nothing.
        if (alertFavKerk == null || !alertFavKerk.isShowing())
            alertFavKerk = alert.show();
    }


    /**
     * Item ids given to menu.add in onCreateContextMenu and matched in onContextItemSelected.
     */
    private final static int OPTION_MENU_ITEM_MIJN_KERKEN_TOEVOEGEN = 1;
    private final static int OPTION_MENU_ITEM_MIJN_KERKEN_VERWIJDEREN = 2;
    private final static int OPTION_MENU_ITEM_NOTIFICATIES_INSCHAKELEN = 3;
    private final static int OPTION_MENU_ITEM_NOTIFICATIES_UITSCHAKELEN = 4;
    private final static int OPTION_MENU_ITEM_FAVKERK_INSCHAKELEN = 5;
    private final static int OPTION_MENU_ITEM_FAVKERK_UITSCHAKELEN = 6;
    private enum mOptionType {
        Geen,                   //!< Kerk staat niet in mijn kerken.
        InMijnKerken,           //!< Kerk staat in mijn kerken.
        NotifactiesOntvangen,   //!< Voor deze kerk worden notificaties ontvangen.
        AutomatischStarten      //!< Deze kerk wordt automatisch gestart.
    }
    /**
     * Rewritten by setOptionType each time a context menu opens.
     */
    private mOptionType optionType = mOptionType.Geen;

    /**
     * Bepaalt het optietype van de kerk voor het contextmenu.
     *
     * @param mountpoint id van de kerk
     * @param type type van de kerk, "1" voor notificaties en automatisch starten
     */
    private void setOptionType(String mountpoint, String type) {

        try  {
            // Reset first, so a church not in mijnKerken gets Geen. Later checks override earlier
            // ones: a type "1" church that is the auto-start church ends as AutomatischStarten
            // even when it is also in mpSet, and any type other than "1" stays InMijnKerken.
            optionType = mOptionType.Geen;
            if (KoApplication.mijnKerken != null) { // toekennen van de optietypes.
                if (KoApplication.mijnKerken.containsKey(mountpoint)) {         // Als deze kerk aan Mijn kerken toegevoegd is.
                    optionType = mOptionType.InMijnKerken;
                    if (KoApplication.mpSet != null && KoApplication.mpSet.contains(mountpoint) && type != null && type.equals("1")) {    // Notificatie voor deze kerk is ingesteld
                        optionType = mOptionType.NotifactiesOntvangen;
                    }
                    if (KoApplication.favKerk != null && KoApplication.favKerk.equals(mountpoint) && type != null && type.equals("1")) {            // Deze kerk wordt automatisch gestart bij het opstarten
                        optionType = mOptionType.AutomatischStarten;
                    }
                }
            }
        }
        catch(NumberFormatException nex){
            Log.e(TAG, "Exception: " + nex.getMessage(), nex);
        }
    }

    @Override
    public void OnOptionsClicked(View v, KoXmlMessage ki, int contextId) {
        // Shows the same context menu as a long-press; the list supplies the row position in
        // menuInfo for onCreateContextMenu.
        v.showContextMenu();
    }

    /**
     * Numeric mode only: installs the number-key listener, adds the header as "0. Terug" and adds
     * the footer when the rows do not fit one page, for example 20 rows at 8 per page. A dataSize
     * of 0 adds no footer.
     */
    private void setupHeaderFooter(int dataSize) {
        if (KoApplication.showNumeric) {

            final View.OnKeyListener listener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int code, KeyEvent event) {
                    boolean consumed = false;
                    int keyCode = event.getKeyCode();

                    // Keys act on ACTION_DOWN only, so one press clicks once.
                    if (listViewAdapter != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // For example page 2 with 8 rows per page and key 3: itemIndex 2, child 3,
                        // index 1 * 8 + 2 = 10.
                        int itemIndex = keyCode - KeyEvent.KEYCODE_1;       // Toets 1 is het eerste item van de pagina
                        int childViewIndex = itemIndex + 1;                 // +1 voor de header
                        int index = (listViewAdapter.numericListitemsPage - 1) * listViewAdapter.showNumericListitemsPerPage + itemIndex;
                        View cv = null;

                        // Only keys 1 to 8 select rows, so at most eight rows per page are
                        // reachable by number, and only rows currently drawn as children.
                        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_8) {
                            if (index <= listViewAdapter.getdataSize()) {
                                if (listView.getChildCount() > childViewIndex) {
                                    cv = listView.getChildAt(childViewIndex);
                                }
                                if (cv != null) {
                                    // performItemClick passes index as id, so onItemClick reads
                                    // the data index from it.
                                    consumed = listView.performItemClick(cv, childViewIndex, index);
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_0) {   // Terug
                            // Key 0 becomes a click at position 0 with id -1, the header path of
                            // onItemClick.
                            consumed = listView.performItemClick(null, 0, -1);
                        } else if (keyCode == KeyEvent.KEYCODE_9) {    // Volgende pagina
                            // For key 9 childViewIndex is (KEYCODE_9 - KEYCODE_1) + 1 = 9, a
                            // non-zero position with id -1, so onItemClick takes the footer path.
                            consumed = listView.performItemClick(null, childViewIndex, -1);
                        }
                    }

                    return consumed;
                }
            };

            // Replaces any listener set by an earlier call.
            listView.setOnKeyListener(listener);

            // Creating a new row for the list
            setListViewHeader(1);
            // The page size comes from the adapter, so a null adapter adds no footer.
            if (listViewAdapter != null && dataSize > listViewAdapter.showNumericListitemsPerPage) {
                setListViewFooter(false);
            }
        }
    }

    // Voegt of vervang header i.v.m. genummerde weergave
    public void setListViewHeader(int mode /* 1 = terug, anders vorige pagina */) {
        // Numeric mode only. The header is inflated once, added once while
        // paginatorHeaderViewActive is false, and only its text changes afterwards: mode 1 gives
        // "0. Terug", any other mode "0. Vorige pagina".
        if (KoApplication.showNumeric) {
            if (paginatorHeaderView == null) {
                paginatorHeaderView = mInflater.inflate(R.layout.frag_result_row, null);
                TextView tv = paginatorHeaderView.findViewById(R.id.resultRowText1);
                tv.setText("0. Terug");
                paginatorHeaderView.setTag(tv);
            }

            if (paginatorHeaderView != null && paginatorHeaderView.getTag() != null) {
                if (!paginatorHeaderViewActive) {
                    // Added with data 1 and as selectable, so it can be focused and clicked like a
                    // row.
                    listView.addHeaderView(paginatorHeaderView, 1, true);
                    paginatorHeaderViewActive = true;
                }

                if (mode == 1)
                    ((TextView) paginatorHeaderView.getTag()).setText("0. Terug");
                else
                    ((TextView) paginatorHeaderView.getTag()).setText("0. Vorige pagina");
            }
        }
    }

    /**
     * The argument is inverted: false adds the footer and true removes it, and the active flag
     * makes repeated calls with the same value do nothing. Numeric mode only.
     */
    public void setListViewFooter(boolean set) {

        if (KoApplication.showNumeric) {
            if (paginatorFooterView == null) {
                paginatorFooterView = mInflater.inflate(R.layout.frag_result_row, null);
                TextView tv = paginatorFooterView.findViewById(R.id.resultRowText1);
                tv.setText("9. Volgende pagina");
            }
            if (paginatorFooterView != null) {
                if (!set && !paginatorFooterViewActive) {
                    // Added as selectable so the footer can be focused and clicked like a row.
                    listView.addFooterView(paginatorFooterView, 1, true);
                    paginatorFooterViewActive = true;
                }
                else if (set && paginatorFooterViewActive) {
                    listView.removeFooterView(paginatorFooterView);
                    paginatorFooterViewActive = false;
                }
            }
        }
    }

    /**
     * Sends command 2 for the church id and picks requestAction from the clicked button: 5 for
     * audio, 3 for video, when the stream is public or allow_mp is set. onPostExecute carries that
     * action to the getstreams request and then to the player.
     */
    private void playLiveStream(KoStatics.KoXmlMessageKerken kerk, int id) {
        KoStatics.WebRequest request = new KoStatics.WebRequest();
        request.target = KoStatics.RequestType.webservice;
        request.command = 2;
        Map<String, String> arguments = new HashMap<>();
        arguments.put("mountpoint", kerk.id);
        arguments.put("type", "1");
        request.arguments = arguments;

        // id is het id van de geklikte button, of bij de dpad optie van de button in de tag
        if (id == R.id.button_audio) {
            if (kerk.audio_openbaar || kerk.allow_mp) request.requestAction = 5;    // Audio stream afspelen
        }
        else if (id == R.id.button_video) {
            if (kerk.video_openbaar || kerk.allow_mp) request.requestAction = 3;    // Video stream afspelen
        }

        // Any other button or a closed stream keeps the requestAction WebRequest starts with, and
        // a value not above 0 shows the closed-broadcast dialog instead.
        if (request.requestAction > 0 ) {
            new DownloadXmlTask().execute(request);
        }
        else {         // Alleen intern bekend
            KoStatics.showTitleAndMessageDialog(getActivity(),"","Deze uitzending is besloten.","Ok");
        }
    }

/**
    * @brief Haalt de gevraagde gegevens op de achtergrond op en verwerkt het resultaat in de UI.
 */
    private class DownloadXmlTask extends AsyncTask<KoStatics.WebRequest, Void, KoStatics.WebResponse> {

        /**
         * Runs the request in the background and returns the parser's response, or null when
         * another task still holds taskActive after a 2 second wait.
         */
        @Override
        protected KoStatics.WebResponse doInBackground(KoStatics.WebRequest... request) {
            KoStatics.WebResponse response = null;  // Default webResponse bij een fout, precondities niet juist.
            // Tasks chained from onPostExecute start after it has cleared taskActive, so they do
            // not wait here.
            if (taskActive) {   // Startpreconditie, taak is al bezig.
                try {
                    Thread.sleep(2000);         // Wacht tot de lopende taak klaar is
                } catch (InterruptedException e) {
                }
            }
            if (!taskActive) {
                taskActive = true;
                try {
                    // The response is taken from the parser's webResponse once construction
                    // finishes.
                    XmlParser xmlParser = new XmlParser(request[0]);

                    response = xmlParser.webResponse;
                } catch (Exception ex) {
                    response = new KoStatics.WebResponse();     // onPostExecute reports it
                    // Error 4 is shown by onPostExecute as a failed server result.
                    response.error = 4;
                    taskActive = false;
                }
            }
            return response;
        }
        /**
        * @brief onPostExecute displays the results of the AsyncTask.
        * @param webResponse
         */
        @Override
        protected void onPostExecute(KoStatics.WebResponse webResponse) {
            // Runs on the main thread. Errors become a toast; otherwise the branch is chosen by
            // the command of the answered request, and branches that chain a new request return
            // before the focus step at the end.
            taskActive = false;
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            try {
                // Error 2 means no connection, 3 and 4 a failed result; other codes show the
                // general message. Nothing shows when the fragment is no longer attached.
                if (webResponse != null && webResponse.error != 0 && getActivity() != null) {      // Fout bij het ophalen melden
                    String s = "Fout bij ophalen resultaat server.";
                    switch(webResponse.error) {
                        case 2:
                            s = "Kan geen verbinding maken met kerkomroep server.";
                            break;
                        case 3:
                        case 4:
                            s = "Fout bij ophalen resultaat van kerkomroep server.";
                            break;
                    }
                    Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                }
                else if (webResponse != null && webResponse.resultSet != null && getActivity() != null) {
                    // The list is made visible before any branch, including those that only chain
                    // a request.
                    listView.setVisibility(View.VISIBLE);
                    // Command 1 and 10 answers hold church ids; a non-empty answer becomes a
                    // command 7 details request that carries the same map as useResultSet.
                    if (webResponse.webrequest.command == 1 || webResponse.webrequest.command == 10) {
                        if (!webResponse.resultSet.isEmpty()) {
                            KoStatics.WebRequest request = new KoStatics.WebRequest();
                            Map<String, String> arguments = new HashMap<>();

                            for (Map.Entry<String, KoXmlMessage> entry : webResponse.resultSet.entrySet()) {
                                String key = entry.getKey();
                                arguments.put(key, key);
                            }

                            request.target = KoStatics.RequestType.webservice;
                            request.command = 7;
                            request.requestAction = 6;
                            request.arguments = arguments;
                            request.useResultSet = webResponse.resultSet;
                            new DownloadXmlTask().execute(request);
                            return;
                        }
                        // Bij commando 10 (zoeken op geolocatie) zonder resultaten.
                        else if (webResponse.webrequest.command == 10 && webResponse.webrequest.arguments != null) {
                            // && binds tighter than ||, so any one of a latitude, a longitude or a
                            // place name counts as a finished search whose empty answer is shown
                            // as an empty list.
                            Map<String, String> arguments = webResponse.webrequest.arguments;
                            if (arguments.containsKey("latitude") && !arguments.get("latitude").isEmpty() || arguments.containsKey("longitude") && !arguments.get("longitude").isEmpty() || plaats != null && !plaats.isEmpty()) {
                                listViewAdapter = new XmlAdapter(mFragment, webResponse.resultSet);
                                setupHeaderFooter(webResponse.resultSet.size());
                                listView.setAdapter(listViewAdapter);
                                Toast.makeText(getActivity(), "Geen Kerken gevonden", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Without coordinates or a place name the spinner is shown again and
                            // the list is left as it is.
                            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                            return;
                        }

                        // An empty command 1 answer shows an empty list with a toast.
                        listViewAdapter = new XmlAdapter(mFragment, webResponse.resultSet);
                        setupHeaderFooter(webResponse.resultSet.size());
                        listView.setAdapter(listViewAdapter);
                        Toast.makeText(getActivity(), "Geen Kerken gevonden", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (webResponse.webrequest.command == 2 && webResponse.resultSet.containsKey("1") && webResponse.webrequest.requestAction > 0) {   // Get mountpoints cmd
                        // A command 2 answer holds the church's message under key "1"; it is
                        // stored in KoApplication.koMessage and followed by a getstreams request
                        // (command 11) for the same mountpoint with the same requestAction, 3 for
                        // video or 5 for audio.
                        KoStatics.KoXmlMessageKi ki = (KoStatics.KoXmlMessageKi)webResponse.resultSet.get("1");

                        if (ki != null) {
                            KoApplication.koMessage = ki;

                            Map<String, String> arguments = new HashMap<>();
                            arguments.put("id", webResponse.webrequest.arguments.get("mountpoint"));

                            KoStatics.WebRequest request = new KoStatics.WebRequest();
                            request.requestAction = webResponse.webrequest.requestAction;
                            request.target = KoStatics.RequestType.getstreams;
                            request.command = 11;               // getstreams commando om de streams van de kerk op te halen
                            request.arguments = arguments;

                            new DownloadXmlTask().execute(request);
                        }
                        return;
                    }
                    else if (webResponse.webrequest.target == KoStatics.RequestType.getstreams && webResponse.webrequest.command == 11 && webResponse.resultSet != null) {
                        // Opens the player for the mountpoint. The first live entry of the
                        // requested kind becomes KoApplication.koUitzending and sets the "type"
                        // extra; with no match the player starts without that extra.
                        Map<String, KoXmlMessage>  list = webResponse.resultSet;
                        Intent intent;
                        intent = new Intent(getActivity(), KoPlayerActivity.class);
                        intent.putExtra("mountpoint", webResponse.webrequest.arguments.get("id"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        // Zoek de eerste live uitzending van het gevraagde type
                        for (Map.Entry<String, KoXmlMessage> entry : list.entrySet()) {
                            // Every entry of a getstreams answer is cast to an uitzending message.
                            KoStatics.KoXmlMessageUitzending uitzending = (KoStatics.KoXmlMessageUitzending)entry.getValue();
                            if (webResponse.webrequest.requestAction == 3) {
                                if (uitzending.live == true && uitzending.video == true) { // Live uitzending ook echt live?
                                    KoApplication.koUitzending = uitzending;
                                    intent.putExtra("type", 3);
                                    break;
                                }
                            }
                            else if (webResponse.webrequest.requestAction == 5) {
                                if (uitzending.live == true && uitzending.audio) {
                                    KoApplication.koUitzending = uitzending;
                                    intent.putExtra("type", 5);
                                    break;
                                }
                            }
                        }

                        startActivityOnce(intent);
                        return;
                    }
                    // Provincies of denominaties
                    else if (webResponse.webrequest.command == 3 || webResponse.webrequest.command == 4) {
                        // Province and denomination lists get a new adapter and paginator.
                        listViewAdapter = new XmlAdapter(mFragment, webResponse.resultSet);
                        setupHeaderFooter(webResponse.resultSet.size());
                        listView.setAdapter(listViewAdapter);
                    }
                    // Kerkgegevens
                    else if (webResponse.webrequest.command == 7) {
                        // An existing adapter here is the Mijn kerken list built from the cached
                        // map in onCreateView, so it is only notified. Callers that want a fresh
                        // list must set listViewAdapter to null first, as onStopTrackingTouch
                        // and getCurrentLocation do.
                        if (listViewAdapter != null) {
                            setupHeaderFooter(webResponse.resultSet.size());
                            if (webResponse.resultSet.isEmpty()) Toast.makeText(getActivity(), "Geen kerken gevonden.", Toast.LENGTH_LONG).show();
                            listViewAdapter.notifyDataSetChanged();
                        }
                        else {
                            try {
                                // Filter non-public and non-allowed churches from list
                                if (KoApplication.hideClosedChurch && !KoApplication.allowedMpsAll) {
                                    // When closed churches are hidden and not all mountpoints are
                                    // allowed, a church with neither audio nor video public is
                                    // removed unless its id is in allowedMps.mp. The iterator
                                    // removes entries while walking the map.
                                    Iterator<Map.Entry<String, KoXmlMessage>> it = webResponse.resultSet.entrySet().iterator();
                                    while(it.hasNext()) {
                                        Map.Entry<String, KoXmlMessage> kv = it.next();
                                        KoStatics.KoXmlMessageKerken kerk = (KoStatics.KoXmlMessageKerken)kv.getValue();
                                        if (kerk != null && (!kerk.audio_openbaar && !kerk.video_openbaar)) {
                                            boolean remove = true;
                                            if (KoApplication.allowedMps != null && KoApplication.allowedMps.mp != null && !KoApplication.allowedMps.mp.isEmpty()) {
                                                for (String mp : KoApplication.allowedMps.mp) {
                                                    if (mp.contentEquals(kerk.id)) {
                                                        remove = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (remove) it.remove();
                                        }
                                    }
                                }

                                // A new adapter over the filtered map replaces whatever was listed
                                // before.
                                listViewAdapter = new XmlAdapter(mFragment, webResponse.resultSet);
                                if (webResponse.resultSet.isEmpty()) Toast.makeText(getActivity(), "Geen kerken gevonden.", Toast.LENGTH_LONG).show();
                                setupHeaderFooter(webResponse.resultSet.size());
                                listView.setAdapter(listViewAdapter);
                            }
                            catch (Exception e) {
                                // The previous list stays in place when building the adapter
                                // fails.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Focus en geselecteerde item instellen/acitveren bij dpad optie
                    try {
                        // D-pad and numeric modes start with the first row focused and selected.
                        if (KoApplication.useDpad || KoApplication.showNumeric) {
                            listView.requestFocus();
                            listView.setSelection(0);
                        }

                        if (KoApplication.showNumeric) {
                            // Posted so it runs after layout, when the last visible position is
                            // known.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Subtracts the header. For example last visible position 7
                                    // gives 6; with 8 per page and 20 rows the page size becomes 5
                                    // and the adapter redraws.
                                    int lastItemIndex = (listView.getLastVisiblePosition() - 1);
                                    if (listViewAdapter != null && lastItemIndex < listViewAdapter.showNumericListitemsPerPage && listViewAdapter.getdataSize() > lastItemIndex + 1) {
                                        listViewAdapter.showNumericListitemsPerPage = lastItemIndex - 1;
                                        listViewAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity(), "Fout bij verwerken resultaat.", Toast.LENGTH_LONG).show();
                        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception ex) {
                // Any failure in the steps above shows the same toast and hides the spinner.
                Toast.makeText(getActivity(), "Fout bij verwerken resultaat.", Toast.LENGTH_LONG).show();
                if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts only the first activity until the flag is cleared in onCreateView or onResume, so a
     * double tap or a repeated key press opens one screen.
     */
    private void startActivityOnce(Intent intent) {
        if (!nextActivityStarted) {
            nextActivityStarted = true;
            startActivity(intent);
        }
    }

    /**
     * Set by the place search in onCreateView; when it has coordinates, onStopTrackingTouch
     * searches again without a new location lookup.
     */
    private Address adres;
    /**
     * Created on the first getCurrentLocation call and removed from the client in onDestroy.
     */
    private LocationCallback mLocationCallback;
    /**
     * Requests high-accuracy updates every 10 seconds, at most every 5, then searches with the
     * last known location. Nothing happens without coarse or fine location permission.
     */
    private void getCurrentLocation() {

        // Updates are requested so the provider obtains a fix, but the search uses
        // getLastLocation. Updates are removed once a non-null location arrives. A null last
        // location sends no search, and updates keep running with a callback that only logs,
        // until onDestroy removes them. The one callback is reused, so a new request replaces
        // the old one.
        LocationRequest mLocationRequest = new LocationRequest.Builder(10 * 1000)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateIntervalMillis(5 * 1000)
                .build();

        if (mLocationCallback == null) mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        Log.d(TAG, "Lat: " + location.getLatitude() + ", Long: " + location.getLongitude());
                    }
                }
            }
        };

        // Check for location permissions
        int permissionCoarse = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFine = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCoarse == PackageManager.PERMISSION_GRANTED || permissionFine == PackageManager.PERMISSION_GRANTED) {
            // Looper.myLooper is the main looper here, since every caller runs on the main thread.
            locationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

            // Laatst bekende locatie gebruiken voor de zoekopdracht
            Task<Location> locationResult = locationClient.getLastLocation();
            // The success listener runs on the main thread, where it may change listView and start
            // the task.
            locationResult.addOnSuccessListener(location -> {
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    String latStr = Double.toString(latitude);
                    String lonStr = Double.toString(longitude);
                    locationClient.removeLocationUpdates(mLocationCallback);

                    KoStatics.WebRequest request = new KoStatics.WebRequest();
                    Map<String, String> arguments = new HashMap<>();
                    arguments.put("searchStr", "");
                    arguments.put("searchType", Integer.toString(searchtype));
                    arguments.put("latitude", latStr);
                    arguments.put("longitude", lonStr);
                    arguments.put("distance", Integer.toString(KoApplication.geoLoc_radius));
                    request.target = KoStatics.RequestType.webservice;
                    request.requestAction = 6;
                    request.command = 10;
                    request.arguments = arguments;
                    currentCommand = commandType;   // rows of this search are churches in onItemClick
                    // Cleared as in onStopTrackingTouch, so the command 7 step shows these results.
                    listViewAdapter = null;
                    listView.setVisibility(View.GONE);
                    if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                    new DownloadXmlTask().execute(request);
                }
            });
        }
    }

}
