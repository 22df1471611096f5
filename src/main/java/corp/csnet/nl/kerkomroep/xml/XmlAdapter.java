/*
 * Binds a map of parsed messages (provinces, denominations, churches, broadcasts and downloads) to
 * list rows, with optional paging when KoApplication.showNumeric is set. The map's keys are copied
 * into mKeys at construction and by reloadData. Row lookups in getView and in the click listeners
 * go through that array, adding the page offset (numericListitemsPage - 1) *
 * showNumericListitemsPerPage when paging is on. getView picks one of two row layouts by message
 * type and caches the row's views in a ViewHolder or ViewHolderMi tag. It then fills texts, icons
 * and button states from the message and from shared KoApplication state such as allowed media
 * players, the favourite church and running downloads. Button clicks climb from the clicked view
 * to the enclosing ListView, turn the row back into a data index and hand the message to the
 * fragment, which must implement the matching listener interface.
 */
package corp.csnet.nl.kerkomroep.xml;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.helpers.SwipeListLayout;
import corp.csnet.nl.kerkomroep.helpers.SwipeStatus;
import corp.csnet.nl.kerkomroep.helpers.SwipeStatusChangedListener;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageKerken;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageMods;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageProvinces;
import corp.csnet.nl.kosharedlibrary.KoStatics.KoXmlMessageUitzending;
import corp.csnet.nl.kosharedlibrary.KoStatics.MessageTypes;
import corp.csnet.nl.kosharedlibrary.KoStatics.TimeOfDayType;
import corp.csnet.nl.kosharedlibrary.KoStatics.WebResponse;
import corp.csnet.nl.kosharedlibrary.helpers.MiButton;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.util.Map;

/**
 * One instance serves one fragment. That fragment's activity supplies the inflater, and the
 * fragment itself must implement the callback interfaces that the click listeners cast it to.
 */
