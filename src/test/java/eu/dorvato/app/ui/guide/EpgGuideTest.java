/*
 * Drives EpgGuideActivity end to end against a local ProviderStub server under Robolectric. Each
 * test first loads channels and programmes, either through an Xtream-style account sync or through
 * an M3U playlist plus a country EPG worker run, and then opens the guide. It finds programme
 * blocks by the title that onAir predicts for a given time, taps or long-presses them, and checks
 * the player intents, alarms, notifications and database rows that result. setUp calls
 * AppTestSupport.resetSingletons, starts a new stub and points the EPG host at it before every
 * test, and tearDown stops the stub.
 */
package eu.dorvato.app.ui.guide;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.channel;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.items;
import static eu.dorvato.app.AppTestSupport.pointHost;
import static eu.dorvato.app.AppTestSupport.readUrl;
import static eu.dorvato.app.AppTestSupport.rowStarting;
import static eu.dorvato.app.AppTestSupport.settle;
import static eu.dorvato.app.AppTestSupport.syncAccount;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.epg.IptvEpgManager;
import eu.dorvato.app.data.epg.IptvEpgSyncWorker;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.parser.M3uParser;
import eu.dorvato.app.data.recording.RecordingAlarmReceiver;
import eu.dorvato.app.data.recording.RecordingManager;
import eu.dorvato.app.data.recording.RecordingService;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.util.BootReceiver;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The TV guide against the provider stand-in: tune, catch-up, reminders, recordings, country EPG and mapping. */
@RunWith(RobolectricTestRunner.class)
public class EpgGuideTest {

    /** Channel 101 of the stand-in's catalogue: 60-minute slots, 7 days of archive. */
    private static final String[] KANAAL_EEN = {"Ochtendjournaal", "Kookstudio", "Quizavond", "Het Weer", "Documentaire"};
    /** Channel 102: 30-minute slots, no archive. */
    private static final String[] KANAAL_TWEE = {"Tekenfilms", "Soap", "Talkshow"};

    /**
     * Recreated for every test; its baseUrl prefixes every expected stream URL, so the assertions
     * hold whatever address the stub gets.
     */
    private ProviderStub stub;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        stub = ProviderStub.start(0);
        pointHost("iptv-epg.org", stub.baseUrl());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void guideShowsCurrentProgrammesTunesAndPlaysCatchup() throws Exception {
        // The catalogue must be synced before the guide opens, otherwise openGuide finds no rows
        // to wait for.
        syncCatalogue();
        EpgGuideActivity guide = openGuide();
        long now = System.currentTimeMillis();
        // Kanaal Een changes title every 60 minutes and Kanaal Twee every 30, so both rows must
        // show the block onAir computes for the same instant.
        assertNotNull(block(guide, "Kanaal Een", onAir(KANAAL_EEN, 60, now)));
        assertNotNull(block(guide, "Kanaal Twee", onAir(KANAAL_TWEE, 30, now)));

        block(guide, "Kanaal Een", onAir(KANAAL_EEN, 60, now)).performClick();
        Intent live = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
        // The live URL is built from the host, user "demo", password "demo123" and stream id 101
        // with a .ts extension, matching the credentials syncCatalogue stores.
        assertEquals(stub.baseUrl() + "/live/demo/demo123/101.ts", live.getStringExtra("stream_url"));

        // A finished programme of a channel with archive: confirm catch-up, the player gets the timeshift URL.
        lastBlock(guide, "Kanaal Een", "[Replay] " + onAir(KANAAL_EEN, 60, now - 3600_000L)).performClick();
        // The catch-up confirmation dialog can appear asynchronously; the wait allows up to two
        // seconds for it to show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        Intent catchup = shadowOf(guide).getNextStartedActivity();
        String url = catchup.getStringExtra("stream_url");
        assertTrue(url, url.startsWith(stub.baseUrl() + "/timeshift/demo/demo123/60/"));
        assertTrue(catchup.getBooleanExtra("is_catchup", false));
        // Fetching the timeshift URL proves that the stub actually serves the address the guide
        // built, not just that its prefix is right.
        assertEquals(200, status(url));
    }

