/*
 * Shows each category of a list owned by the caller as a row with its name, a visible or hidden
 * status and an optional lock marker, and turns key and touch input into callbacks. A click calls
 * the toggle listener given to the constructor, a long press calls the optional long-click
 * listener, and DPAD left calls the optional nav-left listener, whose return value decides whether
 * the key is consumed. The adapter works on the very list it was given: updateCategories refills
 * it in place and setAllVisible rewrites the hidden flag of each Category in it, so the caller
 * sees both changes.
 */
package eu.dorvato.app.ui.settings;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.ui.util.FocusZoom;

import java.util.List;

public class CategoryVisibilityAdapter extends RecyclerView.Adapter<CategoryVisibilityAdapter.ViewHolder> {

    public interface OnCategoryToggleListener {
        void onToggle(Category category, int position);
    }

    /**
     * Held by reference, not copied, so this adapter and the caller share one list.
     */
    private final List<Category> categories;
    private final OnCategoryToggleListener listener;
    private OnCategoryLongClickListener longClickListener;

    public interface OnCategoryLongClickListener {
        void onLongClick(Category category, int position);
    }

    public CategoryVisibilityAdapter(List<Category> categories, OnCategoryToggleListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_visibility, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category cat = categories.get(position);
        holder.tvCatName.setText(cat.getName());

        // Status update
        if (cat.isHidden()) {
            // A hidden row gets an empty checkbox label and the danger colour; a visible row gets
            // AAN and the online colour. Each branch sets both text and colour, so a reused row
            // does not keep the previous category's status.
            holder.tvCheckbox.setText("");
            holder.tvStatus.setText("Verborgen");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent_danger));
        } else {
            holder.tvCheckbox.setText("AAN");
            holder.tvCheckbox.setTextSize(10);
            holder.tvStatus.setText("Zichtbaar");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.status_online));
        }

        // Update Locked Visual Indicator
        if (holder.tvLocked != null) {
            // The lock view is looked up without a guarantee that it exists, hence the null check;
            // when it exists, it is shown only for locked categories.
            if (cat.isLocked()) {
                holder.tvLocked.setVisibility(View.VISIBLE);
            } else {
                holder.tvLocked.setVisibility(View.GONE);
            }
        }

        // toggle click
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read again at click time, and NO_POSITION is skipped, so a row
                // that is being removed reports nothing. The Category passed is the one captured
                // at bind time.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onToggle(cat, pos);
                }
            }
        });

        // Long press doorgeven aan listener
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                // Returns true only when a long-click listener handled the press; otherwise false
                // leaves the press unconsumed.
                if (pos != RecyclerView.NO_POSITION && longClickListener != null) {
                    longClickListener.onLongClick(cat, pos);
                    return true;
                }
                return false;
            }
        });

        // TV DPAD focus styling direct binnen de adapter
        FocusZoom.apply(holder.itemView, holder.itemView.hasFocus());
        // The zoom is applied once from the row's current focus before this listener is attached,
        // so a row bound while it already holds focus gets the focused look without waiting for a
        // focus change.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FocusZoom.apply(v, hasFocus);
}
        });

        // DPAD links doorgeven aan navLeftListener
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
    @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of DPAD left is routed. The nav-left listener's result decides whether
        // it is consumed, and every other key returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        if (navLeftListener != null) {
            return navLeftListener.onNavLeft();
        }
        }
        }
        return false;
        }
        });
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor gives zero rows.
        return categories != null ? categories.size() : 0;
    }

    /**
     * The list given to the constructor is cleared and refilled in place unless that same list
     * is passed, and null leaves it empty. All rows are redrawn.
     */
    public void updateCategories(List<Category> newCategories) {
        if (newCategories != categories) {
            categories.clear();
            if (newCategories != null) {
                categories.addAll(newCategories);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Writes the flag straight into each Category, so the change lives in the shared objects; for
     * example, false marks every category hidden. A null list is skipped without a redraw.
     */
    public void setAllVisible(boolean visible) {
        if (categories != null) {
            for (Category cat : categories) {
                cat.setHidden(!visible);
            }
            notifyDataSetChanged();
        }
    }

    public void setOnCategoryLongClickListener(OnCategoryLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Optional; while it is null, DPAD left is never consumed by the rows.
     */
    private OnNavLeftListener navLeftListener;

    public interface OnNavLeftListener {
        boolean onNavLeft();
    }

    public void setOnNavLeftListener(OnNavLeftListener listener) {
        this.navLeftListener = listener;
    }

    /**
     * tvLocked is the only view that binding checks for null before use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCheckbox;
        TextView tvCatName;
        TextView tvStatus;
        TextView tvLocked;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCheckbox = itemView.findViewById(R.id.tv_vis_checkbox);
            tvCatName = itemView.findViewById(R.id.tv_vis_cat_name);
            tvStatus = itemView.findViewById(R.id.tv_vis_cat_status);
            tvLocked = itemView.findViewById(R.id.tv_vis_cat_locked);
        }
    }
}
