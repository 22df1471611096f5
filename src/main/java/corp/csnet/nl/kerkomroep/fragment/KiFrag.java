/*
 * Shows one church record and its broadcast list, both fetched in the background when the hosting
 * activity passes a mountpoint id under the "id" extra. DownloadXmlTask first sends webservice
 * command 2; its result fills the image, title and address through setKiFrame and then starts
 * getstreams command 11, whose result becomes the XmlAdapter behind the list. Row clicks either
 * expand a row inline or, in D-pad or numeric mode, open a numbered popup that forwards to the
 * row's own buttons, while numeric mode also adds paging header and footer rows driven by the
 * digit keys. Button presses reported back through OnButtonClicked either start KoPlayerActivity
 * or run DownloadUitzendingTask, which shares download state with other screens through static
 * maps on KoApplication. The adapter, detail layout, bitmap and listActive are instance fields
 * that outlive onDestroyView, so a recreated view is rebuilt from them without a new fetch.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoDownloadsActivity;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.notifications.NotificationIntent;
import corp.csnet.nl.kerkomroep.xml.XmlAdapter;
import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;
import corp.csnet.nl.kosharedlibrary.helpers.MiButton;
import corp.csnet.nl.kosharedlibrary.helpers.SpannableBuilder;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registered with XmlAdapter as its button listener, so presses on a row's play and download
 * buttons arrive in OnButtonClicked along with that row's message.
 */
public class KiFrag extends Fragment implements XmlAdapter.OnButtonClickedListener {
    private static final String TAG = "KiFrag";
    /**
     * Shared by every DownloadXmlTask of this fragment: a task that starts while it is set waits
     * two seconds once and then returns null instead of parsing.
     */
    private boolean taskActive = false;
    /**
     * Mountpoint id taken from the "id" extra; it keys mijnKerken, mpSet, favKerk, the second
     * request, download file names and the player extra.
     */
    private String currentMp = null;
    private boolean mediaItemAllowForMp = false;
    /**
     * Record stored under key "1" in the command 2 response; it stays null until that response
     * arrives, and setKiFrame, makeKiDetailframe and OnButtonClicked do nothing useful without it.
     */
    private KoStatics.KoXmlMessageKi currentKImsg;
    private RelativeLayout kiFrame;
    private ViewGroup scrollViewKiInfo;
    private ListView listView;
    private ImageView imageView;
    /**
     * Kept after the first image download so that a recreated view can show the image again
     * without fetching it.
     */
    private Bitmap imageViewBitmap;
    private TextView kiText1;
    private TextView kiText2;
    private TextView kiText3;
    private LinearLayout kiTitlesFrame;
    /**
     * True while the broadcast list is shown and false while the detail panel is shown; the info
     * button flips it and onCreateView reads it to restore the same state.
     */
    private boolean listActive = true;
    private FrameLayout mProgressBar;
    private XmlAdapter listViewAdapter;
    private Button bMijnKerken;
    private Button bNotification;
    private Button bFavKerk;
    private AlertDialog alertFavKerk;
    private AlertDialog alertFrame;
    private LinearLayout kiTextLayout;
    /**
     * Set only while makeKiDetailframe builds the detail layout and cleared again at the end of
     * that build.
     */
    private static LayoutInflater mInflater;
    /**
     * Guard used by startActivityOnce; onCreateView and onResume clear it so a launch is possible
     * again after the user returns.
     */
    private boolean nextActivityStarted = false;

    /**
     * Set to this in onCreate; passed to the XmlAdapter as its host and used by makeKiDetailframe
     * to reach the activity.
     */
    public Fragment mFragment;
    /**
     * Captured in onCreateView and used later for the popup and paging rows, so those calls depend
     * on onCreateView having run first.
     */
    public LayoutInflater mainInflater;

    /**
     * Row whose detail section was last opened in touch mode; the flag below tells whether that
     * row is currently open or was closed again.
     */
    private View lastSelectedRowView = null;
    private boolean lastSelectedRowViewExpanded = false;

    /**
     * Maps a digit key code to the popup entry that carries the same number; rebuilt for each
     * popup and cleared when an entry is clicked.
     */
    private SparseArray<View> popupNumericViewMap;
    /**
     * True when the main layout has no KiFrame, in which case the info frame sits in a list header
     * and the list is never hidden.
     */
    private boolean smallScreen = false;

    /**
     * Paging rows built once and reused; the two flags record whether each row is currently
     * attached to the ListView, so adds and removes happen only once.
     */
    public View paginatorHeaderView;
    public View paginatorFooterView;
    public boolean paginatorHeaderViewActive = false;
    public boolean paginatorFooterViewActive = false;


