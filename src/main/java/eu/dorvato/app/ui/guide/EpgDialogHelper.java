/*
 * Builds the dialogs that let a user pick a channel, link its guide data to another channel or to
 * a typed XMLTV id, shift its guide times by whole hours, reset those choices, or set a secondary
 * XMLTV source URL. The per-channel menu routes each choice by its item tag into the source
 * picker, time-shift or manual-id dialog, and the all-channels picker leads into that menu. Each
 * save first updates the in-memory Channel, then writes to DatabaseHelper on a new background
 * thread, then returns to the UI thread to show a toast and run the caller's onUpdated callback.
 * The return to the UI thread only happens when the Context is an Activity. With any other
 * Context, the saves still run, but no toast, callback or list dialog appears.
 */
package eu.dorvato.app.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.parser.XmltvParser;
import eu.dorvato.app.ui.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static entry points and keeps no state between calls; every flow receives its
 * Context, Channel and callback as arguments.
 */
public class EpgDialogHelper {

    /**
     * Shows the per-channel EPG menu; a null context or channel returns silently without showing
     * anything.
     */
    public static void showChannelEpgDialog(Context context, Channel channel, Runnable onUpdated) {
        if (context == null || channel == null) return;

        int shift = channel.getEpgTimeOffset();
        // A custom id made only of whitespace counts as no link, both here and in the subtitle
        // below.
        boolean hasCustom = channel.getCustomEpgId() != null && !channel.getCustomEpgId().trim().isEmpty();

        List<DialogHelper.CardListItem> items = new ArrayList<>();
        
        items.add(new DialogHelper.CardListItem("GIDS", context.getString(R.string.action_view_epg), false, "view_epg"));
        
        items.add(new DialogHelper.CardListItem("KOPPEL", context.getString(R.string.action_link_epg_channel), false, "pick_channel"));
        
        // Non-negative shifts get an explicit plus sign, so -3 shows "(-3 uur)", 2 shows "(+2
        // uur)" and 0 shows "(+0 uur)".
        String shiftLabel = "Tijdverschuiving (" + (shift >= 0 ? "+" : "") + shift + " uur)";
        items.add(new DialogHelper.CardListItem("TIJD", shiftLabel, false, "shift"));
        
        items.add(new DialogHelper.CardListItem("ID", context.getString(R.string.action_manual_xmltv_id), false, "manual_id"));
        
        // Reset is only offered when a custom source or time shift is active
        if (hasCustom || shift != 0) {
            items.add(new DialogHelper.CardListItem("RESET", context.getString(R.string.action_reset_epg_default), false, "reset"));
        }

        String subtitle = hasCustom
                ? "Gekoppelde EPG-bron: " + channel.getCustomEpgId().trim()
                : "Standaard provider EPG actief";

        DialogHelper.showCardListDialog(context, "EPG Instellingen: " + channel.getName(), subtitle, items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem selected, int index) {
                        // Failures while dismissing are swallowed so the chosen action below still
                        // runs.
                        DialogHelper.markDialogDismissed();
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        
                        // The cast holds because every item built in this method carries a String
                        // tag.
                        String tag = (String) selected.tag;
                        if ("view_epg".equals(tag)) {
                            // Opens the full guide across all categories and asks it to focus on
                            // this channel's id.
                            Intent intent = new Intent(context, EpgGuideActivity.class);
                            intent.putExtra("category_id", "ALL");
                            intent.putExtra("focus_channel_id", channel.getId());
                            context.startActivity(intent);
                        } else if ("pick_channel".equals(tag)) {
                            showEpgSourceChannelPicker(context, channel, onUpdated);
                        } else if ("shift".equals(tag)) {
                            showChannelTimeShiftDialog(context, channel, onUpdated);
                        } else if ("manual_id".equals(tag)) {
                            showManualEpgIdDialog(context, channel, onUpdated);
                        } else if ("reset".equals(tag)) {
                            // The in-memory channel is reset before the database write, so the
                            // defaults apply to this object even while the background save is
                            // still running.
                            channel.setCustomEpgId("");
                            channel.setEpgTimeOffset(0);
                            new Thread(() -> {
                                DatabaseHelper.getInstance(context).updateChannelEpgMapping(channel.getId(), 0, "");
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        Toast.makeText(context, context.getString(R.string.msg_epg_restored_default), Toast.LENGTH_SHORT).show();
                                        if (onUpdated != null) onUpdated.run();
                                    });
                                }
                            }).start();
                        }
                    }
                });
    }

    /**
     * Lists other channels whose guide data can be borrowed, loading the list off the UI thread.
     * The fallback below adds entries to the list returned by getChannelsWithEpgSummary, so that
     * list must accept additions.
     */
    public static void showEpgSourceChannelPicker(Context context, Channel channel, Runnable onUpdated) {
        if (context == null || channel == null) return;
        new Thread(() -> {
            List<DatabaseHelper.EpgChannelSummary> finalSummaries = DatabaseHelper.getInstance(context).getChannelsWithEpgSummary();
            // Fallback in case the EPG DB tables are completely empty
            if (finalSummaries.isEmpty()) {
                // Fallback entries get a program count of 0 and never include the channel being
                // edited.
                List<Channel> dbChannelsNoEpg = DatabaseHelper.getInstance(context).getChannels("ALL", 200, "server");
                if (dbChannelsNoEpg != null) {
                    for (Channel ch : dbChannelsNoEpg) {
                        if (ch.getId() != channel.getId()) {
                            finalSummaries.add(new DatabaseHelper.EpgChannelSummary(ch.getId(), ch.getName(), ch.getLogoUrl(), ch.getEpgChannelId(), 0));
                        }
                    }
                }
            }

            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    // An empty list at this point means both the summary query and the fallback
                    // produced nothing.
                    if (finalSummaries.isEmpty()) {
                        Toast.makeText(context, context.getString(R.string.msg_no_channels_in_db), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<DialogHelper.CardListItem> items = new ArrayList<>();
                    for (DatabaseHelper.EpgChannelSummary summary : finalSummaries) {
                        // Summaries from the database can include the edited channel itself, so it
                        // is filtered here as well as in the fallback.
                        if (summary.id == channel.getId()) continue; // Skip self
                        String itemName = summary.name + " (" + summary.programCount + " programma's)";
                        // Compares the stored custom id with the numeric id as text. A custom id
                        // of "42" marks the summary with id 42, while a manually typed XMLTV id
                        // never matches any entry.
                        boolean currentlyLinked = String.valueOf(summary.id).equals(channel.getCustomEpgId());
                        // The badge shows the program count, and the summary travels as the tag so
                        // the click handler can read its id and name.
                        items.add(new DialogHelper.CardListItem(String.valueOf(summary.programCount), itemName, currentlyLinked, summary));
                    }

                    if (items.isEmpty()) {
                        Toast.makeText(context, context.getString(R.string.msg_no_other_channels_epg), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    DialogHelper.showCardListDialog(context, "Koppel EPG aan " + channel.getName(),
                            "Selecteer een zender waarvan de gids moet worden overgenomen:", items,
                            new DialogHelper.OnCardListItemClickListener() {
                                @Override
                                public void onItemClick(Dialog dialog, DialogHelper.CardListItem selected, int index) {
                                    DialogHelper.markDialogDismissed();
                                    try { dialog.dismiss(); } catch (Exception ignored) {}
                                    if (selected != null && selected.tag instanceof DatabaseHelper.EpgChannelSummary) {
                                        DatabaseHelper.EpgChannelSummary sourceChannel = (DatabaseHelper.EpgChannelSummary) selected.tag;
                                        // The link stores the source channel's numeric id as a
                                        // string, and the database write keeps the channel's
                                        // current time offset unchanged.
                                        final String mappedId = String.valueOf(sourceChannel.id);
                                        channel.setCustomEpgId(mappedId);

                                        new Thread(() -> {
                                            DatabaseHelper.getInstance(context).updateChannelEpgMapping(channel.getId(), channel.getEpgTimeOffset(), mappedId);
                                            if (context instanceof Activity) {
                                                ((Activity) context).runOnUiThread(() -> {
                                                    Toast.makeText(context, "EPG van " + sourceChannel.name + " gekoppeld aan " + channel.getName(), Toast.LENGTH_LONG).show();
                                                    if (onUpdated != null) onUpdated.run();
                                                });
                                            }
                                        }).start();
                                    }
                                }
                            });
                });
            }
        }).start();
    }

    /**
     * Offers a fixed set of hour offsets for the channel's guide times, with the current offset
     * preselected.
     */
    public static void showChannelTimeShiftDialog(Context context, Channel channel, Runnable onUpdated) {
        if (context == null || channel == null) return;
        
        // Labels and values are parallel arrays, so an index into one must always match the same
        // index in the other.
        String[] options = {"-12 uur", "-6 uur", "-4 uur", "-3 uur", "-2 uur", "-1 uur", "Geen correctie (0 uur)", "+1 uur", "+2 uur", "+3 uur", "+4 uur", "+6 uur", "+12 uur"};
        int[] values = {-12, -6, -4, -3, -2, -1, 0, 1, 2, 3, 4, 6, 12};
        
        int currentShift = channel.getEpgTimeOffset();
        // Index 6 is the 0 entry. A stored offset outside the list, such as 5, leaves "no
        // correction" preselected.
        int selectedIndex = 6; // default 0
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentShift) {
                selectedIndex = i;
                break;
            }
        }

        List<DialogHelper.CardListItem> items = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            // The badge shows the signed value, so -3 becomes "-3", 4 becomes "+4" and 0 becomes
            // "0".
            String val = values[i] == 0 ? "0" : (values[i] > 0 ? "+" + values[i] : String.valueOf(values[i]));
            items.add(new DialogHelper.CardListItem(val, options[i], i == selectedIndex, values[i]));
        }

        DialogHelper.showCardListDialog(context, channel.getName(), context.getString(R.string.epg_timeshift_title), items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem selected, int which) {
                        DialogHelper.markDialogDismissed();
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        // The tag is the boxed int from values at the same position.
                        int newShift = (Integer) selected.tag;
                        channel.setEpgTimeOffset(newShift);
                        new Thread(() -> {
                            // Only the offset is written here, so any custom EPG link already
                            // stored stays untouched.
                            DatabaseHelper.getInstance(context).updateChannelEpgTimeOffset(channel.getId(), newShift);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(() -> {
                                    // Uses the reported index to look up the label, which relies
                                    // on the dialog reporting positions in the order the items
                                    // were added.
                                    Toast.makeText(context, "EPG verschuiving: " + options[which], Toast.LENGTH_SHORT).show();
                                    if (onUpdated != null) onUpdated.run();
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Lets the user type an XMLTV id directly, with the field prefilled from the current custom
     * id.
     */
    public static void showManualEpgIdDialog(Context context, Channel channel, Runnable onUpdated) {
        if (context == null || channel == null) return;
        
        DialogHelper.showInputCard(context, context.getString(R.string.epg_manual_id_title), context.getString(R.string.epg_enter_xmltv_id_prompt),
                channel.getCustomEpgId(), "bijv. Nederland1.nl", new DialogHelper.OnInputSubmittedListener() {
                    @Override
                    public void onSubmitted(String text) {
                        // A null or blank submission becomes an empty id, which clears the link;
                        // other input is trimmed before it is stored.
                        String cleanedId = text != null ? text.trim() : "";
                        channel.setCustomEpgId(cleanedId);
                        new Thread(() -> {
                            // The current time offset is written back unchanged along with the new
                            // id.
                            DatabaseHelper.getInstance(context).updateChannelEpgMapping(channel.getId(), channel.getEpgTimeOffset(), cleanedId);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(() -> {
                                    Toast.makeText(context, cleanedId.isEmpty() ? "Koppeling gewist" : "EPG-ID ingesteld: " + cleanedId, Toast.LENGTH_SHORT).show();
                                    if (onUpdated != null) onUpdated.run();
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Edits the secondary XMLTV URL stored in shared preferences and starts a sync when a
     * non-empty URL is saved.
     */
    public static void showSecondaryEpgDialog(Context context, Runnable onUpdated) {
        if (context == null) return;
        final SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // Both "Wissen" and saving an empty field make this read back as empty, so the next time
        // the dialog opens it derives a URL from the login again.
        String current = prefs.getString("secondary_epg_url", "");
        
        // Without a stored URL, derive one from the Xtream or manual login
        if (current.isEmpty()) {
            // For each setting, the xtream_ keys win, and the manual_ keys are read only when the
            // xtream_ key is absent.
            String server = prefs.getString("xtream_server", prefs.getString("manual_server_url", ""));
            String user = prefs.getString("xtream_user", prefs.getString("manual_username", ""));
            String pass = prefs.getString("xtream_pass", prefs.getString("manual_password", ""));
            // A URL is derived only when server, user and password are all non-empty; otherwise
            // the field starts empty.
            if (!server.isEmpty() && !user.isEmpty() && !pass.isEmpty()) {
                String base = server;
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                current = base + "/xmltv.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass);
            }
        }

        AlertDialog.Builder builder = DialogHelper.createBuilder(context);
        builder.setTitle("Secundaire EPG-bronnen (XMLTV)");
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 18dp converted to pixels for this screen; half of it is used for the top padding and for
        // the input's vertical padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding / 2, padding, padding);

        TextView tvDesc = new TextView(context);
        tvDesc.setText("Voer hier uw XMLTV EPG URL in (.xml, .xml.gz of /xmltv.php?username=...&password=...). Deze bron wordt automatisch gebruikt voor de programmagids.");
        tvDesc.setTextColor(context.getColor(R.color.text_secondary));
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        layout.addView(tvDesc);

        final EditText etUrl = new EditText(context);
        etUrl.setHint("http://server:port/xmltv.php?username=...&password=...");
        etUrl.setText(current);
        etUrl.setTextColor(context.getColor(R.color.text_primary));
        etUrl.setHintTextColor(context.getColor(R.color.text_muted));
        etUrl.setBackgroundResource(R.drawable.bg_input_field);
        etUrl.setPadding(padding, padding / 2, padding, padding / 2);
        etUrl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        
        // The input gets the full width and a fixed height of 42dp converted to pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics())
        );
        params.topMargin = padding / 2;
        etUrl.setLayoutParams(params);
        layout.addView(etUrl);

        builder.setView(layout);
        // The trimmed text is always saved, even when empty. Only a non-empty URL starts a sync.
        builder.setPositiveButton("Opslaan & Sync", (dialog, which) -> {
            String newUrl = etUrl.getText().toString().trim();
            prefs.edit().putString("secondary_epg_url", newUrl).apply();
            
            if (!newUrl.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.msg_xmltv_sync_started), Toast.LENGTH_SHORT).show();
                // The results are posted to the UI thread through the Activity before any toast or
                // callback.
                XmltvParser.syncXmltv(context, newUrl, new XmltvParser.SyncCallback() {
                    @Override
                    public void onSuccess(int totalPrograms) {
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() -> {
                                Toast.makeText(context, "XMLTV succesvol geladen (" + totalPrograms + " programma's)", Toast.LENGTH_LONG).show();
                                if (onUpdated != null) onUpdated.run();
                            });
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() -> {
                                Toast.makeText(context, "Fout: " + message, Toast.LENGTH_LONG).show();
                                // onUpdated also runs after a failed sync, so the caller refreshes
                                // in both outcomes.
                                if (onUpdated != null) onUpdated.run();
                            });
                        }
                    }

                    @Override
                    public void onProgress(String stage, int progress) {}
                });
            } else {
                Toast.makeText(context, context.getString(R.string.msg_secondary_epg_cleared), Toast.LENGTH_SHORT).show();
                if (onUpdated != null) onUpdated.run();
            }
        });
        // Removes the key entirely, whereas saving an empty field stores an empty string.
        builder.setNeutralButton("Wissen", (dialog, which) -> {
            prefs.edit().remove("secondary_epg_url").apply();
            Toast.makeText(context, context.getString(R.string.msg_secondary_epg_removed), Toast.LENGTH_SHORT).show();
            if (onUpdated != null) onUpdated.run();
        });
        builder.setNegativeButton("Annuleren", null);
        DialogHelper.showCentered(builder);
    }

    /**
     * Loads every channel off the UI thread and shows them as a list; tapping one opens that
     * channel's EPG menu.
     */
    public static void showChannelPickerForEpg(Context context, Runnable onUpdated) {
        if (context == null) return;
        
        new Thread(() -> {
            List<Channel> allChannels = DatabaseHelper.getInstance(context).getChannels("ALL");
            
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    if (allChannels == null || allChannels.isEmpty()) {
                        Toast.makeText(context, context.getString(R.string.msg_no_channels_found), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<DialogHelper.CardListItem> items = new ArrayList<>();
                    for (Channel c : allChannels) {
                        // Builds the offset suffix, so an offset of -2 gives " [-2u]", and an
                        // offset of 0 gives an empty suffix.
                        String offsetStr = c.getEpgTimeOffset() != 0 ? " [" + (c.getEpgTimeOffset() > 0 ? "+" : "") + c.getEpgTimeOffset() + "u]" : "";
                        // The subtitle shows the custom source plus any offset suffix. With only
                        // an offset it shows the time correction. With neither it is null, so the
                        // item carries no subtitle.
                        String sub = (c.getCustomEpgId() != null && !c.getCustomEpgId().isEmpty()) ? "EPG Bron: " + c.getCustomEpgId() + offsetStr : (offsetStr.isEmpty() ? null : "Tijdcorrectie: " + offsetStr);
                        // The badge is the channel number, and the Channel itself is the tag
                        // handed to showChannelEpgDialog on click.
                        items.add(new DialogHelper.CardListItem(String.valueOf(c.getNumber()), c.getName(), sub, false, c));
                    }

                    DialogHelper.showCardListDialog(context, context.getString(R.string.epg_select_channel_for_epg),
                            "Kies een kanaal om de EPG bron of tijdverschuiving aan te passen:", items,
                            new DialogHelper.OnCardListItemClickListener() {
                                @Override
                                public void onItemClick(Dialog dialog, DialogHelper.CardListItem selected, int index) {
                                    DialogHelper.markDialogDismissed();
                                    try { dialog.dismiss(); } catch (Exception ignored) {}
                                    if (selected != null && selected.tag instanceof Channel) {
                                        showChannelEpgDialog(context, (Channel) selected.tag, onUpdated);
                                    }
                                }
                            });
                });
            }
        }).start();
    }
}
