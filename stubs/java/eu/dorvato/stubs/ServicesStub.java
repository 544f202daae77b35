/*
 * A stand-in for the fixed outside hosts the app names, all on one server and told apart by path:
 * OpenSubtitles search (rest.opensubtitles.org /search/...) and gzipped downloads
 * (dl.opensubtitles.org /en/download/.../filead/{id}.gz); Trakt scrobbles (api.trakt.tv
 * /scrobble/{start|pause|stop}); football scoreboards (site.api.espn.com
 * /apis/site/v2/sports/soccer/{league}/scoreboard?dates=yyyyMMdd) with team logos (a.espncdn.com
 * /i/...png); IMDb suggestions (v3.sg.media-imdb.com /suggestion/...json) with posters
 * (m.media-amazon.com /images/...png; image.tmdb.org /t/p/... too), ratings (api.agregarr.org /api/ratings?id=) and Cinemeta
 * (v3-cinemeta.strem.io /meta/{type}/{id}.json); a Stremio add-on under /stremio; the speed test
 * (speed.cloudflare.com /__down?bytes=N, sent at 50 Mbit/s); and translation
 * (translate.googleapis.com /translate_a/single), which marks the text with the target language,
 * e.g. "[nl] text".
 * The app reaches it when preference "host.<hostname>" holds baseUrl(); the add-on URL is
 * baseUrl() + "/stremio". Answers are computed from the request, the current date and the data
 * files stubs/data/titles.txt, fixtures.txt and subtitles/ (index.txt plus .srt files). Trakt needs
 * a Bearer token (401 without) and knows only the titles in titles.txt (404 otherwise);
 * OpenSubtitles needs an X-User-Agent header (403 without).
 */
package eu.dorvato.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;

public final class ServicesStub extends StubServer {

    record Title(String id, String type, String name, String year, String rating, int votes, String[] genres,
                 String director, String[] cast, String plot) {}
    record Sub(int n, String file, String imdb, String title, String year, int season, int episode,
               String lang, String iso, String langName, int downloads) {}
    record Fixture(String league, int day, String kickoff, String home, String away, String score, String status,
                   String broadcaster, String venue, String referee) {}

