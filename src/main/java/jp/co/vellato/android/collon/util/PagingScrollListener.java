/*
 * Snaps a HorizontalScrollView to pages one view-width wide. On down, onTouch records the start
 * page. During moves it keeps recent scroll deltas. On up it picks the nearest page, shifts it by
 * one on a fast swipe, limits the jump to one page, scrolls there and reports the page to the
 * optional callback.
 */
package jp.co.vellato.android.collon.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import jp.co.vellato.android.extension.Logger;

/**
 * Scroll lister for HorizontalScrollView
 * move one page by one touch, 
 * speed over than constant, move one page more.
 * touch action down.move.up.
 */
public class PagingScrollListener implements View.OnTouchListener {
    private HorizontalScrollView mScrollView;
    private int mPrevX = 0;
    /**
     * Ring buffer holding the scroll change of the last five move events. It is written at
     * mRecordNum and zeroed on each up.
     */
    private int[] mRecordSpeed = {
            0, 0, 0, 0, 0
    };
    private int mRecordNum = 0;
    private int mPrevPageNum = 0;
    protected PagingScrollCallback mCallback = null;

    public interface PagingScrollCallback {
        public void movePage(HorizontalScrollView view, int page);
    }

    // Constructor
    public PagingScrollListener(HorizontalScrollView view) {
        mScrollView = view;
    }

    public PagingScrollListener(HorizontalScrollView view, PagingScrollCallback callback) {
        mScrollView = view;
        mCallback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Adding half the width before dividing rounds to the nearest page: width 480 and
            // scrollX 250 give (250+240)/480 = 1.
            mPrevPageNum = (mScrollView.getScrollX() + mScrollView.getWidth() / 2)
                    / mScrollView.getWidth();
            mPrevX = mScrollView.getScrollX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int x = mScrollView.getScrollX();
            mRecordSpeed[mRecordNum] = x - mPrevX;
            mRecordNum++;
            if (mRecordNum == mRecordSpeed.length) {
                mRecordNum = 0;
            }

            Logger.d("Speed:" + (x - mPrevX) + ", num = " + mRecordNum);
            mPrevX = x;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int pageNum = (mScrollView.getScrollX() + mScrollView.getWidth() / 2)
                    / mScrollView.getWidth();
            int currentX = mScrollView.getScrollX();
            // Starts from the change since the last move, so the final motion counts as well.
            int maxSpeed = currentX - mPrevX;
            int minSpeed = currentX - mPrevX;

            for (int i = 0; i < mRecordSpeed.length; i++) {
                if (mRecordSpeed[i] > maxSpeed) {
                    maxSpeed = mRecordSpeed[i];
                }
                if (mRecordSpeed[i] < minSpeed) {
                    minSpeed = mRecordSpeed[i];
                }
                mRecordSpeed[i] = 0;
            }

            Logger.d("maxSpeed:" + maxSpeed + ", minSpeed:" + minSpeed);

            // A delta above width/40 (12 px for width 480) moves one page forward, and an equally
            // large negative delta moves one page back.
            if (maxSpeed > mScrollView.getWidth() / 40) {
                pageNum++;
            } else if (minSpeed < -mScrollView.getWidth() / 40) {
                pageNum--;
            }

            /* Move one page by one touch */
            if (mPrevPageNum - pageNum > 1) {
                pageNum = mPrevPageNum - 1;
            } else if (mPrevPageNum - pageNum < -1) {
                pageNum = mPrevPageNum + 1;
            }

            mScrollView.smoothScrollTo(mScrollView.getWidth() * pageNum, 0);
            // Measures the next gesture from the snapped position.
            mPrevX = mScrollView.getWidth() * pageNum;

            if (mCallback != null) {
                mCallback.movePage(mScrollView, pageNum);
            }
            mPrevPageNum = pageNum;
            // Only up is consumed, which stops the view's own fling; down and move still reach the
            // view so it drags normally.
            return true;
        }
        return false;
    }
}
