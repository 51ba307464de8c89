/*
 * Stand-in for the FlipView library's se.emilsjolander.flipview.FlipView (the library isn't
 * served). A small working view: it shows its adapter's pages one at a time, and a fling
 * (up or left for the next page, down or right for the previous one) flips to the
 * neighbouring page. Only the members the app uses, and those needed to move between pages.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {
    private static final int FLIP_DURATION = 250;

    private ListAdapter adapter;
    private int currentPage = -1;
    private GestureDetector detector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = getPageCount();
            showPage(count == 0 ? -1 : Math.max(0, Math.min(currentPage, count - 1)), 0);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int step;
                if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                    step = velocityY < 0 ? 1 : -1;
                    // Leave a vertical fling to a page that can still scroll that way.
                    View page = getChildCount() > 0 ? getChildAt(0) : null;
                    if (page != null && page.canScrollVertically(step)) {
                        return false;
                    }
                } else {
                    step = velocityX < 0 ? 1 : -1;
                }
                int target = currentPage + step;
                if (target < 0 || target >= getPageCount()) {
                    return false;
                }
                smoothFlipTo(target);
                return true;
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showPage(getPageCount() > 0 ? 0 : -1, 0);
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void flipTo(int page) {
        checkPage(page);
        showPage(page, 0);
    }

    public void smoothFlipTo(int page) {
        checkPage(page);
        showPage(page, page == currentPage ? 0 : page > currentPage ? 1 : -1);
    }

    private void checkPage(int page) {
        if (page < 0 || page >= getPageCount()) {
            throw new IllegalArgumentException("That page does not exist");
        }
    }

    /** Shows page (or nothing for -1); direction 1/-1 slides the new page in from below/above. */
    private void showPage(int page, int direction) {
        removeAllViews();
        currentPage = page;
        if (page < 0) {
            return;
        }
        View view = adapter.getView(page, null, this);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (direction != 0 && getHeight() > 0) {
            view.setTranslationY(direction * getHeight() / 3f);
            view.setAlpha(0f);
            view.animate().translationY(0f).alpha(1f).setDuration(FLIP_DURATION).start();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event of the gesture once; a fling that flipped the page
        // cancels the gesture for the (new) page instead of handing it the release.
        if (detector.onTouchEvent(ev)) {
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