public class XmlAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Host fragment, cast to OnButtonClickedListener or OnOptionsClickedListener on the first
     * click of each kind.
     */
    private Fragment fragment;
    /**
     * Activity of the fragment at construction time. The fragment must already be attached,
     * because getSystemService is called on this right away.
     */
    private FragmentActivity factivity;

    /**
     * Held by reference, not copied; keys added to the map later are only reachable after
     * reloadData rebuilds mKeys.
     */
    private Map<String, KoXmlMessage> data;
    /**
     * Snapshot of the map's keys in its iteration order. The array index is the global item index
     * that getView, getItemId and the click listeners resolve.
     */
    private String[] mKeys;
    /**
     * Each adapter's own, from its fragment's activity.
     */
    private LayoutInflater inflater = null;
    private boolean mediaItemAllowForMp;
    /**
     * Two ARGB background colours alternated by row position: even positions get the first, odd
     * positions the second.
     */
    private int[] colors = new int[] { 0xc8dad7d7, 0xfff5f5f5 };

    /**
     * Page size, used only when KoApplication.showNumeric is true and the map holds more items
     * than this.
     */
    public int showNumericListitemsPerPage = 8;
    /**
     * 1-based current page. With the default size, page n covers global indexes (n-1)*8 through
     * n*8-1.
     */
    public int numericListitemsPage = 1;

    /**
     * Holder of the row most recently bound, reassigned on every getView call; the binding code
     * reads these fields rather than locals.
     */
    ViewHolder holder;
    /**
     * Holder for the broadcast/download layout. It is not cleared when a plain row is bound, so
     * the numbering step at the end of getView checks the message type before choosing a holder.
     */
    ViewHolderMi holderMi;

    /**
     * Both callbacks start null and are filled from fragment on the first click that needs them.
     */
    OnButtonClickedListener mCallback;
    OnOptionsClickedListener mOptionsCallback;


    /**
     * Views looked up once when a row is inflated and stored as the row's tag, so recycled rows
     * skip findViewById. A field stays null if the layout has no view with that id.
     */
    static class ViewHolder {

        public ImageView img1;
        public ImageView img2;
        public TextView textrow1;
        public TextView textrow2;
        public TextView distanceText;
        public MiButton b1;
        public MiButton b2;
        public MiButton bStopDownload;
        public SwipeListLayout swipelayout;
        public String link;
        public TextView optionButton;
    }

    /**
     * Adds the detail texts, the time-of-day image and the download buttons of frag_result_row_mi.
     * The swipe layout, distance text, notify icons and options button inherited from ViewHolder
     * are never set on this holder.
     */
    static class ViewHolderMi extends ViewHolder {

        public RelativeLayout detailView;
        public TextView detailtext1;
        public TextView detailtext2;
        public TextView detailtext3;
        public TextView detailtext4;
        public ImageView imageView;
        public MiButton bDownloadAudio;
        public MiButton bDownloadVideo;
    }


    /**
     * data must be non-null, since its keys are snapshotted here.
     */
    public XmlAdapter(Fragment fragment, Map<String, KoXmlMessage> data){
        this.fragment = fragment;
        factivity = fragment.getActivity();
        this.data = data;
        mKeys = this.data.keySet().toArray(new String[this.data.size()]);

        inflater = (LayoutInflater) factivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Same setup as the two-argument constructor, additionally storing mediaItemAllowForMp.
     */
    public XmlAdapter(Fragment fragment, Map<String, KoXmlMessage> data, boolean mediaItemAllowForMp){
        this.mediaItemAllowForMp = mediaItemAllowForMp;
        this.fragment = fragment;
        factivity = fragment.getActivity();
        this.data = data;
        this.mKeys = this.data.keySet().toArray(new String[this.data.size()]);

        inflater = (LayoutInflater) factivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses the response's resultSet map directly as the data source.
     */
    public XmlAdapter(Fragment fragment, WebResponse response){
        this.fragment = fragment;
        factivity = fragment.getActivity();
        this.data = response.resultSet;
        this.mKeys = this.data.keySet().toArray(new String[this.data.size()]);

        inflater = (LayoutInflater) factivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * SHOW NEXT PAGE OF LIST VIEW
     * -> INCREASE PAGE PARAMETER
     * @return
     * true showNext succesfully
     * false failed
     */
    public boolean showNextpage(){

        // Advances only if the current page ends before the last item, then reports whether yet
        // another page follows. With 20 items and 8 per page: page 1 to 2 returns true (16 < 20);
        // page 2 to 3 returns false (24 >= 20); a further call stays on page 3 and returns false.
        if((this.numericListitemsPage * this.showNumericListitemsPerPage) < this.data.size()) {
            this.numericListitemsPage++;

            if((this.numericListitemsPage * this.showNumericListitemsPerPage) < this.data.size()) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * SHOW PREV PAGE OF LIST VIEW
     * -> DECREASE PAGE PARAMETER
     * @return
     * true showPrev succesfully
     * false failed
     */
    public boolean showPreviousPage(){

        // From page 3 this moves to 2 and returns true. From page 2 it moves to 1 and returns
        // false. On page 1 nothing changes and it returns false.
        if(this.numericListitemsPage > 1) {
            this.numericListitemsPage--;

            if(this.numericListitemsPage > 1) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * RETURN HOW MANY DATA WE HAVE
     * @return number of items
     */
    public int getdataSize(){
        // Total item count ignoring paging, unlike getCount; a null or empty map gives 0.
        if(this.data != null && !this.data.isEmpty()){
            return this.data.size();
        }else{
            return 0;
        }
    }

    /**
     * Must run after the map changes and before the list asks for rows again, or positions index a
     * stale key array. On a null or empty map the old snapshot stays, but getCount then returns 0,
     * so it is not read.
     */
    public void reloadData(){
        if(this.data != null && !this.data.isEmpty()){
            this.mKeys = this.data.keySet().toArray(new String[this.data.size()]);
        }
    }

    @Override
    public int getCount() {

        if(this.data != null && !this.data.isEmpty()){
            // With paging off, or with no more items than one page, every item is counted.
            if (KoApplication.showNumeric
                    && (this.data.size() > this.showNumericListitemsPerPage)){
                // Full pages report the page size and the last page reports the remainder.
                // Example: 20 items, 8 per page, page 3: 3*8=24 is not below 20, so 20-(2*8)=4
                // rows.
                if(this.numericListitemsPage * this.showNumericListitemsPerPage < this.data.size()){
                    return this.showNumericListitemsPerPage;
                } else {
                    return this.data.size() - ((this.numericListitemsPage - 1) * this.showNumericListitemsPerPage);
                }
            } else {
                return this.data.size();
            }
        }else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {

        return this.data.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {

        // With paging on, ids are global indexes: page 2, position 3, 8 per page gives 11.
        if(KoApplication.showNumeric){
            return (this.numericListitemsPage - 1) * this.showNumericListitemsPerPage + position;
        } else {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String key;
        // Turns the page-local position into a global index into mKeys: page 3, position 2, 8 per
        // page reads mKeys[18]. When paging is on but the data fits one page, the page stays 1 and
        // the offset is 0.
        if (KoApplication.showNumeric){
            key = mKeys[position + ((this.numericListitemsPage - 1) * this.showNumericListitemsPerPage)];
        } else {
            key = mKeys[position];
        }
        KoXmlMessage xmlData = this.data.get(key);
        // A recycled convertView must have been built for the same kind of message, because its
        // tag is cast to this branch's holder class.
        View vi = convertView;

        // Broadcasts and downloads use the frag_result_row_mi layout with a ViewHolderMi, and
        // every other type uses frag_result_row. Only a new row gets its holder built and its click
        // listeners attached; a recycled row reuses the holder from its tag.
        if (xmlData.messageType == MessageTypes.STREAMS
                || xmlData.messageType == MessageTypes.DOWNLOADS) {
            if (convertView == null) {
                // Inflated without a parent, so LayoutInflater does not apply the root element's
                // layout parameters from the XML.
                vi = inflater.inflate(R.layout.frag_result_row_mi, null);
                holderMi = new ViewHolderMi();
                holderMi.textrow1 = vi.findViewById(R.id.resultRowText1);
                holderMi.textrow2 = vi.findViewById(R.id.resultRowText2);
                holderMi.b1 = vi.findViewById(R.id.button_audio);
                holderMi.b2 = vi.findViewById(R.id.button_video);
                // Each button is optional in the layout. All of them share listItemButtonListener,
                // which passes the clicked view's id on to the fragment.
                if (holderMi.b1 != null) {
                    holderMi.b1.setOnClickListener(listItemButtonListener);
                }
                if (holderMi.b2 != null) {
                    holderMi.b2.setOnClickListener(listItemButtonListener);
                }

                holderMi.detailView = vi.findViewById(R.id.resultRowDetailLayout);
                holderMi.bDownloadAudio = vi.findViewById(R.id.button_audio_download);
                holderMi.bDownloadVideo = vi.findViewById(R.id.button_video_download);
                if (holderMi.bDownloadAudio != null) {
                    holderMi.bDownloadAudio.setOnClickListener(listItemButtonListener);
                }
                if (holderMi.bDownloadVideo != null) {
                    holderMi.bDownloadVideo.setOnClickListener(listItemButtonListener);
                }
                holderMi.bStopDownload = vi.findViewById(R.id.button_stop_download);
                if (holderMi.bStopDownload != null) {
                    holderMi.bStopDownload.setOnClickListener(listItemButtonListener);
                }

                holderMi.detailtext1 = vi.findViewById(R.id.resultRowDetailText1);
                holderMi.detailtext2 = vi.findViewById(R.id.resultRowDetailText2);
                holderMi.detailtext3 = vi.findViewById(R.id.resultRowDetailText3);
                holderMi.detailtext4 = vi.findViewById(R.id.resultRowDetailText4);

                holderMi.imageView = vi.findViewById(R.id.dienst_image);

                vi.setTag(holderMi);
            } else {
                holderMi = (ViewHolderMi) vi.getTag();
            }

        } else {
            if (convertView == null) {
                vi = inflater.inflate(R.layout.frag_result_row, null);
                holder = new ViewHolder();

                holder.swipelayout = vi.findViewById(R.id.swipelayout_main);
                if (holder.swipelayout != null) {
                    // Each new row's swipe layout gets its own SwipeStatusChangedListener built
                    // around that layout.
                    holder.swipelayout.setOnSwipeStatusChangedListener(new SwipeStatusChangedListener(holder.swipelayout));
                }

                holder.textrow1 = vi.findViewById(R.id.resultRowText1);
                holder.textrow2 = vi.findViewById(R.id.resultRowText2);
                holder.distanceText = vi.findViewById(R.id.distanceText);
                holder.b1 = vi.findViewById(R.id.button_audio);
                holder.b2 = vi.findViewById(R.id.button_video);
                holder.optionButton = vi.findViewById(R.id.option_button);

                if (holder.b1 != null) {
                    holder.b1.setOnClickListener(listItemButtonListener);
                }
                if (holder.b2 != null) {
                    holder.b2.setOnClickListener(listItemButtonListener);
                }
                if (holder.optionButton != null) {
                    // The options button has a separate listener, which reports the row's view and
                    // index instead of a button id.
                    holder.optionButton.setOnClickListener(optionsButtonListener);
                }

                holder.img1 = vi.findViewById(R.id.icon_notify);
                holder.img2 = vi.findViewById(R.id.icon_favkerk);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
        }

        // Colour follows the page-local position, so the first row on every page uses colors[0].
        vi.setBackgroundColor(colors[position % colors.length]);
        // Drawables are fetched for each bound row and given explicit bounds, because
        // setCompoundDrawables draws them at their current bounds, unlike
        // setCompoundDrawablesWithIntrinsicBounds. The media icons get 48x36, the lock 24x29 and
        // the unlock icon its minimum size.
        Drawable audio_img = ResourcesCompat.getDrawable(KoApplication.getAppContext().getResources(), R.drawable.audio_button_image, null);
        audio_img.setBounds(0, 0, 48, 36);
        Drawable video_img = ResourcesCompat.getDrawable(KoApplication.getAppContext().getResources(), R.drawable.video_button_image, null);
        video_img.setBounds(0, 0, 48, 36);
        Drawable ic_unlock = ResourcesCompat.getDrawable(KoApplication.getAppContext().getResources(), R.drawable.ic_unlock, null);
        ic_unlock.setBounds(0, 0, ic_unlock.getMinimumWidth(), ic_unlock.getMinimumHeight());
        Drawable ic_lock = ResourcesCompat.getDrawable(KoApplication.getAppContext().getResources(), R.drawable.ic_lock_blue, null);
        ic_lock.setBounds(0, 0, 24, 29);

        // Provinces and denominations turn swiping off, and churches turn it on. SwipeStatus is
        // static, so the last row bound decides for the whole list.
        if(xmlData.messageType == MessageTypes.PROVINCES){
            SwipeStatus.setSwipeEnabled(false);
            // The cast relies on messageType matching the concrete message class; the same holds
            // for each branch below.
            KoXmlMessageProvinces provincie = (KoXmlMessageProvinces)xmlData;

            holder.textrow1.setText(provincie.naam);

        } else if(xmlData.messageType == MessageTypes.MODS){
            SwipeStatus.setSwipeEnabled(false);
            KoXmlMessageMods mod = (KoXmlMessageMods)xmlData;

            holder.textrow1.setText(mod.naam);

        }else if(xmlData.messageType == MessageTypes.KERK){
            SwipeStatus.setSwipeEnabled(true);
            KoXmlMessageKerken kerk = (KoXmlMessageKerken)xmlData;

            if (holder.textrow1 != null) {
                // Churches show the place on the first line and the church name on the second.
                holder.textrow1.setText(kerk.plaats);
            }
            if (holder.textrow2 != null){
                holder.textrow2.setText(kerk.kerknaam);
            }

            // afstand must be non-null for churches. An empty distance hides distanceText, as
            // a recycled row may show another church's.
            if(holder.distanceText != null && !kerk.afstand.isEmpty()){
                holder.distanceText.setText(kerk.afstand);
                holder.distanceText.setVisibility(View.VISIBLE);
            } else if(holder.distanceText != null){
                holder.distanceText.setVisibility(View.GONE);
            }

            // The notify icon shows when the church id is in KoApplication.mpSet. Otherwise it is
            // set to GONE, so a recycled row does not keep another church's icon.
            if(KoApplication.mpSet != null && KoApplication.mpSet.contains(kerk.id)){
                if(holder.img1 != null){
                    holder.img1.setVisibility(View.VISIBLE);
                }
            }else{
                if(holder.img1 != null){
                    holder.img1.setVisibility(View.GONE);
                }
            }

            // The favourite icon shows when the id equals KoApplication.favKerk. Otherwise it
            // becomes INVISIBLE (keeping its space) if the notify icon is visible, and GONE if
            // not.
            if(KoApplication.favKerk != null && KoApplication.favKerk.equals(kerk.id)){
                if(holder.img2 != null){
                    holder.img2.setVisibility(View.VISIBLE);
                }
            }else{
                if(holder.img2 != null){

                    if(holder.img1 != null && holder.img1.getVisibility() == View.VISIBLE) {
                        holder.img2.setVisibility(View.INVISIBLE);
                    }else{
                        holder.img2.setVisibility(View.GONE);
                    }
                }
            }

            // Rows with neither audio nor video hide both buttons. Otherwise each button is
            // configured on its own.
            if(kerk.audio_aktief || kerk.video_aktief) {

                boolean mpAllowed = false;

                // mpAllowed is true when all are allowed, or when kerk.id matches an entry of
                // allowedMps.mp by content. A null id never matches.
                if (KoApplication.allowedMpsAll){
                    mpAllowed = true;
                } else if(KoApplication.allowedMps != null && KoApplication.allowedMps.mp != null &&
                        KoApplication.allowedMps.mp.size() > 0){

                    for(String s: KoApplication.allowedMps.mp){
                        if(kerk.id != null && s.contentEquals(kerk.id)){
                            mpAllowed = true;
                            break;
                        }
                    }
                }

                // Inactive audio makes its button INVISIBLE, keeping its slot, whereas inactive
                // video below makes its button GONE.
                if (!kerk.audio_aktief) {
                    holder.b1.setVisibility(View.INVISIBLE);
                } else {

                    // Non-public streams show a lock and deny access unless mpAllowed. When
                    // allowed, they show an unlock icon and set allow_mp on the message object
                    // itself, the same instance the click callback later receives from data.
                    if (!kerk.audio_openbaar) {//dedicated

                        if(!mpAllowed) {
                            holder.b1.state_access = false;
                            holder.b1.setCompoundDrawables(audio_img, null, ic_lock, null);
                        }else{
                            holder.b1.state_access = true;
                            holder.b1.setCompoundDrawables(audio_img, null, ic_unlock, null);
                            kerk.allow_mp = true;
                        }

                    } else {
                        // Public audio gets no lock icon and is always accessible; public video
                        // below is handled the same way.
                        holder.b1.setCompoundDrawables(audio_img, null, null, null);
                        holder.b1.state_access = true;
                    }
                    holder.b1.setVisibility(View.VISIBLE);
                }


                if (!kerk.video_aktief) {
                    holder.b2.setVisibility(View.GONE);
                } else {

                    if (!kerk.video_openbaar) {//dedicated
                        if(!mpAllowed) {
                            holder.b2.state_access = false;
                            holder.b2.setCompoundDrawables(video_img, null, ic_lock, null);
                        }else{
                            holder.b2.state_access = true;
                            holder.b2.setCompoundDrawables(video_img, null, ic_unlock, null);
                            kerk.allow_mp = true;
                        }
                    }else {
                        holder.b2.setCompoundDrawables(video_img, null, null, null);
                        holder.b2.state_access = true;
                    }
                    holder.b2.setVisibility(View.VISIBLE);
                }


                // The church layout must contain both buttons at this point, as only the no-media
                // branch null-checks them. The refresh recomputes drawable state after the icons
                // and state_access flags changed.
                holder.b1.refreshDrawableState();//refresh draw state
                holder.b2.refreshDrawableState();
            }else {

                if(holder.b1 != null){
                    holder.b1.setVisibility(View.GONE);
                }
                if(holder.b2 != null){
                    holder.b2.setVisibility(View.GONE);
                }
            }

        } else if(xmlData.messageType == MessageTypes.STREAMS) {
            KoXmlMessageUitzending uitzending = (KoXmlMessageUitzending)xmlData;

            holderMi.textrow1.setText(uitzending.title);
            holderMi.textrow2.setText(uitzending.description);


            // Live broadcasts show the live icon. Otherwise a time-of-day icon is chosen, and with
            // no timeOfDay the image keeps whatever it showed before.
            if(uitzending.live && holderMi.imageView != null){

                holderMi.imageView.setImageResource(R.drawable.ic_live);
            } else if (uitzending.timeOfDay != null && holderMi.imageView != null){

                if(uitzending.timeOfDay == TimeOfDayType.morning) {
                    holderMi.imageView.setImageResource(R.drawable.ic_morning);
                }else if(uitzending.timeOfDay == TimeOfDayType.afternoon){
                    holderMi.imageView.setImageResource(R.drawable.ic_afternoon);
                }else if(uitzending.timeOfDay == TimeOfDayType.evening){
                    holderMi.imageView.setImageResource(R.drawable.ic_evening);
                }
            }

            holderMi.detailtext1.setText(uitzending.voorganger);
            holderMi.detailtext2.setText(uitzending.thema);
            holderMi.detailtext3.setText(uitzending.schriftlezing);
            holderMi.detailtext4.setText(uitzending.samenvatting);

            if(uitzending.audio) {
                holderMi.b1.setVisibility(View.VISIBLE);
                holderMi.b1.setCompoundDrawables(audio_img, null, null, null);
                // Live broadcasts and items without a download URL get no download button (also
                // hidden again on a recycled row).
                if(!uitzending.live && uitzending.audio_download_url != null && !uitzending.audio_download_url.isEmpty()) {
                    holderMi.bDownloadAudio.setVisibility(View.VISIBLE);
                    holderMi.bDownloadAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_button_image, 0, 0, 0);
                } else {
                    holderMi.bDownloadAudio.setVisibility(View.GONE);
                }
                // Broadcast buttons are always granted access; there is no player check as for
                // churches.
                holderMi.b1.state_access = true;
                holderMi.bDownloadAudio.state_access = true;
            } else {
                // Without audio, both the play and download buttons become INVISIBLE, keeping
                // their places in the row.
                holderMi.b1.setVisibility(View.INVISIBLE);
                holderMi.bDownloadAudio.setVisibility(View.INVISIBLE);
            }
            if(uitzending.video){
                holderMi.b2.setVisibility(View.VISIBLE);
                holderMi.b2.setCompoundDrawables(video_img, null, null, null);
                if(!uitzending.live && uitzending.video_download_url != null && !uitzending.video_download_url.isEmpty()) {
                    holderMi.bDownloadVideo.setVisibility(View.VISIBLE);
                    holderMi.bDownloadVideo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_button_image, 0, 0, 0);
                } else {
                    holderMi.bDownloadVideo.setVisibility(View.GONE);
                }
                holderMi.b2.state_access = true;
                holderMi.bDownloadVideo.state_access = true;
            } else {
                holderMi.b2.setVisibility(View.INVISIBLE);
                holderMi.bDownloadVideo.setVisibility(View.INVISIBLE);
            }
            holderMi.b1.refreshDrawableState();//refresh draw state
            holderMi.b2.refreshDrawableState();
            holderMi.bDownloadAudio.refreshDrawableState();
            holderMi.bDownloadVideo.refreshDrawableState();
        } else if(xmlData.messageType == MessageTypes.DOWNLOADS) {
            KoXmlMessageUitzending uitzending = (KoXmlMessageUitzending)xmlData;

            // Download rows prefix the title with naam, e.g. "naam: title".
            holderMi.textrow1.setText(String.format("%s: %s", uitzending.naam, uitzending.title));
            holderMi.textrow2.setText(uitzending.description);

            if(uitzending.timeOfDay != null && holderMi.imageView != null){

                if(uitzending.timeOfDay == TimeOfDayType.morning) {
                    holderMi.imageView.setImageResource(R.drawable.ic_morning);
                }else if(uitzending.timeOfDay == TimeOfDayType.afternoon){
                    holderMi.imageView.setImageResource(R.drawable.ic_afternoon);
                }else if(uitzending.timeOfDay == TimeOfDayType.evening){
                    holderMi.imageView.setImageResource(R.drawable.ic_evening);
                }
            }

            holderMi.detailtext1.setText(uitzending.voorganger);
            holderMi.detailtext2.setText(uitzending.thema);
            holderMi.detailtext3.setText(uitzending.schriftlezing);
            holderMi.detailtext4.setText(uitzending.samenvatting);

            // The stop button starts hidden and is shown again only for a running download.
            holderMi.bStopDownload.setVisibility(View.GONE);
            String uitzendingKey = "";
            boolean downloading = false;
            // A download counts as running when any entry of KoApplication.downloadingUitzendingen
            // equals this message by equals. The loop does not stop early, so with several equal
            // entries the last key found is used for progress.
            if(KoApplication.downloadingUitzendingen != null && !KoApplication.downloadingUitzendingen.isEmpty()) {

                for(Map.Entry<String,KoXmlMessage> entry: KoApplication.downloadingUitzendingen.entrySet()){
                    KoXmlMessageUitzending xmluitzending = (KoXmlMessageUitzending)entry.getValue();
                    if(xmluitzending != null && xmluitzending.equals(uitzending)){
                        downloading = true;
                        uitzendingKey = entry.getKey();
                    }
                }
            }
            if(downloading) {
                // Progress is looked up by that key: a value of 42 yields "42% voltooid". Without
                // an entry the row shows the wordt_gedownload string instead.
                if(KoApplication.downloadProgress != null && KoApplication.downloadProgress.containsKey(uitzendingKey)){
                    int progress = KoApplication.downloadProgress.get(uitzendingKey);
                    holderMi.textrow2.setText(String.format("%d%% voltooid", progress));
                } else {
                    holderMi.textrow2.setText(R.string.wordt_gedownload);
                }
                // While downloading, the play buttons collapse to GONE and the download buttons
                // are INVISIBLE, leaving the stop button as the only action.
                holderMi.bStopDownload.setVisibility(View.VISIBLE);
                holderMi.b1.setVisibility(View.GONE);
                holderMi.b2.setVisibility(View.GONE);
                holderMi.bDownloadAudio.setVisibility(View.INVISIBLE);
                holderMi.bDownloadVideo.setVisibility(View.INVISIBLE);
            } else {
                // A finished download offers one medium, audio checked first. It shows that
                // medium's play button and its download button relabelled with
                // download_verwijderen, and hides the other medium's buttons.
                if (uitzending.audio) {
                    holderMi.b1.setVisibility(View.VISIBLE);
                    holderMi.b1.setCompoundDrawables(audio_img, null, null, null);
                    holderMi.bDownloadAudio.setText(R.string.download_verwijderen);
                    holderMi.bDownloadAudio.setVisibility(View.VISIBLE);
                    holderMi.b2.setVisibility(View.INVISIBLE);
                    holderMi.bDownloadVideo.setVisibility(View.INVISIBLE);
                    holderMi.b1.state_access = true;
                    holderMi.bDownloadAudio.state_access = true;
                } else if (uitzending.video) {
                    holderMi.b2.setVisibility(View.VISIBLE);
                    holderMi.b2.setCompoundDrawables(video_img, null, null, null);
                    holderMi.bDownloadVideo.setText(R.string.download_verwijderen);
                    holderMi.bDownloadVideo.setVisibility(View.VISIBLE);
                    holderMi.b1.setVisibility(View.INVISIBLE);
                    holderMi.bDownloadAudio.setVisibility(View.INVISIBLE);
                    holderMi.b2.state_access = true;
                    holderMi.bDownloadVideo.state_access = true;
                } else {
                    holderMi.b1.setVisibility(View.INVISIBLE);
                    holderMi.b2.setVisibility(View.INVISIBLE);
                    holderMi.bDownloadAudio.setVisibility(View.INVISIBLE);
                }
            }

            holderMi.b1.refreshDrawableState();//refresh draw state
            holderMi.b2.refreshDrawableState();
            holderMi.bDownloadAudio.refreshDrawableState();
            holderMi.bDownloadVideo.refreshDrawableState();
        }

        // Numbering prepends the page-local position plus one, so each page starts again at "1. ".
        // It reads back the text set earlier in this same call, so a recycled row gets the prefix
        // once, not repeatedly.
        if(KoApplication.showNumeric && xmlData.messageType != MessageTypes.STREAMS
                && xmlData.messageType != MessageTypes.DOWNLOADS && holder != null && holder.textrow1 != null) {
            String oldData = holder.textrow1.getText().toString();
            holder.textrow1.setText((position + 1) + ". " + oldData);
        } else if(KoApplication.showNumeric && (xmlData.messageType == MessageTypes.STREAMS
                || xmlData.messageType == MessageTypes.DOWNLOADS) && holderMi != null && holderMi.textrow1 != null) {
            String oldData = holderMi.textrow1.getText().toString();
            holderMi.textrow1.setText((position + 1) + ". " + oldData);
        }


        return vi;
    }

    /**
     * Resolves the row's global index the same way listItemButtonListener does, searching up to
     * the fourth ancestor. It then passes the clicked view, the message and that index to the
     * fragment.
     */
    View.OnClickListener optionsButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The cast happens once. A fragment not implementing the interface makes the first
            // click throw a ClassCastException whose message names the activity.
            if (mOptionsCallback == null) {
                try {
                    mOptionsCallback = (OnOptionsClickedListener) fragment;
                } catch (ClassCastException e) {
                    throw new ClassCastException(factivity.toString()
                            + " must implement OnOptionsClickedListener");
                }
            }

            // If none of the checked ancestors is a ListView, no callback is made.
            ListView lv = null;
            int pos = 0;

            // rek uit omhoog totdat je iets van een listview heb gevonden (of geen)
            if (v.getParent().getParent() instanceof ListView) {
                lv = (ListView) v.getParent().getParent();
            } else if (v.getParent().getParent().getParent() instanceof ListView) {
                lv = (ListView) v.getParent().getParent().getParent();
            } else if (v.getParent().getParent().getParent().getParent() instanceof ListView){
                lv = (ListView) v.getParent().getParent().getParent().getParent();
            }

            if (lv != null) {
                // get position in adapter data (zonder de andere listview data)
                pos = lv.getPositionForView(v) - lv.getHeaderViewsCount();

                // Adds the page offset to get a global index: list position 4 with one header on
                // page 2 (8 per page) gives 3 + 8 = 11.
                if (KoApplication.showNumeric){
                    pos += ((numericListitemsPage - 1) * showNumericListitemsPerPage);
                }

                if (mOptionsCallback != null) {
                    mOptionsCallback.OnOptionsClicked(v, data.get(mKeys[pos]), pos);
                }
            }
        }
    };

    /**
     * Shared by every play, download and stop button. It checks ancestors up to the fifth level,
     * one more than the options listener, and forwards the message with the clicked view's id so
     * the fragment can tell the buttons apart.
     */
    View.OnClickListener listItemButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (mCallback == null) {
                try {
                    mCallback = (OnButtonClickedListener) fragment;
                } catch (ClassCastException e) {
                    throw new ClassCastException(factivity.toString()
                            + " must implement OnButtonClickedListener");
                }
            }

            ListView lv = null;
            int pos = 0;

            // rek uit omhoog totdat je iets van een listview heb gevonden (of geen)
            if (v.getParent().getParent() instanceof ListView) {
                lv = (ListView) v.getParent().getParent();
            } else if (v.getParent().getParent().getParent() instanceof ListView) {
                lv = (ListView) v.getParent().getParent().getParent();
            } else if (v.getParent().getParent().getParent().getParent() instanceof ListView){
                lv = (ListView) v.getParent().getParent().getParent().getParent();
            } else if (v.getParent().getParent().getParent().getParent().getParent() instanceof ListView){
                lv = (ListView) v.getParent().getParent().getParent().getParent().getParent();
            }

            if (lv != null) {
                // get position in adapter data (zonder de andere listview data)
                pos = lv.getPositionForView(v) - lv.getHeaderViewsCount();

                // Same page offset as in the options listener, so pos matches the global index
                // used by getView.
                if (KoApplication.showNumeric){
                    pos += ((numericListitemsPage - 1) * showNumericListitemsPerPage);
                }

                // buttons: pos => mKeys[pos].. komt overeen, met listview waarde
                mCallback.OnButtonClicked(data.get(mKeys[pos]), v.getId());
            }

        }
    };

    // Callback - implemented by the hosting fragment
    public interface OnButtonClickedListener {
        /**
         * Receives the message of the clicked row and the id of the button view that was pressed.
         */
        void OnButtonClicked(KoXmlMessage xmlData, int buttonPressedId);
    }
    public interface OnOptionsClickedListener {
        /**
         * position is the global index into the adapter's key snapshot, page offset included.
         */
        void OnOptionsClicked(View view, KoXmlMessage xmlData, int position);
    }

}
