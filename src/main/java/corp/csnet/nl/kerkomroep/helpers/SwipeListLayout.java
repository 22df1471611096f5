/*
 * Makes a list row that slides left to reveal a hidden option view. The layout expects two
 * inflated children: child 0 is the option view, which sits beyond the right edge, and child 1 is
 * the item view, which ViewDragHelper drags left by at most the option view's width. The option
 * view moves by the same amount. On release, velocity and offset decide whether the row settles
 * open or closed; a slow, short touch on a closed row is instead turned into an item click on the
 * enclosing ListView. The swipe-enabled and list-scrolling flags come from SwipeStatus, and each
 * open or close transition is reported to the optional listener.
 */
package corp.csnet.nl.kerkomroep.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.R;

public class SwipeListLayout extends FrameLayout {

    public final static String TAG = "SwipeListLayout";

    /**
     * Velocity threshold in pixels per second, as ViewDragHelper reports it; a release with xvel
     * below -200 counts as a leftward fling.
     */
    private static final float HORIZONTAL_VELOCITY = 200;

    /**
     * Horizontal pixels from the down point past which onTouchEvent marks the gesture as a drag,
     * which suppresses the tap-to-click path in onViewReleased.
     */
    private static final int HORIZONAL_DISTANCE = 30;

    // Menu part open or not
    private boolean mIsOpen = false;
    /**
     * State before the latest openSmooth or closeSmooth call, compared with the new state so the
     * listener hears only real changes.
     */
    private boolean prevIsOpen = false;

    /** The righthand part of our swipe layout which is hidden when closed */
    private View mOptionView;

    /** The main part of our swipe layout which is shown when closed */
    private View mItemView;

    /** Helper class from Google that handles the dragging */
    private ViewDragHelper mDragHelper;

    /** OnSwipeStatusListener that listen for view open or close **/
    private OnSwipeStatusChangedListener listener;
    /**
     * Set during ACTION_MOVE once the finger has moved more than 30 px sideways, and cleared after
     * the item view is released.
     */
    private boolean mIsDragging = false;
    /**
     * Recomputed at every ACTION_DOWN, so it holds for the whole gesture; both drag clamping and
     * release handling read it.
     */
    private boolean mCanSwipe = true;

    /**
     * Down position of the current gesture; ACTION_MOVE measures horizontal travel against downX.
     */
    private float downX;
    private float downY;

    /**
     * Cached from measured sizes in onSizeChanged and used by layout(); optionViewWidth is both
     * the drag limit and the open offset.
     */
    private int itemViewWidth;
    private int itemViewHeight;

    private int optionViewWidth;
    private int optionViewHeight;

