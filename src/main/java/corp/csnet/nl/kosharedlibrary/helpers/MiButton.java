/*
 * Button with the Abel-Regular asset font that can add one custom drawable state,
 * R.attr.state_access, so a state-list drawable can give it a separate look. The flag is read when
 * the view rebuilds its drawable state.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import corp.csnet.nl.kosharedlibrary.R;

public class MiButton extends AppCompatButton {

    private static final int[] STATE_ACCESS = new int[] { R.attr.state_access };

    public MiButton(Context context) {
        super(context);
        setCustomFont(context);
    }

    public MiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public MiButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }

    /**
     * Setting this field alone does not redraw anything; refreshDrawableState must be called so
     * that onCreateDrawableState runs again and picks up the new value.
     */
    public boolean state_access = false;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1); //ROOM FOR THE EXTRA ACCESS STATE

        // When the flag is false, the slot reserved above stays unused and the array holds only
        // the states that super built.
        if (state_access)
            mergeDrawableStates(drawableState, STATE_ACCESS);

        return drawableState;
    }

    private void setCustomFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Abel-Regular.ttf");
        this.setTypeface(tf);
    }

} //END OF MIBUTTON
