/*
 * Holds process-wide swipe state in static fields: the set of open rows, whether the list is
 * scrolling, and whether swiping is enabled. SwipeListLayout reads the flags and
 * SwipeStatusChangedListener maintains the set.
 */
package corp.csnet.nl.kerkomroep.helpers;

import java.util.HashSet;
import java.util.Set;

public class SwipeStatus {
    /**
     * Starts as an empty set; setOpenItems replaces it for all callers.
     */
    private static Set<SwipeListLayout> openItems = new HashSet<SwipeListLayout>();
    private static boolean isScrolling = false;
    private static boolean swipeEnabled = true;

    public static Set<SwipeListLayout> getOpenItems(){
        return openItems;
    }

    public static void setOpenItems(Set<SwipeListLayout> openItems){
        SwipeStatus.openItems = openItems;
    }

    public static void setIsScrolling(boolean isScrolling) { SwipeStatus.isScrolling = isScrolling; }

    public static boolean getIsScrolling() { return isScrolling; }

    public static void setSwipeEnabled(boolean swipeEnabled) { SwipeStatus.swipeEnabled = swipeEnabled; }

    public static boolean getSwipeEnabled() { return swipeEnabled; }

}
