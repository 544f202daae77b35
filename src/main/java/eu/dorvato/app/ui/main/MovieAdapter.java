/*
 * Binds a list of Movie objects to poster cards in a grid, filling each card with a title, a year,
 * a match percentage, a rating badge, a gradient placeholder chosen from the title hash, the
 * poster image and a resume progress bar. Genre, match percent and rating are derived once and
 * written back onto the Movie objects, so later binds reuse them. Resume data comes from a
 * SharedPreferences snapshot taken in onAttachedToRecyclerView, and refreshResumeCache must be
 * called after that data changes or the bars stay stale. The ViewHolder handles clicks, focus and
 * D-pad keys: it reports the focused position to the focus listener and hands navigation to the
 * OnNavListener at the grid's left column or top row.
 */
package eu.dorvato.app.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.GenreHelper;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.RatingHelper;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RecyclerView adapter for the movie poster wall.
 */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.ViewHolder> {

    // Snapshot of the resume SharedPreferences, taken when attached to a RecyclerView.
    private Map<String, ?> cachedResume = null;
    /**
     * Stays null until the adapter is attached; if both this and cachedResume are null, bind reads
     * no resume data and the progress bar stays hidden.
     */
    private SharedPreferences resumePrefs;

    /** Listener for movie click events. */
    public interface OnMovieClickListener {
        void onMovieClick(Movie movie);
    }

    /**
     * Listener for movie focus changes.
     * The position-aware variant defaults to the movie-only callback.
     */
    public interface OnMovieFocusListener {
        /**
         * Implementers that only care about the movie implement the single-argument method, and
         * the adapter's position-aware calls are routed to it.
         */
        default void onMovieFocus(Movie movie, int position) {
            onMovieFocus(movie);
        }

        void onMovieFocus(Movie movie);
    }

    /**
     * The caller's list is kept by reference, so the caller and this adapter share it.
     */
    private List<Movie> movies;
    private OnMovieClickListener clickListener;
    private OnMovieFocusListener focusListener;

    public interface OnNavListener {
        void onNavigateLeft();
        void onNavigateUpFromTop();
    }
    
    /**
     * When this is null, LEFT and UP at the grid edges are not consumed and RecyclerView's own
     * focus search runs.
     */
    private OnNavListener navListener;

    public void setOnNavListener(OnNavListener listener) {
        this.navListener = listener;
    }

    public MovieAdapter(List<Movie> movies, OnMovieClickListener clickListener) {
        this(movies, clickListener, null);
    }

    /**
     * focusListener may be null; the click and focus paths check it before calling it.
     */
    public MovieAdapter(List<Movie> movies, OnMovieClickListener clickListener, OnMovieFocusListener focusListener) {
        this.movies = movies;
        this.clickListener = clickListener;
        this.focusListener = focusListener;
        // Stable ids come from the movie ids (see getItemId).
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Snapshot all resume SharedPreferences once per RecyclerView attach.
        if (recyclerView.getContext() != null) {
            try {
                // If this throws, the exception is swallowed and the fields keep their previous
                // values, which before the first attach means no resume data.
                resumePrefs = recyclerView.getContext().getSharedPreferences("dorvato_resume_prefs", Context.MODE_PRIVATE);
                cachedResume = resumePrefs.getAll();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Re-reads the resume snapshot after resume/watched data has changed.
     */
    public void refreshResumeCache() {
        // Does nothing before the first attach, because resumePrefs is only set there.
        if (resumePrefs != null) {
            try { cachedResume = resumePrefs.getAll(); } catch (Exception ignored) {}
        }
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
        // The position comes from RecyclerView and indexes the shared movies list directly.
        Movie movie = movies.get(position);

        // Clean title for poster overlay + placeholder
        String cleanName = CategoryFormatter.cleanPosterTitle(movie.getName());
        holder.tvTitle.setText(cleanName);
        if (holder.tvPlaceholderTitle != null) {
            holder.tvPlaceholderTitle.setText(cleanName);
        }

        // Year extraction
        String year = extractYear(movie.getName(), movie.getYear());

        // Fill in a missing genre from the category name
        if (movie.getGenre().isEmpty()) {
            // Runs only while the genre is empty, and getGenre() must not return null here. Once
            // resolveGenre yields a non-empty genre, it is stored on the movie and later binds
            // skip this database lookup.
            String catName = DatabaseHelper.getInstance(holder.itemView.getContext()).getCategoryName(movie.getCategoryId());
            movie.setGenre(GenreHelper.resolveGenre("", catName));
        }

        // A positive stored value is reused as-is, so the derived percentage below is computed at
        // most once per movie.
        int matchPercent = movie.getMatchPercent();
        if (matchPercent <= 0) {
            float rating = RatingHelper.parseRating(movie.getRating());
            // A rating maps to rating×10, clamped to 72–99. For example, 8.4 gives 84, 6.0 gives
            // 60 and so 72, and 10 gives 100 and so 99. Without a rating, the value is 82 plus the
            // title hash modulo 17, or the position modulo 17 when the name is null, which keeps
            // it steady for the same title.
            matchPercent = rating > 0f
                    ? Math.min(99, Math.max(72, Math.round(rating * 10f)))
                    : 82 + (Math.abs(movie.getName() != null ? movie.getName().hashCode() : position) % 17);
            movie.setMatchPercent(matchPercent);
        }

        // Meta overlay
        StringBuilder sb = new StringBuilder();
        sb.append(matchPercent).append("% Match");
        if (!year.isEmpty()) sb.append(" • ").append(year);
        holder.tvMeta.setText(sb.toString());
        
        // Match color
        if (matchPercent >= 80) {
            // Green starts at 80: a 7.9 rating gives 79 and is shown in teal, while 8.0 is shown
            // in green.
            holder.tvMeta.setTextColor(0xFF00E676); // Green
        } else {
            holder.tvMeta.setTextColor(0xFF00D4B8); // Teal
        }

        // Rating badge (formatted, hidden if empty)
        String formattedRating = RatingHelper.formatRating(movie.getRating());
        if (formattedRating.isEmpty()) {
            // Used only when the rating field has nothing formattable; the rating is then taken
            // from the movie title instead.
            String extracted = XtreamClient.extractRatingFromTitle(movie.getName());
            if (extracted != null && !extracted.isEmpty()) {
                formattedRating = RatingHelper.formatRating(extracted);
                if (!formattedRating.isEmpty()) {
                    // The formatted value is written back to the movie, so the next bind formats
                    // it from the rating field directly.
                    movie.setRating(formattedRating); // Cache it
                }
            }
        }
        if (!formattedRating.isEmpty()) {
            holder.tvRating.setVisibility(View.VISIBLE);
            holder.tvRating.setText(formattedRating);
        } else {
            holder.tvRating.setVisibility(View.GONE);
        }

        // Placeholder: gradient background + movie icon
        if (holder.ivPlaceholderIcon != null) {
            holder.ivPlaceholderIcon.setImageResource(R.drawable.ic_movies);
        }
        if (holder.llPosterPlaceholder != null) {
            // Gradient picked from the title hash
            int hash = Math.abs(movie.getName() != null ? movie.getName().hashCode() : position);
            int startCol, endCol;
            switch (hash % 5) {
                case 0: // Navy / Blue
                    startCol = 0xFF0C2340; endCol = 0xFF1D4E89; break;
                case 1: // Dark / Mid Green
                    startCol = 0xFF0A2E23; endCol = 0xFF1B6B52; break;
                case 2: // Dark / Deep Red
                    startCol = 0xFF330C14; endCol = 0xFF7A1E2E; break;
                case 3: // Dark / Mid Purple
                    startCol = 0xFF220D3A; endCol = 0xFF53228C; break;
                case 4: // Dark Brown / Amber
                default:
                    startCol = 0xFF2E1E05; endCol = 0xFF6B460C; break;
            }

            // A fresh background is set on every bind because recycled holders still carry the
            // previous movie's gradient.
            GradientDrawable fallback = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{startCol, endCol}
            );
            fallback.setCornerRadius(0f);
            holder.llPosterPlaceholder.setBackground(fallback);
        }

        // Load poster via custom ImageLoader
        String logo = movie.getLogoUrl();
        // The literal strings "null", "none" and "false", in any case, are treated as no poster
        // and passed to the loader as null.
        String safeLogo = ("null".equalsIgnoreCase(logo) || "none".equalsIgnoreCase(logo) || "false".equalsIgnoreCase(logo)) ? null : logo;
        ImageLoader.getInstance(holder.itemView.getContext()).load(safeLogo,
                holder.ivPoster, holder.llPosterPlaceholder, 400, 600);

        // Restore current focus state on bind
        if (holder.itemView.hasFocus()) {
            // Re-applies the zoom state because a recycled view may still be scaled from the item
            // it showed before.
            FocusZoom.apply(holder.itemView, true);
        } else {
            FocusZoom.resetImmediate(holder.itemView);
        }

        // Resume progress bar, from the snapshot or directly from prefs
        if (holder.pbProgress != null) {
            long pos = 0;
            boolean completed = false;
            long dur = 0;

            // Snapshot values are untyped, so each one is type-checked, and a missing or wrongly
            // typed entry counts as 0 or false.
            if (cachedResume != null) {
                Object oPos = cachedResume.get("pos_" + movie.getId());
                pos = (oPos instanceof Number) ? ((Number) oPos).longValue() : 0;
                Object oComp = cachedResume.get("watched_completed_" + movie.getId());
                completed = (oComp instanceof Boolean) ? (Boolean) oComp : false;
                Object oDur = cachedResume.get("dur_" + movie.getId());
                dur = (oDur instanceof Number) ? ((Number) oDur).longValue() : 0;
            } else if (resumePrefs != null) {
                pos = resumePrefs.getLong("pos_" + movie.getId(), 0);
                completed = resumePrefs.getBoolean("watched_completed_" + movie.getId(), false);
                dur = resumePrefs.getLong("dur_" + movie.getId(), 0);
            }

            // The threshold is 120,000 ms, i.e. two minutes. With a known duration, 30 min watched
            // of 100 min gives 30%, clamped to 3–98. Without a duration, a 90-minute length is
            // assumed, so 45 min gives 50%, clamped to 5–95. pos and dur must use the same unit.
            if (pos >= 2 * 60 * 1000L && !completed) {
                // Show progress bar overlay on the card
                holder.pbProgress.setVisibility(View.VISIBLE);
                int percent = dur > 0
                        ? (int) Math.min(98, Math.max(3, (pos * 100) / dur))
                        : (int) Math.min(95, Math.max(5, (pos * 100) / (90L * 60 * 1000)));
                holder.pbProgress.setProgress(percent);
            } else {
                holder.pbProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Return the stable DB id of the movie.
        if (movies == null || position < 0 || position >= movies.size()) return RecyclerView.NO_ID;
        Movie m = movies.get(position);
        return m != null ? m.getId() : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return movies != null ? movies.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.ivPoster != null) {
            // Cancels any pending poster load so that a late image does not land on the view after
            // it is reused for another movie.
            ImageLoader.getInstance().cancel(holder.ivPoster);
        }
    }

    /**
     * Extract year from movie name or year field.
     */
    public static String extractYear(String name, String year) {
        // The year field is tried first, and only its first four characters must be 19xx or 20xx;
        // for example, "2019-05-01" gives "2019".
        if (year != null && !year.trim().isEmpty()) {
            String y = year.trim();
            if (y.length() >= 4 && y.substring(0, 4).matches("^(19|20)\\d\\d$")) {
                return y.substring(0, 4);
            }
        }
        if (name != null) {
            // Scans the name for standalone 19xx or 20xx years and keeps the last match, so "Blade
            // Runner 1982 (2017)" gives "2017". It returns "" when neither source has a year.
            Matcher m = Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b").matcher(name);
            String found = "";
            while (m.find()) found = m.group(1);
            if (!found.isEmpty()) return found;
        }
        return "";
    }

    /**
     * An inner, non-static class, so it can read the adapter's movies list and its three
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

        ImageView ivPoster;
        ImageView ivPlaceholderIcon;
        TextView tvTitle;
        TextView tvRating;
        TextView tvMeta;
        View llPosterPlaceholder;
        /**
         * May be absent from the layout; bind null-checks this view, and likewise
         * ivPlaceholderIcon, llPosterPlaceholder and pbProgress.
         */
        @Nullable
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

        /** Bounds-checked lookup of the movie at the current adapter position. */
        private Movie getMovieAtCurrentPosition() {
            // Returns null while the holder has no binding position, for example during a pending
            // layout, or when the position no longer fits the list.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || movies == null
                    || position < 0 || position >= movies.size()) {
                return null;
            }
            return movies.get(position);
        }

        @Override
        public void onClick(View v) {
            // checking global dialog dismissal time.
            if (DialogHelper.isDismissedRecently()) return;

            // The position is read separately because onMovieFocus needs it along with the movie.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            Movie movie = getMovieAtCurrentPosition();
            if (movie == null) return;

            // Notify focus for position tracking before click
            if (focusListener != null) {
                // Focus is reported before the click, so the position is recorded even when a
                // click arrives without a prior focus change.
                focusListener.onMovieFocus(movie, position);
            }
            if (clickListener != null) clickListener.onMovieClick(movie);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The zoom is applied on both gain and loss of focus; only a gain is reported to the
            // listener.
            FocusZoom.apply(v, hasFocus);
            if (hasFocus && focusListener != null) {
                int pos = getBindingAdapterPosition();
                Movie movie = getMovieAtCurrentPosition();
                if (pos != RecyclerView.NO_POSITION && movie != null) {
                    focusListener.onMovieFocus(movie, pos);
                }
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;

                // Falls back to 5 columns when the parent is not a RecyclerView with a
                // GridLayoutManager.
                RecyclerView rv = (itemView.getParent() instanceof RecyclerView)
                        ? (RecyclerView) itemView.getParent() : null;
                
                int spanCount = (rv != null && rv.getLayoutManager() instanceof GridLayoutManager)
                        ? ((GridLayoutManager) rv.getLayoutManager()).getSpanCount() : 5;

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // The leftmost column holds positions divisible by spanCount; with 5 columns,
                    // that is 0, 5, 10 and so on.
                    if (pos % spanCount == 0) {
                        if (navListener != null) {
                            navListener.onNavigateLeft();
                            return true; // Leftmost column: hand focus to the navigation
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // The top row is positions 0 to spanCount−1; other rows and a null navListener
                    // fall through so normal focus movement applies.
                    if (pos < spanCount) {
                        if (navListener != null) {
                            navListener.onNavigateUpFromTop();
                            return true; // Top row: hand focus upwards
                        }
                    }
                }
            }

            // Both down and up of a confirm key are consumed, but the click fires only on
            // ACTION_UP, so one press gives one click. Presses right after a dialog closes are
            // swallowed entirely.
            if (KeyUtils.isConfirmKey(keyCode)) {
                if (DialogHelper.isDismissedRecently()) return true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) return true;
            }
            return false;
        }
    }
}
