/*
 * Binds a list of Series to poster cards in a grid, filling in a title, a match percentage with
 * the year, a rating badge, a tinted placeholder gradient, the poster image and a resume-progress
 * bar. Genre, match and rating values worked out during binding are written back into the Series
 * objects, so later binds reuse them instead of deriving them again. Resume data comes from a
 * private preferences file opened when the adapter is attached, and a snapshot of it is reused
 * until refreshResumeCache() is called. Each ViewHolder sends clicks, focus changes and DPAD keys
 * to the listeners, handing LEFT on the first column and UP on the top row to the nav listener.
 */
package eu.dorvato.app.ui.main;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.GenreHelper;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.RatingHelper;

import java.util.List;
import java.util.Map;

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.ViewHolder> {

    /**
     * Called after the focus callback when a card is activated by touch or by a confirm key.
     */
    public interface OnSeriesClickListener {
        void onSeriesClick(Series item);
    }

    public interface OnSeriesFocusListener {
        void onSeriesFocus(Series item);

        /**
         * The adapter always calls this two-argument form, and by default it forwards to the
         * one-argument method, so implementers can override just one of them.
         */
        default void onSeriesFocus(Series item, int position) {
            onSeriesFocus(item);
        }
    }

    /**
     * The caller's list is stored as given and read on every bind, so the caller must notify the
     * adapter after changing it.
     */
    private List<Series> seriesList;
    private OnSeriesClickListener clickListener;
    private OnSeriesFocusListener focusListener;
    // Boundary navigation (LEFT from first column, UP from top row)
    private OnNavListener navListener;

    /**
     * Set only in onAttachedToRecyclerView; while it is null and there is no snapshot, no progress
     * bar is shown.
     */
    private SharedPreferences resumePrefs;
    // Snapshot of the resume prefs, taken in onAttachedToRecyclerView() and
    // refreshed via refreshResumeCache().
    private Map<String, ?> cachedResume = null;

    public interface OnNavListener {
        void onNavigateLeft();
        void onNavigateUpFromTop();
    }

    public SeriesAdapter(List<Series> seriesList, OnSeriesClickListener clickListener) {
        this(seriesList, clickListener, null);
    }

    public SeriesAdapter(List<Series> seriesList,
                         OnSeriesClickListener clickListener,
                         OnSeriesFocusListener focusListener) {
        this.seriesList = seriesList;
        this.clickListener = clickListener;
        this.focusListener = focusListener;
        // Items use the series id as their stable id.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getContext() != null) {
            try {
                // If opening or reading the prefs throws, the exception is dropped and the
                // snapshot stays null, so binding falls back to reading the live prefs, or shows
                // no progress at all.
                resumePrefs = recyclerView.getContext().getSharedPreferences(
                        "dorvato_resume_prefs", android.content.Context.MODE_PRIVATE);
                cachedResume = resumePrefs.getAll();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Re-reads the resume prefs snapshot used for the progress overlay.
     */
    public void refreshResumeCache() {
        // Does nothing before the adapter has been attached, because the prefs have not been
        // opened yet.
        if (resumePrefs == null) return;
        try { cachedResume = resumePrefs.getAll(); } catch (Exception ignored) {}
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_poster_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Returns without binding when the position is stale or the list is missing, leaving the
        // holder's old content in place.
        if (seriesList == null || position < 0 || position >= seriesList.size()) return;
        Series item = seriesList.get(position);
        if (item == null) return;

        String rawTitle = item.getName() != null ? item.getName() : "";
        String cleanTitle = CategoryFormatter.cleanPosterTitle(rawTitle);
        holder.tvTitle.setText(cleanTitle);
        if (holder.tvPlaceholderTitle != null) {
            holder.tvPlaceholderTitle.setText(cleanTitle);
        }
        // The year is read from the raw title rather than the cleaned one, with an empty default
        // that keeps the year out of the meta line.
        String year = MovieAdapter.extractYear(rawTitle, "");

        String itemGenre = item.getGenre() != null ? item.getGenre() : "";
        // With no genre on the item, one is resolved from its category name and stored on the
        // item, so the database lookup happens once per item.
        if (itemGenre.isEmpty()) {
            String categoryName = DatabaseHelper.getInstance(holder.itemView.getContext())
                    .getCategoryName(item.getCategoryId());
            itemGenre = GenreHelper.resolveGenre("", categoryName);
            item.setGenre(itemGenre);
        }

        int match = item.getMatchPercent();
        if (match <= 0) {
            float parsed = RatingHelper.parseRating(item.getRating());
            if (parsed > 0) {
                // Example: a rating of 7.4 gives 74; 5.0 gives 50, which is raised to 72; 10 gives
                // 100, which is capped at 99.
                match = Math.min(99, Math.max(72, Math.round(parsed * 10f)));
            } else {
                int h = (rawTitle != null ? rawTitle.hashCode() : position);
                // Without a rating, the title's hash picks a value from 82 to 98, so the same
                // title always shows the same percentage.
                match = 82 + (Math.abs(h) % 17);
            }
            item.setMatchPercent(match);
        }
        StringBuilder meta = new StringBuilder();
        meta.append(match).append("% Match");
        if (!year.isEmpty()) {
            meta.append(" • ").append(year);
        }
        holder.tvMeta.setText(meta.toString());
        // 80% is the cut-off between the two text colours.
        if (match >= 80) {
            holder.tvMeta.setTextColor(0xFF00E676); // green
        } else {
            holder.tvMeta.setTextColor(0xFF00D4B8); // teal
        }

        String displayRating = RatingHelper.formatRating(item.getRating());
        if (displayRating.isEmpty()) {
            // When the rating field gives nothing displayable, a rating is pulled from the title,
            // and the formatted value is stored on the item so later binds take the first branch.
            String parsed = XtreamClient.extractRatingFromTitle(rawTitle);
            if (parsed != null && !parsed.isEmpty()) {
                displayRating = RatingHelper.formatRating(parsed);
                if (!displayRating.isEmpty()) item.setRating(displayRating);
            }
        }
        if (!displayRating.isEmpty()) {
            holder.tvRating.setVisibility(View.VISIBLE);
            holder.tvRating.setText(displayRating);
        } else {
            holder.tvRating.setVisibility(View.GONE);
        }

        if (holder.ivPlaceholderIcon != null) {
            holder.ivPlaceholderIcon.setImageResource(R.drawable.ic_shows);
        }

        if (holder.llPosterPlaceholder != null) {
            // The title hash chooses one of five top/bottom colour pairs (hash mod 5), so a given
            // title keeps the same placeholder gradient every time it is bound.
            int code = Math.abs(rawTitle != null ? rawTitle.hashCode() : position);
            int[] topColors = {0xFF0C2340, 0xFF0A2E23, 0xFF330C14, 0xFF220D3A, 0xFF2E1E05};
            int[] bottomColors = {0xFF1D4E89, 0xFF1B6B52, 0xFF7A1E2E, 0xFF53228C, 0xFF6B460C};
            int idx = code % topColors.length;
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{topColors[idx], bottomColors[idx]});
            gd.setCornerRadius(0f);
            holder.llPosterPlaceholder.setBackground(gd);
        }

        // Treat placeholder-like URL values as missing
        String logoUrl = item.getLogoUrl();
        String coverUrl = logoUrl;
        // These sentinel strings are compared without regard to case and turned into null, so the
        // loader treats them the same as a missing URL.
        if ("null".equalsIgnoreCase(coverUrl) || "none".equalsIgnoreCase(coverUrl) || "false".equalsIgnoreCase(coverUrl)) {
            coverUrl = null;
        }

        // The placeholder view is passed along with the target ImageView so the loader can handle
        // both, with a requested size of 400 by 600.
        ImageLoader.getInstance(holder.itemView.getContext()).load(
                coverUrl, 
                holder.ivPoster, 
                holder.llPosterPlaceholder, 
                400, 600);

        // ── Resume-progress overlay on the poster card ──────────────────────
        // Reads the cached prefs snapshot; falls back to the prefs themselves
        // when no snapshot exists.
        if (holder.pbProgress != null) {
            long posMs = 0L, durMs = 0L;
            boolean completed = false;
            // Keys are built from the series id. The instanceof checks leave the defaults in place
            // when an entry is missing or holds a different type.
            if (cachedResume != null) {
                Object o1 = cachedResume.get("pos_series_" + item.getId());
                if (o1 instanceof Number) posMs = ((Number) o1).longValue();
                Object o2 = cachedResume.get("watched_completed_series_" + item.getId());
                if (o2 instanceof Boolean) completed = (Boolean) o2;
                Object o3 = cachedResume.get("dur_series_" + item.getId());
                if (o3 instanceof Number) durMs = ((Number) o3).longValue();
            } else if (resumePrefs != null) {
                posMs = resumePrefs.getLong("pos_series_" + item.getId(), 0L);
                completed = resumePrefs.getBoolean(
                        "watched_completed_series_" + item.getId(), false);
                durMs = resumePrefs.getLong("dur_series_" + item.getId(), 0L);
            }
            // Threshold: 2 minutes minimum watched before showing progress bar
            if (posMs >= 120_000L && !completed) {
                holder.pbProgress.setVisibility(View.VISIBLE);
                int percent;
                if (durMs > 0L) {
                    percent = (int) Math.min(98, Math.max(3, (posMs * 100) / durMs));
                } else {
                    percent = 50;
                }
                holder.pbProgress.setProgress(percent);
            } else {
                holder.pbProgress.setVisibility(View.GONE);
            }
        }

        // Recycled views can still carry the zoom of their previous item, so the zoom is set to
        // match the current focus state on every bind.
        if (holder.itemView.hasFocus()) {
            FocusZoom.apply(holder.itemView, true);
        } else {
            FocusZoom.resetImmediate(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return seriesList != null ? seriesList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns NO_ID for out-of-range positions or null items; otherwise the series id serves
        // as the stable id.
        if (seriesList == null || position < 0 || position >= seriesList.size()) return RecyclerView.NO_ID;
        Series item = seriesList.get(position);
        return item != null ? item.getId() : RecyclerView.NO_ID;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.ivPoster != null) {
            // Asks the loader to cancel work aimed at this ImageView, so that a recycled card does
            // not keep a request for the item it showed before.
            ImageLoader.getInstance().cancel(holder.ivPoster);
        }
    }

    public void setOnNavListener(OnNavListener listener) {
        this.navListener = listener;
    }

    /**
     * This is a non-static inner class so that its handlers can read the adapter's list and
     * listeners directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

        ImageView ivPoster;
        ImageView ivPlaceholderIcon;
        TextView tvTitle;
        TextView tvRating;
        TextView tvMeta;
        View llPosterPlaceholder;
        TextView tvPlaceholderTitle;
        ProgressBar pbProgress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.iv_poster);
            ivPlaceholderIcon = itemView.findViewById(R.id.iv_placeholder_icon);
            tvTitle = itemView.findViewById(R.id.tv_poster_title);
            tvRating = itemView.findViewById(R.id.tv_poster_rating);
            tvMeta = itemView.findViewById(R.id.tv_poster_meta);
            llPosterPlaceholder = itemView.findViewById(R.id.ll_poster_placeholder);
            tvPlaceholderTitle = itemView.findViewById(R.id.tv_placeholder_title);
            pbProgress = itemView.findViewById(R.id.pb_poster_progress);

            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
            itemView.setOnKeyListener(this);
        }

        /**
         * Returns null when the holder is no longer bound or the list has shrunk below its
         * position.
         */
        private Series getSeriesAtCurrentPosition() {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION
                    || seriesList == null
                    || position < 0
                    || position >= seriesList.size()) {
                return null;
            }
            return seriesList.get(position);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while DialogHelper reports a recent dismissal.
            if (DialogHelper.isDismissedRecently()) {
                return;
            }
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Series item = getSeriesAtCurrentPosition();
            if (item == null) {
                return;
            }
            // The focus callback runs first, so the listener already has the item and position
            // when the click callback fires.
            if (focusListener != null) {
                focusListener.onSeriesFocus(item, position);
            }
            if (clickListener != null) {
                clickListener.onSeriesClick(item);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            FocusZoom.apply(v, hasFocus);
            if (hasFocus && focusListener != null) {
                int position = getBindingAdapterPosition();
                Series item = getSeriesAtCurrentPosition();
                if (position != RecyclerView.NO_POSITION && item != null) {
                    focusListener.onSeriesFocus(item, position);
                }
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Boundary intercepts: LEFT on the first column and UP on the top row
                // are handed to the nav listener. Span count defaults to 5.
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;
                // Dynamically resolve span count from the running RecyclerView
                ViewParent parent = itemView.getParent();
                RecyclerView rv = (parent instanceof RecyclerView)
                        ? (RecyclerView) parent : null;
                // Uses the GridLayoutManager's span count when the parent has one, and 5
                // otherwise.
                int spanCount = 5;
                if (rv != null && rv.getLayoutManager() instanceof GridLayoutManager) {
                    spanCount = ((GridLayoutManager)
                            rv.getLayoutManager()).getSpanCount();
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Example with 5 columns: position 10 gives 10 % 5 == 0, so it is in the first
                    // column and LEFT is handed off; UP is handed off only for positions 0 to 4.
                    if ((pos % spanCount) == 0 && navListener != null) {
                        navListener.onNavigateLeft();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (pos < spanCount && navListener != null) {
                        navListener.onNavigateUpFromTop();
                        return true;
                    }
                }
            }
            // Confirm keys are consumed on both DOWN and UP, and only UP triggers the click, so
            // one press gives one click. While a dialog was just dismissed, both are swallowed
            // without clicking.
            if (KeyUtils.isConfirmKey(keyCode)) {
                if (DialogHelper.isDismissedRecently()) {
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
            }
            return false;
        }
    }
}
