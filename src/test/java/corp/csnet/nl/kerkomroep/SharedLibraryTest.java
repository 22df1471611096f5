/*
 * Robolectric tests that start the app's activities and check what the shared-library helpers put
 * on screen: the typeface span over the main title and a button's font, the drawable state of
 * MiButton rows in search results, the bold and normal style spans of a church's info paragraph,
 * and the text size of a preference category title. Each test reads only the views its activity
 * built. The list tests first wait until the adapter is set, because the rows exist only after
 * that.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;
import corp.csnet.nl.kosharedlibrary.helpers.MiButton;
import corp.csnet.nl.kosharedlibrary.helpers.SpannableBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The shared library's calls as the app uses them. */
public class SharedLibraryTest extends AppTestBase {

    @Test
    public void titlesAndKoWidgetsUseTheAbelFont() throws Exception {
        KoMainActivity main = launch(null);
        // The font is loaded straight from the assets, so both the span and the button are
        // compared against the same face.
        Typeface abel = Typeface.createFromAsset(main.getAssets(), "fonts/Abel-Regular.ttf");
        Spanned title = (Spanned) main.getTitle();
        KoTypefaceSpan[] spans = title.getSpans(0, title.length(), KoTypefaceSpan.class);
        // Only the first span is checked, and it must run to the title's last character.
        assertEquals(title.length(), title.getSpanEnd(spans[0]));
        TextPaint paint = new TextPaint();
        // updateDrawState writes the span's typeface onto a fresh paint, so reading the paint back
        // shows which font the span applies.
        spans[0].updateDrawState(paint);
        // If the asset had fallen back to the default face, the next assertion would pass even for
        // a span that sets no font, so this check keeps that assertion meaningful.
        assertNotEquals(Typeface.DEFAULT, abel);
        assertEquals(abel, paint.getTypeface());
        assertEquals(abel, ((TextView) main.findViewById(R.id.button_menu_search)).getTypeface());      // KoButton
    }

    /**
     * Builds the row at that position with no view to recycle and takes index 0 of
     * getCompoundDrawables, the left drawable. The row counts as showing access when the
     * selector's current drawable is its third item, index 2.
     */
    private static boolean showsAccess(ListView list, int position) {
        MiButton audio = list.getAdapter().getView(position, null, list).findViewById(R.id.button_audio);
        StateListDrawable image = (StateListDrawable) audio.getCompoundDrawables()[0];
        return image.getCurrent() == image.getStateDrawable(2);      // the selector's state_access item
    }

    @Test
    public void miButtonShowsAccessOnlyWhereTheStreamMayBePlayed() throws Exception {
        // These extras choose the search, and the test expects exactly five rows from it.
        Intent online = new Intent().putExtra("commandType", 1).putExtra("searchType", 4);
        Activity results = Robolectric.buildActivity(KoSearchResultActivity.class, online).setup().get();
        ListView list = results.findViewById(R.id.searchResultList);
        // waitFor keeps polling until the adapter exists and holds five rows. It returns false if
        // that never happens, and the assertion then fails.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
        assertTrue(showsAccess(list, 0));       // Noorderkerk, public
        assertTrue(!showsAccess(list, 1));      // Bethelkerk, not public
    }

    @Test
    public void spannableBuilderSetsTheParagraphHeadingBold() throws Exception {
        Activity church = Robolectric.buildActivity(KoKiActivity.class, new Intent().putExtra("id", "00001")).setup().get();
        ListView broadcasts = church.findViewById(R.id.kiResultList);
        assertTrue(waitFor(() -> broadcasts.getAdapter() != null));
        // The paragraph is only put into kiparaFrame after the info button is clicked, so this
        // click has to come before the frame's first child is read.
        church.findViewById(R.id.ki_button_info).performClick();
        Spanned paragraph = (Spanned) ((TextView) ((ViewGroup) church.findViewById(R.id.kiparaFrame)).getChildAt(0)).getText();
        assertEquals("Welkom\nDe Noorderkerk is een wijkgemeente in het noorden van de stad.\n\nElke zondag om 10:00 uur is er een dienst.\n",
                paragraph.toString());
        StyleSpan[] styles = paragraph.getSpans(0, paragraph.length(), StyleSpan.class);
        // There are four style spans, but only the first two are checked: the bold heading and the
        // normal text after it.
        assertEquals(4, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        // "Welkom\n" is 7 characters long, so the bold span must end at offset 7 and not reach
        // into the body text.
        assertEquals("Welkom\n".length(), paragraph.getSpanEnd(styles[0]));
        assertEquals(Typeface.NORMAL, styles[1].getStyle());
        // the resource form takes that resource's text in that style
        Spanned name = new SpannableBuilder(church, R.string.app_name, Typeface.BOLD).toSpannableString();
        assertEquals("Kerkomroep", name.toString());
        assertEquals(Typeface.BOLD, name.getSpans(0, name.length(), StyleSpan.class)[0].getStyle());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void preferenceCategoryTitleHasItsDimensionOnce() throws Exception {
        Activity settings = Robolectric.buildActivity(KoPrefActivity.class).setup().get();
        PreferenceFragment frag = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("pref_res");
        ListView list = frag.getView().findViewById(android.R.id.list);
        // Position 0 of the preference list is the category row whose title is checked.
        TextView title = list.getAdapter().getView(0, null, list).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.prefs_cat_weergave), title.getText().toString());
        // getDimension returns pixels, the same unit as getTextSize, and the 0.01 tolerance
        // absorbs float rounding.
        assertEquals(settings.getResources().getDimension(R.dimen.preferences_title_text_size), title.getTextSize(), 0.01f);
    }
}
