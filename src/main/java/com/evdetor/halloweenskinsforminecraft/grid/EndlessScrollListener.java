package com.evdetor.halloweenskinsforminecraft.grid;

import android.widget.AbsListView;

import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter.SortOrder;

/**
 * An OnScrollListener that asks for more data through {@link #onLoadMore(int, int)}
 * when the list is scrolled close to its end.
 */

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items after the last load, one entry per sort order
    private int[] previousTotals = {0, 0, 0};
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // The page index restored when the list is reset
    private int savedPage = 0;
    /**
     * Picks the previousTotals slot, so getValue() must be 0 to 2. currentPage and loading are
     * shared by all orders.
     */
    private SortOrder sortOrder = SortOrder.NEWEST;

    /**
     * threshold is how many items may remain below the visible ones before the next page is
     * requested.
     */
    public EndlessScrollListener(int threshold) {
        visibleThreshold = threshold;
    }

    public void setSortOrder(SortOrder order) {
        sortOrder = order;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // If the total item count has dropped, assume the list is invalidated
        // and reset the page; an empty list also restarts loading
        if (totalItemCount < previousTotals[sortOrder.getValue()]) {
            this.currentPage = this.savedPage;
            previousTotals[sortOrder.getValue()] = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // grown, if so we conclude it has finished loading and update the
        // current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotals[sortOrder.getValue()])) {
            // loading starts true, so the first batch of items counts as page 1.
            loading = false;
            previousTotals[sortOrder.getValue()] = totalItemCount;
            currentPage++;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to
        // fetch the data.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    /**
     * Defines the process for actually loading more data based on page number
     */
    public abstract void onLoadMore(int page, int totalItemCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
