/*
 * A list with a pull-to-refresh header and a load-more footer, driven entirely by touch events and
 * the footer hint's click. Pulling down at the top grows the header content through its layout
 * height, and releasing it past the threshold calls onRefresh. Pushing up at the bottom, or
 * tapping the hint, calls onLoadMore. mRefreshing and mLoading block repeat calls until the caller
 * calls stopRefresh, stopLoadMore or setPullLoadEnable. The footer is only added on the first
 * setAdapter call.
 */
package com.quamerio.ope.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerio.ope.R;

/**
 * ListView with a pull-to-refresh header row and a load-more footer row. The header is row 0, so
 * adapter rows start at position 1.
 */
public class XListView extends ListView {
    private View mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private View mFooterView;
    private TextView mFooterHint;
    private boolean mFooterAdded;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    /**
     * -1 means no previous position is known; it is set on DOWN and cleared by every action other
     * than DOWN and MOVE.
     */
    private float mLastY = -1;
    // Header height past which releasing the pull starts a refresh.
    private final int mRefreshHeight;
    private IXListViewListener mListener;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels, so on a screen with density 3 this is 180 px.
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
        mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        addHeaderView(header, null, false);
        mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint);
        mFooterHint.setVisibility(GONE);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Added here so that the footer follows the header on every API level.
        if (!mFooterAdded) {
            mFooterAdded = true;
            // The footer is added once, because mFooterAdded stops a second setAdapter from adding
            // it again.
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE hides the header's content but leaves its layout height to setHeaderHeight.
        mHeaderContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Also ends any load in progress, so a new load can start after the hint is shown again.
        mLoading = false;
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        // Collapsing the header and clearing the flag is what lets a new pull start a refresh.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterHint.setText("查看更多");
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText("最近更新：" + time);
    }

    private void startLoadMore() {
        // Each load calls onLoadMore at most once, however many footer taps or bottom pushes
        // follow, until the loading flag is cleared.
        if (!mEnablePullLoad || mLoading) {
            return;
        }
        mLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative heights are clamped to 0, so pushing up while the header is open shrinks it but
        // never below nothing.
        mHeaderContent.getLayoutParams().height = Math.max(height, 0);
        mHeaderContent.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no DOWN before it counts as no movement.
                float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header reacts when the list is at the top and either the finger moves down
                // or the header is already open, so pushing up closes it. For example, deltaY 40
                // grows the header by 20 px. Returning true keeps the list itself from scrolling.
                if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // Pulled down at the top: the header grows, at half the finger's speed.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / 2));
                    mHeaderHint.setText(getHeaderHeight() > mRefreshHeight ? "松开刷新数据" : "下拉刷新");
                    return true;
                }
                // getCount includes the header and footer rows, so this is true once the footer
                // row is on screen.
                if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    // Pushed up at the bottom.
                    startLoadMore();
                }
                break;
            default:
                mLastY = -1;
                // Any other action, such as up or cancel, ends the gesture. Past the threshold,
                // the header is held at mRefreshHeight while the refresh runs.
                if (mEnablePullRefresh && !mRefreshing && getHeaderHeight() > mRefreshHeight) {
                    mRefreshing = true;
                    setHeaderHeight(mRefreshHeight);
                    mHeaderHint.setText("正在刷新...");
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (!mRefreshing) {
                    // Below the threshold the header snaps shut; while a refresh is running it is
                    // left as it is.
                    setHeaderHeight(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