    @Test
    public void reminderIsSetAgainAfterBootAndNotifies() throws Exception {
        syncCatalogue();
        EpgGuideActivity guide = openGuide();
        // Worked example: at 10:20 (epoch hours), now / 3600000 floors to 10, and adding 2 gives
        // 12:00, the start of the slot after the one that begins at 11:00.
        long next = (System.currentTimeMillis() / 3600_000L + 2) * 3600_000L; // the programme after the next one
        String title = onAir(KANAAL_EEN, 60, next);
        block(guide, "Kanaal Een", title).performClick();
        // The index is zero-based, so 2 selects the third action.
        chooseItem(2); // watch live, record, reminder
        ShadowAlarmManager set = shadowOf((AlarmManager) guide.getSystemService(Context.ALARM_SERVICE));
        // The reminder alarm is set 120000 ms before the start; with a 12:00 start it fires at
        // 11:58.
        assertEquals(next - 120_000L, alarmFor(set, EpgReminderReceiver.class).getTriggerAtMs());
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The reminder row is written in the background; counting reminders still pending after
        // the current time must reach exactly one.
        assertTrue(waitFor(() -> db.getPendingReminders(System.currentTimeMillis()).size() == 1, 5000));

        // After a restart no alarm is set; the boot receiver sets the stored reminder again.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertNull(alarmFor(alarms, EpgReminderReceiver.class));
        // BootReceiver is invoked directly with the boot action, so what it re-arms can only come
        // from the stored reminder.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> alarmFor(alarms, EpgReminderReceiver.class) != null, 5000));
        ShadowAlarmManager.ScheduledAlarm rearmed = alarmFor(alarms, EpgReminderReceiver.class);
        // Re-armed at the same two-minute lead, which shows that the stored start time drives the
        // alarm.
        assertEquals(next - 120_000L, rearmed.getTriggerAtMs());

        // fireAlarm delivers the alarm's PendingIntent, which reaches EpgReminderReceiver and
        // posts the notification.
        alarms.fireAlarm(rearmed);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(title));
        // After firing, no reminder is left pending, even with a cutoff of 0.
        assertTrue(db.getPendingReminders(0).isEmpty());

