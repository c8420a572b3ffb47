/*
 * Pairs a header row whose top padding follows the finger with a footer whose spinner and text
 * follow loading. Touches drive a small state machine, DONE to PULL_TO_REFRESH to
 * RELEASE_TO_REFRESH and, on release past the header's height, REFRESHING, which lasts until the
 * caller calls onRefreshComplete. Load more is gated by the loading flag, set in loadMore and
 * cleared only by onLoadMoreComplete, so each onLoadMore must be answered by that call.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.elvovel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down refresh header and a "load more" footer (the end root view).
 * The header is always the first row, so adapter positions are click positions minus one.
 * Pull to refresh is on once a refresh listener is set, until setCanRefresh(false); load more is
 * on once a load listener is set or setCanLoadMore(true). onLoadMore fires when the visible footer
 * is tapped or the list is scrolled to its end, once until onLoadMoreComplete.
 */
public class CustomListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    // The header moves one pixel for every RATIO pixels the finger moves.
    private static final int RATIO = 3;

    private View headView;
    private ImageView arrowImg;
    private ProgressBar headProgress;
    private TextView tipsText;
    private TextView lastUpdatedText;
    /**
     * Natural header height, measured once; both the hidden padding (-headHeight) and the release
     * threshold use it.
     */
    private int headHeight;

    private View endRootView;
    private ProgressBar endProgress;
    private TextView endText;

    private boolean canRefresh;
    private boolean canLoadMore;
    /**
     * True from loadMore until onLoadMoreComplete; it blocks repeated onLoadMore calls from taps
     * and scroll ends.
     */
    private boolean loading;
    private int state = DONE;
    /**
     * Whether the current gesture is tracked as a pull; it is set only while the first row is
     * visible.
     */
    private boolean recording;
    /**
     * Y where tracking began; the pull is measured from here, not from the down event, when
     * tracking starts mid-gesture.
     */
    private float startY;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        headView = inflater.inflate(R.layout.custom_listview_head, null);
        arrowImg = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        headProgress = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
        // Measured before it is attached so its height is known at once; a negative top padding of
        // that height pushes it fully above the list.
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -headHeight, 0, 0);
        // Not selectable, so the header is never a click target, yet it still takes position 0.
        addHeaderView(headView, null, false);

        // The footer sits in a wrapper so that hiding it leaves a zero-height row.
        endRootView = inflater.inflate(R.layout.custom_listview_footer_more, null);
        endProgress = (ProgressBar) endRootView.findViewById(R.id.pull_to_refresh_progress);
        endText = (TextView) endRootView.findViewById(R.id.load_more);
        endProgress.setVisibility(View.GONE);
        endText.setText(R.string.p2refresh_end_click_load_more);
        endRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(endRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Also not selectable; as the footer it is the last position, which the scroll check
        // depends on.
        addFooterView(footer, null, false);

        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and the footer, so this fires when scrolling stops
                // with the footer row on screen; loadMore still checks its own gates.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        // Setting a listener also enables the feature, and null disables it; call setCanRefresh
        // afterwards to override.
        canRefresh = listener != null;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        loadListener = listener;
        canLoadMore = listener != null;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void hideEndRootView(boolean hide) {
        endRootView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public boolean isEndRootViewVisible() {
        return endRootView.getVisibility() == View.VISIBLE;
    }

    public void onRefreshComplete() {
        state = DONE;
        // Stamps the completion time in the default locale and zone; updateHead then collapses the
        // header, because state is now DONE.
        lastUpdatedText.setText(getContext().getString(R.string.p2refresh_refresh_lasttime)
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        updateHead();
    }

    public void onLoadMoreComplete() {
        loading = false;
        endProgress.setVisibility(View.GONE);
        endText.setText(R.string.p2refresh_end_click_load_more);
    }

    private void loadMore() {
        // Four gates: enabled, listener set, no request in flight, footer visible; if any fails,
        // taps and scroll ends do nothing.
        if (canLoadMore && loadListener != null && !loading && isEndRootViewVisible()) {
            loading = true;
            endProgress.setVisibility(View.VISIBLE);
            endText.setText(R.string.p2refresh_doing_end_refresh);
            loadListener.onLoadMore();
        }
    }

    private void updateHead() {
        arrowImg.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
        headProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        arrowImg.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
        if (state == RELEASE_TO_REFRESH) {
            tipsText.setText(R.string.p2refresh_release_refresh);
        } else if (state == REFRESHING) {
            tipsText.setText(R.string.p2refresh_doing_head_refresh);
            // REFRESHING pins the header fully open at zero padding; PULL_TO_REFRESH keeps the
            // padding the touch handler set.
            headView.setPadding(0, 0, 0, 0);
        } else {
            tipsText.setText(R.string.p2refresh_pull_to_refresh);
            if (state == DONE) {
                headView.setPadding(0, -headHeight, 0, 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While refreshing, or when disabled, the list scrolls normally and the header is left as
        // it is.
        if (!canRefresh || state == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recording = getFirstVisiblePosition() == 0;
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull can start mid-gesture: if the list was scrolled down at ACTION_DOWN and
                // reaches the top while moving, tracking begins from the current Y.
                if (!recording && getFirstVisiblePosition() == 0) {
                    recording = true;
                    startY = ev.getY();
                }
                // Finger travel is divided by RATIO: a 240 px drag gives pull 80; with headHeight
                // 60 that passes the threshold, state becomes RELEASE_TO_REFRESH and the padding
                // is 80 - 60 = 20.
                int pull = (int) (ev.getY() - startY) / RATIO;
                // Once a pull is under way it keeps updating as the finger moves back up, so
                // returning to zero sets DONE and collapses the header.
                if (recording && (pull > 0 || state != DONE)) {
                    state = pull >= headHeight ? RELEASE_TO_REFRESH : (pull > 0 ? PULL_TO_REFRESH : DONE);
                    updateHead();
                    if (state != DONE) {
                        headView.setPadding(0, pull - headHeight, 0, 0);
                        // Consuming the move and holding position 0 keeps the list from scrolling
                        // while the header stretches.
                        setSelection(0);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recording = false;
                if (state == RELEASE_TO_REFRESH || state == PULL_TO_REFRESH) {
                    // A release short of the threshold only collapses the header; only a release
                    // past it starts a refresh.
                    state = state == RELEASE_TO_REFRESH ? REFRESHING : DONE;
                    updateHead();
                    if (state == REFRESHING && refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    // The list saw no moves of the pull; cancel so the release is not a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
