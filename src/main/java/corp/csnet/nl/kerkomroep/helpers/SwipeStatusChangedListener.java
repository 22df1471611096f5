/*
 * Tracks which rows are open through the shared set in SwipeStatus. When its row opens, each row
 * already in the set is closed with setStatus(false) and removed, then this row is added; when its
 * row closes, it is removed.
 */
package corp.csnet.nl.kerkomroep.helpers;

import java.util.Set;

public class SwipeStatusChangedListener implements SwipeListLayout.OnSwipeStatusChangedListener {

    private SwipeListLayout swipeListLayout;

    public SwipeStatusChangedListener(SwipeListLayout swipeListLayout){
        this.swipeListLayout = swipeListLayout;
    }

    public void onStatusChanged(boolean isOpen) {
        Set<SwipeListLayout> openItems = SwipeStatus.getOpenItems();

        if(openItems != null) {
            if (isOpen) {

                if (openItems.size() > 0) {
                    for (SwipeListLayout item : openItems) {

                        // setStatus sets the row's flag before sliding, so this close does not
                        // call back into onStatusChanged.
                        item.setStatus(false);
                        openItems.remove(item);
                    }
                }

                openItems.add(swipeListLayout);
            } else {

                if (openItems.contains(swipeListLayout))
                    openItems.remove(swipeListLayout);

            }

            // Stores the set that was changed in place back into SwipeStatus.
            SwipeStatus.setOpenItems(openItems);
        }
    }

    public void onStartCloseAnimation() {

    }

    public void onStartOpenAnimation() {

    }
}
