/*
 * Shows grouped search results as one flat list in which section headers and results (channels,
 * EPG programs, movies, series) are all SearchItem entries tagged with a TYPE_ constant.
 * getItemViewType returns that tag. onCreateViewHolder maps it to one of three layouts, with
 * channels and EPG programs sharing the channel row. onBindViewHolder fills each row and attaches
 * a click handler that calls the matching listener method, plus a focus zoom. setItems swaps in a
 * whole new list and redraws everything.
 */
package eu.dorvato.app.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgSearchResult;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.ui.util.FocusZoom;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results adapter with section headers for grouped results.
 * Supports: Channels, EPG programs, Movies, Series items.
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values double as RecyclerView view types, and a SearchItem's type field holds one of
     * them.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CHANNEL = 1;
    public static final int TYPE_MOVIE = 2;
    public static final int TYPE_SERIES = 3;
    public static final int TYPE_EPG = 4;

    /** Listener for search item clicks. */
    public interface OnSearchItemClickListener {
        void onChannelClick(Channel channel);
        void onMovieClick(Movie movie);
        void onSeriesClick(Series series);
        /**
         * Has an empty default, so a listener that does not override it silently ignores EPG
         * clicks.
         */
        default void onEpgClick(EpgSearchResult result) {}
    }

    /** A search result item — either a header or a result item. */
    public static class SearchItem {
        /**
         * The factories set type plus only the matching payload fields; every other payload stays
         * null.
         */
        public int type;
        public String headerTitle;
        public int headerCount;
        public Channel channel;
        public Movie movie;
        public Series series;
        public EpgSearchResult epgProgram;
        /**
         * headerCount is the number of results in the section; the bind code only formats it into
         * a label.
         */
        public static SearchItem header(String title, int count) {
            SearchItem item = new SearchItem();
            item.type = TYPE_HEADER;
            item.headerTitle = title;
            item.headerCount = count;
            return item;
        }
        public static SearchItem channel(Channel c) {
            SearchItem item = new SearchItem();
            item.type = TYPE_CHANNEL;
            item.channel = c;
            return item;
        }
        public static SearchItem movie(Movie m) {
            SearchItem item = new SearchItem();
            item.type = TYPE_MOVIE;
            item.movie = m;
            return item;
        }
        public static SearchItem series(Series s) {
            SearchItem item = new SearchItem();
            item.type = TYPE_SERIES;
            item.series = s;
            return item;
        }
        public static SearchItem epg(EpgSearchResult r) {
            SearchItem item = new SearchItem();
            item.type = TYPE_EPG;
            item.epgProgram = r;
            return item;
        }
    }

    private List<SearchItem> items = new ArrayList<>();
    private final OnSearchItemClickListener listener;

    public SearchAdapter(OnSearchItemClickListener listener) {
        this.listener = listener;
        this.setHasStableIds(true);
    }

    /**
     * The position serves as the id, so an id names a slot in the current list rather than a
     * particular result.
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the stable id
        return position;
    }

    public void setItems(List<SearchItem> items) {
        // A null list is replaced by an empty one. The caller's list is kept by reference, and
        // every row is rebound.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.item_search_header, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == TYPE_CHANNEL || viewType == TYPE_EPG) {
            // EPG results reuse the channel row, showing the program title where the channel name
            // would go.
            View v = inflater.inflate(R.layout.item_search_channel, parent, false);
            return new ChannelViewHolder(v);
        } else {
            // Movies and series, as well as any unrecognised type, use the media layout.
            View v = inflater.inflate(R.layout.item_search_media, parent, false);
            return new MediaViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchItem item = items.get(position);

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder hvh = (HeaderViewHolder) holder;
            hvh.tvTitle.setText(item.headerTitle);
            // Singular only for exactly 1: 1 gives "1 resultaat", while 0 or 3 gives "resultaten".
            hvh.tvCount.setText(item.headerCount + (item.headerCount == 1 ? " resultaat" : " resultaten"));

        } else if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder cvh = (ChannelViewHolder) holder;
            if (item.type == TYPE_EPG && item.epgProgram != null) {
                EpgSearchResult program = item.epgProgram;
                // A channel number of 0 or less is shown as "EPG".
                cvh.tvNum.setText(program.getChannelNumber() > 0 ? String.valueOf(program.getChannelNumber()) : "EPG");
                cvh.tvName.setText(program.getProgramTitle());
                String timeInfo = program.getChannelName() + " • " + program.getTimeRangeFormatted();
                // LIVE takes precedence, so a program that is airing now and also has an archive
                // shows only LIVE.
                if (program.isLiveNow()) {
                    timeInfo += " • LIVE";
                } else if (program.hasArchive()) {
                    timeInfo += " • REPLAY";
                }
                cvh.tvCategory.setText(timeInfo);
                ImageLoader.getInstance().loadChannelLogo(program.getChannelLogo(), cvh.ivLogo, program.getChannelName(), 80, 80);

                View itemView = cvh.itemView;
                // Listeners are reattached on every bind because holders are reused for other
                // results; the lambda captures this row's program.
                setFocusAndClick(itemView, () -> listener.onEpgClick(program), itemView);
            } else if (item.channel != null) {
                Channel ch = item.channel;
                cvh.tvNum.setText(String.valueOf(ch.getNumber()));
                cvh.tvName.setText(ch.getName());
                // The raw category id is shown, or "Live" when it is null or empty.
                String catText = (ch.getCategoryId() != null && !ch.getCategoryId().isEmpty()) ? ch.getCategoryId() : "Live";
                cvh.tvCategory.setText(catText);
                ImageLoader.getInstance().loadChannelLogo(ch.getLogoUrl(), cvh.ivLogo, ch.getName(), 80, 80);

                View itemView = cvh.itemView;
                setFocusAndClick(itemView, () -> listener.onChannelClick(ch), itemView);
            }

        } else if (holder instanceof MediaViewHolder) {
            MediaViewHolder mvh = (MediaViewHolder) holder;
            if (item.type == TYPE_MOVIE && item.movie != null) {
                Movie m = item.movie;
                mvh.tvTitle.setText(m.getName());

                StringBuilder meta = new StringBuilder();
                // The year is added, followed by a separator, only when present, and "Film" stands
                // in for a missing genre; for example, "2010 • Film".
                if (m.getYear() != null && !m.getYear().isEmpty()) meta.append(m.getYear()).append(" • ");
                meta.append(m.getGenre() != null && !m.getGenre().isEmpty() ? m.getGenre() : "Film");
                mvh.tvMeta.setText(meta.toString());

                ImageLoader.getInstance().load(m.getLogoUrl(), mvh.ivPoster, mvh.llPosterPlaceholder, 400, 600);

                View itemView = mvh.itemView;
                setFocusAndClick(itemView, () -> listener.onMovieClick(m), itemView);

            } else if (item.type == TYPE_SERIES && item.series != null) {
                Series s = item.series;
                mvh.tvTitle.setText(s.getName());

                StringBuilder meta = new StringBuilder();
                if (s.getYear() != null && !s.getYear().isEmpty()) meta.append(s.getYear()).append(" • ");
                // The same format as for movies, with "Serie" as the fallback genre.
                meta.append(s.getGenre() != null && !s.getGenre().isEmpty() ? s.getGenre() : "Serie");
                mvh.tvMeta.setText(meta.toString());

                ImageLoader.getInstance().load(s.getLogoUrl(), mvh.ivPoster, mvh.llPosterPlaceholder, 400, 600);

                View itemView = mvh.itemView;
                setFocusAndClick(itemView, () -> listener.onSeriesClick(s), itemView);
            }
        }
    }

    // Click and focus-zoom binders for an item view
    private void setFocusAndClick(View itemView, Runnable clickAction, View focusView) {
        // Each click runs the action bound for this row; the focus handler only applies the zoom.
        itemView.setOnClickListener(v -> clickAction.run());
        itemView.setOnFocusChangeListener((v, hasFocus) -> FocusZoom.apply(v, hasFocus));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // --- ViewHolders ---

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvCount;
        HeaderViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_section_title);
            tvCount = v.findViewById(R.id.tv_section_count);
        }
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView tvNum, tvName, tvCategory;
        ImageView ivLogo;
        ChannelViewHolder(View v) {
            super(v);
            tvNum = v.findViewById(R.id.tv_search_ch_number);
            tvName = v.findViewById(R.id.tv_search_ch_name);
            tvCategory = v.findViewById(R.id.tv_search_ch_category);
            ivLogo = v.findViewById(R.id.iv_search_ch_logo);
        }
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvMeta;
        ImageView ivPoster;
        View llPosterPlaceholder;
        MediaViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_search_media_title);
            tvMeta = v.findViewById(R.id.tv_search_media_meta);
            ivPoster = v.findViewById(R.id.iv_search_media_poster);
            // The placeholder id matches the one in the movie poster card, and it is passed to
            // ImageLoader alongside the poster view.
            llPosterPlaceholder = v.findViewById(R.id.ll_poster_placeholder);
        }
    }
}
