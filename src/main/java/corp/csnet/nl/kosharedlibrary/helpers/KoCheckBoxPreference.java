/*
 * Checkbox preference that restyles its row each time the framework binds its view. The title and
 * summary get the Abel-Regular asset font, and the title also gets the ko_donkerblauw colour.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import corp.csnet.nl.kosharedlibrary.R;

public class KoCheckBoxPreference extends CheckBoxPreference {

    public KoCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KoCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KoCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // super must run first because it fills in the title and summary text, which the lines
        // below then restyle; calling it later would overwrite nothing but would bind onto
        // unstyled views.
        super.onBindView(view);

        // A new Typeface is created from the asset on every bind, not cached between rows.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");

        TextView title = view.findViewById(android.R.id.title);
        TextView summary = view.findViewById(android.R.id.summary);

        title.setTextColor(ContextCompat.getColor(getContext(), R.color.ko_donkerblauw));
        title.setTypeface(tf);
        summary.setTypeface(tf);
    }

} //END OF KOCHECKBOXPREFERENCE
