/*
 * Collects text pieces, each with a Typeface style, and turns them into one SpannableString with
 * one StyleSpan per piece. The append calls only record pieces. toSpannableString joins the
 * non-empty texts and then walks the same list again, laying the spans end to end in that order.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class SpannableBuilder {

    private Context context;
    private List<Holder> holderList;
    /**
     * Running offset, reset to 0 at each toSpannableString call, so the builder can be converted
     * more than once.
     */
    private int position = 0;

    public SpannableBuilder(final Context context) {
        this.context = context;
        holderList = new ArrayList<>();
    }

    public SpannableBuilder(final Context context, final String str, int style) {
        this(context);
        append(str, style);
    }

    public SpannableBuilder(final Context context, final int resId, int style) {
        this(context);
        append(resId, style);
    }

    public SpannableBuilder append(final String str, int style) {
        Holder h = new Holder(str, style);
        holderList.add(h);
        return this;
    }

    public SpannableBuilder append(final String str) {
        Holder h = new Holder(str, Typeface.NORMAL);
        holderList.add(h);
        return this;
    }

    public SpannableBuilder append(final int resId, int style) {
        append(context.getString(resId), style);
        return this;
    }

    public SpannableBuilder appendSpace() {
        append(" ", Typeface.NORMAL);
        return this;
    }

    public SpannableString toSpannableString() {

        StringBuilder sb = new StringBuilder();

        for (Holder h : holderList) {
            if (h.len > 0) sb.append(h.text);
        }

        SpannableString ss = new SpannableString(sb.toString());

        position = 0;

        // Example: "Ab" BOLD, then null, then "cde" NORMAL gives "Abcde" with spans 0–2 and 2–5.
        // Null and empty pieces add neither text nor span, which keeps the offsets in line with
        // the joined text.
        for (Holder h : holderList) {
            if (h.len > 0) {
                ss.setSpan(new StyleSpan(h.style), position, position + h.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                position += h.len;
            }
        }

        return ss;
    }

    private static class Holder {

        String text;
        int style;
        int len = 0;

        Holder(String t, int s) {

            this.text = t;
            this.style = s;

            // A null text leaves len at 0, which both passes treat as a piece to skip.
            if (text != null)
                len = text.length();
        }

    }

} //END OF SPANNABLEBUILDER
