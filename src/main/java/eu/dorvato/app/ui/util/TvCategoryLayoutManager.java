/*
 * Vertical list layout for TV remote navigation that moves focus strictly one item at a time and
 * hands focus to neighbouring panes at the edges. onInterceptFocusSearch runs before the default
 * focus search, and onFocusSearchFailed runs after that search fails. When the next or previous
 * item is not laid out, both scroll it to a third of the height and focus it on a later message.
 * Deferred focus needs setRecyclerView, and edge hand-off needs the fallback views set through
 * their setters.
 */
package eu.dorvato.app.ui.util;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.data.util.AppPerformanceBenchmark;
import eu.dorvato.app.ui.main.CategoryAdapter;

public class TvCategoryLayoutManager extends LinearLayoutManager {

    private final Context mContext;

    private View topFallbackView;
    private View leftFallbackView;
    private View rightFallbackView;
    /**
     * Host list used only for posting deferred focus; while it is null, postFocusTarget and the
     * delayed retry in onFocusSearchFailed do nothing.
     */
    private RecyclerView recyclerView;
    private Runnable pendingFocusRunnable;

    public TvCategoryLayoutManager(Context context) {
        super(context);
        this.mContext = context;
        boolean isLowRam = AppPerformanceBenchmark.isLowRamDevice(context);
        setItemPrefetchEnabled(true);
        // The initial prefetch count applies when this list is nested inside another scrolling
        // RecyclerView and sets how many of its items are built ahead; low-RAM devices use 4
        // instead of 8.
        setInitialPrefetchItemCount(isLowRam ? 4 : 8);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Cancels any earlier queued request before posting a new one, so rapid key presses leave only
     * the latest target pending.
     */
    private void postFocusTarget(final int targetPos) {
        if (recyclerView == null) return;
        if (pendingFocusRunnable != null) {
            recyclerView.removeCallbacks(pendingFocusRunnable);
        }
        pendingFocusRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so that a later postFocusTarget does not try to remove a runnable
                // that is already running.
                pendingFocusRunnable = null;
                if (recyclerView == null || !recyclerView.isAttachedToWindow()) return;
                // While a layout pass is running, the runnable reposts itself and tries again on a
                // later message.
                if (recyclerView.isComputingLayout()) {
                    recyclerView.post(this);
                    return;
                }
                View targetView = findViewByPosition(targetPos);
                // If the target is still not laid out, the request is dropped; an item that
                // already holds focus is left alone.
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
            Log.e("TvCategoryLayoutManager", "Inconsistency in onLayoutChildren: " + e.getMessage());
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            int result = super.scrollVerticallyBy(dy, recycler, state);
            return result;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            Log.e("TvCategoryLayoutManager", "Inconsistency in scrollVerticallyBy: " + e.getMessage());
            return 0;
        }
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // Less extra layout space on low RAM devices
        int extra = AppPerformanceBenchmark.isLowRamDevice(mContext) ? 800 : 1400;
        // Index 0 is the extra space at the start and index 1 the extra space at the end, in
        // pixels; items laid out beyond the screen let findViewByPosition find a neighbour without
        // scrolling first.
        extraLayoutSpace[0] = extra;
        extraLayoutSpace[1] = extra;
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

        // Down only ever moves to position + 1; on the last item focus stays put, so it never
        // leaves the bottom of the list.
        if (direction == View.FOCUS_DOWN) {
            int last = itemCount - 1;
            if (position < last) {
                int targetPos = position + 1;
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }

                // Example: a 900 px tall list scrolls the target so its top sits 300 px below the
                // top edge; before the list is measured, when the height is 0, 100 px is used.
                int offset = getHeight() > 0 ? getHeight() / 3 : 100;
                scrollToPositionWithOffset(targetPos, offset);
                postFocusTarget(targetPos);
                // The target is only laid out by the layout pass that follows the scroll, so focus
                // stays here for now and postFocusTarget moves it afterwards.
                return focused;
            }
            return focused;
        } else if (direction == View.FOCUS_UP) {
            if (position > 0) {
                int targetPos = position - 1;
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }

                int offset = getHeight() > 0 ? getHeight() / 3 : 100;
                scrollToPositionWithOffset(targetPos, offset);
                postFocusTarget(targetPos);
                return focused;
            }
            // Up from position 0 goes to the top fallback view, and only while that view is
            // visible.
            if (topFallbackView != null && topFallbackView.getVisibility() == View.VISIBLE) {
                return topFallbackView;
            }
            return focused;
        } else if (direction == View.FOCUS_LEFT) {
            // Bridge Left: fallback to the left pane (category list)
            if (leftFallbackView instanceof RecyclerView) {
                RecyclerView leftRv = (RecyclerView) leftFallbackView;
                if (leftRv.getVisibility() == View.VISIBLE) {
                    // With a CategoryAdapter, focus goes to the left pane's selected row rather
                    // than the nearest row; a negative selected position falls through to the
                    // first-child fallback.
                    if (leftRv.getAdapter() instanceof CategoryAdapter) {
                        int selectedLeftPos = ((CategoryAdapter) leftRv.getAdapter()).getSelectedPosition();
                        if (selectedLeftPos >= 0 && leftRv.getLayoutManager() != null) {
                            View selectedChildLeft = leftRv.getLayoutManager().findViewByPosition(selectedLeftPos);
                            if (selectedChildLeft != null) {
                                return selectedChildLeft;
                            }
                            // The selected row is off-screen, so the left list scrolls to it and
                            // focuses it on the next message while focus stays here.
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
                    // Fallback normal action: return the first child in the left RecyclerView
                    return leftRv.getChildCount() > 0 ? leftRv.getChildAt(0) : focused;
                }
            } else if (leftFallbackView != null && leftFallbackView.getVisibility() == View.VISIBLE) {
                return leftFallbackView;
            }
            return focused;
        } else if (direction == View.FOCUS_RIGHT) {
            // Bridge Right: fallback to the right pane
            if (rightFallbackView instanceof RecyclerView) {
                // getChildAt(0) is the first attached child, which is not necessarily adapter
                // position 0.
                RecyclerView rightRv = (RecyclerView) rightFallbackView;
                if (rightRv.getVisibility() == View.VISIBLE) {
                    // First child in the right RecyclerView, or stay on the current view
                    return rightRv.getChildCount() > 0 ? rightRv.getChildAt(0) : focused;
                }
            } else if (rightFallbackView != null && rightFallbackView.getVisibility() == View.VISIBLE) {
                // A hidden or absent right pane falls through to the base search, instead of
                // pinning focus as the left branch does.
                return rightFallbackView;
            }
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
        if (position == RecyclerView.NO_POSITION) return null;

        int itemCount = getItemCount();

        if (direction == View.FOCUS_DOWN) {
            int last = itemCount - 1;
            if (position < last) {
                int targetPos = position + 1;
                // Uses the same third-of-height offset as onInterceptFocusSearch; the scroll only
                // requests a layout, so the lookup below succeeds only if the target was already
                // attached.
                scrollToPositionWithOffset(targetPos, getHeight() > 0 ? getHeight() / 3 : 100);
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }
                if (recyclerView != null) {
                    final int nextPos = targetPos;
                    // Retries focus one message later, after the requested layout may have run; if
                    // the target is still missing, nothing happens.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            View delayedTarget = findViewByPosition(nextPos);
                            if (delayedTarget != null) {
                                delayedTarget.requestFocus();
                            }
                        }
                    });
                }
                return focused;
            }
            return focused;
        } else if (direction == View.FOCUS_UP) {
            if (position > 0) {
                int targetPos = position - 1;
                scrollToPositionWithOffset(targetPos, getHeight() > 0 ? getHeight() / 3 : 100);
                View targetView = findViewByPosition(targetPos);
                if (targetView != null) {
                    return targetView;
                }
                if (recyclerView != null) {
                    final int prevPos = targetPos;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            View delayedTarget = findViewByPosition(prevPos);
                            if (delayedTarget != null) {
                                delayedTarget.requestFocus();
                            }
                        }
                    });
                }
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
     * The fallback setters take effect on the next key press; passing null switches off hand-off
     * at that edge.
     */
    public void setTopFallbackView(View view) {
        this.topFallbackView = view;
    }

    public void setLeftFallbackView(View view) {
        this.leftFallbackView = view;
    }

    public void setRightFallbackView(View view) {
        this.rightFallbackView = view;
    }
}
