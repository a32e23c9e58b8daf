// Stand-in for Syehunter's RecyclerViewManager library (not served): the refresh callbacks of a
// RefreshRecyclerView.
package space.sye.z.library.listener;

public interface OnBothRefreshListener {
    /** The list was pulled down: reload from the start. */
    void onPullDown();

    /** The last row came into view: load the next page. */
    void onLoadMore();
}
