/*
 * Grid layout for TV remote navigation: up and down jump a whole row by the span count, left and
 * right move within a row, and the first column hands focus to a left pane. When the target cell
 * is not laid out, the focus hooks scroll toward it, and postFocusTarget focuses it later, waiting
 * out layout passes and scrolling. requestChildRectangleOnScreen places each focused cell a third
 * of the way down the free space. Deferred focus needs setRecyclerView, and edge hand-off needs
 * the fallback setters.
 */
package eu.dorvato.app.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.ui.main.CategoryAdapter;

public class TvGridLayoutManager extends GridLayoutManager {

    private View topFallbackView;
    private View leftFallbackView;
    private RecyclerView recyclerView;
    private Runnable pendingFocusRunnable;

    public TvGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        setItemPrefetchEnabled(true);
        // Prefetches two rows' worth of items, but at least 4: a span of 3 gives 6, and a span of
        // 1 gives 4.
        setInitialPrefetchItemCount(Math.max(4, spanCount * 2));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Only one deferred focus request is live at a time. A new target cancels the previous one,
     * and the runnable reposts itself while a layout pass is running or, with the target not yet
     * laid out, while the list is still scrolling.
     */
    private void postFocusTarget(final int targetPos) {
        if (recyclerView == null) return;
        if (pendingFocusRunnable != null) {
            recyclerView.removeCallbacks(pendingFocusRunnable);
        }
        pendingFocusRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared so that a newer postFocusTarget does not remove a runnable that is
                // already running; the scrolling branch below sets it back, so that retry stays
                // cancellable.
                pendingFocusRunnable = null;
                if (recyclerView == null || !recyclerView.isAttachedToWindow()) return;
                if (recyclerView.isComputingLayout()) {
                    recyclerView.post(this);
                    return;
                }
                View targetView = findViewByPosition(targetPos);
                // postOnAnimation ties each retry to the next frame; once scrolling is idle and
                // the target is still absent, the request is dropped without focusing anything.
                if (targetView == null && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    pendingFocusRunnable = this;
                    recyclerView.postOnAnimation(this);
                    return;
                }
                if (targetView != null && !targetView.hasFocus()) {
                    targetView.requestFocus();
                }
            }
        };
        recyclerView.post(pendingFocusRunnable);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            Log.e("TvGridLayoutManager", "Inconsistency in onLayoutChildren: " + e.getMessage());
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            int result = super.scrollVerticallyBy(dy, recycler, state);
            return result;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            Log.e("TvGridLayoutManager", "Inconsistency in scrollVerticallyBy: " + e.getMessage());
            return 0;
        }
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // 300 px are laid out beyond each end, far less than the category list uses, so only
        // nearby rows are built ahead.
        extraLayoutSpace[0] = 300;
        extraLayoutSpace[1] = 300;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        return requestChildRectangleOnScreen(parent, child, rect, immediate, false);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean unused) {
        // Scroll het item zodat het op een derde van de vrije ruimte vanaf de bovenkant staat
        int parentHeight = parent.getHeight();
        if (parentHeight <= 0) return false;

        int childTop = child.getTop();
        int childHeight = child.getBottom() - childTop;

        int targetY = Math.max(0, (parentHeight - childHeight) / 3);
        int dy = childTop - targetY;

        // An offset of 10 px or less leaves the list still and returns false, meaning no scroll
        // happened.
        if (Math.abs(dy) > 10) {
            if (immediate) {
                parent.scrollBy(0, dy);
            } else {
                parent.smoothScrollBy(0, dy);
            }
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onInterceptFocusSearch(@NonNull View focused, int direction) {
        if (focused == null) return null;

        View containingItem = findContainingItemView(focused);
        if (containingItem == null) return null;

        int position = getPosition(containingItem);
        if (position == RecyclerView.NO_POSITION) return null;

        int itemCount = getItemCount();
        int spanCount = getSpanCount();

        // With no items or no columns, the modulo arithmetic below would divide by zero, so the
        // default search decides.
        if (spanCount <= 0 || itemCount <= 0) return super.onInterceptFocusSearch(focused, direction);

        if (direction == View.FOCUS_DOWN) {
            // Example with 10 items and 4 columns: 5 goes to 9; 7 has no cell below, so it drops
            // to the last item, 9; from 9, nextPos stays 13, fails the bounds check, and focus
            // stays.
            int nextPos = position + spanCount;
            if (nextPos >= itemCount) {
                int last = itemCount - 1;
                if (position < last) {
                    nextPos = last;
                }
            }
            if (nextPos < itemCount && nextPos > position) {
                View targetView = findViewByPosition(nextPos);
                if (targetView != null) {
                    return targetView;
                }
                // scrollToPosition jumps without animation, and postFocusTarget tries again after
                // the layout that follows the jump.
                scrollToPosition(nextPos);
                postFocusTarget(nextPos);
            }
            return focused;
        } else if (direction == View.FOCUS_UP) {
            int prevPos = position - spanCount;
            if (prevPos >= 0) {
                View targetView = findViewByPosition(prevPos);
                if (targetView != null) {
                    return targetView;
                }
                if (recyclerView != null) {
                    // Up scrolls smoothly by half the list height, for example 500 px for a 1000
                    // px list, or 580 px before the list is measured. postFocusTarget keeps
                    // retrying frame by frame while that scroll moves and the target is absent.
                    int scrollOffset = getHeight() > 0 ? (getHeight() / 2) : 580;
                    recyclerView.smoothScrollBy(0, -scrollOffset);
                }
                postFocusTarget(prevPos);
                return focused;
            }
            if (topFallbackView != null && topFallbackView.getVisibility() == View.VISIBLE) {
                return topFallbackView;
            }
            return focused;
        } else if (direction == View.FOCUS_LEFT) {
            // The column is taken as position % spanCount, which matches the on-screen column only
            // when every item takes a single span.
            int col = position % spanCount;
            if (col > 0) {
                int targetPos = position - 1;
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }
                return super.onInterceptFocusSearch(focused, direction);
            } else {
                // Edge column: focus any fallback view if available
                if (leftFallbackView instanceof RecyclerView) {
                    RecyclerView leftRv = (RecyclerView) leftFallbackView;
                    if (leftRv.getVisibility() == View.VISIBLE) {
                        // Try to find the currently selected item in the left RecyclerView
                        if (leftRv.getAdapter() instanceof CategoryAdapter) {
                            int selectedLeftPos = ((CategoryAdapter) leftRv.getAdapter()).getSelectedPosition();
                            // A negative selected position or a missing layout manager falls
                            // through to the first-child fallback below.
                            if (selectedLeftPos >= 0 && leftRv.getLayoutManager() != null) {
                                View selectedChildLeft = leftRv.getLayoutManager().findViewByPosition(selectedLeftPos);
                                if (selectedChildLeft != null) {
                                    return selectedChildLeft;
                                }
                                // The selected row is off-screen, so the left list scrolls to it
                                // and focuses it on the next message while focus stays here.
                                leftRv.scrollToPosition(selectedLeftPos);
                                leftRv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (leftRv.getLayoutManager() != null) {
                                            View target = leftRv.getLayoutManager().findViewByPosition(selectedLeftPos);
                                            if (target != null) {
                                                target.requestFocus();
                                            }
                                        }
                                    }
                                });
                                return focused;
                            }
                        }
                        // Fallback standard action for left RecyclerView: return the first child
                        return leftRv.getChildCount() > 0 ? leftRv.getChildAt(0) : focused;
                    }
                } else if (leftFallbackView != null && leftFallbackView.getVisibility() == View.VISIBLE) {
                    return leftFallbackView;
                }
            }
            return null; // Leave it to the default focus search
        } else if (direction == View.FOCUS_RIGHT) {
            int col = position % spanCount;
            // Right stops at the last column or at the last item; this grid has no right-pane
            // hand-off.
            if (col < spanCount - 1 && position + 1 < itemCount) {
                int targetPos = position + 1;
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }
                return super.onInterceptFocusSearch(focused, direction);
            }
            return focused;
        }

        return super.onInterceptFocusSearch(focused, direction);
    }

    @Nullable
    @Override
    public View onFocusSearchFailed(@NonNull View focused, int direction, @NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        if (focused == null) return null;

        View containingItem = findContainingItemView(focused);
        if (containingItem == null) return null;

        int position = getPosition(containingItem);

        int itemCount = getItemCount();
        int spanCount = getSpanCount();

        if (spanCount <= 0 || itemCount <= 0) return null;

        if (direction == View.FOCUS_DOWN) {
            // Clamped to the last item: with 10 items and 4 columns, 8 goes to 9, while from 9
            // nextPos equals position and focus stays.
            int nextPos = Math.min(position + spanCount, itemCount - 1);
            if (nextPos > position) {
                scrollToPosition(nextPos);
                View targetView = findViewByPosition(nextPos);
                if (targetView != null) {
                    return targetView;
                }
                postFocusTarget(nextPos);
                return focused;
            }
            return focused;
        } else if (direction == View.FOCUS_UP) {
            int prevPos = position - spanCount;
            if (prevPos >= 0) {
                scrollToPosition(prevPos);
                View targetView = findViewByPosition(prevPos);
                if (targetView != null) {
                    return targetView;
                }
                postFocusTarget(prevPos);
                return focused;
            }
            if (topFallbackView != null && topFallbackView.getVisibility() == View.VISIBLE) {
                return topFallbackView;
            }
            return focused;
        }

        return null;
    }

    /**
     * Setting either fallback to null switches its hand-off off: from the top row focus then
     * stays, and from the first column the default search takes over.
     */
    public void setTopFallbackView(View view) {
        this.topFallbackView = view;
    }

    public void setLeftFallbackView(View view) {
        this.leftFallbackView = view;
    }
}
