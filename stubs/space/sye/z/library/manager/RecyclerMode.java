// Stand-in for Syehunter's RecyclerViewManager library (jitpack only, not served): which refresh
// gestures a RefreshRecyclerView offers.
package space.sye.z.library.manager;

public enum RecyclerMode {
    /** Neither pull-down refresh nor load-more. */
    NONE,
    /** Pull-down refresh and load-more. */
    BOTH,
    /** Pull-down refresh only. */
    TOP,
    /** Load-more only. */
    BOTTOM
}
