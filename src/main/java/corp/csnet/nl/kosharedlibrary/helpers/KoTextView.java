/*
 * Text view that loads the Abel-Regular font from the app's assets and sets it as its typeface in
 * every constructor. The font is set after super has applied XML attributes and styles, so any
 * typeface given there is replaced.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class KoTextView extends AppCompatTextView {

    public KoTextView(Context context) {
        super(context);
        setCustomFont(context);
    }

    public KoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public KoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }

    private void setCustomFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Abel-Regular.ttf");
        this.setTypeface(tf);
    }
} //END OF KOTEXTVIEW
