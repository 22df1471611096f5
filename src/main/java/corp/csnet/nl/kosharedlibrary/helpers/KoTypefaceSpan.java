package corp.csnet.nl.kosharedlibrary.helpers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class KoTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    /**
     * Create a TypefaceSpan from a family name.
     *
     * @param family The font family for this typeface.  Examples include
     *               "monospace", "serif", and "sans-serif".
     *
     * @param newType The typeface that is applied to the spanned text.
     */
    public KoTypefaceSpan(String family, Typeface newType) {
        super(family);
        this.newType = newType;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        setCustomTypeface(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        setCustomTypeface(paint, newType);
    }

    private void setCustomTypeface(Paint paint, Typeface newType) {
        paint.setTypeface(newType);
    }
}