    /**
     * Keeps a reference to the fragment in mFragment for the adapter and the detail panel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    /**
     * Builds the view, then either starts the two-step fetch when there is no adapter yet or
     * restores headers, footer and the adapter kept from an earlier view; it also wires the info,
     * my-churches and row click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Cleared for every new view because a new view means any earlier launch has ended.
        nextActivityStarted = false;
        smallScreen = false;
        mainInflater = inflater;
        View rootView = inflater.inflate(R.layout.frag_ki, container, false);

        // The activity's extras carry the mountpoint under "id"; without that key no request is
        // made and the list stays empty.
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        listView = rootView.findViewById(R.id.kiResultList);
        // Focusable items and single choice with the selector drawn on top let D-pad and numeric
        // users move onto a row and see it highlighted.
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.drawable.listitem_selector);
        listView.setDrawSelectorOnTop(true);
        // Each row fades in while sliding down from one row height above its place, both over 100
        // ms.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        // A delay of 0.5 starts each row's animation half a duration, 50 ms, after the previous
        // row's.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        mProgressBar = rootView.findViewById(R.id.search_result_ProgressBar);

        // On layouts without KiFrame the frame comes from a separate header layout, so list
        // positions shift by one and position 0 is that header.
        kiFrame = rootView.findViewById(R.id.KiFrame);
        if (kiFrame == null) {
            // Small screens show the church info as a list header
            smallScreen = true;
            // Inflated against the list for layout parameters but not attached, because
            // addHeaderView does the attaching.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.frag_ki_info_list_header, listView, false);
            kiFrame = linearLayout.findViewById(R.id.KiFrame);
            listView.addHeaderView(linearLayout);

        }

        // Holds the detail layout built in makeKiDetailframe; it is shown and hidden as the info
        // button toggles.
        scrollViewKiInfo = rootView.findViewById(R.id.kiScrollView);

        kiTitlesFrame = rootView.findViewById(R.id.kiTitleFrame);
        // Hides the title frame when the view is recreated while the detail panel was open.
        if (kiTitlesFrame != null && !listActive) {
            kiTitlesFrame.setVisibility(View.INVISIBLE);
        }

        imageView = rootView.findViewById(R.id.ki_image);
        kiText1 = rootView.findViewById(R.id.kiText1);
        // This text view is always hidden here and is not filled anywhere in this class.
        if (kiText1 != null)
            kiText1.setVisibility(View.GONE);

        kiText2 = rootView.findViewById(R.id.kiText2);
        kiText3 = rootView.findViewById(R.id.kiText3);

        // A null adapter means the data has not been fetched for this fragment instance, so the
        // fetch chain starts; otherwise the kept adapter is reattached.
        if (listViewAdapter == null) {
            if (bundle.containsKey("id")) {
                // The list stays hidden and the progress frame visible until
                // DownloadXmlTask.onPostExecute runs for the first response.
                listView.setVisibility(View.GONE);
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);
                currentMp = bundle.getString("id");
                Map<String, String> args = new HashMap<>();
                args.put("mountpoint", bundle.getString("id"));
                // Command 2 with the mountpoint and type "1"; its response is handled in
                // onPostExecute, which then sends getstreams command 11 for the same mountpoint.
                args.put("type", "1");
                KoStatics.WebRequest request = new KoStatics.WebRequest();
                request.target = KoStatics.RequestType.webservice;
                request.command = 2;
                request.arguments = args;
                new DownloadXmlTask().execute(request);
            }
        } else {
            // A new ListView has no header rows, so the flag is reset to let setListViewHeader
            // attach the header again.
            paginatorHeaderViewActive = false;
            setupHeaderFooter(0);   // key listener and header; a size of 0 leaves the footer to the lines below
            setListViewHeader(listViewAdapter.numericListitemsPage);
            // The footer is reattached only while pages remain after the current one: with 23
            // items, 5 per page and page 3, ceil(23/5) is 5, which is above 3, so remove is false
            // and the footer returns; on page 5 remove is true and nothing is attached.
            if (paginatorFooterViewActive) {
                paginatorFooterViewActive = false;
                setListViewFooter((listViewAdapter.getdataSize() > 0 &&
                        listViewAdapter.showNumericListitemsPerPage > 0 &&
                        Math.ceil((double) listViewAdapter.getdataSize() / listViewAdapter.showNumericListitemsPerPage) > listViewAdapter.numericListitemsPage) ? false : true);
            }
            // Header and footer are attached before the adapter, the same order used when the list
            // first loads.
            listView.setAdapter(listViewAdapter);
            // With the bitmap kept from before, this only sets the image, title and address again
            // without downloading.
            setKiFrame();
        }

        bMijnKerken = rootView.findViewById(R.id.ki_button_mijnkerken);
        if (bMijnKerken != null) {
            // Loads the saved list once if it is not in memory; the label then shows the remove
            // text for a saved mountpoint and the add text otherwise.
            if (KoApplication.mijnKerken == null) {
                ((KoApplication) getActivity().getApplication()).refreshMijnKerken();
            }
            if (KoApplication.mijnKerken != null && KoApplication.mijnKerken.containsKey(currentMp)) {
                bMijnKerken.setText(R.string.button_mijn_kerken_min);
            } else {
                bMijnKerken.setText(R.string.button_mijn_kerken_plus);
            }

            // Toggles membership of the current mountpoint in mijnKerken and persists it; the
            // label is switched before the change is saved.
            bMijnKerken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (KoApplication.mijnKerken == null) {
                            ((KoApplication) getActivity().getApplication()).refreshMijnKerken();
                        }
                        // Removal also drops the mountpoint from mpSet and from the stored
                        // favourite, restarts the NotificationIntent service and confirms with the
                        // record's name.
                        if (KoApplication.mijnKerken != null && KoApplication.mijnKerken.containsKey(currentMp)) {
                            bMijnKerken.setText(R.string.button_mijn_kerken_plus);
                            KoApplication.mijnKerken.remove(currentMp);
                            ((KoApplication) getActivity().getApplication()).putMijnKerken();
                            if (KoApplication.mpSet.contains(currentMp)) {
                                KoApplication.mpSet.remove(currentMp);
                                KoApplication.KoSharedPrefs.setMyMountpoints(KoApplication.getAppContext(), KoApplication.mpSet);
                            }
                            // favKerk may be null here. Any other exception in this handler is
                            // swallowed and the remaining steps are skipped.
                            if (currentMp.equals(KoApplication.favKerk)) {
                                KoApplication.favKerk = "";
                                KoApplication.KoSharedPrefs.setFavKerk(KoApplication.getAppContext(), "");
                            }
                            Intent intent = new Intent(getContext(), NotificationIntent.class);
                            getContext().startService(intent);
                            if (currentKImsg != null)
                                KoStatics.showTitleAndMessageDialog(getActivity(), "", "'" + currentKImsg.naam + "' is succesvol verwijderd.", "Ok");
                        } else if( KoApplication.mijnKerken != null && KoApplication.currentChurch != null && KoApplication.currentChurch.id.contentEquals(currentMp)){
                            bMijnKerken.setText(R.string.button_mijn_kerken_min);
                            // A new KoXmlMessageKerken instance receives the copied fields, so
                            // mijnKerken holds its own object rather than currentChurch itself.
                            KoStatics.KoXmlMessageKerken koXmlMessageKerken = new KoStatics.KoXmlMessageKerken();
                            koXmlMessageKerken.audio_openbaar = KoApplication.currentChurch.audio_openbaar;
                            koXmlMessageKerken.video_openbaar = KoApplication.currentChurch.video_openbaar;
                            koXmlMessageKerken.id = KoApplication.currentChurch.id;
                            koXmlMessageKerken.key = KoApplication.currentChurch.key;
                            koXmlMessageKerken.strKey = KoApplication.currentChurch.strKey;
                            koXmlMessageKerken.type = KoApplication.currentChurch.type;
                            koXmlMessageKerken.messageInstance = KoApplication.currentChurch.messageInstance;
                            koXmlMessageKerken.kerknaam = KoApplication.currentChurch.kerknaam;
                            koXmlMessageKerken.plaats = KoApplication.currentChurch.plaats;

                            KoApplication.mijnKerken.put(currentMp, koXmlMessageKerken);
                            ((KoApplication) getActivity().getApplication()).putMijnKerken();
                            if (currentKImsg != null)
                                KoStatics.showTitleAndMessageDialog(getActivity(), "", "'" + currentKImsg.naam + "' is succesvol toegevoegd.", "Ok");
                        }
                        else{
                            // Reached when mijnKerken is still null after the refresh or
                            // currentChurch is null or belongs to another mountpoint.
                            KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Fout bij opslaan mijn kerken.", "Ok");
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }

        // Switches between the broadcast list and the detail panel; the label shows which view the
        // next press will bring up.
        final Button bki_info = rootView.findViewById(R.id.ki_button_info);
        bki_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listActive) {
                    bki_info.setText(R.string.button_ki_info_text2);
                    makeKiDetailframe();
                    if (kiTitlesFrame != null)
                        kiTitlesFrame.setVisibility(View.INVISIBLE);
                } else {
                    bki_info.setText(R.string.button_ki_info_text1);
                    scrollViewKiInfo.setVisibility(View.GONE);
                    // On small screens the list stays visible anyway, because the info frame is
                    // part of it, so only larger layouts restore the list.
                    if (!smallScreen)
                        listView.setVisibility(View.VISIBLE);
                    if (kiTitlesFrame != null)
                        kiTitlesFrame.setVisibility(View.VISIBLE);
                }
                // Flipped after the views change, so the branch above used the state from before
                // the press.
                listActive = !listActive;
            }
        });


        // Restores an open detail panel after the view is recreated; onDestroyView detached
        // kiTextLayout from the old scroll view so it can be added to the new one here.
        if (!listActive) {
            if (kiTextLayout != null && scrollViewKiInfo != null) {
                bki_info.setText(R.string.button_ki_info_text2);
                scrollViewKiInfo.addView(kiTextLayout);
                scrollViewKiInfo.setVisibility(View.VISIBLE);
                if (!smallScreen)
                    listView.setVisibility(View.GONE);
            }
        } else {
            bki_info.setText(R.string.button_ki_info_text1);
        }

        // Handles touch clicks as well as the clicks produced by the numeric key listener, which
        // passes the adapter index as the row id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long rowId) {

                // Header and footer rows come in with an id of -1; position 0 or 1 is taken as the
                // paging header, since an info header can occupy position 0, and any other
                // position as the footer.
                if (rowId < 0) {
                    if (position == 0 || position == 1) {
                        // On the first page the header means back, so the activity's back handling
                        // runs and nothing else changes.
                        if (listViewAdapter.numericListitemsPage == 1) {
                            getActivity().onBackPressed();
                            return;
                        }
                        // A true result from showPreviousPage labels the header as previous page
                        // and a false one as back; the footer is reattached because an earlier
                        // page always has a next one.
                        if (listViewAdapter.showPreviousPage())
                            setListViewHeader(2);
                        else
                            setListViewHeader(1);
                        if (paginatorFooterView != null)
                            setListViewFooter(false);
                    } else {
                        // After moving forward the header always offers the previous page; the
                        // footer is removed once showNextpage reports no further page.
                        setListViewHeader(2);
                        if (!listViewAdapter.showNextpage()) {
                            setListViewFooter(true);
                        } else {
                            setListViewFooter(false);
                        }
                    }
                    // Refreshes the rows so the adapter shows the items of the new page.
                    listViewAdapter.notifyDataSetChanged();
                    return;
                }

                // In plain touch mode a click toggles the row's detail section, and opening one
                // row closes the one opened before, so at most one stays open.
                if (!KoApplication.useDpad && !KoApplication.showNumeric) {
                    if (lastSelectedRowView != view) {
                        (view.findViewById(R.id.resultRowDetailLayout)).setVisibility(View.VISIBLE);
                        if (lastSelectedRowView != null) {
                            (lastSelectedRowView.findViewById(R.id.resultRowDetailLayout)).setVisibility(View.GONE);
                        }
                        lastSelectedRowViewExpanded = true;
                        lastSelectedRowView = view;
                    } else {
                        // A second click on the same row flips its section from open to closed or
                        // back, tracked by lastSelectedRowViewExpanded.
                        if (!lastSelectedRowViewExpanded) {
                            (view.findViewById(R.id.resultRowDetailLayout)).setVisibility(View.VISIBLE);
                        } else {
                            (view.findViewById(R.id.resultRowDetailLayout)).setVisibility(View.GONE);
                        }
                        lastSelectedRowViewExpanded = !lastSelectedRowViewExpanded;
                    }
                } else {
                    // In D-pad or numeric mode the row id is the adapter index used with getItem
                    // below.
                    int index = (int) rowId;
                    if (index > listViewAdapter.getdataSize())
                        return;
                    MiButton audio_button = view.findViewById(R.id.button_audio);
                    // A play button counts only when it exists in the row, has state_access set,
                    // is clickable and is visible; the popup offers only such buttons.
                    boolean bAudio_button = (audio_button != null && audio_button.state_access && audio_button.isClickable() && audio_button.getVisibility() == View.VISIBLE);
                    MiButton video_button = view.findViewById(R.id.button_video);
                    boolean bVideo_button = (video_button != null && video_button.state_access && video_button.isClickable() && video_button.getVisibility() == View.VISIBLE);
                    MiButton audio_download_button = view.findViewById(R.id.button_audio_download);
                    MiButton video_download_button = view.findViewById(R.id.button_video_download);

                    // With neither play button usable the click has no effect in this mode.
                    if (bAudio_button || bVideo_button) {

                        KoStatics.KoXmlMessageUitzending uitzending = (KoStatics.KoXmlMessageUitzending) listViewAdapter.getItem(index);
                        // Inflated without a parent because the view is handed to a dialog.
                        View popupView = mainInflater.inflate(R.layout.popup_view, null);
                        TextView textViewTitle = popupView.findViewById(R.id.dialoguePopupTitle);
                        final TextView dialoguegotoKI = popupView.findViewById(R.id.dialoguegotoKI);
                        final TextView dialoguegotoKI2 = popupView.findViewById(R.id.dialoguegotoKI2);
                        final TextView dialogueAudioPlayView = popupView.findViewById(R.id.dialogueAudioPlayView);
                        final TextView dialogueVideoPlayView = popupView.findViewById(R.id.dialogueVideoPlayView);

                        // A fresh map per popup; each key code maps to the entry that shows the
                        // same number.
                        popupNumericViewMap = new SparseArray<>();
                        textViewTitle.setText(uitzending.title);

                        // Numbering follows the usable buttons: with both, 1 and 2 play audio and
                        // video and 3 and 4 save them; with one, 1 plays and 2 saves; save entries
                        // are offered only when the broadcast is not live.
                        if (bAudio_button && bVideo_button) {
                            dialogueAudioPlayView.setText("1. Audio afspelen");
                            dialogueAudioPlayView.setVisibility(View.VISIBLE);
                            popupNumericViewMap.append(KeyEvent.KEYCODE_1, dialogueAudioPlayView);
                            dialogueVideoPlayView.setText("2. Video afspelen");
                            dialogueVideoPlayView.setVisibility(View.VISIBLE);
                            popupNumericViewMap.append(KeyEvent.KEYCODE_2, dialogueVideoPlayView);
                            if (!uitzending.live) {
                                dialoguegotoKI.setText("3. Audio uitzending opslaan");
                                dialoguegotoKI.setVisibility(View.VISIBLE);
                                popupNumericViewMap.append(KeyEvent.KEYCODE_3, dialoguegotoKI);
                                dialoguegotoKI2.setText("4. Video uitzending opslaan");
                                dialoguegotoKI2.setVisibility(View.VISIBLE);
                                popupNumericViewMap.append(KeyEvent.KEYCODE_4, dialoguegotoKI2);
                            } else {
                                dialoguegotoKI.setVisibility(View.GONE);
                                dialoguegotoKI2.setVisibility(View.GONE);
                            }
                        } else if (bAudio_button) {
                            dialogueAudioPlayView.setText("1. Audio afspelen");
                            dialogueAudioPlayView.setVisibility(View.VISIBLE);
                            dialogueVideoPlayView.setVisibility(View.GONE);
                            popupNumericViewMap.append(KeyEvent.KEYCODE_1, dialogueAudioPlayView);
                            if (!uitzending.live) {
                                dialoguegotoKI.setText("2. Audio uitzending opslaan");
                                dialoguegotoKI.setVisibility(View.VISIBLE);
                                dialoguegotoKI2.setVisibility(View.GONE);
                                popupNumericViewMap.append(KeyEvent.KEYCODE_2, dialoguegotoKI);
                            }
                        } else if (bVideo_button) {
                            dialogueAudioPlayView.setVisibility(View.GONE);
                            dialogueVideoPlayView.setText("1. Video afspelen");
                            dialogueVideoPlayView.setVisibility(View.VISIBLE);
                            popupNumericViewMap.append(KeyEvent.KEYCODE_1, dialogueVideoPlayView);
                            if (!uitzending.live) {
                                dialoguegotoKI.setVisibility(View.GONE);
                                dialoguegotoKI2.setText("2. Video uitzending opslaan");
                                dialoguegotoKI2.setVisibility(View.VISIBLE);
                                popupNumericViewMap.append(KeyEvent.KEYCODE_2, dialoguegotoKI2);
                            }
                        }

                        // Only the key-down of a digit present in the map clicks its entry and is
                        // consumed; key-ups and other keys return false so normal focus handling
                        // still works.
                        View.OnKeyListener myOnKeyListener = new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (popupNumericViewMap == null || popupNumericViewMap.size() <= 0)
                                    return false;
                                if (popupNumericViewMap.indexOfKey(keyCode) < 0)
                                    return false;
                                if (event.getAction() != KeyEvent.ACTION_DOWN)
                                    return false;
                                View actionView = popupNumericViewMap.get(keyCode);
                                if (actionView != null && actionView.isClickable())
                                    actionView.performClick();
                                return true;
                            }
                        };

                        // The same listener is set on every entry, so the digit keys work wherever
                        // focus sits inside the popup.
                        dialogueAudioPlayView.setOnKeyListener(myOnKeyListener);
                        // Focus goes to the first entry so that key events reach the listener as
                        // soon as the popup opens.
                        dialogueAudioPlayView.requestFocus();
                        // Each entry carries the row's matching button as its tag, and a click
                        // forwards to that button so the popup reuses the button's own click
                        // handling.
                        dialogueAudioPlayView.setTag(audio_button);
                        dialogueAudioPlayView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // alertFrame is assigned at the end of this handler, before any
                                // entry can be clicked; clearing the map makes later key presses
                                // return false.
                                alertFrame.dismiss();
                                popupNumericViewMap = null;
                                // Nothing is forwarded while KoApplication.currentChurch is null.
                                if (KoApplication.currentChurch == null)
                                    return;
                                MiButton audio_button = (MiButton) v.getTag();
                                if (audio_button == null || !audio_button.isClickable())
                                    return;
                                audio_button.performClick();
                            }
                        });

                        dialogueVideoPlayView.setOnKeyListener(myOnKeyListener);
                        dialogueVideoPlayView.setTag(video_button);
                        dialogueVideoPlayView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertFrame.dismiss();
                                popupNumericViewMap = null;
                                if (KoApplication.currentChurch == null)
                                    return;
                                MiButton video_button = (MiButton) v.getTag();
                                if (video_button == null || !video_button.isClickable())
                                    return;
                                video_button.performClick();
                            }
                        });

                        dialoguegotoKI.setOnKeyListener(myOnKeyListener);
                        dialoguegotoKI.setTag(audio_download_button);
                        dialoguegotoKI.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertFrame.dismiss();
                                popupNumericViewMap = null;
                                if (KoApplication.currentChurch == null)
                                    return;
                                MiButton audio_download_button = (MiButton) v.getTag();
                                if (audio_download_button == null || !audio_download_button.isClickable())
                                    return;
                                audio_download_button.performClick();
                            }
                        });

                        dialoguegotoKI2.setOnKeyListener(myOnKeyListener);
                        dialoguegotoKI2.setTag(video_download_button);
                        dialoguegotoKI2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertFrame.dismiss();
                                popupNumericViewMap = null;
                                if (KoApplication.currentChurch == null)
                                    return;
                                MiButton video_download_button = (MiButton) v.getTag();
                                if (video_download_button == null || !video_download_button.isClickable())
                                    return;
                                video_download_button.performClick();
                            }
                        });

                        // Kept in alertFrame so each entry can dismiss the dialog before
                        // forwarding its click.
                        alertFrame = KoStatics.showTitleAndViewDialog(getActivity(), "", popupView, "");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Shows the church info panel. The layout is built only once per fragment instance, on the
     * first call after the church data is there; later calls just reattach it if it is detached.
     */
    private void makeKiDetailframe() {
        // Small layouts keep the list visible next to the panel; larger layouts swap the list out.
        if (smallScreen)
            scrollViewKiInfo.setVisibility(View.VISIBLE);
        else {
            scrollViewKiInfo.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // With no record yet, the scroll view is shown empty and nothing is built, so a later call
        // can still do the one-time build.
        if (kiTextLayout == null && currentKImsg != null) {
            mInflater = (LayoutInflater) mFragment.getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the scroll view for layout parameters but attached only after all
            // three sections are filled.
            kiTextLayout = (LinearLayout) mInflater.inflate(R.layout.frag_ki_detail_base_layout, scrollViewKiInfo, false);

            if (currentKImsg != null && kiTextLayout != null) {
                // This local variable hides the field of the same name and is reused for the
                // website, paragraph and email sections in turn.
                LinearLayout kiFrame = kiTextLayout.findViewById(R.id.kiwebFrame);
                if (currentKImsg.websites != null && !currentKImsg.websites.isEmpty() && kiFrame != null) {

                    // Each website entry is cast to Webadres and becomes one row with its name and
                    // the address turned into a link.
                    for (Map.Entry<Integer, KoXmlMessage> item : currentKImsg.websites.entrySet()) {
                        KoStatics.KoXmlMessageKi.Webadres adres = (KoStatics.KoXmlMessageKi.Webadres) item.getValue();
                        LinearLayout linearLayoutAdres = (LinearLayout) mInflater.inflate(R.layout.frag_ki_detail_weblayout, kiFrame, false);
                        TextView webTextNaam = linearLayoutAdres.findViewById(R.id.webText);
                        TextView webTextUrl = linearLayoutAdres.findViewById(R.id.webUrl);

                        webTextNaam.setText(adres.naam);
                        webTextUrl.setText(adres.adres);
                        Linkify.addLinks(webTextUrl, Linkify.ALL);
                        kiFrame.addView(linearLayoutAdres);
                    }
                } else {
                    // The website section is hidden when the record has no websites.
                    kiFrame.setVisibility(View.GONE);
                }

                kiFrame = kiTextLayout.findViewById(R.id.kiparaFrame);
                if (currentKImsg.paragrafen != null && !currentKImsg.paragrafen.isEmpty()) {
                    for (KoStatics.KoXmlMessageKi.Paragraaf par : currentKImsg.paragrafen) {
                        TextView textView = (TextView) mInflater.inflate(R.layout.frag_ki_detail_parlayout, kiFrame, false);

                        // A paragraph becomes one text view: a bold heading, then alinea1, a blank
                        // line only when both alineas are present, then alinea2, each ending in a
                        // newline.
                        SpannableBuilder builder = new SpannableBuilder(getActivity());
                        boolean columnText = false;
                        if (par.kopje != null && !par.kopje.isEmpty()) {
                            builder.append((par.kopje + "\n"), Typeface.BOLD);
                            columnText = true;
                        }
                        if (par.alinea1 != null && !par.alinea1.isEmpty()) {
                            builder.append((par.alinea1 + "\n"), Typeface.NORMAL);
                            columnText = true;
                        }
                        // Example: heading "A", empty alinea1 and alinea2 "B" give "A\nB\n" with
                        // no blank line, because the separator needs a non-empty alinea1.
                        if (par.alinea2 != null && !par.alinea2.isEmpty()) {
                            if (par.alinea1 != null && !par.alinea1.isEmpty())
                                builder.append("\n", Typeface.NORMAL);
                            builder.append((par.alinea2 + "\n"), Typeface.NORMAL);
                            columnText = true;
                        }
                        // A paragraph whose three parts are all empty adds no view.
                        if (columnText) {
                            textView.setText(builder.toSpannableString());
                            kiFrame.addView(textView);
                        }
                    }
                } else if (kiFrame != null)
                    kiFrame.setVisibility(View.GONE);

                kiFrame = kiTextLayout.findViewById(R.id.kiemailFrame);
                // Each email entry becomes one row with name, function and the address turned into
                // a link; the section is hidden when there are none.
                if (currentKImsg.emails != null && !currentKImsg.emails.isEmpty()) {
                    for (KoStatics.KoXmlMessageKi.Emailadres adres : currentKImsg.emails) {
                        LinearLayout linearLayoutEmail = (LinearLayout) mInflater.inflate(R.layout.frag_ki_detail_emaillayout, kiFrame, false);
                        TextView emailTextNaam = linearLayoutEmail.findViewById(R.id.emailNaamText);
                        TextView emailTextFunctie = linearLayoutEmail.findViewById(R.id.emailFunctieText);
                        TextView emailTextAdres = linearLayoutEmail.findViewById(R.id.emailText);

                        emailTextNaam.setText(adres.naam);
                        emailTextFunctie.setText(adres.functie);
                        emailTextAdres.setText(adres.adres);
                        Linkify.addLinks(emailTextAdres, Linkify.ALL);
                        kiFrame.addView(linearLayoutEmail);
                    }
                } else if (kiFrame != null)
                    kiFrame.setVisibility(View.GONE);

                // Attached only after the sections are filled; mInflater is then cleared.
                scrollViewKiInfo.addView(kiTextLayout);
                mInflater = null;
            }
        } else if (kiTextLayout != null) {
            // The parent check is needed because addView throws when the view already has a
            // parent.
            if (kiTextLayout.getParent() == null && scrollViewKiInfo != null)
                scrollViewKiInfo.addView(kiTextLayout);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scrollViewKiInfo != null && kiTextLayout != null)
            scrollViewKiInfo.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the launch guard when the user returns, so the next play action can start an
        // activity again.
        nextActivityStarted = false;
    }

    /**
     * Fills image, activity title and address from currentKImsg; it does nothing while the record
     * is null.
     */
    public void setKiFrame() {
        if (currentKImsg != null) {
            // The image is fetched only when none is cached: the record's foto URL when present,
            // otherwise a default image path derived from baseUrl.
            if (imageViewBitmap == null) {
                if (currentKImsg.foto != null) {
                    DownloadImagesTask downloadImagesTask = new DownloadImagesTask();
                    downloadImagesTask.execute(currentKImsg.foto);
                    KoApplication.currentBitmapUrl = currentKImsg.foto;
                } else {
                    // The path is formed by replacing "xml/index.php" in baseUrl with
                    // "images/standaardkerkfoto.jpg", keeping the rest of the base.
                    String standaardImageUrl = KoApplication.baseUrl.replace("xml/index.php", "images/standaardkerkfoto.jpg");
                    DownloadImagesTask downloadImagesTask = new DownloadImagesTask();
                    downloadImagesTask.execute(standaardImageUrl);
                }
            } else if (imageView != null) {
                imageView.setImageBitmap(imageViewBitmap);
            }


            // The activity title becomes the record's name in the Abel font asset, spanned over
            // the whole string.
            if (currentKImsg.naam != null && !currentKImsg.naam.isEmpty()) {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");
                KoTypefaceSpan span = new KoTypefaceSpan("", font);
                SpannableString s = new SpannableString(currentKImsg.naam);
                s.setSpan(span, 0, s.length(), 0);
                getActivity().setTitle(s);
            }

            // The two address lines are written only when the layout contains both text views.
            if (kiText2 != null && kiText3 != null) {
                kiText2.setText(currentKImsg.straat + " " + currentKImsg.huisnummer);
                kiText3.setText(currentKImsg.postcode + " " + currentKImsg.plaats);
            }
        }
    }

    /**
     * Copies one broadcast file to the app's private KoDownloads directory while updating a
     * notification, the shared progress map and any registered updatable fragment; it takes the
     * URL and file name as its two parameters.
     */
    private class DownloadUitzendingTask extends AsyncTask<String, Integer, String> {

        /**
         * Returns the file name in every case so onPostExecute can clear the shared entries;
         * failure is marked by removing the downloads entry and deleting the file before
         * returning.
         */
        @Override
        protected String doInBackground(String... params) {
            final Context c = getContext();
            String urlToDownload = params[0];
            String filename = params[1];
            String result;
            URL url;
            URLConnection connection;
            int contentLength = 0;
            long total;
            int count;
            int percentage;
            int oldpercentage = 0;
            byte[] data = new byte[4096];
            // The same directory and name that downloadUitzending used, so this writes over the
            // empty placeholder file created there.
            File outputFile = new File(c.getDir("KoDownloads", Context.MODE_PRIVATE) + File.separator + filename);
            Intent notificationIntent = new Intent(c, KoDownloadsActivity.class);
            // Using the file name as the intent action keeps each download's pending intent
            // separate, because intent matching compares the action.
            notificationIntent.setAction(filename);
            PendingIntent intent = PendingIntent.getActivity(c, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String resultMessage = "Download voltooid";

            final NotificationManager mNotificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, "KO_CH_ID");
            mBuilder.setContentTitle("Downloaden")
                    .setContentText("0% voltooid")
                    .setSmallIcon(R.drawable.ic_stat_embleem)
                    .setContentIntent(intent);
            // Start a lengthy operation in a background thread
            try {
                url = new URL(urlToDownload);
                connection = url.openConnection();
                // Only connecting has a timeout here; -1 is published first so onProgressUpdate
                // shows the start toast.
                connection.setConnectTimeout(15000);
                publishProgress(-1);
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(outputFile);
                // The length reported by the server is the divisor for the percentage below.
                contentLength = connection.getContentLength();
                total = 0;
                // Downloads run side by side on the pool, so the map is made once and synchronized.
                synchronized (KiFrag.class) {
                    if (KoApplication.downloadProgress == null)
                        KoApplication.downloadProgress = Collections.synchronizedMap(new LinkedHashMap<>());
                }
                mBuilder.setProgress(100, 0, false);
                mNotificationManager.notify(filename, 0, mBuilder.build());
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                    total = total + count;
                    // Example: 1,048,576 bytes of 4,194,304 gives 25; the notification, the map
                    // and the UI are updated only when the whole percentage rises, so at most
                    // about 100 times however many 4096-byte chunks arrive.
                    percentage = (int) (((float) total / contentLength) * 100);
                    if (percentage > oldpercentage) {
                        oldpercentage = percentage;
                        mBuilder.setProgress(100, percentage, false);
                        mBuilder.setContentText(String.format("%d%% voltooid", percentage));
                        mNotificationManager.notify(filename, 0, mBuilder.build());
                        KoApplication.downloadProgress.put(filename, percentage);
                        publishProgress(percentage);
                    }
                    // Taking the file name out of downloadingUitzendingen elsewhere ends the loop
                    // after the current chunk and changes the final message to the stopped text.
                    if( !KoApplication.downloadingUitzendingen.containsKey(filename)){
                        resultMessage = "Download gestopt.";
                        break;
                    }
                }
                // Streams are nulled after closing so the finally block does not close them a
                // second time.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
                inputStream.close();
                inputStream = null;
                result = filename;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = "";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            } finally {
                // After a failure the streams are still open.
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignore) {
                }
            }
            // On failure the entry saved before the transfer is removed from downloads and the
            // partly written file is deleted.
            if (result == null || result.isEmpty()) {
                if( KoApplication.downloads != null)
                    KoApplication.downloads.remove(filename);
                if (outputFile.exists())
                    outputFile.delete();
                resultMessage = "Download mislukt";
            }
            // The same tag and id replace the progress notification with the final message, and a
            // zero progress setting takes the bar away.
            mNotificationManager.notify(filename, 0,
                    mBuilder.setContentText(resultMessage)
                            .setProgress(0, 0, false)
                            .build());
            return filename;
        }

