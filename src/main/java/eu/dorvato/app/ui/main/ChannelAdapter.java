/*
 * Turns a list of Channel objects into RecyclerView rows for a remote-driven TV screen, where
 * every row is one of three layouts: list, grid or scoreboard. getItemViewType sends any channel
 * whose category SportScoreHelper marks as a scoreboard category to the scoreboard layout,
 * whatever the mode, and all others to list or grid depending on isGridView. A full bind redraws a
 * whole row, while a bind with any payload only refreshes the EPG text, the progress bar and the
 * quality badge. The inner ViewHolder handles clicks, confirm-key long presses timed on the row
 * view, D-pad hand-off to a navigation listener, and restyling when focus changes. setGridView and
 * updatePreferences both call notifyDataSetChanged, so changed state reaches the visible rows.
 */
package eu.dorvato.app.ui.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.sport.SportScoreHelper;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.ThemeHelper;

import java.util.List;
import java.util.Locale;

/**
 * Holds the caller's list by reference and never copies it, so whoever changes that list must send
 * the matching notify call. Stable ids are enabled, and getItemId provides them.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Scoreboard rows get their own view type, separate from 0 and 1, so they always inflate the
     * match layout, in grid mode as well.
     */
    public static final int VIEW_TYPE_SCOREBOARD = 2;

    /**
     * Non-scoreboard rows switch between these two types as isGridView changes, which forces
     * RecyclerView to create holders with the other layout.
     */
    public static final int VIEW_TYPE_LIST = 0;
    public static final int VIEW_TYPE_GRID = 1;

    // Cached "channel_logo_style" preference, read when attached or on updatePreferences()
    private String cachedLogoStyle = null;

    /**
     * Reads the logo style again, using the same file, key and default as
     * onAttachedToRecyclerView. A null context returns early and keeps whatever value is already
     * cached.
     */
    public void updatePreferences(android.content.Context context) {
        if (context == null) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        cachedLogoStyle = prefs.getString("channel_logo_style", "normal");
        // The logo style is only applied during a full bind, so every row must be rebound before
        // the new style shows.
        notifyDataSetChanged();
    }

    /**
     * Controls the view type, the focus zoom variant, the logo request size and the text colours
     * used in binding and in onFocusChange.
     */
    private boolean isGridView = false;
    private java.util.List<Channel> channels;
    private OnChannelClickListener clickListener;
    private OnChannelLongClickListener longClickListener;
    private OnChannelFocusListener focusListener;
    private OnChannelNavigationListener navListener;
    /**
     * Starts at -1 and changes only through setPlayingChannelId.
     */
    private int playingChannelId = -1;
    /**
     * Set on attach and cleared only when that same RecyclerView detaches.
     */
    private RecyclerView attachedRecyclerView;

    /**
     * Returns without doing anything when the mode is unchanged. When it does change,
     * notifyDataSetChanged rebinds every row, and because the view type of non-scoreboard rows
     * changes too, new holders are inflated with the other layout.
     */
    public void setGridView(boolean isGridView) {
        if (this.isGridView != isGridView) {
            this.isGridView = isGridView;
            notifyDataSetChanged();
        }
    }

    // Load the logo style preference when the adapter attaches to a RecyclerView
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The cache has to be filled before the first bind, because onBindViewHolder reads
        // cachedLogoStyle and never reads SharedPreferences itself. Until then a null cache is
        // treated as "normal".
        super.onAttachedToRecyclerView(recyclerView);
        this.attachedRecyclerView = recyclerView;
        if (recyclerView.getContext() != null) {
            android.content.SharedPreferences prefs = recyclerView.getContext().getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
            cachedLogoStyle = prefs.getString("channel_logo_style", "normal");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The identity check stops a detach from a different RecyclerView from clearing the
        // reference to the one still attached.
        if (recyclerView == this.attachedRecyclerView) {
            this.attachedRecyclerView = null;
        }
    }

    /**
     * Called with the channel of a clicked row. For a list-mode header row, it is called with the
     * next playable channel after that header.
     */
    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }

    /**
     * The boolean is returned from View.OnLongClickListener, so true consumes the long click.
     * Exceptions thrown here are caught and logged by the ViewHolder.
     */
    public interface OnChannelLongClickListener {
        boolean onChannelLongClick(Channel channel);
    }

    /**
     * Implementers must supply the one-argument form.
     */
    public interface OnChannelFocusListener {
        void onChannelFocus(Channel channel);

        /**
         * The ViewHolder always calls this two-argument form, and by default it drops the position
         * and forwards to the one-argument form. Override it to also receive the binding position.
         */
        default void onChannelFocus(Channel channel, int adapterPosition) {
            onChannelFocus(channel);
        }
    }

    /**
     * onNavigateLeft is required. The up callback is optional, but onKey consumes D-pad up on the
     * first row whenever a listener is set, so the default no-op still stops focus from moving up.
     */
    public interface OnChannelNavigationListener {
        void onNavigateLeft();
        default void onNavigateUpFromTop() {
            // No-op by default
        }
    }

    public void setOnChannelLongClickListener(OnChannelLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnChannelNavigationListener(OnChannelNavigationListener listener) {
        this.navListener = listener;
    }

    /**
     * Only stores the id and triggers no rebind.
     */
    public void setPlayingChannelId(int id) {
        this.playingChannelId = id;
    }

    /**
     * setHasStableIds must run before any observer registers, because RecyclerView throws if it is
     * changed after that. That is why it is called in the constructor.
     */
    public ChannelAdapter(java.util.List<Channel> channels,
                          OnChannelClickListener clickListener,
                          OnChannelFocusListener focusListener) {
        this.channels = channels;
        this.clickListener = clickListener;
        this.focusListener = focusListener;
        setHasStableIds(true);
    }

    @Override

    public int getItemViewType(int position) {

        // A null list or an out-of-range position skips the category check and falls back to list
        // or grid.
        if (channels != null && position >= 0 && position < channels.size()) {

            Channel channel = channels.get(position);

            // A null channel also falls back to list or grid, so a row only becomes a scoreboard
            // when its category says so.
            if (channel != null && SportScoreHelper.isScoreboardCategory(channel.getCategoryId())) {

                return VIEW_TYPE_SCOREBOARD;

            }

        }

        return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;

    }

    @NonNull

    @Override

    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int layoutId;

        // Maps each view type to a layout: 2 gives the match layout, 1 the grid cell, anything
        // else the list row.
        if (viewType == VIEW_TYPE_SCOREBOARD) {

            layoutId = R.layout.item_scoreboard_match;

        } else {

            layoutId = viewType == VIEW_TYPE_GRID

                    ? R.layout.item_channel_grid

                    : R.layout.item_channel;

        }

        // attachToRoot is false because RecyclerView adds the view to its parent itself. The
        // parent is still passed so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())

                .inflate(layoutId, parent, false);

        return new ViewHolder(view);

    }

    /**
     * Partial refresh path. The contents of payloads are never read: any non-empty payload updates
     * program, progress, remaining time and quality badge, and leaves logo, name, number, focus
     * zoom and click listener as they were.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {

        if (payloads.isEmpty()) {

            // With no payload, RecyclerView's default routes to the two-argument full bind.
            super.onBindViewHolder(holder, position, payloads);

            return;

        }

        Channel channel = (channels != null && position >= 0 && position < channels.size()) ? channels.get(position) : null;

        if (channel == null) return;

        // A row counts as a scoreboard if its view type says so, if its layout has a home-name
        // view, or if its category is a scoreboard category. Any of these redraws the whole match
        // row for the current focus state and skips the channel fields.
        if (holder.getItemViewType() == VIEW_TYPE_SCOREBOARD

                || holder.tvHomeName != null

                || SportScoreHelper.isScoreboardCategory(channel.getCategoryId())) {

            styleScoreboardRow(holder, channel, holder.itemView.hasFocus());

            return;

        }

        // Category headers in list mode show only their name, so there is nothing to refresh.
        if (!channel.isPlayable() && !isGridView) return;

        if (channel.hasEpg()) {
            String program = channel.getCurrentProgram();
            String desc = channel.getProgramDesc();
            
            // Sport channels show the program and description combined by SportScoreHelper, while
            // all other channels show the raw program title.
            String displayProgram = MainActivity.isSportChannel(channel) 
                ? SportScoreHelper.formatSportProgramDisplay(program, desc, true)
                : program;
                
            // Update Program name
            if (holder.tvProgram != null) {
                holder.tvProgram.setText(displayProgram);
                holder.tvProgram.setVisibility(View.VISIBLE);
            }

            // Update Progress Bar
            if (holder.pbProgress != null) {
                holder.pbProgress.setVisibility(View.VISIBLE);
                // Clamps progress into [2, 100]: for example 0 becomes 2, 57 stays 57 and 140
                // becomes 100. The bar therefore never looks empty while EPG data exists.
                holder.pbProgress.setProgress(Math.max(2, Math.min(100, channel.getProgress())));
            }

            // Update Remaining Text
            if (holder.tvRemaining != null) {
                if (channel.getRemainingText() != null && !channel.getRemainingText().isEmpty()) {
                    holder.tvRemaining.setText(channel.getRemainingText());
                    holder.tvRemaining.setVisibility(View.VISIBLE);
                } else {
                    holder.tvRemaining.setVisibility(View.GONE);
                }
            }
        } else {
            // No EPG data case
            if (holder.tvProgram != null) {
                // Without EPG the row shows the live-broadcast string. The bar is made INVISIBLE
                // instead of GONE so it still takes up its space in the layout.
                holder.tvProgram.setText(R.string.live_broadcast);
                holder.tvProgram.setVisibility(View.VISIBLE);
            }
            if (holder.pbProgress != null) {
                holder.pbProgress.setVisibility(View.INVISIBLE);
            }
            if (holder.tvRemaining != null) {
                holder.tvRemaining.setVisibility(View.GONE);
            }
        }

        // This path only sets the badge text and visibility, so the badge keeps whatever text
        // colour the last full bind gave it.
        if (holder.tvQualityBadge != null) {
            String qualityTag = channel.getQualityTag();
            if (qualityTag != null && !qualityTag.isEmpty()) {
                holder.tvQualityBadge.setText(qualityTag);
                holder.tvQualityBadge.setVisibility(View.VISIBLE);
            } else {
                holder.tvQualityBadge.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Full bind. Because holders are reused, every field that another kind of row may have changed
     * is set again here, in both directions.
     */
    @Override

    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Channel channel = (channels != null && position >= 0 && position < channels.size()) ? channels.get(position) : null;

        if (channel == null) return;

        // Same three-way scoreboard test as the payload path, so both paths agree on which rows
        // are match rows.
        boolean isScoreboard = (holder.getItemViewType() == VIEW_TYPE_SCOREBOARD)

                || (holder.tvHomeName != null)

                || SportScoreHelper.isScoreboardCategory(channel.getCategoryId());

        if (isScoreboard) {

            // Match rows get their content and colours from styleScoreboardRow, then only the
            // focus zoom is synced, and they return before any channel-row logic runs.
            styleScoreboardRow(holder, channel, holder.itemView.hasFocus());

            if (holder.itemView.hasFocus()) {

                if (isGridView) {

                    FocusZoom.apply(holder.itemView, true);

                } else {

                    FocusZoom.applyRow(holder.itemView, true);

                }

            } else {

                FocusZoom.resetImmediate(holder.itemView);

            }

            return;

        }

        // In list mode a non-playable channel is drawn as a category header. In grid mode a
        // non-playable channel falls through and is drawn like any other cell.
        if (!channel.isPlayable() && !isGridView) {

            // Category header in list mode: show only the name

            if (holder.tvNum != null) holder.tvNum.setVisibility(View.GONE);

            if (holder.ivLogo != null) holder.ivLogo.setVisibility(View.GONE);

            if (holder.tvProgram != null) holder.tvProgram.setVisibility(View.GONE);

            if (holder.pbProgress != null) holder.pbProgress.setVisibility(View.GONE);

            if (holder.tvRemaining != null) holder.tvRemaining.setVisibility(View.GONE);

            if (holder.tvQualityBadge != null) holder.tvQualityBadge.setVisibility(View.GONE);

            if (holder.ivArchive != null) holder.ivArchive.setVisibility(View.GONE);

            if (holder.tvPlaying != null) holder.tvPlaying.setVisibility(View.GONE);

            if (holder.tvFavorite != null) holder.tvFavorite.setVisibility(View.GONE);

            if (holder.tvName != null) {

                holder.tvName.setText(channel.getName());

                // The header name uses 13sp bold. The colour depends on focus at bind time, and
                // later focus changes are handled by onFocusChange.
                holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD);

                holder.tvName.setTextColor(holder.itemView.hasFocus() ? Color.WHITE : 0xFF38BDF8);

            }

            // Headers use the separator drawable as the whole row background.
            holder.itemView.setBackgroundResource(R.drawable.bg_channel_separator);

            if (holder.itemView.hasFocus()) {

                FocusZoom.applyRow(holder.itemView, true);

            } else {

                FocusZoom.resetImmediate(holder.itemView);

            }

            // Make header clicks pass directly to the next playable channel in the full list

            holder.itemView.setOnClickListener(v -> {

                // Scans forward from the row after the header for the first playable channel and
                // clicks it. For example, a header at 4, another header at 5 and a playable
                // channel at 6 send channel 6 to the listener. If no playable channel follows, the
                // click does nothing.
                int nextPos = position + 1;

                while (channels != null && nextPos < channels.size()) {

                    Channel nextChannel = channels.get(nextPos);

                    if (nextChannel.isPlayable()) {

                        break;

                    }

                    nextPos++;

                }

                if (channels != null && nextPos < channels.size() && clickListener != null) {

                    clickListener.onChannelClick(channels.get(nextPos));

                }

            });

            // The return skips the rest of the bind, so a header row never loads a logo or applies
            // row styling.
            return;

        }

        // Restore the holder's own click handling in case this view was a header before
        holder.itemView.setOnClickListener(holder);

        // Shows the number and logo again in case this holder last showed a header, which hid
        // them.
        if (holder.tvNum != null) holder.tvNum.setVisibility(View.VISIBLE);

        if (holder.ivLogo != null) holder.ivLogo.setVisibility(View.VISIBLE);

        if (holder.tvNum != null) {

            // The list row shows the channel number as plain text, and its colour may be
            // overwritten by styleChannelRow further down.
            holder.tvNum.setText(String.valueOf(channel.getNumber()));

            holder.tvNum.setTextColor(0xFF8E9CAE);

        }

        if (holder.tvName != null) holder.tvName.setText(channel.getName());

        if (holder.tvQualityBadge != null) {

            String qualityTag = channel.getQualityTag();

            if (qualityTag != null && !qualityTag.isEmpty()) {

                holder.tvQualityBadge.setText(qualityTag);

                // Unlike the payload path, the full bind also resets the badge text colour,
                // because a scoreboard or styled row may have changed it.
                holder.tvQualityBadge.setTextColor(0xFF60A5FA);

                holder.tvQualityBadge.setVisibility(View.VISIBLE);

            } else {

                holder.tvQualityBadge.setVisibility(View.GONE);

            }

        }

        // The EPG handling here is the same as in the payload path, and both must stay the same or
        // a partial refresh will differ from a full bind.
        if (channel.hasEpg()) {
            String program = channel.getCurrentProgram();
            String desc = channel.getProgramDesc();
            
            String displayProgram = MainActivity.isSportChannel(channel) 
                ? SportScoreHelper.formatSportProgramDisplay(program, desc, true)
                : program;
                
            if (holder.tvProgram != null) {
                holder.tvProgram.setText(displayProgram);
                holder.tvProgram.setVisibility(View.VISIBLE);
            }

            // Update Progress Bar
            if (holder.pbProgress != null) {
                holder.pbProgress.setVisibility(View.VISIBLE);
                holder.pbProgress.setProgress(Math.max(2, Math.min(100, channel.getProgress())));
            }

            // Update Remaining Text
            if (holder.tvRemaining != null) {
                if (channel.getRemainingText() != null && !channel.getRemainingText().isEmpty()) {
                    holder.tvRemaining.setText(channel.getRemainingText());
                    holder.tvRemaining.setVisibility(View.VISIBLE);
                } else {
                    holder.tvRemaining.setVisibility(View.GONE);
                }
            }
        } else {
            // No EPG data case
            if (holder.tvProgram != null) {
                holder.tvProgram.setText(R.string.live_broadcast);
                holder.tvProgram.setVisibility(View.VISIBLE);
            }
            if (holder.pbProgress != null) {
                holder.pbProgress.setVisibility(View.INVISIBLE);
            }
            if (holder.tvRemaining != null) {
                holder.tvRemaining.setVisibility(View.GONE);
            }
        }

        // The logo style is the only preference read during binding, and it comes from the cache.
        if (holder.ivLogo != null) {

            // Use the cached preference instead of reading SharedPreferences while binding
            String logoStyle = (cachedLogoStyle != null) ? cachedLogoStyle : "normal";

            // "compact" hides the logo and also its parent container, so the row collapses. Any
            // other value, unknown ones included, shows both.
            if ("compact".equals(logoStyle)) {

                holder.ivLogo.setVisibility(View.GONE);

                if (holder.ivLogo.getParent() instanceof View) {

                    ((View) holder.ivLogo.getParent()).setVisibility(View.GONE);

                }

            } else {

                holder.ivLogo.setVisibility(View.VISIBLE);

                if (holder.ivLogo.getParent() instanceof View) {

                    ((View) holder.ivLogo.getParent()).setVisibility(View.VISIBLE);

                }

                // Reset padding, color filter and scale type left from a previous bind
                holder.ivLogo.setPadding(0, 0, 0, 0);
                // Clears leftovers from an earlier bind of this holder, since loaders and
                // placeholders may have changed padding, tint or scale type.
                holder.ivLogo.clearColorFilter();
                holder.ivLogo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

                // The size requested from ImageLoader depends on the mode: 200x100 in grid mode
                // and 120x80 in list mode.
                int w = isGridView ? 200 : 120;
                int h = isGridView ? 100 : 80;

                ImageLoader.getInstance(holder.itemView.getContext())
                        .loadChannelLogo(channel.getLogoUrl(), holder.ivLogo,
                                channel.getName(), w, h);

            }

        }

        // The playing indicator shows on the channel that setPlayingChannelId names.
        if (holder.tvPlaying != null) {

            holder.tvPlaying.setVisibility(channel.getId() == playingChannelId ? View.VISIBLE : View.GONE);

        }

        if (holder.tvFavorite != null) {

            holder.tvFavorite.setVisibility(channel.isFavorite()
                    ? View.VISIBLE : View.GONE);

        }

        // The archive icon's tint is only set while it is visible. On focus it takes the contrast
        // colour for the selection colour, and otherwise a fixed grey-blue; onFocusChange repeats
        // the same choice.
        if (holder.ivArchive != null) {

            holder.ivArchive.setVisibility(channel.hasArchive()
                    ? View.VISIBLE : View.GONE);

            if (channel.hasArchive()) {
                if (holder.itemView.hasFocus()) {
                    int accent = eu.dorvato.app.ui.util.ThemeHelper.getSelectionColor(holder.itemView.getContext());
                    holder.ivArchive.setColorFilter(eu.dorvato.app.ui.util.ThemeHelper.getContrastTextColor(accent));
                } else {
                    holder.ivArchive.setColorFilter(0xFF8E9CAE);
                }
            }

        }

        // Applies focus zoom now, because a view that already has focus can be rebound (for
        // example after notifyDataSetChanged), and it would otherwise lose its zoom or keep a
        // stale one.
        if (holder.itemView.hasFocus()) {

            if (isGridView) {

                FocusZoom.apply(holder.itemView, true);

            } else {

                FocusZoom.applyRow(holder.itemView, true);

            }

        } else {

            FocusZoom.resetImmediate(holder.itemView);

        }

        // The theme accent passed to styleChannelRow and also used below to tint the progress bar.
        int focusAccent = eu.dorvato.app.ui.util.ThemeHelper.getAccentColor(holder.itemView.getContext());

        // List rows are styled as a whole by ThemeHelper, while grid cells only get their name and
        // program text colours set here.
        if (!isGridView && !isScoreboard) {

            eu.dorvato.app.ui.util.ThemeHelper.styleChannelRow(
                    holder.itemView,
                    holder.itemView.hasFocus(),
                    focusAccent,
                    holder.tvNum,
                    holder.tvName,
                    holder.tvProgram,
                    holder.tvRemaining,
                    holder.tvPlaying,
                    holder.tvQualityBadge
            );

        } else if (isGridView) {

            if (holder.tvName != null) {

                holder.tvName.setTextColor(Color.WHITE);

            }

            if (holder.tvProgram != null) {

                holder.tvProgram.setTextColor(holder.itemView.hasFocus()
                        ? 0xFFCBD5E1
                        : 0xFF94A3B8);

            }

        }

        if (isScoreboard) {

            String categoryId = channel.getCategoryId();

            boolean isFinished = "SPORT_FINISHED_TODAY".equalsIgnoreCase(categoryId)

                    || "FT".equalsIgnoreCase(channel.getProgramTime());

            boolean isUpcoming = "SPORT_UPCOMING".equalsIgnoreCase(categoryId)

                    || (channel.getProgramTime() != null && channel.getProgramTime().contains(":") && !channel.getProgramTime().contains("'"));

            boolean isLive = !isFinished && !isUpcoming;

            int statusColor = isLive ? 0xFF22C55E : (isUpcoming ? 0xFF60A5FA : 0xFF94A3B8);

            if (!holder.itemView.hasFocus()) {

                holder.tvNum.setTextColor(statusColor);

            }

            if (holder.tvQualityBadge != null) {

                holder.tvQualityBadge.setVisibility(View.VISIBLE);

                int statusResId = isLive ? R.string.sport_live_now

                        : (isUpcoming ? R.string.sport_upcoming : R.string.sport_match_finished);

                String statusText = holder.itemView.getContext().getString(statusResId);

                holder.tvQualityBadge.setText(statusText);

                holder.tvQualityBadge.setTextColor(statusColor);

            }

            holder.pbProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(statusColor));

        } else {

            // The progress bar tint follows the theme accent colour.
            holder.pbProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(focusAccent));

        }

    }

    /**
     * Fills and colours every match-row field for the given focus state. It is called by both bind
     * paths and by onFocusChange, and returns early if holder or channel is null. Data comes from
     * a fixture found by SportScoreHelper when one exists, and otherwise from the channel's name
     * and program time.
     */
    private void styleScoreboardRow(ViewHolder holder, Channel channel, boolean hasFocus) {

        if (holder == null || channel == null) return;

        android.content.Context context = holder.itemView.getContext();

        SportScoreHelper.SofaScoreFixture f = SportScoreHelper.findFixtureForChannel(channel);

        // Finished wins over the other states: the category, a program time of "FT", or a fixture
        // status of "FINISHED" each mark the match finished.
        boolean isFinished = "SPORT_FINISHED_TODAY".equalsIgnoreCase(channel.getCategoryId())

                || "FT".equalsIgnoreCase(channel.getProgramTime())

                || (f != null && "FINISHED".equalsIgnoreCase(f.statusType));

        // A time that contains ":" but no apostrophe counts as upcoming. For example "20:45" is
        // upcoming, while "67'" is not, so with no other flag it is live.
        boolean isUpcoming = "SPORT_UPCOMING".equalsIgnoreCase(channel.getCategoryId())

                || (f != null && "UPCOMING".equalsIgnoreCase(f.statusType))

                || (channel.getProgramTime() != null && channel.getProgramTime().contains(":") && !channel.getProgramTime().contains("'"));

        // Live is simply neither finished nor upcoming. A row flagged as both finished and
        // upcoming is not live, and the branches below then treat it as finished.
        boolean isLive = !isFinished && !isUpcoming;

        // Colour for the status text, chosen by state: live, upcoming, or finished.
        int statusColor = isLive ? 0xFF4ADE80 : (isUpcoming ? 0xFF38BDF8 : 0xFFCBD5E1);

        String homeName = (f != null && !f.homeTeam.isEmpty()) ? f.homeTeam : "";

        String awayName = (f != null && !f.awayTeam.isEmpty()) ? f.awayTeam : "";

        String score = (f != null) ? f.score : "";

        // When the fixture has no team names, they are parsed from the channel name. Elements 0
        // and 1 are home and away, and an optional non-empty element 2 fills an empty score.
        if (homeName.isEmpty() || awayName.isEmpty()) {

            String[] parsed = SportScoreHelper.parseTeamsFromName(channel.getName());

            if (homeName.isEmpty()) homeName = parsed[0];

            if (awayName.isEmpty()) awayName = parsed[1];

            if (score.isEmpty() && parsed.length > 2 && !parsed[2].isEmpty()) score = parsed[2];

        }

        String mainText;

        String subText;

        String statusText;

        if (isLive) {

            // Live rows show the score, then the fixture score, and finally the literal "LIVE"
            // when neither exists.
            if (score.isEmpty()) score = (f != null && !f.score.isEmpty()) ? f.score : "LIVE";

            mainText = score;

            // The sub line shows the fixture's minute or status text, or the live-in-progress
            // string when there is no fixture or that text is empty.
            subText = (f != null && !f.minuteOrStatus.isEmpty()) ? f.minuteOrStatus : context.getString(R.string.sport_live_in_progress);

            statusText = context.getString(R.string.sport_live_now);

        } else if (isFinished) {

            // Finished rows show the score, or the literal "FT" when no score is known. The sub
            // line shows the fixture's localized date, or the today string when there is no
            // fixture.
            mainText = !score.isEmpty() ? score : ((f != null && !f.score.isEmpty()) ? f.score : "FT");

            if (f != null) {
                subText = f.getLocalizedDateLabel(context);
            } else {
                subText = context.getString(R.string.sport_today);
            }
            statusText = context.getString(R.string.sport_match_finished);

        } else {

            // Upcoming rows show the fixture's status text, usually a kick-off time, or the
            // literal "21:00" when there is none.
            mainText = (f != null && !f.minuteOrStatus.isEmpty()) ? f.minuteOrStatus : "21:00";

            if (f != null) {
                subText = f.getLocalizedDateLabel(context);
            } else {
                subText = context.getString(R.string.sport_today);
            }

            // The countdown uses the fixture's match time in milliseconds when it is positive, and
            // otherwise tries to read a time from mainText. The upcoming string is passed to
            // SportScoreHelper as well.
            if (f != null && f.matchTimeMs > 0) {
                statusText = SportScoreHelper.getCountdownOrStatus(f.matchTimeMs, context.getString(R.string.sport_upcoming));
            } else {
                statusText = SportScoreHelper.getCountdownOrStatus(mainText, context.getString(R.string.sport_upcoming));
            }

        }

        // Each view is null-checked because these holders may use the channel-row layout, which
        // has none of the match views.
        if (holder.tvHomeName != null) holder.tvHomeName.setText(homeName);

        if (holder.tvAwayName != null) holder.tvAwayName.setText(awayName);

        if (holder.tvMatchCenterMain != null) holder.tvMatchCenterMain.setText(mainText);

        if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setText(subText);

        if (holder.tvMatchCenterStatus != null) holder.tvMatchCenterStatus.setText(statusText);

        if (holder.tvMatchCompetition != null) {
            // The competition is trimmed and uppercased with the default locale, or the literal
            // "VOETBAL" when missing. The broadcaster prefers realBroadcaster, then
            // broadcastChannel, and is joined with " • " only when non-empty.
            String comp = (f != null && f.competition != null && !f.competition.trim().isEmpty()) ? f.competition.trim().toUpperCase(java.util.Locale.getDefault()) : "VOETBAL";
            String bcast = (f != null && f.realBroadcaster != null && !f.realBroadcaster.trim().isEmpty()) ? f.realBroadcaster.trim() : ((f != null && f.broadcastChannel != null && !f.broadcastChannel.trim().isEmpty()) ? f.broadcastChannel.trim() : "");
            if (!bcast.isEmpty()) {
                holder.tvMatchCompetition.setText(comp + " \u2022 " + bcast);
            } else {
                holder.tvMatchCompetition.setText(comp);
            }
        }

        // The badge mirrors the state: a fixed live marker, the finished string, or the same
        // countdown or status text shown in the centre.
        if (holder.tvMatchBadge != null) {

            if (isLive) {

                holder.tvMatchBadge.setText("\u25cf LIVE");

                holder.tvMatchBadge.setTextColor(0xFF4ADE80);

            } else if (isFinished) {

                holder.tvMatchBadge.setText(context.getString(R.string.sport_match_finished));

                holder.tvMatchBadge.setTextColor(0xFF94A3B8);

            } else {

                holder.tvMatchBadge.setText(statusText);

                holder.tvMatchBadge.setTextColor(0xFF38BDF8);

            }

        }

        // Colours used when the row does not have focus.
        final int unfocusedHeaderText = 0xFFE2E8F0;

        final int unfocusedSubText = 0xFF64748B;

        final int unfocusedScoreColor = isLive ? 0xFF4ADE80 : (isUpcoming ? 0xFF38BDF8 : 0xFFE2E8F0);

        // These centre colours are set again by the focus branch below, so what the row finally
        // shows is decided there.
        if (isLive) {

            if (holder.tvMatchCenterMain != null) holder.tvMatchCenterMain.setTextColor(0xFF4ADE80);

            if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setTextColor(0xFF4ADE80);

        } else if (isUpcoming) {

            if (holder.tvMatchCenterMain != null) holder.tvMatchCenterMain.setTextColor(0xFF38BDF8);

            if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setTextColor(0xFF94A3B8);

        } else {

            if (holder.tvMatchCenterMain != null) holder.tvMatchCenterMain.setTextColor(unfocusedScoreColor);

            if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setTextColor(unfocusedSubText);

        }

        // Logos come from the fixture when present and non-empty, and otherwise from
        // resolveTeamLogo using the resolved team name.
        String finalHomeLogo = (f != null) ? f.homeLogo : "";
        String finalAwayLogo = (f != null) ? f.awayLogo : "";
        
        if (finalHomeLogo == null || finalHomeLogo.isEmpty()) {
            finalHomeLogo = SportScoreHelper.resolveTeamLogo(homeName, "");
        }
        if (finalAwayLogo == null || finalAwayLogo.isEmpty()) {
            finalAwayLogo = SportScoreHelper.resolveTeamLogo(awayName, "");
        }

        // Both team logos are requested at 60x60, and each loader call also gets the team name.
        if (holder.ivHomeLogo != null) ImageLoader.getInstance(context).loadChannelLogo(finalHomeLogo, holder.ivHomeLogo, homeName, 60, 60);

        if (holder.ivAwayLogo != null) ImageLoader.getInstance(context).loadChannelLogo(finalAwayLogo, holder.ivAwayLogo, awayName, 60, 60);

        // In a match row the number view shows the program time, such as a minute or kick-off
        // time, instead of a channel number.
        if (holder.tvNum != null) {

            holder.tvNum.setText(channel.getProgramTime());

        }

        // tvName and tvProgram are only written for holders without a home-name view, meaning
        // channel-row layouts used for a scoreboard category.
        if (holder.tvName != null && holder.tvHomeName == null) {

            holder.tvName.setText(channel.getName());

        }

        if (holder.tvProgram != null) {

            holder.tvProgram.setText(channel.getCurrentProgram());

        }

        // The focused state shows team names in white and the centre score in its state colour.
        // Contrast colours derived from the selection colour are used only for channel-row
        // layouts.
        if (hasFocus) {

            int accent = eu.dorvato.app.ui.util.ThemeHelper.getSelectionColor(context);

            int textPrimary = eu.dorvato.app.ui.util.ThemeHelper.getContrastTextColor(accent);

            int textSecondary = eu.dorvato.app.ui.util.ThemeHelper.getContrastSecondaryTextColor(accent);

            if (holder.tvHomeName != null) holder.tvHomeName.setTextColor(Color.WHITE);

            if (holder.tvAwayName != null) holder.tvAwayName.setTextColor(Color.WHITE);

            if (holder.tvMatchCenterMain != null) {

                if (isLive) holder.tvMatchCenterMain.setTextColor(0xFF4ADE80);

                else if (isUpcoming) holder.tvMatchCenterMain.setTextColor(0xFF38BDF8);

                else holder.tvMatchCenterMain.setTextColor(Color.WHITE);

            }

            if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setTextColor(0xFFCBD5E1);

            if (holder.tvMatchCenterStatus != null) holder.tvMatchCenterStatus.setTextColor(statusColor);

            if (holder.tvName != null && holder.tvHomeName == null) holder.tvName.setTextColor(textPrimary);

            if (holder.tvProgram != null && holder.tvHomeName == null) holder.tvProgram.setTextColor(textSecondary);

            if (holder.tvNum != null && holder.tvHomeName == null) holder.tvNum.setTextColor(textPrimary);

        } else {

            // Unfocused state: team names use the header colour, and the centre main text keeps
            // its state colour.
            if (holder.tvHomeName != null) holder.tvHomeName.setTextColor(unfocusedHeaderText);

            if (holder.tvAwayName != null) holder.tvAwayName.setTextColor(unfocusedHeaderText);

            if (holder.tvMatchCenterMain != null) {

                if (isLive) holder.tvMatchCenterMain.setTextColor(0xFF4ADE80);

                else if (isUpcoming) holder.tvMatchCenterMain.setTextColor(0xFF38BDF8);

                else holder.tvMatchCenterMain.setTextColor(unfocusedScoreColor);

            }

            if (holder.tvMatchCenterSub != null) holder.tvMatchCenterSub.setTextColor(0xFF94A3B8);

            if (holder.tvMatchCenterStatus != null) holder.tvMatchCenterStatus.setTextColor(statusColor);

            if (holder.tvName != null && holder.tvHomeName == null) holder.tvName.setTextColor(Color.WHITE);

            if (holder.tvProgram != null && holder.tvHomeName == null) holder.tvProgram.setTextColor(0xFFCBD5E1);

            // When not focused, the number view of a channel-row layout takes the status colour,
            // so live, upcoming and finished stay visible at a glance.
            if (holder.tvNum != null && holder.tvHomeName == null) holder.tvNum.setTextColor(statusColor);

        }

    }

    /**
     * Supplies stable ids. Normal rows use the channel id, so with stable ids enabled those ids
     * must be unique across the list. Out-of-range positions and null channels return -1.
     */
    @Override

    public long getItemId(int position) {

        if (channels == null || position < 0 || position >= channels.size()) return -1;

        Channel channel = channels.get(position);

        if (channel == null) return -1;

        // Scoreboard ids depend on position: position 3 gives -100003. Moving a match row
        // therefore changes its id.
        if (SportScoreHelper.isScoreboardCategory(channel.getCategoryId())) {

            // Negative position-based ID so it doesn't collide with regular channel IDs

            return -(position + 100000L);

        }

        return channel.getId();

    }

    @Override

    public int getItemCount() {

        // A null list counts as empty.
        return channels != null ? channels.size() : 0;

    }

    /**
     * Cancels the pending long-press timer so it cannot fire on a holder that is being reused.
     * Also cancels pending image loads for all three logo views so a late result cannot land in a
     * reused view.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.cancelPendingLongPress();
        // Cancel pending loads on all three logo views
        if (holder.ivLogo != null) {
            ImageLoader.getInstance(holder.itemView.getContext()).cancel(holder.ivLogo);
        }
        if (holder.ivHomeLogo != null) {
            ImageLoader.getInstance(holder.itemView.getContext()).cancel(holder.ivHomeLogo);
        }
        if (holder.ivAwayLogo != null) {
            ImageLoader.getInstance(holder.itemView.getContext()).cancel(holder.ivAwayLogo);
        }
        // Reset focus zoom so recycled views don't carry focus state
        FocusZoom.resetImmediate(holder.itemView);
    }

    /**
     * Reports the current mode so callers can lay out spans or focus to match.
     */
    public boolean isGridView() { return isGridView; }

    /**
     * Inner, non-static holder: it reads the adapter's channels, listeners and isGridView
     * directly. Any view reference may be null, depending on which layout was inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder

            implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, View.OnFocusChangeListener {

        /**
         * Which of these are non-null depends on the inflated layout. For example, only the match
         * layout is expected to have the home and away views, and the scoreboard test relies on
         * tvHomeName being null elsewhere.
         */
        TextView tvNum, tvName, tvProgram, tvFavorite, tvPlaying, tvHomeName, tvAwayName, tvMatchCenterMain, tvMatchCenterSub, tvMatchCenterStatus, tvMatchCompetition, tvMatchBadge, tvRemaining, tvQualityBadge;

        ImageView ivLogo, ivArchive, ivHomeLogo, ivAwayLogo;

        ProgressBar pbProgress;

        // Pending long press, posted when a confirm key goes down
        private Runnable longPressRunnable = null;
        /**
         * Set when a long press fires or a long click arrives. It makes the next key-up, or the
         * next onClick, be swallowed once and then cleared.
         */
        private boolean isKeyLongPressed = false;

        public ViewHolder(View itemView) {

            super(itemView);

            tvNum = itemView.findViewById(R.id.tv_channel_number);

            ivLogo = itemView.findViewById(R.id.iv_channel_logo);

            ivArchive = itemView.findViewById(R.id.iv_channel_archive);

            tvName = itemView.findViewById(R.id.tv_channel_name);

            tvProgram = itemView.findViewById(R.id.tv_channel_program);

            tvRemaining = itemView.findViewById(R.id.tv_channel_remaining);

            tvQualityBadge = itemView.findViewById(R.id.tv_channel_quality_badge);

            pbProgress = itemView.findViewById(R.id.pb_channel_progress);

            tvFavorite = itemView.findViewById(R.id.tv_favorite);

            tvPlaying = itemView.findViewById(R.id.tv_channel_playing);

            ivHomeLogo = itemView.findViewById(R.id.iv_home_logo);

            ivAwayLogo = itemView.findViewById(R.id.iv_away_logo);

            tvHomeName = itemView.findViewById(R.id.tv_home_name);

            tvAwayName = itemView.findViewById(R.id.tv_away_name);

            tvMatchCenterMain = itemView.findViewById(R.id.tv_match_center_main);

            tvMatchCenterSub = itemView.findViewById(R.id.tv_match_center_sub);

            tvMatchCenterStatus = itemView.findViewById(R.id.tv_match_center_status);

            tvMatchCompetition = itemView.findViewById(R.id.tv_match_competition);

            tvMatchBadge = itemView.findViewById(R.id.tv_match_badge);

            // These listeners are registered once per holder. A header bind replaces the click
            // listener, and the full bind for a normal row puts the holder back.
            itemView.setOnClickListener(this);

            itemView.setOnLongClickListener(this);

            itemView.setOnKeyListener(this);

            itemView.setOnFocusChangeListener(this);

        }

        // Cancel a pending long-press runnable, if any
        void cancelPendingLongPress() {
            // Removes the posted runnable from the view's queue and forgets it, so a later
            // ACTION_UP is treated as a short press.
            if (longPressRunnable != null) {
                itemView.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
        }

        /**
         * Uses the binding position, which is NO_POSITION while an update is pending. Such
         * positions, and out-of-range ones, return null, so callers do nothing.
         */
        private Channel getChannelAtCurrentPosition() {

            int position = getBindingAdapterPosition();

            if (position == RecyclerView.NO_POSITION || channels == null || position < 0 || position >= channels.size()) {

                return null;

            }

            return channels.get(position);

        }

        @Override

        public void onClick(View v) {

            // A click right after a dialog closes, or the one that follows a long press, is
            // dropped. The flag is cleared so the next click goes through.
            if (DialogHelper.isDismissedRecently() || isKeyLongPressed) {

                isKeyLongPressed = false;

                return;

            }

            Channel channel = getChannelAtCurrentPosition();

            if (channel != null && clickListener != null) {

                clickListener.onChannelClick(channel);

            }

        }

        @Override

        public boolean onLongClick(View v) {

            // The flag is set before the listener runs, so the click that follows is ignored even
            // if the listener throws or returns false.
            boolean setByKey = isKeyLongPressed;

            isKeyLongPressed = true;

            Channel channel = getChannelAtCurrentPosition();

            if (channel != null && longClickListener != null) {

                // Exceptions from the listener are logged and reported as "not consumed" instead
                // of propagating into the view system.
                try {
                    boolean consumed = longClickListener.onChannelLongClick(channel);
                    // A consumed touch long click is not followed by a click, so nothing is left
                    // to swallow.
                    if (consumed && !setByKey) isKeyLongPressed = false;
                    return consumed;
                } catch (Throwable e) {
                    android.util.Log.e("ChannelAdapter", "Error in onChannelLongClick", e);
                    return false;
                }

            }

            return false;

        }

        /**
         * Handles navigation first, then confirm keys. It returns false for everything else so
         * RecyclerView's normal focus search still runs.
         */
        @Override

        public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

            // Navigation: D-pad left, and up from the first item, go to the navigation listener

            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // D-pad left is consumed only when a navigation listener is set. Without one it
                // falls through and returns false below.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (navListener != null) {
                        navListener.onNavigateLeft();
                        return true; // Consumed
                    }
                } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    // D-pad up is diverted only from binding position 0, and only with a listener
                    // set. On any other row, up moves focus normally.
                    int pos = getBindingAdapterPosition();
                    if (pos == 0 && navListener != null) {
                        navListener.onNavigateUpFromTop();
                        return true; // Consumed
                    }
                }
            }

            // Any key that is not a confirm key is left to the default handling.
            if (!KeyUtils.isConfirmKey(keyCode)) return false;

            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {

                // Ignore confirm keys shortly after a dialog was dismissed
                if (DialogHelper.isDismissedRecently()) return true;

                // On the first key-down, any old timer and flag are cleared, and the long press is
                // scheduled 550 ms later. Release before then gives a click, holding longer gives
                // a long click.
                if (event.getRepeatCount() == 0) {
                    cancelPendingLongPress();
                    isKeyLongPressed = false;
                    longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            isKeyLongPressed = true;
                            // Haptic feedback and the long-click handler may throw
                            try {
                                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            } catch (Throwable ignored) {}
                            try {
                                onLongClick(v);
                            } catch (Throwable e) {
                                android.util.Log.e("ChannelAdapter", "Error in onLongClick", e);
                            }
                        }
                    };
                    v.postDelayed(longPressRunnable, 550);
                } else if ((event.getRepeatCount() >= 1 || event.isLongPress()) && !isKeyLongPressed) {
                    // A repeat or long-press event while the timer is still pending fires the long
                    // press at once and cancels the timer. The isKeyLongPressed guard makes sure
                    // it fires only once per hold.
                    if (longPressRunnable != null) {
                        cancelPendingLongPress();
                        isKeyLongPressed = true;
                        try {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        } catch (Throwable ignored) {}
                        try {
                            onLongClick(v);
                        } catch (Throwable e) {
                            android.util.Log.e("ChannelAdapter", "Error in onLongClick", e);
                        }
                    }
                }

                // Every confirm key-down is consumed so the framework's own press handling does
                // not also click the row.
                return true;

            } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                // On release the timer is cancelled. If the long press already fired, the release
                // is swallowed and the flag reset. Otherwise performClick goes to onClick, or to
                // the header listener for a header row.
                cancelPendingLongPress();
                if (isKeyLongPressed) {
                    isKeyLongPressed = false;
                    return true;
                }
                // Ignore confirm keys shortly after a dialog was dismissed
                if (DialogHelper.isDismissedRecently()) return true;
                v.performClick();
                return true;
            }

            // Other actions, such as ACTION_MULTIPLE, are not handled.
            return false;

        }

        /**
         * Restyles the row for its new focus state and tells the focus listener when the row gains
         * focus.
         */
        @Override

        public void onFocusChange(View v, boolean hasFocus) {

            // Cancel pending long-press timer when focus is lost
            if (!hasFocus) cancelPendingLongPress();

            // Grid cells and list rows use different zoom effects, the same choice the full bind
            // makes.
            if (isGridView) {
                FocusZoom.apply(v, hasFocus);
            } else {
                FocusZoom.applyRow(v, hasFocus);
            }

            Channel focusedChannel = getChannelAtCurrentPosition();

            // Same scoreboard test as binding. If the channel lookup returns null,
            // styleScoreboardRow returns at once and the row keeps its current colours.
            boolean isScoreboard = (tvHomeName != null)

                    || (focusedChannel != null && SportScoreHelper.isScoreboardCategory(focusedChannel.getCategoryId()));

            if (isScoreboard) {

                styleScoreboardRow(this, focusedChannel, hasFocus);

            } else if (isGridView) {

                if (tvName != null) tvName.setTextColor(Color.WHITE);

                if (tvProgram != null) {

                    tvProgram.setTextColor(hasFocus ? 0xFFCBD5E1 : 0xFF94A3B8);

                }

            } else {

                // List rows are restyled by ThemeHelper with the theme accent colour, the same
                // call the full bind makes, so bind and focus change give the same look.
                eu.dorvato.app.ui.util.ThemeHelper.styleChannelRow(
                        v,
                        hasFocus,
                        eu.dorvato.app.ui.util.ThemeHelper.getAccentColor(v.getContext()),
                        tvNum,
                        tvName,
                        tvProgram,
                        tvRemaining,
                        tvPlaying,
                        tvQualityBadge
                );

            }

            // Matches the archive tint chosen in the full bind. The tint is applied only when the
            // icon is visible, and never to match rows.
            if (!isScoreboard && ivArchive != null && ivArchive.getVisibility() == View.VISIBLE) {
                if (hasFocus) {
                    int accent = eu.dorvato.app.ui.util.ThemeHelper.getSelectionColor(v.getContext());
                    ivArchive.setColorFilter(eu.dorvato.app.ui.util.ThemeHelper.getContrastTextColor(accent));
                } else {
                    ivArchive.setColorFilter(0xFF8E9CAE);
                }
            }

            // The listener is only told about gained focus, and only when the row still maps to a
            // channel, so the position passed is a valid binding position.
            if (hasFocus && focusListener != null && focusedChannel != null) {

                focusListener.onChannelFocus(focusedChannel, getBindingAdapterPosition());

            }

        }

    }

}