    public SwipeListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends here, so mDragHelper always exists before touch, scroll or settle
        // code uses it.
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelperCallback());
    }

    public SwipeListLayout(Context context) {
        this(context, null);
    }

    public SwipeListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * OnSwipeStatusChangedListener interface
     */
    public interface OnSwipeStatusChangedListener {
        void onStatusChanged(boolean isOpen);

        void onStartOpenAnimation();

        void onStartCloseAnimation();
    }

    /**
     * Set the OnSwipeStatusListener
     *
     * @param listener
     */
    public void setOnSwipeStatusChangedListener(OnSwipeStatusChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Class extending ViewDragHelper.Callback
     */
    public class ViewDragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the item view can be grabbed; the option view moves only through
            // onViewPositionChanged.
            return child == mItemView;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Returning 0 pins the item at its closed position, so a drag has no effect while
            // swiping is off globally or for this row.
            if (!SwipeStatus.getSwipeEnabled() || !mCanSwipe) {
                return 0;
            }

            if (child != mItemView) {
                return 0;
            }

            // Positions right of 0 are clamped, so the row can only slide left.
            if (left > 0) {
                return 0;
            }

            // With optionViewWidth 120, a requested left of -150 becomes -120 and a left of -40
            // stays -40.
            return Math.max(left, -optionViewWidth);

        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A range above zero lets the helper treat horizontal movement as a drag of the item
            // view; with an option width of 0, no drag starts.
            return optionViewWidth;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (changedView == mItemView) {
                // Shifting the option view by the same dx keeps it against the item view's right
                // edge, so it is revealed as the item slides left.
                mOptionView.offsetLeftAndRight(dx);
            }

            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // With swiping off, a release acts as a tap: if the list is not scrolling, the row's
            // position is looked up in the ListView, which is either the parent or the
            // grandparent, and an item click is performed.
            if(!SwipeStatus.getSwipeEnabled() || !mCanSwipe) {
                if (releasedChild.getParent() instanceof ListView) {
                    ListView list = (ListView) releasedChild.getParent();

                    if (list != null && !SwipeStatus.getIsScrolling()) {
                        int touchPosition = list.getPositionForView(releasedChild);

                        // getChildAt takes an index among the visible rows; for example, position
                        // 12 with first visible position 10 gives child 2.
                        list.performItemClick(list.getChildAt(touchPosition - list.getFirstVisiblePosition()), touchPosition, list.getItemIdAtPosition(touchPosition));
                    }
                } else if (releasedChild.getParent().getParent() instanceof ListView) {
                    ListView list = (ListView) releasedChild.getParent().getParent();

                    if(list != null && !SwipeStatus.getIsScrolling()) {
                        int touchPosition = list.getPositionForView(releasedChild);

                        list.performItemClick(list.getChildAt(touchPosition - list.getFirstVisiblePosition()), touchPosition, list.getItemIdAtPosition(touchPosition));
                    }
                }

                // Returning here skips the open and close settling below.
                return;
            }

            if (releasedChild == mItemView) {
                Log.d("onViewReleased", String.format("ON VIEW RELEASED: xvel: %d, yvel: %d", (int)xvel, (int)yvel));
                boolean isScrolling = SwipeStatus.getIsScrolling();
                // A release with xvel from 0 down to just above -200 on a closed row, with no list
                // scroll and no drag past 30 px, is treated as a tap: the item settles back to 0
                // and a click is sent.
                if (xvel <= 0 && xvel > -HORIZONTAL_VELOCITY) {

                    if(!mIsOpen && !SwipeStatus.getIsScrolling() && !mIsDragging) {
                        mDragHelper.settleCapturedViewAt(0, 0);

                        ListView list;
                        if (releasedChild.getParent() instanceof ListView) {
                             list = (ListView) releasedChild.getParent();
                        } else if (releasedChild.getParent().getParent() instanceof ListView) {
                            list = (ListView) releasedChild.getParent().getParent();
                        } else
                            list = null;

                        if (list != null) {
                            int touchPosition = list.getPositionForView(releasedChild);

                            // This path builds a fresh row view from the adapter for the click,
                            // not the child that is on screen.
                            list.performItemClick(list.getAdapter().getView(touchPosition, null, null), touchPosition, list.getAdapter().getItemId(touchPosition));
                        }
                    }
                }

                // A leftward fling faster than 200 px/s, or an offset beyond half the option
                // width, toggles the state; anything else closes the row. With width 120 on a
                // closed row: left -70 with xvel 0 opens (70 > 60), left -40 with xvel -300 opens,
                // and left -40 with xvel -50 closes.
                if (xvel == 0 && Math.abs(mItemView.getLeft()) > optionViewWidth / (float) 2) {
                    if (mIsOpen) {
                        closeSmooth();
                    } else {
                        openSmooth();
                    }
                } else {
                    if (xvel < -HORIZONTAL_VELOCITY) {
                        if (mIsOpen) {
                            closeSmooth();
                        } else {
                            openSmooth();
                        }
                    } else {
                        if (Math.abs(mItemView.getLeft()) > optionViewWidth / (float) 2) {
                            if (mIsOpen) {
                                closeSmooth();
                            } else {
                                openSmooth();
                            }
                        } else {
                            closeSmooth();
                        }
                    }
                }
                // Clears the drag mark so the next gesture starts fresh.
                mIsDragging = false;
            }
        }
    };

    /**
     * Method sets boolean mIsOpen (opened or closed) trough public method
     */
    public void setStatus(boolean isOpened) {
        // mIsOpen is set before the slide, so openSmooth or closeSmooth sees no change in state
        // and does not call the listener; SwipeStatusChangedListener relies on this to close other
        // rows without callbacks.
        mIsOpen = isOpened;

        if (isOpened) {
            openSmooth();
        } else {
            closeSmooth();
        }
    }

    /**
     * Method to set SwipeListLayout to closed
     */
    private void closeSmooth() {
        // Saving the old state lets the listener check below fire only on an open-to-closed
        // change.
        prevIsOpen = mIsOpen;
        mIsOpen = false;
        // smoothSlideViewTo returns true while movement remains; the posted invalidate then drives
        // computeScroll frame by frame.
        if (mDragHelper.smoothSlideViewTo(mItemView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(SwipeListLayout.this);
        }

        if (listener != null && prevIsOpen) {
            listener.onStatusChanged(false);
        }
    }

    /**
     * Method to set SwipeListLayout to opened
     */
    private void openSmooth() {
        prevIsOpen = mIsOpen;
        mIsOpen = true;
        // The target -optionViewWidth exposes the whole option view.
        if (mDragHelper.smoothSlideViewTo(mItemView, -optionViewWidth, 0)) {
            ViewCompat.postInvalidateOnAnimation(SwipeListLayout.this);
        }

        // Reports only a closed-to-open change.
        if (listener != null && !prevIsOpen) {
            listener.onStatusChanged(true);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling(true) advances the slide by one step, and reposting each frame runs it
        // until it returns false.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Overridden method onInterceptTouchEvent which checks if user action is 'ACTION_CANCEL'.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {

            // On cancel, the helper drops any capture and this layout does not intercept.
            case MotionEvent.ACTION_CANCEL: {
                mDragHelper.cancel();
                return false;
            }
        }

        // Otherwise the helper decides whether to take the gesture from the children.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            // Nothing is done here for ACTION_UP; the helper's onViewReleased handles the release.
            case MotionEvent.ACTION_UP:
            {
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();

                // In numeric mode, a row whose resultRowText1 shows one of three fixed navigation
                // labels cannot swipe; every other case allows swiping.
                if(KoApplication.showNumeric) {
                    if (mItemView != null) {
                        TextView nest_main_header = mItemView.findViewById(R.id.resultRowText1);
                        if (nest_main_header != null) {
                            if (nest_main_header.getText().equals("0. Terug") || nest_main_header.getText().equals("0. Vorige pagina") ||
                                    nest_main_header.getText().equals("9. Volgende pagina"))
                                mCanSwipe = false;
                            else
                                mCanSwipe = true;
                        } else
                            mCanSwipe = true;
                    } else
                        mCanSwipe = true;
                } else
                    mCanSwipe = true;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only horizontal travel counts toward the drag mark.
                float diffX = Math.abs(event.getX() - downX);
                if (diffX > HORIZONAL_DISTANCE) {
                    mIsDragging = true;
                }
                break;
            }
        }

        // Every event, including those handled above, is passed to the helper; returning true
        // keeps the rest of the gesture coming here.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed: index 0 is the option view and index 1 is the item view, drawn on
        // top.
        mOptionView = getChildAt(0);
        mItemView = getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This needs both children to be set by onFinishInflate first.
        itemViewWidth = mItemView.getMeasuredWidth();
        itemViewHeight = mItemView.getMeasuredHeight();
        optionViewWidth = mOptionView.getMeasuredWidth();
        optionViewHeight = mOptionView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds passed in are ignored; children are placed from the cached sizes and the open
        // state.
        layout();
    }

    private void layout() {
        // With item width 400 and option width 120: when closed, the option view spans 400 to 520,
        // off screen; when open, the item spans -120 to 280 and the option spans 280 to 400,
        // matching the settled drag position.
        if (!mIsOpen) {
            mOptionView.layout(itemViewWidth, 0, itemViewWidth + optionViewWidth, itemViewHeight);
            mItemView.layout(0, 0, itemViewWidth, itemViewHeight);
        } else {
            mOptionView.layout(itemViewWidth - optionViewWidth, 0, itemViewWidth, itemViewHeight);
            mItemView.layout(-optionViewWidth, 0, itemViewWidth - optionViewWidth, itemViewHeight);
        }
    }
}
