/*
 * Drives a horizontal strip of subcategory tabs with a single selected tab, whose index is kept in
 * the adapter and restyled through notifyItemChanged. Tabs are styled by ThemeHelper from their
 * focus and selection state, and the accent colour is read again on every restyle. A click moves
 * the selection and reports the tab and its position. DPAD DOWN on any tab and LEFT on the first
 * tab are handed to the nav listener so the enclosing screen can move focus out of the strip.
 */
package eu.dorvato.app.ui.main;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.model.Subcategory;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.ViewHolder> {

    /**
     * Never null: both the constructor and setItems replace a null argument with an empty list.
     */
    private List<Subcategory> items = new ArrayList<>();

    public interface OnSubcategoryClickListener {
        void onSubcategoryClick(Subcategory subcategory, int position);
    }

    private OnSubcategoryClickListener listener;
    /**
     * Index into items; starts at 0 even when the list is empty, in which case getSelectedItem
     * returns null.
     */
    private int selectedPosition = 0;

    // Boundary navigation (LEFT from the first tab, DOWN out of the strip)
    private OnNavListener navListener;
    /**
     * Tracked so that setSelectedPosition can skip change notifications while the adapter is not
     * attached.
     */
    private androidx.recyclerview.widget.RecyclerView attachedRecyclerView;

    /**
     * Navigation listener used to notify the fragment when DPAD navigation
     * reaches the boundary of the subcategory strip (e.g., LEFT at position 0).
     */
    public interface OnNavListener {
        void onNavigateLeft();
        void onNavigateDown();
    }

    public SubcategoryAdapter() {
        // Items use their position as stable id.
        setHasStableIds(true);
    }

    public SubcategoryAdapter(List<Subcategory> items, OnSubcategoryClickListener listener) {
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
        setHasStableIds(true);
    }

    public void setItems(List<Subcategory> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored, leaving the current selection as it is.
        if (position >= 0 && position < items.size()) {
            int old = selectedPosition;
            selectedPosition = position;
            // Only notify while attached to a RecyclerView.
            if (attachedRecyclerView != null) {
                // Both the old and new tabs are rebound, so the old one loses its selected styling
                // and the new one gains it.
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
            }
        }
    }

    public Subcategory getSelectedItem() {
        if (items != null && selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subcategory_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (items == null || position < 0 || position >= items.size()) return;
        Subcategory sub = items.get(position);
        holder.tvTitle.setText(sub.getTitle());
        holder.itemView.setSelected(position == selectedPosition);

        int accent = ThemeHelper.getAccentColor(holder.itemView.getContext());
        ThemeHelper.styleSubcategoryTab(holder.itemView, holder.itemView.hasFocus(),
                position == selectedPosition, accent, holder.tvTitle);

        // Match the focus zoom state to the view's current focus when rebinding
        if (holder.itemView.hasFocus()) {
            FocusZoom.apply(holder.itemView, true);
        } else {
            FocusZoom.resetImmediate(holder.itemView);
        }

        // Listeners are set again on every bind, replacing those from the holder's previous item.
        // The focus handler compares the bound position, not the bind-time one, with the
        // selection.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            FocusZoom.apply(v, hasFocus);
            int accentInner = ThemeHelper.getAccentColor(v.getContext());
            int boundPos = holder.getBindingAdapterPosition();
            ThemeHelper.styleSubcategoryTab(v, hasFocus,
                    boundPos == selectedPosition, accentInner, holder.tvTitle);
        });

        // Unlike setSelectedPosition, a click notifies whether or not the adapter is attached, and
        // the listener receives the bound position.
        holder.itemView.setOnClickListener(v -> {
            int boundPos = holder.getBindingAdapterPosition();
            if (boundPos != RecyclerView.NO_POSITION) {
                int old = selectedPosition;
                selectedPosition = boundPos;
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
                if (listener != null) {
                    listener.onSubcategoryClick(sub, boundPos);
                }
            }
        });

        // LEFT boundary intercepts: only fire when the subcategory IS at position 0
        // (leftmost tab). DPAD_DOWN always spills regardless of position.
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are intercepted; UP and repeat handling are left to the default
            // behaviour.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int boundPos = holder.getBindingAdapterPosition();
            if (boundPos == RecyclerView.NO_POSITION) return false;

            // DOWN is consumed only when a nav listener is set; otherwise it falls through to
            // normal focus search.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && navListener != null) {
                navListener.onNavigateDown();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    && boundPos == 0
                    && navListener != null) {
                navListener.onNavigateLeft();
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.attachedRecyclerView == recyclerView) {
            this.attachedRecyclerView = null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Because ids equal positions, replacing the items gives new tabs the ids of the old tabs
        // at the same index.
        return position; // position doubles as the id
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnNavListener(OnNavListener listener) {
        this.navListener = listener;
    }

    public void setOnSubcategoryClickListener(OnSubcategoryClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_tab_title);
        }
    }
}
