/*
 * Builds readable diagnostic reports about the device and the app's EPG data and shows them in
 * dialogs. The main report is built synchronously as one text block from the private probes below
 * (network, IP, ABI, RAM, storage, video decoders) plus a database summary. Most probes catch
 * their own exceptions and return a fallback string, so one failing probe still leaves the rest of
 * the report. The report's neutral and negative buttons open the per-channel EPG dialog and the
 * crash log dialog. The per-channel dialog appears first with a placeholder and is filled from a
 * worker thread that posts results back through the context, so that context must be an Activity.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.dorvato.app.R;
import eu.dorvato.app.data.util.CrashLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SystemDiagnosticsHelper {

    /**
     * Builds the report top to bottom in a fixed section order, all on the calling thread
     * including the database query. It then shows the text inside a ScrollView so that long
     * decoder lists stay reachable.
     */
    public static void showDiagnosticsDialog(final Context context) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("NETWERK & VERBINDING\n");
        sb.append("• Verbindingstype: ").append(getNetworkType(context)).append("\n");
        sb.append("• Lokaal IP-adres: ").append(getLocalIpAddress()).append("\n\n");
        
        sb.append("APPARAAT & SYSTEEM\n");
        sb.append("• Model: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("• Android Versie: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("• Architectuur: ").append(getArchitecture()).append("\n\n");
        
        sb.append("GEHEUGEN & OPSLAG\n");
        sb.append("• RAM Geheugen: ").append(getRamInfo(context)).append("\n");
        sb.append("• Lokale Opslag: ").append(getStorageInfo()).append("\n\n");
        
        sb.append("HARDWARE VIDEO DECODERS\n");
        // An empty list prints one generic line instead of an empty section. This happens when no
        // decoder matches the four families or the codec query failed.
        List<String> decoders = getVideoDecoders();
        if (decoders.isEmpty()) {
            sb.append("• Standaard Android mediaspelers\n");
        } else {
            for (String d : decoders) {
                sb.append("• ").append(d).append("\n");
            }
        }

        // EPG-status weergeven uit bronnen
        sb.append("\nEPG STATUS & BRONNEN\n");
        // The database part has its own try so that a failing query adds an error line to the
        // report instead of stopping the dialog. getMessage() may be null, which StringBuilder
        // appends as the text "null".
        try {
            eu.dorvato.app.data.db.DatabaseHelper db = eu.dorvato.app.data.db.DatabaseHelper.getInstance(context);
            eu.dorvato.app.data.db.DatabaseHelper.EpgSourceSummary epg = db.getEpgSourcesSummary();
            sb.append("• Xtream kanalen: ").append(epg.xtreamChannels).append("\n");
            sb.append("• iptv-epg.org kanalen: ").append(epg.iptvEpgChannels).append("\n");
            sb.append("• Kanalen zonder EPG: ").append(epg.noEpgChannels).append("\n");
            sb.append("• Totaal aantal kanalen: ").append(epg.totalChannels).append("\n");
            sb.append("• Totaal actieve programma's: ").append(epg.totalPrograms).append("\n");
        } catch (Exception e) {
            sb.append("• Kon EPG status niet uitlezen: ").append(e.getMessage()).append("\n");
        }
        
        TextView tv = new TextView(context);
        tv.setText(sb.toString());
        tv.setPadding(40, 25, 40, 25);
        tv.setTextSize(13f);
        tv.setTextColor(context.getColor(R.color.text_primary));
        tv.setLineSpacing(0, 1.25f);
        
        ScrollView sv = new ScrollView(context);
        sv.addView(tv);

        // The neutral and negative buttons open the other two dialogs of this class. The positive
        // button gets a null listener, so it has no extra action attached.
        DialogHelper.showCentered(
                DialogHelper.createBuilder(context)
                        .setTitle("Systeem- & Spelerdiagnostiek")
                        .setView(sv)
                        .setNeutralButton("Kanalen EPG Status", (dialog, which) -> showChannelEpgStatusDialog(context))
                        .setNegativeButton("Crash Logboek", (dialog, which) -> showCrashLogDialog(context))
                        .setPositiveButton("Sluiten", null)
        );
    }

    /**
     * Passes 200 to CrashLogger.readRecentLogs and shows whatever text it returns in a monospace
     * font, so aligned log lines keep their columns.
     */
    public static void showCrashLogDialog(final Context context) {
        String logs = CrashLogger.readRecentLogs(context, 200);

        TextView tv = new TextView(context);
        tv.setText(logs);
        tv.setPadding(35, 25, 35, 25);
        tv.setTextSize(12f);
        tv.setTextColor(context.getColor(R.color.text_primary));
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);

        ScrollView sv = new ScrollView(context);
        sv.addView(tv);

        DialogHelper.showCentered(
                DialogHelper.createBuilder(context)
                        .setTitle("Crash Logboek")
                        .setView(sv)
                        .setNeutralButton("Logboek Wissen", (dialog, which) -> {
                            // The text already on screen is not updated here; opening the dialog
                            // again reads the logs anew.
                            CrashLogger.clearLogs(context);
                            Toast.makeText(context, "Crash logboek geleegd", Toast.LENGTH_SHORT).show();
                        })
                        .setPositiveButton("Sluiten", null)
        );
    }

    /**
     * Builds its layout in code: title, summary line, search field, weighted list and close
     * button, stacked vertically. The dialog appears at once with a loading text. The list adapter
     * and the search watcher are only attached after the worker thread finishes, so typing before
     * then filters nothing.
     */
    public static void showChannelEpgStatusDialog(final Context context) {
        final Dialog dialog = new DialogHelper.SafeTvDialog(context);
        
        android.widget.LinearLayout mainLayout = new android.widget.LinearLayout(context);
        mainLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        mainLayout.setPadding(30, 25, 30, 25);
        mainLayout.setBackgroundResource(R.drawable.bg_dialog_rounded);

        TextView title = new TextView(context);
        title.setText("EPG Bronnen per Kanaal");
        title.setTextSize(18f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(context.getColor(R.color.text_primary));
        mainLayout.addView(title);

        final TextView summaryTv = new TextView(context);
        summaryTv.setText("Laden van kanaaloverzicht...");
        summaryTv.setTextSize(12f);
        summaryTv.setTextColor(context.getColor(R.color.text_secondary));
        summaryTv.setPadding(0, 4, 0, 16);
        mainLayout.addView(summaryTv);

        final android.widget.EditText searchEt = new android.widget.EditText(context);
        searchEt.setHint("Zoek op kanaalnaam of bron (xtream / iptv-epg / none)...");
        searchEt.setTextSize(13f);
        searchEt.setTextColor(context.getColor(R.color.text_primary));
        searchEt.setHintTextColor(context.getColor(R.color.text_muted));
        searchEt.setBackgroundResource(R.drawable.bg_search_input);
        searchEt.setPadding(24, 16, 24, 16);
        searchEt.setSingleLine(true);
        mainLayout.addView(searchEt);

        final ListView listView = new ListView(context);
        listView.setDivider(new android.graphics.drawable.ColorDrawable(0x1fffffff));
        listView.setDividerHeight(1);
        // A height of 0 with weight 1 lets the list take whatever vertical space the other
        // children leave, so the close button stays on screen even with a long list.
        android.widget.LinearLayout.LayoutParams lvParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f);
        lvParams.topMargin = 16;
        lvParams.bottomMargin = 16;
        mainLayout.addView(listView, lvParams);

        Button closeBtn = new Button(context);
        closeBtn.setText("Sluiten");
        closeBtn.setTextSize(13f);
        closeBtn.setTextColor(0xFFFFFFFF);
        closeBtn.setBackgroundResource(R.drawable.bg_button);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        mainLayout.addView(closeBtn);

        dialog.setContentView(mainLayout);
        DialogHelper.setupCustomDialog(dialog);
        dialog.show();

        // Statussen laden in achtergrond-thread
        new Thread(() -> {
            // rawList holds the full, unfiltered result and is only read after loading. It feeds
            // both the counts and every later filter pass.
            final List<eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus> rawList;
            try {
                eu.dorvato.app.data.db.DatabaseHelper db = eu.dorvato.app.data.db.DatabaseHelper.getInstance(context);
                rawList = db.getChannelEpgStatusList();
            } catch (Exception e) {
                ((Activity) context).runOnUiThread(() -> summaryTv.setText("Kon EPG status niet uitlezen: " + e.getMessage()));
                // When the query fails, only the summary shows the error. The list stays empty and
                // no search watcher is attached.
                return;
            }
            
            // The adapter shows displayList, and the search watcher clears and refills it, while
            // rawList keeps the full set to filter from. ArrayAdapter keeps this list object
            // itself, so edits to it show up after notifyDataSetChanged.
            final List<eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus> displayList = new java.util.ArrayList<>(rawList);
            
            // Statistieken tellen
            final int totalChannels = rawList.size();
            int xtreamCount = 0;
            int iptvCount = 0;
            int noneCount = 0;
            // Sources are compared case-insensitively, and any other value, including null, counts
            // as no EPG. For the sources Xtream, XTREAM, iptv-epg.org and null, the counts are
            // Xtream 2, iptv-epg.org 1 and none 1, out of 4 in total.
            for (eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus item : rawList) {
                if ("Xtream".equalsIgnoreCase(item.source)) xtreamCount++;
                else if ("iptv-epg.org".equalsIgnoreCase(item.source)) iptvCount++;
                else noneCount++;
            }
            final String statsText = String.format(Locale.getDefault(), 
                    "Totaal: %d kanalen | Xtream: %d | iptv-epg.org: %d | Geen EPG: %d",
                    totalChannels, xtreamCount, iptvCount, noneCount);

            ((Activity) context).runOnUiThread(() -> {
                // Everything from here touches views, so it runs on the UI thread through
                // runOnUiThread.
                summaryTv.setText(statsText);
                
                // Custom adapter voor het tonen van de lijst
                final android.widget.ArrayAdapter<eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus> adapter = new android.widget.ArrayAdapter<eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus>(context, 0, displayList) {
                    // Rows are reused: a recycled LinearLayout already carries its three TextViews
                    // in its tag, so only a new row creates child views. The resource id 0 given
                    // to the adapter plays no part, because this override builds every row itself.
                    @Override
                    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        android.widget.LinearLayout layout;
                        // Every LinearLayout this ListView hands back was built in the branch
                        // below, so the tag cast after this check also holds for recycled rows.
                        if (convertView instanceof android.widget.LinearLayout) {
                            layout = (android.widget.LinearLayout) convertView;
                        } else {
                            layout = new android.widget.LinearLayout(context);
                            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
                            layout.setPadding(12, 16, 12, 16);

                            // Bron-badge
                            TextView sourceTv = new TextView(context);
                            sourceTv.setId(android.view.View.generateViewId());
                            sourceTv.setTextSize(10f);
                            sourceTv.setTypeface(null, android.graphics.Typeface.BOLD);
                            sourceTv.setPadding(12, 4, 12, 4);
                            layout.addView(sourceTv);

                            android.widget.LinearLayout textLayout = new android.widget.LinearLayout(context);
                            textLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
                            textLayout.setPadding(16, 0, 0, 0);

                            TextView channelTv = new TextView(context);
                            channelTv.setId(android.view.View.generateViewId());
                            channelTv.setTextSize(13f);
                            channelTv.setTypeface(null, android.graphics.Typeface.BOLD);
                            channelTv.setTextColor(0xFFFFFFFF);
                            textLayout.addView(channelTv);

                            TextView programTv = new TextView(context);
                            programTv.setId(android.view.View.generateViewId());
                            programTv.setTextSize(11f);
                            programTv.setTextColor(0xFF9E9E9E);
                            textLayout.addView(programTv);

                            android.widget.LinearLayout.LayoutParams textLp = new android.widget.LinearLayout.LayoutParams(
                                    0,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f);
                            layout.addView(textLayout, textLp);
                            // The tag is the lookup for a reused row: index 0 is the badge, 1 the
                            // channel name and 2 the programme line.
                            layout.setTag(new TextView[] { sourceTv, channelTv, programTv });
                        }

                        TextView[] views = (TextView[]) layout.getTag();
                        TextView sourceTv = views[0];
                        TextView channelTv = views[1];
                        TextView programTv = views[2];

                        // getItem reads from displayList, so positions refer to the filtered list.
                        // For a non-null item, every text and badge style below is set on each
                        // call, so a recycled row does not keep values from an earlier item.
                        eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus item = getItem(position);
                        if (item != null) {
                            channelTv.setText(item.channelName);
                            
                            // A missing, empty or placeholder title falls back to the reason text,
                            // or to the placeholder when the reason is also empty. Otherwise the
                            // title is shown, with the time text in parentheses when there is one.
                            // A title of Journaal with time 20:00-20:30 gives Journaal
                            // (20:00-20:30).
                            String progDesc = (item.currentProgramTitle == null || item.currentProgramTitle.isEmpty() || "Geen actueel programma bekend".equals(item.currentProgramTitle))
                                    ? (item.reason != null && !item.reason.isEmpty() ? item.reason : "Geen actueel programma bekend")
                                    : (item.currentProgramTitle + 
                                       ((item.timeText == null || item.timeText.isEmpty()) ? "" : " (" + item.timeText + ")"));
                            programTv.setText(progDesc);

                            // Style bron-badge
                            if ("Xtream".equalsIgnoreCase(item.source)) {
                                sourceTv.setText("XTREAM");
                                sourceTv.setTextColor(0xFF00E5FF); // Cyan
                                sourceTv.setBackgroundResource(R.drawable.bg_badge);
                            } else if ("iptv-epg.org".equalsIgnoreCase(item.source)) {
                                sourceTv.setText("IPTV-EPG");
                                sourceTv.setTextColor(0xFF00E676); // Green
                                sourceTv.setBackgroundResource(R.drawable.bg_badge);
                            } else {
                                sourceTv.setText("GEEN EPG");
                                sourceTv.setTextColor(0xFFFF5252); // Red
                                sourceTv.setBackgroundResource(R.drawable.bg_badge);
                            }
                        }
                        return layout;
                    }
                };
                listView.setAdapter(adapter);

                // Live zoekfunctie
                searchEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // s is null-guarded. The query is trimmed and lowercased with Locale.ROOT,
                        // the same way each field is lowercased below, so letter case on either
                        // side never affects a match.
                        String searchStr = s != null ? s.toString() : "";
                        String query = searchStr.trim().toLowerCase(Locale.ROOT);
                        // The list is emptied and refilled in place rather than replaced, because
                        // the adapter holds this exact list object.
                        displayList.clear();
                        
                        // A blank or whitespace-only query restores all rows in their loaded
                        // order.
                        if (query.isEmpty()) {
                            displayList.addAll(rawList);
                        } else {
                            for (eu.dorvato.app.data.db.DatabaseHelper.ChannelEpgStatus item : rawList) {
                                // A row matches when the query is a substring of any of its four
                                // non-null fields. For example, the query xtr matches every row
                                // whose source is Xtream, and news matches a channel named News 24
                                // through its name.
                                boolean match = (item.channelName != null && item.channelName.toLowerCase(Locale.ROOT).contains(query)) ||
                                                (item.source != null && item.source.toLowerCase(Locale.ROOT).contains(query)) ||
                                                (item.currentProgramTitle != null && item.currentProgramTitle.toLowerCase(Locale.ROOT).contains(query)) ||
                                                (item.reason != null && item.reason.toLowerCase(Locale.ROOT).contains(query));
                                if (match) displayList.add(item);
                            }
                        }
                        // Redraws after each change. Filtering runs on the UI thread over the
                        // whole raw list on every text change.
                        adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void afterTextChanged(Editable s) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                });
            });
        }).start();
    }

    /**
     * Checks the active network's capabilities first, in the order Wi-Fi, Ethernet, cellular. If
     * there is no active network, no capabilities, or none of those transports, it falls back to
     * the older NetworkInfo API. Returns Niet verbonden when nothing is connected or any call
     * throws.
     */
    private static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null) {
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "Wi-Fi";
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return "Bekabeld Ethernet (LAN)";
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return "Mobiele data";
                        }
                    }
                }
                // This older path also covers transport types not tested above and answers with
                // the legacy type name for them.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    int type = activeNetwork.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        return "Wi-Fi (" + activeNetwork.getExtraInfo() + ")";
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        return "Bekabeld Ethernet (LAN)";
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        return "Mobiele data";
                    }
                    return activeNetwork.getTypeName();
                }
            }
        } catch (Exception ignored) {}
        return "Niet verbonden";
    }

    /**
     * Walks the interfaces and their addresses in the order the system reports them and returns
     * the first IPv4 address that is not loopback; IPv6 addresses are skipped. When several
     * interfaces qualify, that order decides which one wins. Any exception gives Niet beschikbaar.
     */
    private static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "Niet beschikbaar";
    }

    /**
     * SUPPORTED_ABIS is ordered by preference, so index 0 is the device's primary ABI.
     */
    private static String getArchitecture() {
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return "Niet beschikbaar";
    }

    /**
     * Both sizes are cut down to whole MB before subtracting, so used is total minus free in MB.
     * For example, totalMem 4,294,967,296 and availMem 1,610,612,736 bytes give 4096 MB total,
     * 1536 MB free and 2560 MB used.
     */
    private static String getRamInfo(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // If the service lookup returns null, the method falls through to Niet beschikbaar.
            if (am != null) {
                am.getMemoryInfo(mi);
                long totalMb = mi.totalMem / (1024L * 1024L);
                long availMb = mi.availMem / (1024L * 1024L);
                long usedMb = totalMb - availMb;
                return String.format(Locale.getDefault(), "%d MB vrij van %d MB (Gebruikt: %d MB)", availMb, totalMb, usedMb);
            }
        } catch (Exception ignored) {}
        return "Niet beschikbaar";
    }

    /**
     * Measures the partition that holds the data directory. Block counts times block size give
     * bytes, which are then cut down to whole units of 1024^3. For example, 1,000,000 free blocks
     * of 4096 bytes make 4,096,000,000 bytes, which is 3.81 units and shows as 3 GB.
     */
    private static String getStorageInfo() {
        try {
            StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long totalBlocks = stat.getBlockCountLong();
            long freeBytes = availableBlocks * blockSize;
            long totalBytes = totalBlocks * blockSize;
            
            long freeGb = freeBytes / (1024L * 1024L * 1024L);
            long totalGb = totalBytes / (1024L * 1024L * 1024L);
            
            return String.format(Locale.getDefault(), "%d GB vrij van %d GB totaal", freeGb, totalGb);
        } catch (Exception ignored) {}
        return "Niet beschikbaar";
    }

    /**
     * Collects decoders only, skipping encoders and null entries, for the families HEVC, AVC, VP9
     * and AV1, matched on the lowercased MIME type; other types are left out. The LinkedHashSet
     * drops duplicate lines and keeps first-seen order. A failure partway through keeps whatever
     * was collected so far.
     */
    private static List<String> getVideoDecoders() {
        Set<String> uniqueDecoders = new LinkedHashSet<>();
        try {
            // REGULAR_CODECS lists the codecs meant for normal decoding and leaves out those only
            // for special use.
            android.media.MediaCodecList codecList = new android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS);
            for (android.media.MediaCodecInfo info : codecList.getCodecInfos()) {
                if (info == null || info.isEncoder()) continue;

                for (String type : info.getSupportedTypes()) {
                    String lowerType = type.toLowerCase(Locale.ROOT);
                    String codecName = info.getName();
                    String status;

                    // The SW or HW label comes only from the codec name's prefix: names with these
                    // two software prefixes get SW, and every other decoder is labelled
                    // hardware-accelerated.
                    if (codecName.toLowerCase(Locale.ROOT).startsWith("omx.google.") || codecName.startsWith("c2.android.")) {
                        status = " [SW]";
                    } else {
                        status = " [HW versneld]";
                    }

                    // The checks run from HEVC downward, and each type lands in the first family
                    // whose keyword it contains.
                    if (lowerType.contains("hevc") || lowerType.contains("h265")) {
                        uniqueDecoders.add("HEVC / H.265: " + codecName + status);
                    } else if (lowerType.contains("avc") || lowerType.contains("h264")) {
                        uniqueDecoders.add("AVC / H.264: " + codecName + status);
                    } else if (lowerType.contains("vp9")) {
                        uniqueDecoders.add("VP9: " + codecName + status);
                    } else if (lowerType.contains("av01") || lowerType.contains("av1")) {
                        uniqueDecoders.add("AV1: " + codecName + status);
                    }
                }
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(uniqueDecoders);
    }
}