        /**
         * A negative value is the start marker and also shows the toast; every update asks the
         * registered fragment to refresh.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0] < 0)
                Toast.makeText(getActivity(), "De download wordt gestart, een ogenblik geduld.", Toast.LENGTH_LONG).show();
            if (KoApplication.updatableFragment != null) {
                KoApplication.updatableFragment.updateUI();
            }
        }

        /**
         * Runs on the main thread after the transfer, ended or failed, and removes the file name
         * from both shared maps before the final refresh.
         */
        @Override
        protected void onPostExecute(String filename) {
            // downloadProgress stays null when the connection failed before the first byte.
            KoApplication.downloadingUitzendingen.remove(filename);
            if (KoApplication.downloadProgress != null)
                KoApplication.downloadProgress.remove(filename);
            if (KoApplication.updatableFragment != null) {
                KoApplication.updatableFragment.updateUI();
            }
        }
    }

    /**
     * Runs one web request through XmlParser and, on the main thread, either reports an error or
     * handles command 2 and getstreams command 11, starting the latter after the former.
     */
    private class DownloadXmlTask extends AsyncTask<KoStatics.WebRequest, Void, KoStatics.WebResponse> {
        @Override
        protected KoStatics.WebResponse doInBackground(KoStatics.WebRequest... params) {
            // A task started while another is running waits two seconds once; if the other has
            // still not finished it returns null, and onPostExecute then only hides the progress
            // frame.
            if (taskActive) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }

            if (taskActive)
                return null;

            taskActive = true;
            KoStatics.WebResponse webResponse;
            try {
                // The parser performs the request inside its constructor; any exception clears the
                // busy flag and yields null.
                XmlParser xmlParser = new XmlParser(params[0]);
                webResponse = xmlParser.webResponse;
            } catch (Exception e) {
                taskActive = false;
                return null;
            }
            return webResponse;
        }

        @Override
        protected void onPostExecute(KoStatics.WebResponse response) {
            // Cleared here on the main thread before the second request is started, so that
            // request does not find the flag still set.
            taskActive = false;
            try {
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Error 2 gives a connection message, 3 and 4 a result message, and any other
                // non-zero code the general message.
                if (response != null && response.error != 0 && getActivity() != null) {
                    String msg = "Fout bij ophalen resultaat server.";
                    switch (response.error) {
                        case 2:
                            msg = "Kan geen verbinding maken met kerkomroep server.";
                            break;
                        case 3:
                        case 4:
                            msg = "Fout bij ophalen resultaat van kerkomroep server.";
                            break;
                    }
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                } else if (response != null && response.resultSet != null && getActivity() != null) {
                    // The request stored in the response decides the branch, so each command is
                    // handled only when its own answer arrives.
                    if (response.webrequest.target == KoStatics.RequestType.webservice && response.webrequest.command == 2) {
                        Map<String, KoXmlMessage> resultList = response.resultSet;
                        // Only the entry under key "1" is used; without it the second request is
                        // never sent and the list stays empty.
                        if (resultList != null && !resultList.isEmpty() && resultList.containsKey("1")) {
                            currentKImsg = (KoStatics.KoXmlMessageKi) resultList.get("1");
                            setKiFrame();
                            Map<String, String> args = new HashMap<>();
                            args.put("id", currentMp);
                            KoStatics.WebRequest request = new KoStatics.WebRequest();
                            request.target = KoStatics.RequestType.getstreams;
                            request.command = 11;
                            request.arguments = args;
                            new DownloadXmlTask().execute(request);
                        }
                    } else if (response.webrequest.target == KoStatics.RequestType.getstreams && response.webrequest.command == 11) {
                        if (response.resultSet != null) {
                            final Map<String, KoXmlMessage> resultList = response.resultSet;

                            // A new adapter over the full result, with the fragment as its host;
                            // it replaces any earlier adapter.
                            listViewAdapter = new XmlAdapter(mFragment, resultList);
                            // An empty result still gets the adapter set so the list is shown
                            // empty along with a toast.
                            if (resultList.isEmpty()) {
                                Toast.makeText(getActivity(), "Geen uitzendingen gevonden.", Toast.LENGTH_LONG).show();
                                listView.setAdapter(listViewAdapter);
                            } else {
                                // Header and footer are attached before setAdapter, with the
                                // result size deciding whether a second page exists.
                                setupHeaderFooter(resultList.size());
                                listView.setAdapter(listViewAdapter);

                                if (KoApplication.showNumeric) {
                                    // Posted so it runs after the list has laid out its rows and
                                    // getLastVisiblePosition reflects what fits on screen.
                                    listView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: if the last visible position is 7,
                                            // lastItemIndex is 6. With more than 7 items and a
                                            // page size above 6, the page size drops to 5 so a
                                            // numbered page fits on screen.
                                            int lastItemIndex = listView.getLastVisiblePosition() - 1;
                                            if (listViewAdapter != null && lastItemIndex < listViewAdapter.showNumericListitemsPerPage && listViewAdapter.getdataSize() > lastItemIndex + 1) {
                                                listViewAdapter.showNumericListitemsPerPage = lastItemIndex - 1;
                                                listViewAdapter.notifyDataSetChanged();
                                            }
                                            if (KoApplication.useDpad || KoApplication.showNumeric) {
                                                listView.requestFocus();
                                                listView.setSelection(0);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one image on a background thread and shows it, falling back to a scaled default
     * portrait when nothing could be decoded.
     */
    public class DownloadImagesTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return download_Image(params[0]);
        }

        /**
         * A decoded image is cached on this fragment and in KoApplication.currentBitmap; nothing
         * is done when the view has no image view.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (imageView != null) {
                if (result != null) {
                    imageViewBitmap = result;
                    KoApplication.currentBitmap = result;
                    imageView.setImageBitmap(result);
                } else
                    imageView.setImageBitmap(KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultportrait, 100, 100));
            }
        }

        /**
         * Sends the app's user agent, decodes the response into a bitmap, and returns null when
         * the connection or read throws an IOException.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
                con.setRequestProperty("User-Agent", KoApplication.getUserAgent());// Setting header
                con.connect();
                InputStream is = con.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                is.close();
            } catch (IOException e) {
            }
            return bm;
        }
    }

    /**
     * Only in numeric mode: installs the digit key handler, attaches the header, and attaches the
     * footer when dataSize exceeds one page; a dataSize of 0 never adds the footer.
     */
    private void setupHeaderFooter(final int dataSize) {

        if (KoApplication.showNumeric) {
            View.OnKeyListener myOnKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    keyCode = event.getKeyCode();
                    if (listViewAdapter == null)
                        return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Digits 1 to 8 map to listPos 0 to 7 and child index listPos + 1 just
                        // below the header; example: page 3 with 5 per page and key 2 gives child
                        // 2 and adapter index 11.
                        int listPos = keyCode - KeyEvent.KEYCODE_1;
                        int rowId = listPos + 1;
                        int pageItemPos = ((listViewAdapter.numericListitemsPage - 1) * listViewAdapter.showNumericListitemsPerPage) + listPos;
                        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_8) {
                            View listItem = null;
                            if (pageItemPos <= listViewAdapter.getdataSize()) {
                                // The child is looked up among the currently visible rows; if it
                                // is not there nothing happens and the key is not consumed.
                                if (listView.getChildCount() > rowId)
                                    listItem = listView.getChildAt(rowId);
                                if (listItem != null)
                                    result = listView.performItemClick(listItem, rowId, pageItemPos);
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_0) {
                            // Key 0 clicks position 0 with id -1, which the item click handler
                            // reads as the paging header: back on page 1, otherwise previous page.
                            result = listView.performItemClick(null, 0, -1);
                        } else if (keyCode == KeyEvent.KEYCODE_9) {
                            // Key 9 gives rowId 9, a position above 1 with id -1, which the item
                            // click handler reads as the footer and moves to the next page.
                            result = listView.performItemClick(null, rowId, -1);
                        }
                    }
                    return result;
                }
            };
            listView.setOnKeyListener(myOnKeyListener);
            // The header always starts with the first-page label; the footer needs more items than
            // one page, so 12 items at 5 per page attach it.
            setListViewHeader(1);
            if (listViewAdapter != null && dataSize > listViewAdapter.showNumericListitemsPerPage)
                setListViewFooter(false);
        }
    }

    /**
     * Creates the paging header once from the result row layout and attaches it once; pagenr 1
     * shows the back label and any other value the previous-page label.
     */
    public void setListViewHeader(int pagenr) {
        if (KoApplication.showNumeric) {
            if (paginatorHeaderView == null) {
                paginatorHeaderView = mainInflater.inflate(R.layout.frag_result_row, listView, false);
                TextView textView = paginatorHeaderView.findViewById(R.id.resultRowText1);
                TextView textView2 = paginatorHeaderView.findViewById(R.id.resultRowText2);
                textView2.setVisibility(View.GONE);
                textView.setText("0. Terug");
                // The tag holds the label view and doubles as the check that the header was fully
                // built before it is attached.
                paginatorHeaderView.setTag(textView);
            }
            if (paginatorHeaderView != null && paginatorHeaderView.getTag() != null) {
                if (!paginatorHeaderViewActive) {
                    // Attached with data 1 and selectable, so it takes part in focus and clicks
                    // like a row.
                    listView.addHeaderView(paginatorHeaderView, 1, true);
                    paginatorHeaderViewActive = true;
                }
                if (pagenr == 1)
                    ((TextView) paginatorHeaderView.getTag()).setText("0. Terug");
                else
                    ((TextView) paginatorHeaderView.getTag()).setText("0. Vorige pagina");
            }
        }
    }

    /**
     * Attaches the next-page footer when remove is false and detaches it when true; the active
     * flag makes repeated calls with the same value do nothing.
     */
    public void setListViewFooter(boolean remove) {
        if (KoApplication.showNumeric) {
            if (paginatorFooterView == null) {
                paginatorFooterView = mainInflater.inflate(R.layout.frag_result_row, listView, false);
                TextView textView = paginatorFooterView.findViewById(R.id.resultRowText1);
                TextView textView2 = paginatorFooterView.findViewById(R.id.resultRowText2);
                textView2.setVisibility(View.GONE);
                textView.setText("9. Volgende pagina");
            }
            if (paginatorFooterView != null) {
                if (!remove && !paginatorFooterViewActive) {
                    listView.addFooterView(paginatorFooterView, 1, true);
                    paginatorFooterViewActive = true;
                } else if (remove && paginatorFooterViewActive) {
                    listView.removeFooterView(paginatorFooterView);
                    paginatorFooterViewActive = false;
                }
            }
        }
    }

    /**
     * Only broadcasts are handled, and only once the church info and mountpoint are known.
     */
    @Override
    public void OnButtonClicked(KoXmlMessage message, int buttonId) {
        // Only messages typed STREAMS are handled; the broadcast is copied into a new object
        // marked not live before any download is started.
        if (message.messageType == KoStatics.MessageTypes.STREAMS) {
            KoStatics.KoXmlMessageUitzending uitzending = (KoStatics.KoXmlMessageUitzending) message;
            if (currentMp == null || currentKImsg == null)
                return;
            // The copy is what gets stored in downloads, so the list's own item keeps its original
            // flags.
            KoStatics.KoXmlMessageUitzending downloadUitzending = new KoStatics.KoXmlMessageUitzending();
            downloadUitzending.id = uitzending.id;
            downloadUitzending.title = uitzending.title;
            downloadUitzending.description = uitzending.description;
            downloadUitzending.image_url = uitzending.image_url;
            downloadUitzending.tijdsduur = uitzending.tijdsduur;
            downloadUitzending.voorganger = uitzending.voorganger;
            downloadUitzending.thema = uitzending.thema;
            downloadUitzending.schriftlezing = uitzending.schriftlezing;
            downloadUitzending.samenvatting = uitzending.samenvatting;
            downloadUitzending.audio_download_url = uitzending.audio_download_url;
            downloadUitzending.video_download_url = uitzending.video_download_url;
            downloadUitzending.live = false;
            downloadUitzending.timeOfDay = uitzending.timeOfDay;
            // A download button needs a non-empty URL of its kind; the copy is then marked audio
            // or video only, which later picks the prefix of the file name.
            if (buttonId == R.id.button_audio_download) {

                if (downloadUitzending.audio_download_url != null && !downloadUitzending.audio_download_url.isEmpty()) {
                    downloadUitzending.audio = true;
                    downloadUitzending.video = false;
                    downloadUitzending(downloadUitzending.audio_download_url, downloadUitzending);
                } else {
                    Toast.makeText(getActivity(), "Uitzending kan niet gedownload worden.", Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.button_video_download) {
                if (downloadUitzending.video_download_url != null && !downloadUitzending.video_download_url.isEmpty()) {
                    downloadUitzending.audio = false;
                    downloadUitzending.video = true;
                    downloadUitzending(downloadUitzending.video_download_url, downloadUitzending);
                } else {
                    Toast.makeText(getActivity(), "Uitzending kan niet gedownload worden.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other button opens the player; the record and broadcast are handed over
                // through static KoApplication fields together with the mountpoint extra.
                KoApplication.koMessage = currentKImsg;
                KoApplication.koUitzending = uitzending;
                Intent intent = new Intent(getActivity(), KoPlayerActivity.class);
                intent.putExtra("mountpoint", currentMp);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Type 3 for live video via the video button, 5 for other live playback, 1 for
                // recorded video via the video button, and 2 for other recorded playback.
                if (uitzending.live) {
                    if (uitzending.video && buttonId == R.id.button_video) {
                        intent.putExtra("type", 3);
                    } else {
                        intent.putExtra("type", 5);
                    }

                } else {
                    if (buttonId == R.id.button_video && uitzending.video) {
                        intent.putExtra("type", 1);
                    } else {
                        intent.putExtra("type", 2);
                    }
                }
                // Goes through the guard so a double press does not start the player twice.
                startActivityOnce(intent);
            }
        }
    }

    /**
     * Builds the target file name, skips names that resolve outside KoDownloads or files that
     * already exist, saves the download record, then starts DownloadUitzendingTask on the thread
     * pool.
     */
    private void downloadUitzending(String url, KoStatics.KoXmlMessageUitzending downloadUitzending) {
        try {
            Uri uri = Uri.parse(url);
            // Example: a video with domain 3, mountpoint "abc" and a "file" query parameter of
            // "x.mp4" becomes "video-3-abc-x.mp4".
            String fname = String.format("%s-%d-%s-%s", (downloadUitzending.video ? "video" : "audio"), KoApplication.domain, currentMp, uri.getQueryParameter("file"));
            File downloadDir = getContext().getDir("KoDownloads", Context.MODE_PRIVATE);
            File file = new File(downloadDir + File.separator + fname);
            // The canonical path must stay inside the download directory, so a name that would
            // resolve elsewhere is refused with the cannot-download toast.
            if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                Toast.makeText(getActivity(), "Uitzending kan niet gedownload worden.", Toast.LENGTH_LONG).show();
                return;
            }
            // A running download also counts as done here, because its empty file is created
            // before the task starts.
            if (file.exists())
                Toast.makeText(getActivity(), "De uitzending is al gedownload.", Toast.LENGTH_LONG).show();
            else {
                // The record is saved to downloads before the transfer starts, as a download
                // and the absolute path of the file.
                downloadUitzending.naam = currentKImsg.naam;
                downloadUitzending.plaats = currentKImsg.plaats;
                downloadUitzending.downloaded_file = file.getAbsolutePath();
                downloadUitzending.messageType = KoStatics.MessageTypes.DOWNLOADS;
                // The stored downloads are loaded on first use before the new record is added and
                // written back.
                if (KoApplication.downloads == null)
                    ((KoApplication) getActivity().getApplication()).refreshDownloads();
                KoApplication.downloads.put(fname, downloadUitzending);
                ((KoApplication) getActivity().getApplication()).putDownloads();
                // Creating the empty file now makes a second press find the file and show the
                // already-downloaded toast instead of starting again.
                file.createNewFile();
                if (KoApplication.downloadingUitzendingen == null)
                    KoApplication.downloadingUitzendingen = Collections.synchronizedMap(new LinkedHashMap<>());
                // The task checks this map after each chunk, so the entry must be added before the
                // task starts or the loop would stop at once.
                KoApplication.downloadingUitzendingen.put(fname, downloadUitzending);
                DownloadUitzendingTask downloadUitzendingTask = new DownloadUitzendingTask();
                // The thread pool lets several downloads run side by side instead of queuing
                // behind other AsyncTasks on the default serial executor.
                downloadUitzendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fname);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the intent only if no launch has happened since the last onCreateView or onResume;
     * later calls are ignored.
     */
    private void startActivityOnce(Intent intent) {
        if (!nextActivityStarted) {
            nextActivityStarted = true;
            startActivity(intent);
        }
    }
}
