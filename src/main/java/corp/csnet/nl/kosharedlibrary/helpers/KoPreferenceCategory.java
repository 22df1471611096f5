/*
 * Preference category header that, on every bind, sets the Abel-Regular asset font on its title
 * and sizes the title from the preferences_title_text_size dimension resource.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import corp.csnet.nl.kosharedlibrary.R;

public class KoPreferenceCategory extends PreferenceCategory {

    public KoPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KoPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KoPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");

        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTypeface(tf);
        // getDimension already returns pixels scaled for the screen, so the size is set with
        // COMPLEX_UNIT_PX; passing the same number as sp would scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.preferences_title_text_size));
    }

} //END OF KOPREFERENCECATEGORY
