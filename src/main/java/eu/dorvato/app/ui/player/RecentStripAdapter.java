/*
 * Binds a list of channels into rows of item_recent_channel_strip, each showing the channel
 * number, name, a programme line and a logo. The row whose channel id equals the playing id given
 * with the list is drawn selected. setChannels copies the caller's channel references into the
 * adapter's own list and redraws every row, so later edits to the caller's list show only after
 * another call. A click goes to the single optional listener with the row's current position, and
 * a focus change runs FocusZoom on the row.
 */
package eu.dorvato.app.ui.player;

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
import eu.dorvato.app.ui.util.FocusZoom;

import java.util.ArrayList;
import java.util.List;

public class RecentStripAdapter extends RecyclerView.Adapter<RecentStripAdapter.ViewHolder> {

    private final List<Channel> channels = new ArrayList<>();
    /**
     * Stays -1 until setChannels supplies an id; any channel whose id equals it is drawn selected.
     */
    private int currentPlayingChannelId = -1;
    private OnChannelClickListener listener;

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel, int position);
    }

    /**
     * Replaces the contents, not the list object, so null gives an empty strip. Every row is
     * redrawn because notifyDataSetChanged carries no per-item change detail.
     */
    public void setChannels(List<Channel> channels, int currentPlayingChannelId) {
        this.channels.clear();
        if (channels != null) this.channels.addAll(channels);
        this.currentPlayingChannelId = currentPlayingChannelId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_channel_strip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = channels.get(position);

        // Nummer
        holder.tvNum.setText(channel.getNumber() > 0 ? "CH " + channel.getNumber() : "");

        // Naam
        holder.tvName.setText(channel.getName());

        // EPG programma
        if (channel.hasEpg()) {
            // Both branches set the programme line visible, so a reused row never keeps another
            // visibility. Without EPG it shows the live_broadcast string instead.
            holder.tvProgram.setText(channel.getCurrentProgram());
            holder.tvProgram.setVisibility(View.VISIBLE);
        } else {
            holder.tvProgram.setText(R.string.live_broadcast);
            holder.tvProgram.setVisibility(View.VISIBLE);
        }

        // Logo laden
        ImageLoader.getInstance(holder.itemView.getContext())
                .loadChannelLogo(channel.getLogoUrl(), holder.ivLogo, channel.getName(), 64, 64);

        // Actieve kanaal markeren
        boolean isPlaying = (channel.getId() == currentPlayingChannelId);
        // Set on every bind, true or false, so a reused row drops the highlight of the channel it
        // showed before.
        holder.itemView.setSelected(isPlaying);

        // Klik listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The channel is the one captured at bind time, but the position is read at click
                // time, so it reflects moves since binding. It is NO_POSITION while the row is
                // unbound.
                listener.onChannelClick(channel, holder.getBindingAdapterPosition());
            }
        });

        // Focus zoom
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> FocusZoom.apply(v, hasFocus));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * A negative or out-of-range position returns null instead of throwing; for example, position
     * 5 in a list of 5 channels gives null.
     */
    public Channel getChannelAt(int position) {
        if (position >= 0 && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLogo;
        TextView tvFallbackBadge;
        TextView tvNum;
        TextView tvName;
        TextView tvProgram;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.iv_recent_logo);
            tvFallbackBadge = itemView.findViewById(R.id.tv_recent_fallback_badge);
            tvNum = itemView.findViewById(R.id.tv_recent_num);
            tvName = itemView.findViewById(R.id.tv_recent_name);
            tvProgram = itemView.findViewById(R.id.tv_recent_program);
        }
    }
}