    private static final DateTimeFormatter ESPN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC);

    private final File dataDir = dataFile("titles.txt").getParentFile();
    private final List<String> scrobbles = Collections.synchronizedList(new ArrayList<>());
    private final List<Title> titles = new ArrayList<>();
    private final List<Sub> subs = new ArrayList<>();
    private final Map<String, String> leagues = new HashMap<>();
    private final List<Fixture> fixtures = new ArrayList<>();

    private ServicesStub() throws IOException {
        for (String[] f : records("titles.txt")) {
            titles.add(new Title(f[0], f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), f[6].split(","), f[7], f[8].split(","), f[9]));
        }
        for (String[] f : records("subtitles/index.txt")) {
            subs.add(new Sub(subs.size() + 1, f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6], f[7], f[8],
                    Integer.parseInt(f[9])));
        }
        for (String[] f : records("fixtures.txt")) {
            if (f[0].equals("league")) leagues.put(f[1], f[2]);
            else fixtures.add(new Fixture(f[1], Integer.parseInt(f[2]), f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]));
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static ServicesStub start(int port) throws IOException {
        ServicesStub stub = new ServicesStub();
        stub.listen(port, "services-stub");
        return stub;
    }

    /** Accepted Trakt scrobbles, in order: "start|pause|stop &lt;JSON body as sent&gt;". */
    public List<String> scrobbles() {
        synchronized (scrobbles) {
            return new ArrayList<>(scrobbles);
        }
    }

    public static void main(String[] args) throws Exception {
        serve(start(Integer.parseInt(args[0])), "Services stand-in");
    }

    @Override
    void handle(HttpExchange ex, String path, Map<String, String> qs) throws IOException {
        Matcher m;
        if (path.startsWith("/search/")) {
            subtitleSearch(ex, path.substring(8));
        } else if ((m = Pattern.compile("/en/download/.*/filead/(\\d+)\\.gz").matcher(path)).matches()) {
            int fileId = Integer.parseInt(m.group(1));
            Sub s = subs.stream().filter(x -> 1000 + x.n() == fileId).findFirst().orElse(null);
            if (s == null) status(ex, 404);
            else send(ex, 200, "application/x-gzip", gzip(Files.readAllBytes(new File(dataDir, "subtitles/" + s.file()).toPath())));
        } else if (path.startsWith("/scrobble/")) {
            scrobble(ex, path.substring(10));
        } else if ((m = Pattern.compile("/apis/site/v2/sports/soccer/([^/]+)/scoreboard").matcher(path)).matches()) {
            scoreboard(ex, m.group(1), qs.get("dates"));
        } else if (path.matches("/(i|images|t/p)/.+\\.(png|jpe?g)")) {
            // Every matching image path, including .jpg and .jpeg, gets a generated PNG derived
            // from the path's hash and served as image/png, whereas the real image hosts serve the
            // stored picture in its own format.
            send(ex, 200, "image/png", png(path.hashCode()));
        } else if ((m = Pattern.compile("/suggestion/[^/]+/([^/]+)\\.json").matcher(path)).matches()) {
            suggestion(ex, m.group(1));
        } else if (path.equals("/api/ratings")) {
            Title t = title(qs.get("id"), null);
            sendJson(ex, t == null ? "[]" : "[{\"id\":" + quote(t.id()) + ",\"source\":\"imdb\",\"rating\":" + t.rating() + ",\"votes\":" + t.votes() + "}]");
        } else if ((m = Pattern.compile("(?:/stremio)?/meta/([^/]+)/([^/]+)\\.json").matcher(path)).matches()) {
            Title t = title(m.group(2), m.group(1));
            sendJson(ex, t == null ? "{}" : "{\"meta\":" + meta(t, true) + "}");
        } else if (path.equals("/stremio/manifest.json")) {
            manifest(ex);
        } else if ((m = Pattern.compile("/stremio/catalog/([^/]+)/([^/]+)\\.json").matcher(path)).matches()) {
            StringJoiner metas = new StringJoiner(",", "{\"metas\":[", "]}");
            for (Title t : titles) if (m.group(2).equals("top") && t.type().equals(m.group(1))) metas.add(meta(t, false));
            sendJson(ex, metas.toString());
        } else if ((m = Pattern.compile("/stremio/stream/([^/]+)/([^/]+)\\.json").matcher(path)).matches()) {
            Title t = streamTitle(m.group(2), m.group(1));
            sendJson(ex, t == null ? "{\"streams\":[]}" : "{\"streams\":[{\"name\":\"Stand-in\",\"title\":" + quote(t.name() + " (" + t.year() + ")\n720p")
                    + ",\"url\":" + quote(base(ex) + "/stremio/play/" + m.group(2) + ".ts") + "}]}");
        } else if ((m = Pattern.compile("/stremio/play/([^/]+)\\.ts").matcher(path)).matches()) {
            if (streamTitle(m.group(1), null) == null) status(ex, 404);
            else send(ex, 200, "video/mp2t", ProviderStub.tsBytes(m.group(1).hashCode()));
        } else if (path.equals("/__down")) {
            speedDown(ex, qs.getOrDefault("bytes", "0"));
        } else if (path.equals("/translate_a/single")) {
            translate(ex, qs);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ===== OpenSubtitles =====

    /** Path segments such as query-de%20laatste%20overval, imdbid-9900101, movieyear-, sublanguageid-dut,eng, season-, episode-. */
    private void subtitleSearch(HttpExchange ex, String segments) throws IOException {
        String ua = ex.getRequestHeaders().getFirst("X-User-Agent");
        if (ua == null || ua.isBlank()) {
            send(ex, 403, "text/plain", "X-User-Agent missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = new HashMap<>();
        for (String seg : segments.split("/")) {
            int dash = seg.indexOf('-');
            if (dash > 0) p.put(seg.substring(0, dash), seg.substring(dash + 1).toLowerCase(Locale.ROOT));
        }
        String imdb = p.get("imdbid");
        List<String> langs = Arrays.asList(p.getOrDefault("sublanguageid", "all").split(","));
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Sub s : subs) {
            if (imdb == null && p.get("query") == null) break;
            if (imdb != null && (!imdb.matches("\\d+") || Long.parseLong(imdb) != Long.parseLong(s.imdb().substring(2)))) continue;
            if (p.get("query") != null && !Arrays.stream(p.get("query").split("\\s+")).allMatch(w -> s.title().toLowerCase(Locale.ROOT).contains(w))) continue;
            if (p.containsKey("movieyear") && !p.get("movieyear").equals(s.year())) continue;
            if (!langs.contains("all") && !langs.contains(s.lang())) continue;
            if (p.containsKey("season") && !p.get("season").equals(String.valueOf(s.season()))) continue;
            if (p.containsKey("episode") && !p.get("episode").equals(String.valueOf(s.episode()))) continue;
            int fileId = 1000 + s.n();
            String release = s.title().replace(' ', '.') + (s.season() > 0 ? String.format(Locale.ROOT, ".S%02dE%02d", s.season(), s.episode()) : "")
                    + "." + s.year() + ".1080p.WEB";
            out.add("{\"IDSubtitle\":" + quote(String.valueOf(5000 + s.n())) + ",\"IDSubtitleFile\":" + quote(String.valueOf(fileId))
                    + ",\"SubFileName\":" + quote(s.file()) + ",\"SubFormat\":\"srt\",\"SubLanguageID\":" + quote(s.lang()) + ",\"ISO639\":" + quote(s.iso())
                    + ",\"LanguageName\":" + quote(s.langName()) + ",\"MovieName\":" + quote(s.title()) + ",\"MovieYear\":" + quote(s.year())
                    + ",\"MovieReleaseName\":" + quote(release) + ",\"MovieKind\":" + quote(s.season() > 0 ? "episode" : "movie")
                    + ",\"SeriesSeason\":" + quote(String.valueOf(s.season())) + ",\"SeriesEpisode\":" + quote(String.valueOf(s.episode()))
                    + ",\"IDMovieImdb\":" + quote(String.valueOf(Long.parseLong(s.imdb().substring(2)))) + ",\"SubDownloadsCnt\":" + quote(String.valueOf(s.downloads()))
                    + ",\"Score\":" + (imdb != null ? 10.0 : 5.0) + ",\"SubDownloadLink\":"
                    + quote("https://dl.opensubtitles.org/en/download/src-api/vrf-" + Integer.toHexString(s.file().hashCode()) + "/filead/" + fileId + ".gz") + "}");
        }
        sendJson(ex, out.toString());
    }

    // ===== Trakt =====

    private void scrobble(HttpExchange ex, String action) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = ex.getRequestHeaders().getFirst("trakt-api-key");
        String body = body(ex);
        if (!ex.getRequestMethod().equals("POST")) { status(ex, 405); return; }
        // Any non-blank Bearer token is accepted here, unlike Trakt, which answers 401 for a token
        // it did not issue or that has expired.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) { sendJson(ex, 401, "{\"error\":\"invalid_token\"}"); return; }
        // Only the presence of trakt-api-key is checked; its value is never compared with a
        // registered client id, as the real Trakt API does.
        if (key == null || key.isBlank()) { sendJson(ex, 403, "{\"error\":\"api key missing\"}"); return; }
        if (!action.matches("start|pause|stop")) { status(ex, 404); return; }
        boolean movie = body.contains("\"movie\"");
        String name = jsonString(body, "title");
        String year = jsonNumber(body, "year");
        Title t = titles.stream().filter(x -> x.type().equals(movie ? "movie" : "series") && x.name().equalsIgnoreCase(name)
                && (year == null || x.year().equals(year))).findFirst().orElse(null);
        if (t == null) { sendJson(ex, 404, "{\"error\":\"not found\"}"); return; }
        double progress = Double.parseDouble(Optional.ofNullable(jsonNumber(body, "progress")).orElse("0"));
        scrobbles.add(action + " " + body);
        String ids = "{\"title\":" + quote(t.name()) + ",\"year\":" + t.year() + ",\"ids\":{\"trakt\":" + t.id().substring(2)
                + ",\"slug\":" + quote(t.name().toLowerCase(Locale.ROOT).replace(' ', '-') + "-" + t.year()) + ",\"imdb\":" + quote(t.id()) + "}}";
        String item = movie ? "\"movie\":" + ids
                : "\"episode\":{\"season\":" + jsonNumber(body, "season") + ",\"number\":" + jsonNumber(body, "number") + "},\"show\":" + ids;
        // Stopping at 80 % or later counts as watched ("scrobble"), earlier as a pause.
        String answered = action.equals("stop") ? (progress >= 80 ? "scrobble" : "pause") : action;
        sendJson(ex, 201, "{\"id\":" + scrobbles.size() + ",\"action\":" + quote(answered) + ",\"progress\":" + progress
                + ",\"sharing\":{\"twitter\":false,\"mastodon\":false,\"tumblr\":false}," + item + "}");
    }

    // ===== Scores =====

    private void scoreboard(HttpExchange ex, String league, String dates) throws IOException {
        LocalDate today = LocalDate.now();
        LocalDate day = dates != null && dates.matches("\\d{8}") ? LocalDate.parse(dates, DateTimeFormatter.BASIC_ISO_DATE) : today;
        String name = leagues.get(league);
        StringJoiner events = new StringJoiner(",", "[", "]");
        Instant now = Instant.now();
        for (Fixture f : fixtures) {
            if (!f.league().equals(league) || !today.plusDays(f.day()).equals(day)) continue;
            Instant kick = f.kickoff().startsWith("now") ? now.plus(Long.parseLong(f.kickoff().substring(3)), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES)
                    : day.atTime(LocalTime.parse(f.kickoff())).atZone(ZoneId.systemDefault()).toInstant();
            int minute = (int) Math.max(1, Math.min(90, Duration.between(kick, now).toMinutes()));
            String[] score = f.score().equals("-") ? new String[]{"0", "0"} : f.score().split("-");
            String detail = switch (f.status()) {
                case "in" -> minute + "'";
                case "post" -> "FT";
                default -> LocalTime.ofInstant(kick, ZoneId.systemDefault()).toString();
            };
            String typeName = switch (f.status()) {
                case "in" -> minute > 45 ? "STATUS_SECOND_HALF" : "STATUS_FIRST_HALF";
                case "post" -> "STATUS_FULL_TIME";
                default -> "STATUS_SCHEDULED";
            };
            String id = String.valueOf(Math.floorMod((f.home() + f.away() + day).hashCode(), 900000) + 100000);
            events.add("{\"id\":" + quote(id) + ",\"date\":" + quote(ESPN_DATE.format(kick)) + ",\"name\":" + quote(f.away() + " at " + f.home())
                    + ",\"shortName\":" + quote(abbr(f.away()) + " @ " + abbr(f.home())) + ",\"status\":{\"clock\":"
                    + (f.status().equals("in") ? minute * 60 : f.status().equals("post") ? 5400 : 0) + ".0,\"displayClock\":" + quote(f.status().equals("in") ? minute + "'" : f.status().equals("post") ? "90'" : "0'")
                    + ",\"period\":" + (f.status().equals("pre") ? 0 : f.status().equals("post") || minute > 45 ? 2 : 1)
                    + ",\"type\":{\"name\":" + quote(typeName) + ",\"state\":" + quote(f.status()) + ",\"completed\":" + f.status().equals("post")
                    + ",\"detail\":" + quote(detail) + ",\"shortDetail\":" + quote(detail) + "}},\"competitions\":[{\"id\":" + quote(id)
                    + ",\"date\":" + quote(ESPN_DATE.format(kick)) + ",\"venue\":{\"fullName\":" + quote(f.venue()) + "},\"competitors\":["
                    + competitor(f.home(), "home", score[0]) + "," + competitor(f.away(), "away", score[1]) + "],\"broadcasts\":[{\"market\":\"national\",\"names\":["
                    + quote(f.broadcaster()) + "]}],\"officials\":[{\"displayName\":" + quote(f.referee()) + ",\"fullName\":" + quote(f.referee())
                    + ",\"position\":{\"name\":\"Referee\"}}]}]}");
        }
        String leaguesJson = name == null ? "[]" : "[{\"id\":" + quote(String.valueOf(Math.floorMod(league.hashCode(), 9000) + 1000)) + ",\"name\":" + quote(name)
                + ",\"abbreviation\":" + quote(abbr(name)) + ",\"slug\":" + quote(league) + "}]";
        sendJson(ex, "{\"leagues\":" + leaguesJson + ",\"day\":{\"date\":" + quote(day.toString()) + "},\"events\":" + (name == null ? "[]" : events) + "}");
    }

    private static String competitor(String team, String homeAway, String score) {
        String id = String.valueOf(Math.floorMod(team.hashCode(), 90000) + 10000);
        return "{\"id\":" + quote(id) + ",\"homeAway\":" + quote(homeAway) + ",\"score\":" + quote(score) + ",\"team\":{\"id\":" + quote(id)
                + ",\"displayName\":" + quote(team) + ",\"shortDisplayName\":" + quote(team) + ",\"abbreviation\":" + quote(abbr(team))
                + ",\"logo\":" + quote("https://a.espncdn.com/i/teamlogos/soccer/500/" + id + ".png") + "}}";
    }

    private static String abbr(String name) {
        String letters = name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        return letters.substring(0, Math.min(3, letters.length()));
    }

    // ===== Ratings and Stremio =====

    /** By IMDb id (case-insensitive), and of the given type unless type is null. */
    private Title title(String id, String type) {
        return titles.stream().filter(t -> t.id().equalsIgnoreCase(String.valueOf(id)) && (type == null || t.type().equals(type))).findFirst().orElse(null);
    }

    /** A Stremio stream id: "tt..." for a movie, "tt...:season:episode" for an episode. */
    private Title streamTitle(String id, String type) {
        String[] p = id.split(":");
        Title t = title(p[0], type);
        return t != null && (p.length == 1 ? t.type().equals("movie") : p.length == 3 && t.type().equals("series")) ? t : null;
    }

    /** IMDb suggestions for "tt..." (that title) or a query in the path form "de_laatste_overval". */
    private void suggestion(HttpExchange ex, String name) throws IOException {
        String query = name.replace('_', ' ').toLowerCase(Locale.ROOT).trim();
        List<Title> found = titles.stream().filter(t -> query.matches("tt\\d+") ? t.id().equals(query)
                : t.name().toLowerCase(Locale.ROOT).contains(query)).sorted(Comparator.comparingInt(t -> -t.votes())).toList();
        StringJoiner d = new StringJoiner(",", "[", "]");
        for (Title t : found) {
            d.add("{\"i\":{\"height\":450,\"imageUrl\":" + quote(poster(t)) + ",\"width\":300},\"id\":" + quote(t.id()) + ",\"l\":" + quote(t.name())
                    + ",\"q\":" + quote(t.type().equals("movie") ? "feature" : "TV series") + ",\"qid\":" + quote(t.type().equals("movie") ? "movie" : "tvSeries")
                    + ",\"rank\":" + (1_000_000 / (t.votes() + 1)) + ",\"s\":" + quote(String.join(", ", Arrays.copyOf(t.cast(), Math.min(2, t.cast().length))))
                    + ",\"y\":" + t.year() + (t.type().equals("series") ? ",\"yr\":" + quote(t.year() + "-") : "") + "}");
        }
        sendJson(ex, "{\"d\":" + d + ",\"q\":" + quote(query.replace(' ', '_')) + ",\"v\":1}");
    }

    private static String poster(Title t) {
        return "https://m.media-amazon.com/images/M/" + t.id() + ".png";
    }

    /** A Stremio/Cinemeta meta object; full adds cast, director and genre lists. */
    private static String meta(Title t, boolean full) {
        String s = "{\"id\":" + quote(t.id()) + ",\"imdb_id\":" + quote(t.id()) + ",\"type\":" + quote(t.type()) + ",\"name\":" + quote(t.name())
                + ",\"year\":" + quote(t.year()) + ",\"releaseInfo\":" + quote(t.type().equals("series") ? t.year() + "-" : t.year())
                + ",\"poster\":" + quote(poster(t)) + ",\"description\":" + quote(t.plot()) + ",\"imdbRating\":" + quote(t.rating())
                + ",\"genres\":" + array(t.genres());
        if (full) s += ",\"genre\":" + array(t.genres()) + ",\"cast\":" + array(t.cast()) + ",\"director\":" + array(new String[]{t.director()});
        return s + "}";
    }

    private void manifest(HttpExchange ex) throws IOException {
        String types = array(titles.stream().map(Title::type).distinct().toArray(String[]::new));
        StringJoiner catalogs = new StringJoiner(",", "[", "]");
        for (String type : titles.stream().map(Title::type).distinct().toList()) {
            catalogs.add("{\"type\":" + quote(type) + ",\"id\":\"top\",\"name\":" + quote(type.equals("movie") ? "Films" : "Series") + "}");
        }
        sendJson(ex, "{\"id\":\"org.standin.catalogue\",\"version\":\"1.0.0\",\"name\":\"Stand-in catalogus\",\"description\":"
                + quote(titles.size() + " titels met streams") + ",\"types\":" + types + ",\"catalogs\":" + catalogs
                + ",\"resources\":[\"catalog\",\"stream\",{\"name\":\"meta\",\"types\":" + types + ",\"idPrefixes\":[\"tt\"]}],\"idPrefixes\":[\"tt\"]}");
    }

    // ===== Speed test and translation =====

    private void speedDown(HttpExchange ex, String bytes) throws IOException {
        if (!bytes.matches("\\d{1,9}")) { status(ex, 400); return; }
        long n = Long.parseLong(bytes);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (ex.getRequestMethod().equals("HEAD") || n == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, n);
        byte[] chunk = new byte[65536];
        long start = System.nanoTime();
        try (OutputStream os = ex.getResponseBody()) {
            for (long sent = 0; sent < n; sent += chunk.length) {
                os.write(chunk, 0, (int) Math.min(chunk.length, n - sent));
                // Paced to 50 Mbit/s (6.25 MB/s), so the client's timing yields a rate even on loopback.
                long ahead = sent * 160 - (System.nanoTime() - start);
                if (ahead > 0) Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
            }
        } catch (IOException | InterruptedException closedByClient) {
            // The client stops reading once it has timed enough bytes.
        }
    }

    /** One segment per sentence, [[[translated, original, null, null, 10], ...], null, source]; the first segment starts with "[tl] ". */
    private void translate(HttpExchange ex, Map<String, String> qs) throws IOException {
        String text = qs.get("q"), tl = qs.get("tl");
        if (text == null || text.isEmpty() || tl == null || tl.isEmpty()) { status(ex, 400); return; }
        StringJoiner segs = new StringJoiner(",", "[", "]");
        Matcher m = Pattern.compile("[^.!?]+[.!?]*\\s*|[.!?]+\\s*").matcher(text);
        for (int i = 0; m.find(); i++) segs.add("[" + quote((i == 0 ? "[" + tl + "] " : "") + m.group()) + "," + quote(m.group()) + ",null,null,10]");
        // The source language is echoed from sl, or "auto" when sl is absent, instead of being
        // detected; the real service reports the detected language code when asked for auto.
        sendJson(ex, "[" + segs + ",null," + quote(qs.getOrDefault("sl", "auto")) + "]");
    }

    // ===== Helpers =====

    /** A string field of the JSON text, e.g. "title":"x" (first occurrence), unescaped. */
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (u.find()) u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
        return u.appendTail(sb).toString().replaceAll("\\\\(.)", "$1");
    }

    private static String jsonNumber(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String array(String[] items) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (String s : items) j.add(quote(s.trim()));
        return j.toString();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        sendJson(ex, 200, json);
    }
}
