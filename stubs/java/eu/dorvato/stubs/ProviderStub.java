/*
 * A stand-in for an IPTV provider, as the app talks to one: the Xtream Codes API (player_api.php),
 * the M3U playlist (get.php), XMLTV (xmltv.php, and gzipped feeds under /epg/<code>.xml.gz), the
 * stream paths (live, movie, series, timeshift), a Stalker portal (server/load.php) and a Jellyfin
 * server. Every answer is computed from the request, the catalogue in stubs/data/provider.txt and
 * the current time: programmes fill fixed slots around now, streams are 16-64 KB of MPEG-TS with a
 * Dutch and an English audio track, generated from the stream id. Text answers are gzipped when the
 * client asks for gzip.
 * Accounts: Xtream "demo" / "demo123" (Active, expires 365 days after start, 2 connections),
 * "oud" / "oud456" (expired 30 days before start) and "gezin" / "k&m+2026"; Stalker MAC 00:1A:79:12:34:56; Jellyfin user
 * "kijker" / "kijk789". Channel 202 is offline: its streams answer 403.
 */
package eu.dorvato.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Reads the catalogue once, in the constructor, into lists that are only added to there. After
 * that, handle routes each request by its path to the Xtream, playlist, XMLTV, Stalker, Jellyfin,
 * stream, logo or subtitle code. Those handlers find accounts, channels and items by linear scans
 * of the lists and build JSON, M3U and XML by string concatenation. mediaOrPlaylist is the shared
 * end of the Xtream, Stalker and Jellyfin stream paths. The two token maps, filled by the Stalker
 * handshake and the Jellyfin login, are the only state that changes while serving; other Stalker
 * calls and most Jellyfin calls need a token from them.
 */
public final class ProviderStub extends StubServer {

    record Account(String user, String pass, String status, long expDate, int maxConnections) {
        boolean expired() { return expDate < System.currentTimeMillis() / 1000; }
    }
    record Cat(String kind, String id, String name) {}
    record Live(int id, String cat, String name, String epgId, int archiveDays, int slotMin, boolean online, String[] titles) {}
    record Movie(int id, String cat, String name, String year, String rating, String genre, String ext, int minutes, String plot) {}
    record Show(int id, String cat, String name, String year, String rating, String genre, String plot) {}
    record Episode(int id, int seriesId, int season, int num, String title, String ext, int minutes) {}

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final long startSec = System.currentTimeMillis() / 1000;
    private final List<Account> accounts = new ArrayList<>();
    private final List<String> macs = new ArrayList<>();
    private final Map<String, String> jellyfinUsers = new HashMap<>();
    private final List<Cat> cats = new ArrayList<>();
    private final List<Live> lives = new ArrayList<>();
    private final List<Movie> movies = new ArrayList<>();
    private final List<Show> shows = new ArrayList<>();
    private final List<Episode> episodes = new ArrayList<>();
    /** Tokens handed out: Stalker token -> MAC, Jellyfin token -> user name. */
    private final Map<String, String> stalkerTokens = new ConcurrentHashMap<>();
    private final Map<String, String> jellyfinTokens = new ConcurrentHashMap<>();

