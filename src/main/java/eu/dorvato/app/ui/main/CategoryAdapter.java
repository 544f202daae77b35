/*
 * Backs a RecyclerView list of categories for remote-control (DPAD) use, and keeps one selected
 * index that binding, the holder's input handlers and setSelectedPosition all read and write. Each
 * ViewHolder is its own click, long-click, key and focus listener, and hands those events to the
 * optional listeners the adapter holds. The confirm key is handled by hand: key down schedules a
 * long press after 550 ms, and key up performs the click unless the long press already fired. A
 * shared isKeyLongPressed flag makes sure the click that follows a long press is dropped.
 * setSelectedPosition restyles visible rows directly through the RecyclerView that is stored while
 * the adapter is attached.
 */
package eu.dorvato.app.ui.main;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.ThemeHelper;

import java.util.List;

public class CategoryAdapter
        extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    /**
     * Null after the no-argument constructor until setCategories is called; getItemCount then
     * reports 0, so onBindViewHolder never runs against a null list.
     */
    private List<Category> categories;
    /**
     * Starts at 0 even for an empty list and is not adjusted when the list changes, so every
     * reader must range-check it, as getSelectedCategory does.
     */
    private int selectedPosition = 0;
    private OnCategoryClickListener listener;
    private OnCategoryFocusListener focusListener;
    private OnCategoryLongClickListener longClickListener;
    private OnCategoryNavigationListener navListener;
    /**
     * Set only between attach and detach. While it is null, setSelectedPosition just stores the
     * index and the rows pick up the new styling on their next bind.
     */
    private RecyclerView attachedRecyclerView;

    public interface OnCategoryClickListener {
        void onCategoryClick(Category category, int position);
    }

    public interface OnCategoryFocusListener {
        void onCategoryFocus(Category category, int position);
    }

    public interface OnCategoryLongClickListener {
        /**
         * The return value reports whether the long press was consumed, and onLongClick passes it
         * back to the view system.
         */
        boolean onCategoryLongClick(Category category, int position);
    }

    /**
     * Interface voor DPAD-navigatie.
     */
    public interface OnCategoryNavigationListener {
        void onNavigateRight();
        void onNavigateLeft();
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public void setOnCategoryFocusListener(OnCategoryFocusListener listener) {
        this.focusListener = listener;
    }

    public void setOnCategoryLongClickListener(OnCategoryLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnCategoryNavigationListener(OnCategoryNavigationListener listener) {
        this.navListener = listener;
    }

    public CategoryAdapter(List<Category> categories,
                           OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
        // Stable ids let RecyclerView keep focus and holders across notifyDataSetChanged;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    public CategoryAdapter() {
        setHasStableIds(true);
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
        // Rebinds every row but leaves selectedPosition unchanged, so a shorter list can leave it
        // past the end.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only clears the reference when the RecyclerView being detached is the one stored, so a
        // detach from another RecyclerView does not drop the current one.
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null;
        }
    }

    /**
     * Stel de geselecteerde positie in en update de zichtbare rijen onmiddellijk.
     */
    public void setSelectedPosition(int position) {
        int prev = selectedPosition;
        // Returns before any restyling when the index is unchanged, so calling it repeatedly with
        // the same value costs nothing.
        if (prev == position) return;
        
        selectedPosition = position;
        
        // Als we een recyclerview hebben, update de VISUAL van de zichtbare items direct
        if (attachedRecyclerView != null) {
            // 1. Update positie die je VERLAAT (Unselect)
            RecyclerView.ViewHolder prevHolder = attachedRecyclerView.findViewHolderForAdapterPosition(prev);
            // findViewHolderForAdapterPosition gives no holder for rows that are not laid out;
            // those rows get their styling when they are next bound.
            if (prevHolder instanceof ViewHolder) {
                ViewHolder h = (ViewHolder) prevHolder;
                // A row that still has focus keeps its current look; its onFocusChange restyles it
                // as unselected once focus leaves.
                if (!h.itemView.hasFocus()) {
                    int accent = ThemeHelper.getAccentColor(h.itemView.getContext());
                    ThemeHelper.styleCategoryRow(h.rowLayout != null ? h.rowLayout : h.itemView,
                            false, false, accent, h.tvName, h.tvCount);
                }
            }
            
            // 2. Update positie waar je NAAR gaat (Select)
            RecyclerView.ViewHolder currHolder = attachedRecyclerView.findViewHolderForAdapterPosition(position);
            if (currHolder instanceof ViewHolder) {
                ViewHolder h = (ViewHolder) currHolder;
                // Behoud focus staat indien aanwezig
                int accent = ThemeHelper.getAccentColor(h.itemView.getContext());
                // The row's real focus state is passed through, so a focused row becomes
                // focused-and-selected rather than losing its focus look.
                ThemeHelper.styleCategoryRow(h.rowLayout != null ? h.rowLayout : h.itemView,
                        h.itemView.hasFocus(), true, accent, h.tvName, h.tvCount);
            }
        }
    }

    public Category getSelectedCategory() {
        // For example, with the default index 0 and an empty list, this returns null instead of
        // throwing.
        if (categories == null || selectedPosition < 0 || selectedPosition >= categories.size()) {
            return null;
        }
        return categories.get(selectedPosition);
    }

    @Override
    public long getItemId(int position) {
        // Without a valid entry or id, the position itself serves as the id.
        if (categories == null || position < 0 || position >= categories.size()) {
            return position;
        }
        Category category = categories.get(position);
        if (category == null || category.getId() == null) {
            return position;
        }
        // The id's hash code becomes the stable id, so the same category keeps its id when rows
        // are reordered.
        return category.getId().hashCode();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binding is only requested for positions below getItemCount, so the list is non-null
        // here. The entry itself is assumed to be non-null.
        Category category = categories.get(position);
        Context context = holder.itemView.getContext();

        String rawName = category.getName();
        // The clean-names setting is read on every bind, so a change to it shows only after the
        // rows are rebound.
        String displayName = CategoryFormatter.isCleanNamesEnabled(context)
                ? CategoryFormatter.formatCategoryName(rawName) : rawName;
        boolean isRecommended = CategoryFormatter.isCategoryPinnedRecommended(
                context, category.getType(), category.getId());

        holder.tvName.setText(displayName);
        // A count of zero or less hides the badge with GONE, so it takes up no space in the row.
        if (category.getChannelCount() > 0) {
            holder.tvCount.setText(String.valueOf(category.getChannelCount()));
            holder.tvCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvCount.setText("");
            holder.tvCount.setVisibility(View.GONE);
        }
        if (holder.llDivider != null) {
            boolean prevIsRecommended = false;
            // The divider marks the boundary where the pinned recommended block ends. For rows [R,
            // R, X], only row 2 shows it, and row 0 never does because it has no previous row.
            if (position > 0 && categories != null && position - 1 < categories.size()) {
                Category prevCat = categories.get(position - 1);
                prevIsRecommended = CategoryFormatter.isCategoryPinnedRecommended(
                        context, prevCat.getType(), prevCat.getId());
            }
            if (!isRecommended && prevIsRecommended) {
                holder.llDivider.setVisibility(View.VISIBLE);
            } else {
                holder.llDivider.setVisibility(View.GONE);
            }
        }

        // rowLayout is never null after the constructor, which falls back to itemView, so this
        // check is purely defensive.
        View uiTarget = holder.rowLayout != null ? holder.rowLayout : holder.itemView;

        // Selectiestatus voor de XML selector.
        uiTarget.setSelected(position == selectedPosition);
        // Both views are flagged so that selectors on either the row layout or the root item
        // react.
        holder.itemView.setSelected(position == selectedPosition);

        // Bind-time residue cleanup. ViewHolders are recycled;
        // a holder that previously hosted the focused row may be reused for
        // an unfocused row, so the focus animator must jump straight to the
        // matching idle scale instead of carrying the wrong value over.
        if (holder.itemView.hasFocus()) {
            // A focused holder jumps to its focus zoom. Any other holder drops to idle scale at
            // once, with no animation.
            FocusZoom.applyRow(uiTarget, true);
        } else {
            FocusZoom.resetImmediate(uiTarget);
        }

        // Styling via ThemeHelper.
        int defaultAccent = eu.dorvato.app.ui.util.ThemeHelper.getAccentColor(holder.itemView.getContext());
        // Applied last so the theme colours override whatever state the recycled holder carried
        // before.
        eu.dorvato.app.ui.util.ThemeHelper.styleCategoryRow(uiTarget,
                holder.itemView.hasFocus(), position == selectedPosition,
                defaultAccent, holder.tvName, holder.tvCount);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // =========================================================================
    // VIEW HOLDER
    // =========================================================================

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnLongClickListener,
            View.OnKeyListener,
            View.OnFocusChangeListener {

        TextView tvName;
        TextView tvCount;
        View rowLayout;
        View llDivider;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // May be null if the layout has no divider; onBindViewHolder checks for that.
            llDivider = itemView.findViewById(R.id.ll_category_divider);
            rowLayout = itemView.findViewById(R.id.ll_category_row);
            // The fallback guarantees a view to style and zoom even when the layout has no
            // separate row container.
            if (rowLayout == null) rowLayout = itemView;
            tvName = itemView.findViewById(R.id.tv_category_name);
            tvCount = itemView.findViewById(R.id.tv_category_count);

            // The same holder instance handles all four event types, so their shared state lives
            // in the fields below.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnKeyListener(this);
            itemView.setOnFocusChangeListener(this);
        }

        /**
         * The delayed long-press task posted on itemView; it is non-null only while a confirm key
         * is held and the task has not been cancelled.
         */
        private Runnable pendingLongPress = null;
        /**
         * Set as soon as a long press fires, whether by timer, key repeat, MENU/INFO or touch. It
         * is cleared by the next click or confirm-key release, which is then swallowed.
         */
        private boolean isKeyLongPressed = false;

        /**
         * Annuleert een wachtende long-press van de bevestigingstoets.
         */
        void cancelPendingLongPress() {
            if (pendingLongPress != null) {
                // The task is posted on the view passed to onKey, which is this itemView because
                // the key listener is registered only there.
                itemView.removeCallbacks(pendingLongPress);
                pendingLongPress = null;
            }
        }

        /**
         * Veilige categorie-ophaling. Retourneert null als de positie
         * ongeldig of out-of-range is.
         */
        private Category getCategoryAtCurrentPosition() {
            // Returns NO_POSITION while the holder is being removed or while an adapter update is
            // pending.
            int pos = getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || categories == null
                    || pos < 0 || pos >= categories.size()) {
                return null;
            }
            return categories.get(pos);
        }

        @Override
        public void onClick(View v) {
            // Klik negeren kort na het sluiten van een dialog of na een key-long-press.
            if (DialogHelper.isDismissedRecently() || isKeyLongPressed) {
                // The swallowed click also clears the flag, so only one click is dropped per long
                // press.
                isKeyLongPressed = false;
                return;
            }

            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Category category = getCategoryAtCurrentPosition();
            // Vorige selectie ongedaan maken
            setSelectedPosition(position);

            if (listener != null && category != null) {
                listener.onCategoryClick(category, selectedPosition);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Markeer de long-press zodat de volgende klik genegeerd wordt.
            isKeyLongPressed = true;

            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            Category category = getCategoryAtCurrentPosition();
            if (longClickListener != null && category != null) {
                return longClickListener.onCategoryLongClick(category, position);
            }
            return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // MENU- en INFO-toets openen direct de long-press actie.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
                // Only key down triggers the action. Key up for these keys is not consumed by this
                // branch.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onLongClick(v);
                    return true;
                }
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int position = getBindingAdapterPosition();
                // Returning false lets the framework handle the key normally.
                if (position == RecyclerView.NO_POSITION) return false;
                Category category = getCategoryAtCurrentPosition();

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // When no navigation listener is set, LEFT is not consumed here and drops
                    // through to the confirm-key check below.
                    if (navListener != null) {
                        navListener.onNavigateLeft();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Trigger selectie bij navigatie rechts indien gewenst
                    if (selectedPosition != position) {
                        setSelectedPosition(position);
                        if (listener != null && category != null) {
                            listener.onCategoryClick(category, selectedPosition);
                        }
                    }
                    if (navListener != null) {
                        navListener.onNavigateRight();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Consumes DOWN only on the last row, which keeps focus inside the list. With
                    // 10 rows, position 9 returns true, while position 3 returns false and
                    // RecyclerView moves focus down.
                    return position >= getItemCount() - 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Likewise, UP is consumed only on the first row.
                    return position <= 0;
                }
            }

            if (KeyUtils.isConfirmKey(keyCode)) {
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    // Event consumeren kort na het sluiten van een dialog,
                    // zodat de onClickListener niet afvuurt.
                    if (DialogHelper.isDismissedRecently()) {
                        // Consuming the down event stops the framework's own confirm-key click
                        // from firing just after a dialog closes.
                        return true;
                    }
                    // Long-press na 550 ms; een eerdere wachtende long-press
                    // wordt eerst geannuleerd.
                    if (event.getRepeatCount() == 0) {
                        cancelPendingLongPress();
                        isKeyLongPressed = false;
                        final View v2 = v;
                        pendingLongPress = new Runnable() {
                            @Override public void run() {
                                // The flag is set before onLongClick runs, so the coming key
                                // release is swallowed even if the handler throws.
                                isKeyLongPressed = true; // Flag eerst zetten
                                try { v2.performHapticFeedback(
                                        android.view.HapticFeedbackConstants.LONG_PRESS); }
                                catch (Throwable ignored) { }
                                try {
                                    onLongClick(v2);
                                } catch (Throwable t) {
                                    android.util.Log.e("CategoryAdapter",
                                            "Error in onLongClick", t);
                                }
                            }
                        };
                        v.postDelayed(pendingLongPress, 550L);
                    } else if (event.getRepeatCount() >= 1 || event.isLongPress()) {
                        // A key repeat that arrives before the timer fires triggers the long press
                        // at once. cancelPendingLongPress clears the task, so later repeats do
                        // nothing and the press fires only once.
                        if (!isKeyLongPressed && pendingLongPress != null) {
                            cancelPendingLongPress();
                            isKeyLongPressed = true;
                            try { v.performHapticFeedback(
                                    android.view.HapticFeedbackConstants.LONG_PRESS); }
                            catch (Throwable ignored) { }
                            try {
                                onLongClick(v);
                            } catch (Throwable t) {
                                android.util.Log.e("CategoryAdapter",
                                        "Error in onLongClick", t);
                            }
                        }
                    }
                    // Consuming every confirm key down means the view's default click handling
                    // never runs, so clicks come only from the performClick on key up.
                    return true; // Consume events!
                } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    // A release before 550 ms cancels the timer, which turns the press into a
                    // normal click below.
                    cancelPendingLongPress();
                    if (isKeyLongPressed) {
                        isKeyLongPressed = false;
                        // The release that ends a long press is consumed and resets the flag, so
                        // no click follows it.
                        return true;
                    }
                    // Ook bij ACTION_UP consumeren kort na het sluiten van
                    // een dialog, anders valt de onClickListener alsnog af.
                    if (DialogHelper.isDismissedRecently()) {
                        return true;
                    }
                    // Manuele performClick
                    v.performClick();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Wachtende long-press annuleren bij focusverlies.
            if (!hasFocus) {
                // Cancelling on focus loss stops a long press from firing on a row the user has
                // already moved away from.
                cancelPendingLongPress();
            }

            View uiTarget = rowLayout != null ? rowLayout : v;
            FocusZoom.applyRow(uiTarget, hasFocus);

            int defaultAccent = eu.dorvato.app.ui.util.ThemeHelper.getAccentColor(v.getContext());
            int pos = getBindingAdapterPosition();
            // The position can be NO_POSITION during updates; it then never matches a valid
            // selection, so the row is styled as unselected.
            eu.dorvato.app.ui.util.ThemeHelper.styleCategoryRow(uiTarget,
                    hasFocus, pos == selectedPosition,
                    defaultAccent, tvName, tvCount);

            if (hasFocus && focusListener != null) {
                // pos kan ongeldig of out-of-range zijn.
                Category category = getCategoryAtCurrentPosition();
                // The focus listener is notified only when focus is gained and the row still maps
                // to a category in the list.
                if (category != null && pos != RecyclerView.NO_POSITION) {
                    focusListener.onCategoryFocus(category, pos);
                }
            }
        }
    }
}