        // The open screen offers to switch to the channel.
        assertTrue(waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_message))
                .getText().toString().contains(title), 2000));
        // Confirming the switch starts the player on channel 101's live URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        assertEquals(stub.baseUrl() + "/live/demo/demo123/101.ts", shadowOf(guide).getNextStartedActivity().getStringExtra("stream_url"));
    }

    @Test
    public void recordingScheduledFromGuideWritesTheStream() throws Exception {
        syncCatalogue();
        EpgGuideActivity guide = openGuide();
        // This is the next full hour, so the recorded programme starts in the future; for example,
        // 10:20 gives 11:00.
        long next = (System.currentTimeMillis() / 3600_000L + 1) * 3600_000L;
        block(guide, "Kanaal Een", onAir(KANAAL_EEN, 60, next)).performClick();
        chooseItem(1); // watch live, record, reminder
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(alarms, RecordingAlarmReceiver.class);
        // Unlike the reminder, the recording alarm fires exactly at the programme start, with no
        // lead.
        assertEquals(next, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // Gives the alarm receiver time to request RecordingService before the started-service
        // queue is read.
        settle(200);
        Intent start = shadowOf((Application) app()).getNextStartedService();
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService calls, so the test builds the service itself and
        // feeds it the captured intent.
        Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);

        DatabaseHelper db = DatabaseHelper.getInstance(app());
        String id = start.getStringExtra("recording_id");
        // The recording row is polled for up to 15 seconds until its status becomes "completed".
        assertTrue(waitFor(() -> "completed".equals(db.getRecording(id).getStatus()), 15000));
        Recording rec = db.getRecording(id);
        byte[] expected = readUrl(stub.baseUrl() + "/live/demo/demo123/101.ts");
        // The saved file must be byte-for-byte what the stub serves for the live URL, which the
        // test fetches separately for comparison.
        assertArrayEquals(expected, Files.readAllBytes(new File(rec.getFilePath()).toPath()));

        // A programme on air, scheduled with padding, starts recording as that entry at once
        long now = System.currentTimeMillis();
        Channel een = channel(db, "Kanaal Een");
        // The programme started one minute ago and ends in ten minutes, so it is already on air
        // when it is scheduled.
        EpgProgram onNow = new EpgProgram(String.valueOf(een.getId()), "Nu", "", "", "", 0, now - 60_000L, now + 600_000L);
        // The final 5 extends the end by five minutes: now + 600000 + 300000 gives now + 900000,
        // which is the end asserted below.
        assertTrue(RecordingManager.getInstance(app()).scheduleRecording(een, onNow, 2, 5));
        settle(200);
        // The id is built from "sched_", the channel id and the programme's own start, not a
        // padded start.
        String scheduled = "sched_" + een.getId() + "_" + (now - 60_000L);
        assertEquals("recording", db.getRecording(scheduled).getStatus());
        assertEquals(now + 900_000L, db.getRecording(scheduled).getEndMs());
        String started = null;
        // This drains every queued service start and keeps the last one, which must belong to the
        // scheduled entry.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null; ) started = i.getStringExtra("recording_id");
        assertEquals(scheduled, started);
    }

    @Test
    public void countryEpgSyncImportsProgrammesAndMappingShowsThem() throws Exception {
        // Channels from a plain playlist (no EPG ids, no guide link), then the Dutch country feed.
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        AtomicBoolean parsed = new AtomicBoolean();
        // Parsing runs asynchronously, and only onComplete sets the flag; errors are ignored, so a
        // failed parse shows up as the 20-second wait timing out.
        M3uParser.parseUrl(stub.baseUrl() + "/m3u/demo.m3u?type=m3u", db, new M3uParser.M3uCallback() {
            @Override public void onProgress(String message) {}
            @Override public void onComplete(int count) { parsed.set(true); }
            @Override public void onError(String message) {}
        });
        assertTrue(waitFor(parsed::get, 20000));
        // The country must be chosen before the worker runs, because the worker decides from it
        // which feed to download.
        IptvEpgManager.getInstance(app()).setSelectedCountryCode("nl");
        // With Runnable::run as the executor, doWork runs synchronously on the test thread and
        // returns its result directly.
        ListenableWorker.Result result = TestWorkerBuilder.from(app(), IptvEpgSyncWorker.class, Runnable::run)
                .build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        // The stub records request lines, so this proves the gzipped Dutch feed was fetched.
        assertTrue(stub.requests().contains("GET /epg/nl.xml.gz"));

        long now = System.currentTimeMillis();
        Channel een = channel(db, "Kanaal Een"), nieuws = channel(db, "Nieuws 24");
        // A window from now to now selects the single slot on air; it must match the title onAir
        // computes for 60-minute slots.
        assertEquals(onAir(KANAAL_EEN, 60, now), db.getEpgSlots(een.getId(), now, now).get(0).getTitle());
        // Nieuws 24 has no programmes within a day either way, so any block later shown in its row
        // must come from the mapping.
        assertTrue(db.getEpgSlots(nieuws.getId(), now - 86400_000L, now + 86400_000L).isEmpty());

        // In the guide: long-press the news channel, link the EPG of Kanaal Een HD to it.
        EpgGuideActivity guide = openGuide();
        ((EditText) guide.findViewById(R.id.et_guide_channel_filter)).setText("Nieuws");
        // The channel filter is applied asynchronously, so the test waits for the news row before
        // long-pressing it.
        waitFor(() -> row(guide, "Nieuws 24") != null, 5000);
        row(guide, "Nieuws 24").findViewById(R.id.ll_row_channel_info).performLongClick();
        chooseItem(1); // view guide, link channel, shift, manual id
        // The channel picker is ready once its first item mentions "programma's"; the loop below
        // then searches it for the Kanaal Een entry and throws if it runs past the end.
        assertTrue(waitFor(() -> items().size() > 1 && items().get(0).title.contains("programma's"), 5000));
        int index = 0;
        while (!items().get(index).title.startsWith("Kanaal Een")) index++;
        chooseItem(index);
        // After linking, the news row shows Kanaal Een's current programme.
        assertTrue(waitFor(() -> block(guide, "Nieuws 24", onAir(KANAAL_EEN, 60, System.currentTimeMillis())) != null, 5000));
        // The link is stored as Nieuws 24's custom EPG id, set to Kanaal Een's database id.
        assertEquals(String.valueOf(een.getId()), db.getChannelCustomEpgId(nieuws.getId()));
    }

    /** Syncs the stand-in's catalogue as the manual login does, and waits for its guide data. */
    private void syncCatalogue() {
        // The same preference keys that the login writes are filled, so screens that read the
        // stored account build the URLs the tests expect.
        PortalConfig config = new PortalConfig();
        config.host = stub.baseUrl();
        config.username = "demo";
        config.password = "demo123";
        app().getSharedPreferences("dorvato_prefs", 0).edit().putString("xtream_server", config.host)
                .putString("xtream_user", config.username).putString("xtream_pass", config.password).commit();
        AtomicBoolean epg = new AtomicBoolean();
        XtreamClient.SyncListener listener = new XtreamClient.SyncListener() {
            @Override public void onSyncStatus(String status) {}
            @Override public void onEpgComplete(int count) { epg.set(true); }
        };
        // The listener is static and registered before the sync starts, so an early onEpgComplete
        // is not missed; the finally block removes it even when the wait fails.
        XtreamClient.addSyncListener(listener);
        try {
            syncAccount(config);
            // The provider's XMLTV, and the country feed the sync starts alongside it.
            assertTrue(waitFor(() -> epg.get() && IptvEpgManager.getInstance(app()).getLastSyncMs() > 0, 30000));
        } finally {
            XtreamClient.removeSyncListener(listener);
        }
    }

    private static EpgGuideActivity openGuide() {
        EpgGuideActivity guide = Robolectric.buildActivity(EpgGuideActivity.class).setup().get();
        // Either row counts as loaded, covering both the synced catalogue and the playlist import.
        // The wait's result is ignored, and settle gives the programme blocks time to lay out.
        waitFor(() -> row(guide, "Kanaal Een") != null || row(guide, "Nieuws") != null, 5000);
        settle(300);
        return guide;
    }

    /** Title of the stand-in's programme on air at the time: slot k starts at k slot lengths after the epoch. */
    private static String onAir(String[] titles, int slotMinutes, long atMs) {
        // Worked example: with 60-minute slots at 36000000 ms, floorDiv gives slot 10, and
        // floorMod(10, 5) = 0 selects "Ochtendjournaal". slotMinutes * 60_000L is computed as a
        // long, and floorMod keeps the index non-negative.
        return titles[(int) Math.floorMod(Math.floorDiv(atMs, slotMinutes * 60_000L), (long) titles.length)];
    }

    private static View row(EpgGuideActivity guide, String channel) {
        return rowStarting(guide.findViewById(R.id.rv_guide_rows), R.id.tv_row_channel_name, channel);
    }

    /** Programme blocks of a channel's row with the given text, left to right. */
    private static List<TextView> blocks(EpgGuideActivity guide, String channel, String text) {
        List<TextView> out = new ArrayList<>();
        View row = row(guide, channel);
        // A row that is not displayed yields an empty list, so block returns null rather than
        // throwing.
        if (row == null) return out;
        ViewGroup content = row.findViewById(R.id.ll_row_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Only an exact text match counts, so callers must include any "[Replay] " prefix.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) out.add((TextView) v);
        }
        return out;
    }

    private static TextView block(EpgGuideActivity guide, String channel, String text) {
        List<TextView> found = blocks(guide, channel, text);
        return found.isEmpty() ? null : found.get(0);
    }

    private static TextView lastBlock(EpgGuideActivity guide, String channel, String text) {
        List<TextView> found = blocks(guide, channel, text);
        // The caller must expect at least one match; with none, get(-1) throws.
        return found.get(found.size() - 1);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Each alarm is matched on the component of its PendingIntent's saved intent. Intents
            // without a component are skipped, the first match is returned, and null is returned
            // when nothing matches.
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only the HTTP status is read; the finally block closes the connection whatever the
            // outcome.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