    private ProviderStub() throws IOException {
        for (String[] f : records("provider.txt")) {
            switch (f[0]) {
                case "account" -> accounts.add(new Account(f[1], f[2], f[3], startSec + Long.parseLong(f[4]) * 86400, Integer.parseInt(f[5])));
                case "stalker" -> macs.add(f[1].toUpperCase(Locale.ROOT));
                case "jellyfin" -> jellyfinUsers.put(f[1], f[2]);
                case "category" -> cats.add(new Cat(f[1], f[2], f[3]));
                case "live" -> lives.add(new Live(Integer.parseInt(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5]),
                        Integer.parseInt(f[6]), "online".equals(f[7]), f[8].split(";")));
                case "movie" -> movies.add(new Movie(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], Integer.parseInt(f[8]), f[9]));
                case "series" -> shows.add(new Show(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7]));
                case "episode" -> episodes.add(new Episode(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), f[5], f[6], Integer.parseInt(f[7])));
                default -> throw new IOException("Unknown catalogue record: " + String.join("|", f));
            }
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static ProviderStub start(int port) throws IOException {
        ProviderStub stub = new ProviderStub();
        stub.listen(port, "provider-stub");
        return stub;
    }

    public static void main(String[] args) throws Exception {
        serve(start(Integer.parseInt(args[0])), "Provider stand-in");
    }

    @Override
    void handle(HttpExchange ex, String path, Map<String, String> qs) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        if (path.equals("/player_api.php")) {
            xtream(ex, qs);
        } else if (path.equals("/get.php")) {
            playlist(ex, account(qs.get("username"), qs.get("password")), qs);
        } else if (path.startsWith("/m3u/") && path.endsWith(".m3u")) {
            // A playlist link without credentials in it, so the app parses the M3U itself.
            String user = path.substring(5, path.length() - 4);
            Account a = accounts.stream().filter(x -> x.user().equals(user)).findFirst().orElse(null);
            playlist(ex, a, qs);
        } else if (path.equals("/xmltv.php")) {
            Account a = account(qs.get("username"), qs.get("password"));
            if (a == null || a.expired()) status(ex, a == null ? 401 : 403);
            else sendXml(ex, xmltv(ex, lives));
        } else if (path.startsWith("/epg/") && path.endsWith(".xml.gz")) {
            String code = path.substring(5, path.length() - 7).toLowerCase(Locale.ROOT);
            List<Live> chosen = lives.stream().filter(l -> l.epgId().endsWith("." + code)).toList();
            sendGzipFile(ex, xmltv(ex, chosen.isEmpty() ? lives : chosen));
        } else if (lower.endsWith("/load.php") || lower.endsWith("/portal.php")) {
            stalker(ex, qs);
        } else if (path.startsWith("/play/")) {
            stalkerStream(ex, qs);
        } else if (path.matches("/(live|movie|series|timeshift)/.*")) {
            xtreamStream(ex, path);
        } else if (path.matches("/logos/\\d+\\.png")) {
            int id = Integer.parseInt(path.replaceAll("\\D", ""));
            if (title(id) == null) status(ex, 404);
            else send(ex, 200, "image/png", png(id));
        } else if (path.matches("/subs/\\d+\\.[a-z]+\\.srt")) {
            subtitles(ex, path);
        } else if (lower.matches("/(users|livetv|videos|items|sessions)/.*")) {
            jellyfin(ex, lower, qs);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ===== Xtream Codes API =====

    private void xtream(HttpExchange ex, Map<String, String> qs) throws IOException {
        Account a = account(qs.get("username"), qs.get("password"));
        if (a == null) {
            // What Xtream servers send for an unknown user or a wrong password, with HTTP 200.
            sendJson(ex, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String action = qs.getOrDefault("action", "");
        String base = base(ex);
        String cat = qs.get("category_id");
        if (action.isEmpty()) {
            sendJson(ex, "{\"user_info\":" + userInfo(a) + ",\"server_info\":" + serverInfo(ex) + "}");
            return;
        }
        if (a.expired()) {
            sendJson(ex, action.equals("get_short_epg") ? "{\"epg_listings\":[]}" : "[]");
            return;
        }
        StringBuilder b = new StringBuilder("[");
        switch (action) {
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> {
                String kind = action.substring(4, action.indexOf("_categories"));
                for (Cat c : cats) {
                    if (!c.kind().equals(kind)) continue;
                    comma(b).append("{\"category_id\":").append(q(c.id())).append(",\"category_name\":").append(q(c.name()))
                            .append(",\"parent_id\":0}");
                }
            }
            case "get_live_streams" -> {
                int num = 0;
                for (Live l : lives) {
                    num++;
                    if (cat != null && !cat.equals(l.cat())) continue;
                    comma(b).append("{\"num\":").append(num).append(",\"name\":").append(q(l.name()))
                            .append(",\"stream_type\":\"live\",\"stream_id\":").append(l.id())
                            .append(",\"stream_icon\":").append(q(base + "/logos/" + l.id() + ".png"))
                            .append(",\"epg_channel_id\":").append(q(l.epgId())).append(",\"added\":").append(q(added(l.id())))
                            .append(",\"is_adult\":0,\"category_id\":").append(q(l.cat())).append(",\"category_ids\":[").append(l.cat())
                            .append("],\"custom_sid\":\"\",\"tv_archive\":").append(l.archiveDays() > 0 ? 1 : 0)
                            .append(",\"direct_source\":\"\",\"tv_archive_duration\":").append(l.archiveDays()).append('}');
                }
            }
            case "get_vod_streams" -> {
                int num = 0;
                for (Movie m : movies) {
                    num++;
                    if (cat != null && !cat.equals(m.cat())) continue;
                    comma(b).append("{\"num\":").append(num).append(",\"name\":").append(q(m.name()))
                            .append(",\"stream_type\":\"movie\",\"stream_id\":").append(m.id())
                            .append(",\"stream_icon\":").append(q(base + "/logos/" + m.id() + ".png"))
                            .append(",\"rating\":").append(q(m.rating())).append(",\"rating_5based\":").append(half(m.rating()))
                            .append(",\"added\":").append(q(added(m.id()))).append(",\"is_adult\":0,\"category_id\":").append(q(m.cat()))
                            .append(",\"category_ids\":[").append(m.cat()).append("],\"container_extension\":").append(q(m.ext()))
                            .append(",\"custom_sid\":\"\",\"direct_source\":\"\",\"year\":").append(q(m.year())).append('}');
                }
            }
            case "get_series" -> {
                int num = 0;
                for (Show s : shows) {
                    num++;
                    if (cat != null && !cat.equals(s.cat())) continue;
                    comma(b).append("{\"num\":").append(num).append(',').append(showFields(s, base))
                            .append(",\"series_id\":").append(s.id()).append('}');
                }
            }
            case "get_series_info" -> {
                sendJson(ex, seriesInfo(parseInt(qs.get("series_id")), a, base));
                return;
            }
            case "get_vod_info" -> {
                Movie m = movies.stream().filter(x -> x.id() == parseInt(qs.get("vod_id"))).findFirst().orElse(null);
                sendJson(ex, m == null ? "[]" : vodInfo(m, base));
                return;
            }
            case "get_short_epg" -> {
                sendJson(ex, shortEpg(parseInt(qs.get("stream_id")), qs.containsKey("limit") ? parseInt(qs.get("limit")) : 4));
                return;
            }
            // Other actions, such as Xtream's get_simple_data_table for a channel's full EPG, fall
            // through here and get an empty JSON array instead of data.
            default -> { }
        }
        sendJson(ex, b.append(']').toString());
    }

    private String userInfo(Account a) {
        // active_cons is the fixed "0" and max_connections is only reported. This stub neither
        // counts open streams nor refuses one past the limit, whereas an Xtream server turns away
        // connections beyond max_connections.
        return "{\"username\":" + q(a.user()) + ",\"password\":" + q(a.pass()) + ",\"message\":\"\",\"auth\":1,\"status\":"
                + q(a.expired() ? "Expired" : a.status()) + ",\"exp_date\":" + q(String.valueOf(a.expDate()))
                + ",\"is_trial\":\"0\",\"active_cons\":\"0\",\"created_at\":" + q(String.valueOf(startSec - 400 * 86400L))
                + ",\"max_connections\":" + q(String.valueOf(a.maxConnections())) + ",\"allowed_output_formats\":[\"m3u8\",\"ts\"]}";
    }

    private String serverInfo(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        String name = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
        String port = host.contains(":") ? host.substring(host.lastIndexOf(':') + 1) : "80";
        long now = System.currentTimeMillis() / 1000;
        return "{\"url\":" + q(name) + ",\"port\":" + q(port) + ",\"https_port\":\"\",\"server_protocol\":\"http\",\"rtmp_port\":\"\","
                + "\"timezone\":\"UTC\",\"timestamp_now\":" + now + ",\"time_now\":" + q(fmt("yyyy-MM-dd HH:mm:ss", now)) + "}";
    }

    private String showFields(Show s, String base) {
        return "\"name\":" + q(s.name()) + ",\"cover\":" + q(base + "/logos/" + s.id() + ".png") + ",\"plot\":" + q(s.plot())
                + ",\"cast\":\"\",\"director\":\"\",\"genre\":" + q(s.genre()) + ",\"releaseDate\":" + q(s.year() + "-01-01")
                + ",\"last_modified\":" + q(added(s.id())) + ",\"rating\":" + q(s.rating()) + ",\"rating_5based\":" + half(s.rating())
                + ",\"backdrop_path\":[],\"youtube_trailer\":\"\",\"episode_run_time\":\"45\",\"category_id\":" + q(s.cat())
                + ",\"category_ids\":[" + s.cat() + "]";
    }

    /** Seasons, info and the episodes keyed by season number, as get_series_info sends them. */
    private String seriesInfo(int id, Account a, String base) {
        Show s = shows.stream().filter(x -> x.id() == id).findFirst().orElse(null);
        if (s == null) return "{\"seasons\":[],\"info\":[],\"episodes\":[]}";
        Map<Integer, StringBuilder> bySeason = new java.util.TreeMap<>();
        for (Episode e : episodes) {
            if (e.seriesId() != id) continue;
            StringBuilder b = bySeason.computeIfAbsent(e.season(), k -> new StringBuilder());
            comma(b).append("{\"id\":").append(q(String.valueOf(e.id()))).append(",\"episode_num\":").append(e.num())
                    .append(",\"title\":").append(q(episodeName(s, e))).append(",\"container_extension\":").append(q(e.ext()))
                    .append(",\"info\":{\"duration_secs\":").append(e.minutes() * 60).append(",\"duration\":").append(q(hms(e.minutes())))
                    .append(",\"plot\":").append(q(e.title() + ". " + s.plot())).append(",\"movie_image\":")
                    .append(q(base + "/logos/" + e.id() + ".png")).append(",\"rating\":").append(q(s.rating()))
                    .append(",\"season\":").append(e.season()).append("},\"custom_sid\":\"\",\"added\":").append(q(added(e.id())))
                    .append(",\"season\":").append(e.season()).append(",\"direct_source\":\"\"}");
        }
        StringBuilder seasons = new StringBuilder(), eps = new StringBuilder();
        for (Map.Entry<Integer, StringBuilder> en : bySeason.entrySet()) {
            int n = en.getKey();
            long count = episodes.stream().filter(e -> e.seriesId() == id && e.season() == n).count();
            comma(seasons).append("{\"air_date\":").append(q((Integer.parseInt(s.year()) + n - 1) + "-09-01"))
                    .append(",\"episode_count\":").append(count).append(",\"id\":").append(n)
                    .append(",\"name\":").append(q("Seizoen " + n)).append(",\"overview\":\"\",\"season_number\":").append(n)
                    .append(",\"cover\":").append(q(base + "/logos/" + s.id() + ".png")).append(",\"cover_big\":\"\"}");
            comma(eps).append(q(String.valueOf(n))).append(":[").append(en.getValue()).append(']');
        }
        return "{\"seasons\":[" + seasons + "],\"info\":{" + showFields(s, base) + "},\"episodes\":{" + eps + "}}";
    }

    private String vodInfo(Movie m, String base) {
        return "{\"info\":{\"movie_image\":" + q(base + "/logos/" + m.id() + ".png") + ",\"tmdb_id\":\"\",\"name\":" + q(m.name())
                + ",\"o_name\":" + q(m.name()) + ",\"plot\":" + q(m.plot()) + ",\"description\":" + q(m.plot())
                + ",\"cast\":\"\",\"director\":\"\",\"genre\":" + q(m.genre()) + ",\"releasedate\":" + q(m.year() + "-05-01")
                + ",\"duration_secs\":" + m.minutes() * 60 + ",\"duration\":" + q(hms(m.minutes())) + ",\"rating\":" + q(m.rating())
                + ",\"youtube_trailer\":" + q("trailer" + m.id()) // an 11-character video id, as YouTube's
                + ",\"year\":" + q(m.year()) + ",\"subtitles\":[{\"url\":" + q("/subs/" + m.id() + ".nl.srt")
                + ",\"language\":\"nl\"}]},\"movie_data\":{\"stream_id\":" + m.id() + ",\"name\":" + q(m.name()) + ",\"added\":"
                + q(added(m.id())) + ",\"category_id\":" + q(m.cat()) + ",\"container_extension\":" + q(m.ext())
                + ",\"custom_sid\":\"\",\"direct_source\":\"\"}}";
    }

    /** From the programme on air now onwards; titles and descriptions in Base64. */
    private String shortEpg(int streamId, int limit) {
        StringBuilder b = new StringBuilder("{\"epg_listings\":[");
        Live l = live(streamId);
        if (l != null) {
            long now = System.currentTimeMillis() / 1000;
            List<long[]> slots = slots(l, now, now + (long) Math.max(limit, 1) * l.slotMin() * 60);
            Base64.Encoder b64 = Base64.getEncoder();
            for (int i = 0; i < Math.min(limit, slots.size()); i++) {
                long k = slots.get(i)[0], start = slots.get(i)[1], stop = slots.get(i)[2];
                comma(b).append("{\"id\":").append(q(String.valueOf(l.id() * 100000L + k % 100000)))
                        .append(",\"epg_id\":\"1\",\"title\":").append(q(b64.encodeToString(progTitle(l, k).getBytes(StandardCharsets.UTF_8))))
                        .append(",\"lang\":\"nl\",\"start\":").append(q(fmt("yyyy-MM-dd HH:mm:ss", start)))
                        .append(",\"end\":").append(q(fmt("yyyy-MM-dd HH:mm:ss", stop)))
                        .append(",\"description\":").append(q(b64.encodeToString(progDesc(l, k).getBytes(StandardCharsets.UTF_8))))
                        .append(",\"channel_id\":").append(q(l.epgId())).append(",\"start_timestamp\":").append(q(String.valueOf(start)))
                        .append(",\"stop_timestamp\":").append(q(String.valueOf(stop))).append('}');
            }
        }
        return b.append("]}").toString();
    }

    /** Streams: bad credentials 401, an expired account or an offline channel 403, an unknown id 404. */
    private void xtreamStream(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        boolean timeshift = p[1].equals("timeshift");
        if (p.length != (timeshift ? 7 : 5)) { status(ex, 404); return; }
        Account a = account(p[2], p[3]);
        if (a == null || a.expired()) { status(ex, a == null ? 401 : 403); return; }
        String file = p[p.length - 1];
        int dot = file.lastIndexOf('.');
        int id = parseInt(dot > 0 ? file.substring(0, dot) : file);
        String ext = dot > 0 ? file.substring(dot + 1) : "";
        boolean known = switch (p[1]) {
            case "live", "timeshift" -> live(id) != null;
            case "movie" -> movies.stream().anyMatch(m -> m.id() == id);
            default -> episodes.stream().anyMatch(e -> e.id() == id);
        };
        if (!known) { status(ex, 404); return; }
        if (timeshift) {
            // Only inside the channel's archive: start within archive_days before now, not in the future.
            Live l = live(id);
            long start;
            try { start = utc("yyyy-MM-dd:HH-mm").parse(p[5]).getTime() / 1000; } catch (Exception e) { start = -1; }
            long now = System.currentTimeMillis() / 1000;
            // The duration segment p[4] only has to parse as a positive number. It does not shape
            // the answer, which is this channel's clip seeded by the start time, while an Xtream
            // server plays that many minutes of the archive.
            if (l.archiveDays() == 0 || start < 0 || start > now || start < now - l.archiveDays() * 86400L || parseInt(p[4]) <= 0) {
                status(ex, 404);
                return;
            }
            mediaOrPlaylist(ex, id, start, null);
        } else {
            mediaOrPlaylist(ex, id, 0, "m3u8".equals(ext) ? base(ex) + "/live/" + p[2] + "/" + p[3] + "/" + id + ".ts" : null);
        }
    }

    /** An HLS playlist with one segment when segmentUrl is set, else the stream bytes; 403 for an offline channel. */
    private void mediaOrPlaylist(HttpExchange ex, int id, long seedExtra, String segmentUrl) throws IOException {
        Live l = live(id);
        if (l != null && !l.online()) { send(ex, 403, "text/plain", "Stream offline".getBytes(StandardCharsets.UTF_8)); return; }
        if (segmentUrl != null) {
            send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4.0,\n" + segmentUrl + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A film is longer: above the 1 MB from which the app counts a download as complete
        byte[] data = tsBytes(id * 1_000_003L + seedExtra, movies.stream().anyMatch(m -> m.id() == id) ? 6000 : 0);
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                status(ex, 416);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, code, "video/mp2t", Arrays.copyOfRange(data, from, to + 1));
    }

    // ===== M3U and XMLTV =====

    /** get.php: m3u_plus with tvg attributes (plain m3u without), output ts (default) or m3u8/hls. */
    private void playlist(HttpExchange ex, Account a, Map<String, String> qs) throws IOException {
        if (a == null || a.expired()) { status(ex, a == null ? 401 : 403); return; }
        boolean plus = !"m3u".equals(qs.get("type"));
        String out = qs.getOrDefault("output", "ts");
        String liveExt = out.equals("m3u8") || out.equals("hls") ? ".m3u8" : ".ts";
        String base = base(ex), cred = a.user() + "/" + a.pass() + "/";
        StringBuilder b = new StringBuilder("#EXTM3U");
        if (plus) b.append(" url-tvg=\"").append(base).append("/xmltv.php?username=").append(enc(a.user()))
                .append("&password=").append(enc(a.pass())).append('"');
        b.append('\n');
        for (Live l : lives) {
            String extra = l.archiveDays() > 0 ? " catchup=\"xc\" catchup-days=\"" + l.archiveDays() + "\"" : "";
            extinf(b, base, plus, l.epgId(), l.name(), l.id(), l.cat(), extra).append(base).append("/live/").append(cred).append(l.id()).append(liveExt).append('\n');
        }
        for (Movie m : movies) {
            extinf(b, base, plus, "", m.name(), m.id(), m.cat(), "").append(base).append("/movie/").append(cred).append(m.id()).append('.').append(m.ext()).append('\n');
        }
        for (Episode e : episodes) {
            Show s = shows.stream().filter(x -> x.id() == e.seriesId()).findFirst().orElseThrow();
            extinf(b, base, plus, "", episodeName(s, e), s.id(), s.cat(), "").append(base).append("/series/").append(cred).append(e.id()).append('.').append(e.ext()).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private StringBuilder extinf(StringBuilder b, String base, boolean plus, String tvgId, String name, int logoId, String catId, String extra) {
        b.append("#EXTINF:-1");
        if (plus) {
            String group = cats.stream().filter(c -> c.id().equals(catId)).map(Cat::name).findFirst().orElse("");
            b.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(base)
                    .append("/logos/").append(logoId).append(".png\" group-title=\"").append(group).append('"').append(extra);
        }
        return b.append(',').append(name).append('\n');
    }

    /** XMLTV for the given channels, programmes from 24 hours before now to 48 hours after. */
    private String xmltv(HttpExchange ex, List<Live> channels) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider-stub\">\n");
        for (Live l : channels) {
            b.append("<channel id=\"").append(x(l.epgId())).append("\"><display-name>").append(x(l.name()))
                    .append("</display-name><icon src=\"").append(x(base(ex) + "/logos/" + l.id() + ".png")).append("\"/></channel>\n");
        }
        long now = System.currentTimeMillis() / 1000;
        for (Live l : channels) {
            String catName = cats.stream().filter(c -> c.id().equals(l.cat())).map(Cat::name).findFirst().orElse("");
            for (long[] s : slots(l, now - 24 * 3600, now + 48 * 3600)) {
                b.append("<programme start=\"").append(fmt("yyyyMMddHHmmss", s[1])).append(" +0000\" stop=\"")
                        .append(fmt("yyyyMMddHHmmss", s[2])).append(" +0000\" channel=\"").append(x(l.epgId())).append("\"><title lang=\"nl\">")
                        .append(x(progTitle(l, s[0]))).append("</title><desc lang=\"nl\">").append(x(progDesc(l, s[0])))
                        .append("</desc><category lang=\"nl\">").append(x(catName)).append("</category></programme>\n");
            }
        }
        return b.append("</tv>\n").toString();
    }

    /** Slots {index, start, stop} in unix seconds that overlap [from, to); slot k starts at k * slot length. */
    private static List<long[]> slots(Live l, long from, long to) {
        long len = l.slotMin() * 60L;
        List<long[]> out = new ArrayList<>();
        for (long k = Math.floorDiv(from, len); k * len < to; k++) out.add(new long[]{k, k * len, (k + 1) * len});
        return out;
    }

    private static String progTitle(Live l, long k) {
        return l.titles()[(int) Math.floorMod(k, (long) l.titles().length)];
    }

    private static String progDesc(Live l, long k) {
        return progTitle(l, k) + " op " + l.name() + ", uitzending " + Math.floorMod(k, 1000L) + ".";
    }

    // ===== Stalker portal =====

    private void stalker(HttpExchange ex, Map<String, String> qs) throws IOException {
        String type = qs.getOrDefault("type", ""), action = qs.getOrDefault("action", "");
        String mac = cookie(ex, "mac");
        mac = mac == null ? "" : mac.toUpperCase(Locale.ROOT);
        if (type.equals("stb") && action.equals("handshake")) {
            if (!macs.contains(mac)) { sendJson(ex, "{\"js\":{\"msg\":\"Unknown device\"}}"); return; }
            // The token is a name-based UUID of the MAC and the number of tokens so far, so the
            // same handshakes after a restart give the same tokens, where a portal issues fresh
            // random ones. Old tokens stay valid, because the map is only ever added to.
            String token = token("stalker:" + mac + ":" + stalkerTokens.size());
            stalkerTokens.put(token, mac);
            sendJson(ex, "{\"js\":{\"token\":" + q(token) + ",\"random\":" + q(token.substring(0, 16)) + "}}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!mac.equals(stalkerTokens.get(token))) {
            send(ex, 200, "text/html", "Authorization failed.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = base(ex);
        StringBuilder b = new StringBuilder();
        String key = type + "/" + action;
        switch (key) {
            case "itv/get_genres", "vod/get_categories" -> {
                b.append("[{\"id\":\"*\",\"title\":\"All\",\"alias\":\"*\",\"censored\":0}");
                for (Cat c : cats) {
                    if (!c.kind().equals(type.equals("itv") ? "live" : "vod")) continue;
                    b.append(",{\"id\":").append(q(c.id())).append(",\"title\":").append(q(c.name())).append(",\"alias\":")
                            .append(q(c.name().toLowerCase(Locale.ROOT))).append(",\"censored\":0}");
                }
                sendJson(ex, "{\"js\":" + b.append(']') + "}");
            }
            case "itv/get_ordered_list", "vod/get_ordered_list" -> {
                boolean itv = type.equals("itv");
                String cat = qs.getOrDefault(itv ? "genre" : "category", "*");
                List<String> items = new ArrayList<>();
                int num = 0;
                if (itv) {
                    for (Live l : lives) {
                        num++;
                        if (!cat.equals("*") && !cat.equals(l.cat())) continue;
                        items.add("{\"id\":" + q(String.valueOf(l.id())) + ",\"name\":" + q(l.name()) + ",\"number\":" + q(String.valueOf(num))
                                + ",\"cmd\":" + q("ffmpeg http://localhost/ch/" + l.id() + "_") + ",\"logo\":" + q(base + "/logos/" + l.id() + ".png")
                                + ",\"tv_genre_id\":" + q(l.cat()) + ",\"xmltv_id\":" + q(l.epgId()) + ",\"enable_tv_archive\":"
                                + (l.archiveDays() > 0 ? 1 : 0) + ",\"tv_archive_duration\":" + l.archiveDays() * 24 + ",\"status\":" + (l.online() ? 1 : 0) + "}");
                    }
                } else {
                    for (Movie m : movies) {
                        if (!cat.equals("*") && !cat.equals(m.cat())) continue;
                        items.add("{\"id\":" + q(String.valueOf(m.id())) + ",\"name\":" + q(m.name()) + ",\"o_name\":" + q(m.name())
                                + ",\"description\":" + q(m.plot()) + ",\"year\":" + q(m.year()) + ",\"rating_imdb\":" + q(m.rating())
                                + ",\"genres_str\":" + q(m.genre()) + ",\"screenshot_uri\":" + q(base + "/logos/" + m.id() + ".png")
                                + ",\"cmd\":" + q("ffmpeg http://localhost/vod/" + m.id()) + ",\"category_id\":" + q(m.cat())
                                + ",\"time\":" + m.minutes() + ",\"is_series\":0}");
                    }
                }
                // 14 items a page, as portals page them; p counts from 1 (absent or 0 = page 1).
                int page = Math.max(1, parseInt(qs.getOrDefault("p", "1")));
                int from = Math.min(items.size(), (page - 1) * 14);
                sendJson(ex, "{\"js\":{\"total_items\":" + items.size() + ",\"max_page_items\":14,\"selected_item\":0,\"cur_page\":" + page
                        + ",\"data\":[" + String.join(",", items.subList(from, Math.min(items.size(), from + 14))) + "]}}");
            }
            case "itv/create_link", "vod/create_link" -> {
                Matcher m = Pattern.compile("(\\d+)_?\\s*$").matcher(qs.getOrDefault("cmd", ""));
                int id = m.find() ? parseInt(m.group(1)) : 0;
                // A link is made only for the type's own items: a film's command asked as itv gives nothing.
                String kind = type.equals("itv") ? (live(id) != null ? "live" : null)
                        : movies.stream().anyMatch(x -> x.id() == id) ? "movie" : null;
                if (kind == null) {
                    sendJson(ex, "{\"js\":{\"id\":\"\",\"cmd\":\"\",\"error\":\"nothing_to_play\"}}");
                } else {
                    String url = base + "/play/" + kind + ".php?mac=" + enc(mac) + "&stream=" + id + "&extension=ts&play_token=" + token;
                    sendJson(ex, "{\"js\":{\"id\":" + q(String.valueOf(id)) + ",\"cmd\":" + q("ffmpeg " + url)
                            + ",\"streamer_id\":0,\"link_id\":" + id + ",\"load\":0,\"error\":\"\"}}");
                }
            }
            // Other Stalker calls, such as stb/get_profile or the EPG actions, get an empty js
            // list here rather than the portal's data.
            default -> sendJson(ex, "{\"js\":[]}");
        }
    }

    private void stalkerStream(HttpExchange ex, Map<String, String> qs) throws IOException {
        String mac = stalkerTokens.get(qs.getOrDefault("play_token", ""));
        if (mac == null || !mac.equalsIgnoreCase(qs.getOrDefault("mac", ""))) { status(ex, 403); return; }
        int id = parseInt(qs.get("stream"));
        boolean known = ex.getRequestURI().getPath().equals("/play/live.php") ? live(id) != null
                : movies.stream().anyMatch(m -> m.id() == id);
        if (!known) status(ex, 404);
        else mediaOrPlaylist(ex, id, 0, null);
    }

    // ===== Jellyfin =====

    private void jellyfin(HttpExchange ex, String path, Map<String, String> qs) throws IOException {
        String[] p = path.split("/");
        if (path.equals("/users/authenticatebyname") && ex.getRequestMethod().equals("POST")) {
            String body = body(ex);
            String user = jsonField(body, "Username"), pw = jsonField(body, "Pw");
            if (user == null || !jellyfinUsers.containsKey(user) || !jellyfinUsers.get(user).equals(pw)) {
                send(ex, 401, "text/plain", "Error processing request.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Derived like the Stalker token, from the user name and the count so far, so it
            // repeats across restarts, while Jellyfin issues a random access token per login.
            // Tokens are kept until the process stops.
            String token = token("jellyfin:" + user + ":" + jellyfinTokens.size());
            jellyfinTokens.put(token, user);
            sendJson(ex, "{\"User\":{\"Name\":" + q(user) + ",\"ServerId\":" + q(token("server")) + ",\"Id\":" + q(token("user:" + user))
                    + ",\"HasPassword\":true,\"HasConfiguredPassword\":true,\"EnableAutoLogin\":false},\"AccessToken\":" + q(token)
                    + ",\"ServerId\":" + q(token("server")) + "}");
            return;
        }
        if (p.length == 5 && p[1].equals("items") && p[3].equals("images") && p[4].equals("primary")) {
            int id = itemId(p[2]);
            if (title(id) == null) status(ex, 404);
            else send(ex, 200, "image/png", png(id));
            return;
        }
        String user = jellyfinTokens.get(jellyfinToken(ex, qs));
        if (user == null || (p[1].equals("users") && !p[2].equals(token("user:" + user)))) {
            status(ex, 401);
            return;
        }
        String sid = q(token("server"));
        List<String> items = new ArrayList<>();
        if (path.equals("/livetv/channels")) {
            int num = 0;
            for (Live l : lives) {
                num++;
                items.add("{\"Name\":" + q(l.name()) + ",\"ServerId\":" + sid + ",\"Id\":" + q(jfId(l.id())) + ",\"ChannelNumber\":"
                        + q(String.valueOf(num)) + ",\"Type\":\"TvChannel\",\"ChannelType\":\"TV\",\"MediaType\":\"Video\",\"ImageTags\":{\"Primary\":"
                        + q(jfId(l.id())) + "}}");
            }
        } else if (p.length == 4 && p[1].equals("users") && p[3].equals("views")) {
            // One library per VOD or series category, plus Live TV; a library id is "f" + the category id in hex.
            for (Cat c : cats) {
                if (c.kind().equals("live")) continue;
                items.add("{\"Name\":" + q(c.name()) + ",\"ServerId\":" + sid + ",\"Id\":" + q(viewId(c)) + ",\"Type\":\"CollectionFolder\","
                        + "\"CollectionType\":" + q(c.kind().equals("vod") ? "movies" : "tvshows") + ",\"IsFolder\":true}");
            }
            items.add("{\"Name\":\"Live TV\",\"ServerId\":" + sid + ",\"Id\":" + q(token("livetv")) + ",\"Type\":\"UserView\","
                    + "\"CollectionType\":\"livetv\",\"IsFolder\":true}");
        } else if (p.length == 4 && p[1].equals("users") && p[3].equals("items")) {
            // Only IncludeItemTypes (a substring test) and ParentId filter the list. StartIndex,
            // Limit, SearchTerm and sorting are ignored, so the reply holds all matches with
            // StartIndex 0, where Jellyfin applies them.
            String types = qs.getOrDefault("IncludeItemTypes", "Movie,Series");
            String parent = qs.get("ParentId");
            for (Movie m : movies) {
                if (!types.contains("Movie") || (parent != null && !parent.equalsIgnoreCase(viewId(cat(m.cat()))))) continue;
                items.add("{\"Name\":" + q(m.name()) + ",\"ServerId\":" + sid + ",\"Id\":" + q(jfId(m.id())) + ",\"Container\":" + q(m.ext())
                        + ",\"ProductionYear\":" + m.year() + ",\"CommunityRating\":" + m.rating() + ",\"RunTimeTicks\":"
                        + m.minutes() * 600_000_000L + ",\"Overview\":" + q(m.plot()) + ",\"Genres\":" + genres(m.genre())
                        + ",\"Type\":\"Movie\",\"IsFolder\":false,\"MediaType\":\"Video\",\"ImageTags\":{\"Primary\":" + q(jfId(m.id())) + "}}");
            }
            for (Show s : shows) {
                if (!types.contains("Series") || (parent != null && !parent.equalsIgnoreCase(viewId(cat(s.cat()))))) continue;
                items.add("{\"Name\":" + q(s.name()) + ",\"ServerId\":" + sid + ",\"Id\":" + q(jfId(s.id())) + ",\"ProductionYear\":" + s.year()
                        + ",\"CommunityRating\":" + s.rating() + ",\"Overview\":" + q(s.plot()) + ",\"Genres\":" + genres(s.genre())
                        + ",\"Type\":\"Series\",\"IsFolder\":true,\"ImageTags\":{\"Primary\":" + q(jfId(s.id())) + "}}");
            }
        } else if (p.length == 4 && p[1].equals("videos") && (p[3].matches("stream(\\.\\w+)?") || p[3].equals("master.m3u8"))) {
            int id = itemId(p[2]);
            if (live(id) == null && movies.stream().noneMatch(m -> m.id() == id) && episodes.stream().noneMatch(e -> e.id() == id)) {
                status(ex, 404);
            } else {
                String seg = p[3].equals("master.m3u8") ? base(ex) + "/Videos/" + p[2] + "/stream?static=true&api_key=" + jellyfinToken(ex, qs) : null;
                mediaOrPlaylist(ex, id, 0, seg);
            }
            return;
        } else if (path.matches("/sessions/playing(/progress|/stopped)?") && ex.getRequestMethod().equals("POST")) {
            // The playback report is read and dropped. No position or played state is stored, so
            // later item lists carry no resume data, unlike Jellyfin, which records them.
            ex.getRequestBody().readAllBytes();
            status(ex, 204);
            return;
        } else {
            status(ex, 404);
            return;
        }
        sendJson(ex, "{\"Items\":[" + String.join(",", items) + "],\"TotalRecordCount\":" + items.size() + ",\"StartIndex\":0}");
    }

    /** Token="..." in X-Emby-Authorization, X-Emby-Token, or api_key / ApiKey in the query. */
    private static String jellyfinToken(HttpExchange ex, Map<String, String> qs) {
        String h = ex.getRequestHeaders().getFirst("X-Emby-Authorization");
        Matcher m = h != null ? Pattern.compile("Token=\"([^\"]+)\"").matcher(h) : null;
        if (m != null && m.find()) return m.group(1);
        String t = ex.getRequestHeaders().getFirst("X-Emby-Token");
        if (t != null) return t;
        return qs.getOrDefault("api_key", qs.getOrDefault("ApiKey", ""));
    }

    /**
     * Item ids are the catalogue id written as 32 hex digits (101 gives 30 zeros and then 65), so
     * itemId can turn them back into the catalogue id. Jellyfin gives items random GUIDs instead.
     */
    private static String jfId(int id) {
        return String.format(Locale.ROOT, "%032x", id);
    }

    private static String viewId(Cat c) {
        return c == null ? "" : "f" + String.format(Locale.ROOT, "%031x", Integer.parseInt(c.id()));
    }

    private static int itemId(String hex) {
        return hex.matches("0[0-9a-f]{31}") ? (int) Long.parseLong(hex.substring(16), 16) : -1;
    }

    private static String genres(String g) {
        StringBuilder b = new StringBuilder("[");
        for (String s : g.split(",\\s*")) comma(b).append(q(s));
        return b.append(']').toString();
    }

    // ===== Subtitles, images, stream bytes =====

    private void subtitles(HttpExchange ex, String path) throws IOException {
        int id = Integer.parseInt(path.substring(6, path.indexOf('.')));
        String name = title(id);
        if (name == null) { status(ex, 404); return; }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            b.append(i + 1).append("\n00:00:").append(String.format(Locale.ROOT, "%02d,000 --> 00:00:%02d,500\n", i * 5 + 1, i * 5 + 4))
                    .append(name).append(" - regel ").append(i + 1).append("\n\n");
        }
        send(ex, 200, "application/x-subrip", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Name of a catalogue item by id (channel, movie, series or episode), or null. */
    private String title(int id) {
        Live l = live(id);
        if (l != null) return l.name();
        for (Movie m : movies) if (m.id() == id) return m.name();
        for (Show s : shows) if (s.id() == id) return s.name();
        for (Episode e : episodes) if (e.id() == id) return e.title();
        return null;
    }

    /**
     * 88 to 343 MPEG-TS packets filled from the seed: a PAT, a PMT (program 1, PID 0x1000) with two
     * MPEG audio streams, Dutch on PID 0x101 (also the PCR) and English on PID 0x102, then PES
     * packets taking turns between them, one 26 ms MPEG-1 Layer III frame header each. The PCR in
     * the first and the last packet of PID 0x101 spans one second per packet, so the stream has a
     * duration and can be sought.
     */
    static byte[] tsBytes(long seed) {
        return tsBytes(seed, 0);
    }

    /** packets > 0 gives that many 188-byte packets, else a count from the seed. */
    static byte[] tsBytes(long seed, int packets) {
        Random r = new Random(seed);
        int n = packets > 0 ? packets : 88 + (int) Math.floorMod(seed * 7919, 256L);
        byte[] b = new byte[n * 188];
        r.nextBytes(b);
        for (int i = 0; i < n; i++) {
            int o = i * 188, pid = i == 0 ? 0 : i == 1 ? 0x1000 : 0x101 + (i & 1), k = (i - 2) / 2;
            boolean pcr = pid == 0x101 && (i == 2 || i >= n - 2);
            b[o] = 0x47;
            b[o + 1] = (byte) (0x40 | pid >> 8);
            b[o + 2] = (byte) pid;
            b[o + 3] = (byte) ((pcr ? 0x30 : 0x10) | (i < 2 ? 0 : k & 0x0f));
            int p = o + 4;
            if (i < 2) {
                byte[] sec = i == 0
                        ? new byte[] {0, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0}
                        : new byte[] {2, (byte) 0xB0, 35, 0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 1, (byte) 0xF0, 0,
                                3, (byte) 0xE1, 1, (byte) 0xF0, 6, 0x0A, 4, 'd', 'u', 't', 0,
                                3, (byte) 0xE1, 2, (byte) 0xF0, 6, 0x0A, 4, 'e', 'n', 'g', 0};
                Arrays.fill(b, p, o + 188, (byte) 0xFF);
                b[p++] = 0;
                System.arraycopy(sec, 0, b, p, sec.length);
                int crc = crc32(b, p, sec.length);
                for (int j = 0; j < 4; j++) b[p + sec.length + j] = (byte) (crc >>> (24 - 8 * j));
                continue;
            }
            if (pcr) {
                long base = i == 2 ? 0 : 90_000L * n;
                b[p++] = 7;
                b[p++] = 0x10;
                b[p++] = (byte) (base >>> 25); b[p++] = (byte) (base >>> 17); b[p++] = (byte) (base >>> 9);
                b[p++] = (byte) (base >>> 1); b[p++] = (byte) ((base & 1) << 7 | 0x7E); b[p++] = 0;
            }
            long pts = 2_340L * k + 90_000L;
            byte[] pes = {0, 0, 1, (byte) 0xC0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >>> 29) & 0x0E), (byte) (pts >>> 22), (byte) ((pts >>> 14) | 1),
                    (byte) (pts >>> 7), (byte) ((pts << 1) | 1), (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};
            System.arraycopy(pes, 0, b, p, pes.length);
        }
        return b;
    }

    /** CRC-32/MPEG-2 of PSI sections. */
    private static int crc32(byte[] d, int off, int len) {
        int crc = -1;
        for (int i = off; i < off + len; i++) {
            crc ^= (d[i] & 0xFF) << 24;
            for (int j = 0; j < 8; j++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    // ===== Helpers =====

    private Account account(String user, String pass) {
        return accounts.stream().filter(a -> a.user().equals(user) && a.pass().equals(pass)).findFirst().orElse(null);
    }

    private Live live(int id) {
        return lives.stream().filter(l -> l.id() == id).findFirst().orElse(null);
    }

    private Cat cat(String id) {
        return cats.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static String episodeName(Show s, Episode e) {
        return String.format(Locale.ROOT, "%s S%02dE%02d - %s", s.name(), e.season(), e.num(), e.title());
    }

    private String added(int id) {
        return String.valueOf(startSec - 86400L * (id % 30 + 1));
    }

    private static String half(String rating) {
        return String.format(Locale.ROOT, "%.2f", Double.parseDouble(rating) / 2);
    }

    private static String hms(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    private static String fmt(String pattern, long sec) {
        return utc(pattern).format(new Date(sec * 1000));
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String token(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String cookie(HttpExchange ex, String name) {
        String all = ex.getRequestHeaders().getFirst("Cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    /** A string field of a flat JSON object, e.g. {"Username":"x","Pw":"y"}. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static StringBuilder comma(StringBuilder b) {
        if (b.length() > 0 && b.charAt(b.length() - 1) != '[') b.append(',');
        return b;
    }

    /** A JSON string; "/" is escaped as the providers' PHP json_encode does. */
    private static String q(String s) {
        return quote(s, true);
    }

    private static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendJson(HttpExchange ex, String json) throws IOException {
        sendText(ex, "application/json", json);
    }

    /** XMLTV with an ETag; a matching If-None-Match answers 304. */
    private void sendXml(HttpExchange ex, String xml) throws IOException {
        String etag = "\"" + Integer.toHexString(xml.hashCode()) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) send(ex, 304, "application/xml", new byte[0]);
        else sendText(ex, "application/xml", xml);
    }

    private void sendGzipFile(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "application/gzip", gzip(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Text is gzipped (Content-Encoding) when the request's Accept-Encoding names gzip. */
    private void sendText(HttpExchange ex, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (ae != null && ae.toLowerCase(Locale.ROOT).contains("gzip")) {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            body = gzip(body);
        }
        send(ex, 200, type + "; charset=utf-8", body);
    }
}
