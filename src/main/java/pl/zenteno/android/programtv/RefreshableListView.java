/*
 * Adds a pull-to-refresh header row to a ListView. ACTION_DOWN records where a pull starts, but
 * only while the first row is visible; ACTION_UP compares the distance travelled with 60 dp scaled
 * by density. Passing that distance sets refreshing, switches the header to the loading text and
 * calls the listener. refreshing stays true until the owner calls onRefreshComplete, and further
 * pulls do nothing meanwhile.
 */
package pl.zenteno.android.programtv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lista z naglowkiem "pociagnij, aby odswiezyc": pulling down from the top by more than
 * PULL_DISTANCE_DP calls OnRefreshListener.onRefresh once, until onRefreshComplete. The header is
 * the list's first row, so item positions count it.
 */
public class RefreshableListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshableListView listView);
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing = false;
    /**
     * -1 means no pull in progress; a start recorded from a touch inside the view is never
     * negative.
     */
    private float pullStartY = -1;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding);
        header.setText(R.string.refresh_pull);
        // Added with null data and not selectable, so tapping the header does nothing.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        // Until this is called after a refresh, every later pull is ignored.
        refreshing = false;
        header.setText(R.string.refresh_pull);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a pull counts only when it starts with the header in sight
                pullStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                float pulled = event.getY() - pullStartY;
                if (pullStartY >= 0 && !refreshing
                        && pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    header.setText(R.string.refresh_loading);
                    // With no listener set, the header still shows the loading text and refreshing
                    // stays true.
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                }
                pullStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                break;
        }
        // Every event still reaches ListView, so normal scrolling keeps working alongside the pull
        // detection.
        return super.onTouchEvent(event);
    }
}
