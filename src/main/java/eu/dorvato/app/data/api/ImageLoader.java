/*
 * Loads poster and logo bitmaps into ImageViews through three lookups in order: an in-memory LRU
 * keyed by the cleaned URL, a disk folder of files named by the URL's MD5 hex, and an OkHttp
 * download that writes the disk file and decodes a downsampled RGB_565 bitmap. load and
 * loadChannelLogo do the disk and network work on a worker pool. They post the result to the main
 * thread only if the view's tag still holds the requested URL, so recycled views drop stale
 * results. The preCache methods fill the same caches on a separate two-thread low-priority pool.
 * Channel views show a generated letter avatar while a logo loads or when there is none. Disk
 * caching works only after init has received a Context; until then loadFromDisk returns null and
 * downloads are not written.
 */
package eu.dorvato.app.data.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Poster ve kanal logolarını bellek ve disk önbelleğiyle, paylaşılan bir OkHttp bağlantı havuzu üzerinden yükler.
 */
public class ImageLoader {

    /**
     * Only when the folder grows past this size does trimDiskCacheIfNeeded start deleting, and it
     * stops once the total falls to TARGET_DISK_CACHE_BYTES, so one prune frees roughly 100 MiB or
     * more.
     */
    private static final long MAX_DISK_CACHE_BYTES = 500L * 1024L * 1024L;
    private static final long TARGET_DISK_CACHE_BYTES = 400L * 1024L * 1024L;
    private static final int MAX_AVATAR_CACHE = 500;
    /**
     * Shared by every instance; volatile so the double-checked creation in getImageHttpClient
     * publishes a fully built client to other threads.
     */
    private static volatile okhttp3.OkHttpClient imageHttpClient;

    /**
     * Sized in KiB, because both sizeOf and the capacity computed in the constructor use KiB.
     */
    private final LruCache<String, Bitmap> memoryCache;
    private final ExecutorService executor;
    /**
     * URLs whose download failed, kept for the process lifetime; worker threads add to it while
     * the main thread reads it in load, hence a concurrent set.
     */
    private final Set<String> failedUrls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Every ImageView update made from a worker thread goes through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init receives a Context; after that it is never reassigned.
     */
    private File cacheDir;
    /**
     * Pending load task per view, so cancel can interrupt it; weak keys let discarded views be
     * collected. WeakHashMap is not thread-safe, so every access is wrapped in
     * synchronized(ongoingTasks).
     */
    private final WeakHashMap<ImageView, Future<?>> ongoingTasks = new WeakHashMap<>();
    /**
     * Keyed by trimmed channel name plus pixel width and height; entries leave only through
     * onTrimMemory or clearMemoryCache.
     */
    private final Map<String, Bitmap> avatarCache = new ConcurrentHashMap<>(64);

    /**
     * getLetterAvatar picks an entry by hashing the cleaned name, so a given name always gets the
     * same colour.
     */
    private static final int[] AVATAR_PALETTE = {
            0xFF1E88E5, 0xFFE53935, 0xFFFB8C00, 0xFF43A047,
            0xFF8E24AA, 0xFF00ACC1, 0xFFD81B60, 0xFF3949AB,
            0xFF00897B, 0xFF5E35B1, 0xFFFF7043, 0xFF0288D1,
            0xFF7CB342, 0xFF546E7A, 0xFFC2185B, 0xFF0097A7
    };

    /**
     * Created lazily under the class lock held by the synchronized getInstance.
     */
    private static ImageLoader instance;
    private ImageLoader() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A quarter of the maximum heap, clamped between 16 MiB and 128 MiB (values in KiB). A 256
        // MiB heap gives 262144 / 4 = 65536 KiB, a 64 MiB cache; any heap of 512 MiB or more hits
        // the 128 MiB cap.
        final int cacheSize = Math.max(16 * 1024, Math.min(128 * 1024, maxMemory / 4));
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // For example, a 360x540 RGB_565 bitmap is 388800 bytes, which counts as 379 KiB.
                return bitmap.getByteCount() / 1024;
            }
        };
        // The final field preCacheExecutor is declared further down but must be assigned here. Two
        // daemon threads run at the lowest priority so warm-up work yields to on-screen loads.
        this.preCacheExecutor = java.util.concurrent.Executors.newFixedThreadPool(2, new java.util.concurrent.ThreadFactory() {
            private final java.util.concurrent.atomic.AtomicInteger pcCount = new java.util.concurrent.atomic.AtomicInteger(1);
            @Override
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // setThreadPriority changes the calling thread, so it runs inside the new
                        // thread. A failure is ignored and the task still runs.
                        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST); } catch (Exception ignored) {}
                        r.run();
                    }
                }, "DorvaTo-ImgPreCache-" + pcCount.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });

        // Pool size is three times the core count, clamped to 8..16: 2 cores give 8 threads, 4
        // cores give 12 and 8 cores give 16.
        executor = java.util.concurrent.Executors.newFixedThreadPool(Math.max(8, Math.min(16, Runtime.getRuntime().availableProcessors() * 3)), new java.util.concurrent.ThreadFactory() {
            private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger(1);
            @Override
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception ignored) {}
                        r.run();
                    }
                }, "DorvaTo-ImgLoader-" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
        // Early attempt to set up the disk folder. Failures are swallowed, and getInstance retries
        // while cacheDir is still null.
        try {
            DorvaToApp app = DorvaToApp.getInstance();
            if (app != null) {
                init(app);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Retries init on every call while cacheDir is null, so the disk cache turns on as soon as the
     * application instance exists.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        if (instance.cacheDir == null) {
            try {
                DorvaToApp app = DorvaToApp.getInstance();
                if (app != null) {
                    instance.init(app);
                }
            } catch (Exception ignored) {}
        }
        return instance;
    }

    /**
     * init does nothing once cacheDir is set, so only the first usable Context counts.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        ImageLoader imageLoader = getInstance();
        if (context != null) {
            imageLoader.init(context);
        }
        return imageLoader;
    }

    /**
     * Moderate or higher levels empty both caches. Background-level trims halve the bitmap LRU and
     * drop the avatars. Lower levels change nothing.
     */
    public void onTrimMemory(int level) {
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearMemoryCache();
        } else if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            if (memoryCache != null) {
                // trimToSize takes KiB, the same unit size() reports.
                memoryCache.trimToSize(memoryCache.size() / 2);
            }
            synchronized (avatarCache) {
                avatarCache.clear();
            }
        }
    }

    public void clearMemoryCache() {
        if (memoryCache != null) memoryCache.evictAll();
        synchronized (avatarCache) {
            avatarCache.clear();
        }
    }

    /**
     * Synchronized so concurrent callers cannot race on cacheDir. The folder is "posters" under
     * the app cache directory, and calls after the first success are no-ops.
     */
    public synchronized void init(Context context) {
        if (cacheDir == null && context != null) {
            try {
                File dir = context.getCacheDir();
                if (dir != null) {
                    File cacheFolder = new File(dir, "posters");
                    // Assigned before mkdirs. If mkdirs fails, disk reads simply miss and writes
                    // fail silently.
                    cacheDir = cacheFolder;
                    if (!cacheFolder.exists()) cacheFolder.mkdirs();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * The worker checks the interrupt flag between the disk and network steps. An interrupted
     * download is not recorded in failedUrls.
     */
    public void cancel(ImageView imageView) {
        if (imageView == null) return;
        synchronized (ongoingTasks) {
            Future<?> task = ongoingTasks.remove(imageView);
            if (task != null && !task.isDone()) {
                task.cancel(true);
            }
        }
    }

    public void cancelLoad(ImageView imageView) {
        cancel(imageView);
    }

    public void load(String url, ImageView imageView, int targetW, int targetH) {
        load(url, imageView, null, targetW, targetH);
    }

    /**
     * Steps run in this order: cancel the previous task, reject blank or sanitized-away URLs, set
     * the tag, try memory, try the failed set, then queue a worker. Workers compare against the
     * tag, so it must be set before submit.
     */
    public void load(String url, final ImageView imageView, final View placeholderView, final int targetW, final int targetH) {
        if (imageView == null) return;

        // Cancels first so an earlier load for this recycled view cannot land after the new one.
        cancel(imageView);

        if (url == null || url.trim().isEmpty()) {
            imageView.setImageDrawable(null);
            if (placeholderView != null) { placeholderView.setVisibility(View.VISIBLE); }
            return;
        }
        // Literal values such as "null", "none" or "false" come back null here and take the
        // placeholder path.
        String cleanUrl = sanitizeUrl(url);
        if (cleanUrl == null || cleanUrl.isEmpty()) {
            imageView.setImageDrawable(null);
            if (placeholderView != null) { placeholderView.setVisibility(View.VISIBLE); }
            return;
        }
        imageView.setTag(cleanUrl);

        Bitmap cached = memoryCache.get(cleanUrl);
        if (cached != null && !cached.isRecycled()) {
            if (placeholderView != null) { placeholderView.setVisibility(View.GONE); }
            imageView.setImageBitmap(cached);
            return;
        }

        // A URL that failed before shows the placeholder without any network call; the set is
        // never cleared.
        if (failedUrls.contains(cleanUrl)) {
            imageView.setImageDrawable(null);
            if (placeholderView != null) { placeholderView.setVisibility(View.VISIBLE); }
            return;
        }

        // Clear any stale image left on a recycled view while the new one loads
        imageView.setImageDrawable(null);
        if (placeholderView != null) { placeholderView.setVisibility(View.VISIBLE); }

        Future<?> task = executor.submit(new Runnable() {
            @Override
            public void run() {
                if (Thread.currentThread().isInterrupted()) return;
                // The view was rebound to another URL after this task was queued, so the work is
                // skipped.
                if (!cleanUrl.equals(imageView.getTag())) return;

                Bitmap bitmap = loadFromDisk(cleanUrl, targetW, targetH);
                if (Thread.currentThread().isInterrupted()) return;
                if (!cleanUrl.equals(imageView.getTag())) return;

                if (bitmap == null) {
                    bitmap = downloadAndCache(cleanUrl, targetW, targetH);
                }

                if (bitmap != null) {
                    // Stored even if the view has since been rebound, so a later request for this
                    // URL hits memory.
                    memoryCache.put(cleanUrl, bitmap);
                    final Bitmap finalBmp = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because the view may be rebound
                            // between post and run.
                            if (cleanUrl.equals(imageView.getTag())) {
                                if (placeholderView != null) {
                                    placeholderView.setVisibility(View.GONE);
                                }
                                imageView.setImageBitmap(finalBmp);
                            }
                        }
                    });
                }
            }
        });
        // Registered only after submit returns, so a very fast task may already be done; cancel
        // then sees isDone and skips interrupting.
        synchronized (ongoingTasks) {
            ongoingTasks.put(imageView, task);
        }
    }

    /**
     * The default target is 360x540, a 2:3 poster shape used for downsampling.
     */
    public void load(String url, ImageView imageView) {
        load(url, imageView, 360, 540);
    }

    public void loadImage(String url, ImageView imageView) {
        load(url, imageView, 360, 540);
    }

    /** Kanal adından yuvarlak köşeli, gradyanlı bir harf avatarı üretir ve önbelleğe alır. */
    public Bitmap getLetterAvatar(String channelName, int widthPx, int heightPx) {
        // The cache key uses the trimmed raw name rather than the cleaned one, so "HD Foo" and
        // "Foo" get separate entries with identical pictures.
        String baseKey = channelName != null ? channelName.trim() : "";
        final String cacheKey = baseKey + "_" + widthPx + "_" + heightPx;
        Bitmap cachedAvatar = avatarCache.get(cacheKey);
        if (cachedAvatar != null && !cachedAvatar.isRecycled()) return cachedAvatar;

        // 1. Önekleri, sembolleri ve kalite etiketlerini (HD, 4K, VIP vb.) temizle
        String cleanName = eu.dorvato.app.data.model.Channel.stripPrefix(channelName);
        if (cleanName != null) {
            // These passes strip leading symbols, then one quality tag with its trailing
            // separators, then symbols again. For example, "[4K] Sport" becomes "4K] Sport", then
            // "] Sport", then "Sport"; "]" is not in the tag separator set, which is why the third
            // pass is needed.
            cleanName = cleanName.replaceAll("^[#*~|!_\\-:\\[\\]\\(\\)\\s]+", "")
                                 .replaceAll("^(?i)(?:16K|8K|4K|2K|FHD|UHD|HD|SD|HEVC|RAW|H265|VIP)[\\s:\\-|_/]*", "")
                                 .replaceAll("^[#*~|!_\\-:\\[\\]\\(\\)\\s]+", "")
                                 .trim();
        }

        String initials = "?";
        if (cleanName == null || cleanName.isEmpty()) {
            // Falls back to the letters, digits and spaces of the raw name. If that is empty too,
            // initials stays "?".
            cleanName = channelName != null ? channelName.replaceAll("[^a-zA-Z0-9 ]", "").trim() : "?";
        }

        if (cleanName != null && !cleanName.isEmpty()) {
            // cleanName is trimmed at this point, so parts[0] is never empty and substring(0, 1)
            // is in range.
            String[] parts = cleanName.split("\\s+");
            // Kural 1: İkinci kelime bir sayıyla başlıyorsa (örn: "Kanal 1" -> "K1"), baş harf + sayı birleşimi
            if (parts.length >= 2 && parts[1].matches("^[0-9]+.*")) {
                String letter = parts[0].substring(0, 1).toUpperCase(Locale.ROOT);
                // Only the digits of the second word are kept. "Ch 12345" gives "C12345", which
                // the four-character cap below cuts to "C123".
                String digits = parts[1].replaceAll("[^0-9]", "");
                initials = letter + digits;
            } else if (parts.length >= 2) {
                // Kural 2: İlk kelime kısa ve ikinci kelime çok kısaysa ilk kelimeyi, değilse iki kelimenin baş harflerini kullan
                if (parts[0].length() <= 3 && parts[1].length() <= 2) {
                    initials = parts[0].toUpperCase(Locale.ROOT);
                } else {
                    initials = (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase(Locale.ROOT);
                }
            } else {
                // Kural 3: Tekli kelimelerde kısa adları ve akronimleri (HBO, CNN, AXN) bütünüyle büyük harfle göster
                if (cleanName.length() <= 4) {
                    initials = cleanName.toUpperCase(Locale.ROOT);
                } else {
                    // Çok uzun kelimelerde ilk üç harfi büyük gösterelim, taşmaması için
                    initials = cleanName.substring(0, Math.min(3, cleanName.length())).toUpperCase(Locale.ROOT);
                }
            }
        }
        
        // Only rule 1 can produce more than four characters, through a long run of digits.
        if (initials.length() > 4) {
            initials = initials.substring(0, 4);
        }

        // The canvas is at least 64x64 whatever size is requested.
        int w = Math.max(64, widthPx);
        int h = Math.max(64, heightPx);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The tile is 84% of the shorter side, centred. For 120x120, size is 100.8, the inset is
        // 9.6 on each side and the corner radius is about 26.2.
        float size = Math.min(w, h) * 0.84f;
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        float right = left + size;
        float bottom = top + size;
        RectF rect = new RectF(left, top, right, bottom);
        float radius = size * 0.26f;

        // The name is lowercased before hashing, so case variants of a name get the same palette
        // slot (hash mod 16).
        int hash = Math.abs((cleanName != null ? cleanName.toLowerCase(Locale.ROOT) : "").hashCode());
        int baseColor = AVATAR_PALETTE[hash % AVATAR_PALETTE.length];

        // The bottom colour keeps 40% of each RGB channel, giving a vertical gradient from the
        // palette colour down to a darker shade.
        int darkerColor = Color.rgb((int)(Color.red(baseColor) * 0.4f), (int)(Color.green(baseColor) * 0.4f), (int)(Color.blue(baseColor) * 0.4f));
        LinearGradient gradient = new LinearGradient(left, top, left, bottom, baseColor, darkerColor, Shader.TileMode.CLAMP);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        // A translucent white border 3.5% of the tile wide, with 1.5px as the minimum.
        paint.setStrokeWidth(Math.max(1.5f, size * 0.035f));
        paint.setColor(0x55FFFFFF);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        
        // Text shrinks as initials get longer: 48%, 40%, 30% or 24% of the tile. "SS" on a 100.8
        // tile is drawn at about 40.3px.
        float ratio = 0.48f;
        if (initials.length() == 2) ratio = 0.40f;
        else if (initials.length() == 3) ratio = 0.30f;
        else if (initials.length() > 3) ratio = 0.24f;

        paint.setTextSize(size * ratio);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        Rect textBounds = new Rect();
        paint.getTextBounds(initials, 0, initials.length(), textBounds);
        float textX = (left + right) / 2f;
        // Centres the glyphs vertically using their measured bounds: baseline = box centre + half
        // the bounds height - bounds.bottom, so descenders and the negative bounds.top are taken
        // into account.
        float textY = (top + bottom) / 2f + textBounds.height() / 2f - textBounds.bottom;
        
        canvas.drawText(initials, textX, textY, paint);
        avatarCache.put(cacheKey, bitmap);
        return bitmap;
    }

    public void loadChannelLogo(String url, ImageView imageView, String channelName) {
        loadChannelLogo(url, imageView, channelName, 120, 120); 
    }

    /**
     * Unlike load, the URL is only trimmed and not sanitized, and the failed set is not consulted
     * before queueing. The task is not stored in ongoingTasks, so cancel does not reach it; stale
     * results are dropped only through the tag checks.
     */
    public void loadChannelLogo(final String rawUrl, final ImageView imageView, final String channelName, final int widthPx, final int heightPx) {
        if (imageView == null) return;

        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            // Clearing the tag makes any pending worker for an earlier URL drop its result.
            imageView.setTag(null);
            imageView.setImageBitmap(getLetterAvatar(channelName, widthPx, heightPx));
            return;
        }

        final String cleanUrl = rawUrl.trim();

        // 1. Önce Bellek Önbelleğini (memoryCache) kontrol et. Bitmap hafızadaysa anında bas.
        Bitmap cached = memoryCache.get(cleanUrl);
        if (cached != null && !cached.isRecycled()) {
            imageView.setTag(cleanUrl);
            imageView.setImageBitmap(cached);
            return;
        }

        // 2. Görünüm aynı URL'yi zaten gösteriyorsa dokunma; değilse harf avatarını göster
        if (!cleanUrl.equals(imageView.getTag()) || imageView.getDrawable() == null) {
            String baseKey = channelName != null ? channelName.trim() : "";
            final String cacheKey = baseKey + "_" + widthPx + "_" + heightPx;
            Bitmap cachedAvatar = avatarCache.get(cacheKey);
            if (cachedAvatar != null && !cachedAvatar.isRecycled()) {
                imageView.setImageBitmap(cachedAvatar);
            } else {
                imageView.setImageBitmap(getLetterAvatar(channelName, widthPx, heightPx));
            }
        }

        imageView.setTag(cleanUrl);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same tag checks as load but no interrupt checks, because this task is never
                // cancelled.
                if (!cleanUrl.equals(imageView.getTag())) return;

                Bitmap bitmap = loadFromDisk(cleanUrl, widthPx, heightPx);
                if (!cleanUrl.equals(imageView.getTag())) return;

                if (bitmap == null) {
                    bitmap = downloadAndCache(cleanUrl, widthPx, heightPx);
                }

                if (bitmap != null) {
                    // Bitmap'i memoryCache'e kaydet
                    memoryCache.put(cleanUrl, bitmap);
                    final Bitmap finalBmp = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cleanUrl.equals(imageView.getTag())) {
                                imageView.setImageBitmap(finalBmp);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the list under its monitor so callers that lock the same list cannot change it
     * mid-copy. Avatars are rendered at 120x120, the default size of loadChannelLogo, so later
     * calls hit avatarCache.
     */
    public void preCacheVisibleChannelLogos(final List<Channel> channels, final int maxCount) {
        if (channels == null || channels.isEmpty() || preCacheExecutor == null || preCacheExecutor.isShutdown()) return;
        final List<Channel> snapshot;
        try {
            synchronized (channels) {
                snapshot = new java.util.ArrayList<Channel>(channels);
            }
        } catch (Throwable ignored) {
            return;
        }
        if (snapshot.isEmpty()) return;
        // At least one item is processed: a maxCount of 0 with 10 channels warms only the first.
        final int limit = Math.min(snapshot.size(), Math.max(1, maxCount));
        try {
            preCacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < limit && i < snapshot.size(); i++) {
                            Channel channel = snapshot.get(i);
                            if (channel == null) continue;

                            getLetterAvatar(channel.getName(), 120, 120);

                            String logoUrl = channel.getLogo();
                            if (logoUrl == null || logoUrl.trim().isEmpty()) continue;
                            final String cleanUrl = logoUrl.trim();

                            // Memory first, then disk, then network, the same order as the view
                            // loaders, but with no view involved.
                            Bitmap cached = memoryCache.get(cleanUrl);
                            if (cached == null || cached.isRecycled()) {
                                cached = loadFromDisk(cleanUrl, 120, 120);
                                if (cached != null) {
                                    memoryCache.put(cleanUrl, cached);
                                } else {
                                    cached = downloadAndCache(cleanUrl, 120, 120);
                                    if (cached != null) memoryCache.put(cleanUrl, cached);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // Precache must be best-effort. Never let logo warm-up kill channel navigation.
                    }
                }
            });
        } catch (Throwable ignored) {
            // Executor/runtime hiccup must not affect TV channel list.
        }
    }

    /**
     * Assigned in the constructor; where a final field is declared does not change that.
     */
    private final ExecutorService preCacheExecutor;

    /**
     * Decodes at 400x600, not the 360x540 default of load. Results share the URL key, so a later
     * load gets whichever bitmap was cached first.
     */
    public void preCacheMoviePosters(final java.util.List<eu.dorvato.app.data.model.Movie> movies, final int maxCount) {
        if (movies == null || movies.isEmpty() || preCacheExecutor == null || preCacheExecutor.isShutdown()) return;
        final List<Movie> snapshot;
        try {
            synchronized (movies) {
                snapshot = new java.util.ArrayList<Movie>(movies);
            }
        } catch (Throwable ignored) {
            return;
        }
        if (snapshot.isEmpty()) return;
        final int limit = Math.min(snapshot.size(), Math.max(1, maxCount));
        
        try {
            preCacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < limit && i < snapshot.size(); i++) {
                            Movie movie = snapshot.get(i);
                            if (movie == null) continue;
                            String logoUrl = movie.getLogoUrl();
                            if (logoUrl == null || logoUrl.trim().isEmpty()) continue;

                            // Sanitized like load, so the memory key matches the one load will
                            // look up.
                            final String cleanUrl = sanitizeUrl(logoUrl);
                            if (cleanUrl == null || cleanUrl.isEmpty()) continue;

                            Bitmap cached = memoryCache.get(cleanUrl);
                            if (cached == null || cached.isRecycled()) {
                                cached = loadFromDisk(cleanUrl, 400, 600);
                                if (cached != null) {
                                    memoryCache.put(cleanUrl, cached);
                                } else {
                                    cached = downloadAndCache(cleanUrl, 400, 600);
                                    if (cached != null) memoryCache.put(cleanUrl, cached);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // Precache must be best-effort. Never let poster warm-up kill Movies UI.
                    }
                }
            });
        } catch (Throwable ignored) {
            // Executor/runtime hiccup must not affect Movies UI.
        }
    }

    /**
     * Same flow as preCacheMoviePosters, applied to series posters.
     */
    public void preCacheSeriesPosters(final java.util.List<eu.dorvato.app.data.model.Series> seriesList, final int maxCount) {
        if (seriesList == null || seriesList.isEmpty() || preCacheExecutor == null || preCacheExecutor.isShutdown()) return;
        final List<Series> snapshot;
        try {
            synchronized (seriesList) {
                snapshot = new java.util.ArrayList<Series>(seriesList);
            }
        } catch (Throwable ignored) {
            return;
        }
        if (snapshot.isEmpty()) return;
        final int limit = Math.min(snapshot.size(), Math.max(1, maxCount));
        
        try {
            preCacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < limit && i < snapshot.size(); i++) {
                            Series series = snapshot.get(i);
                            if (series == null) continue;
                            String logoUrl = series.getLogoUrl();
                            if (logoUrl == null || logoUrl.trim().isEmpty()) continue;

                            final String cleanUrl = sanitizeUrl(logoUrl);
                            if (cleanUrl == null || cleanUrl.isEmpty()) continue;

                            Bitmap cached = memoryCache.get(cleanUrl);
                            if (cached == null || cached.isRecycled()) {
                                cached = loadFromDisk(cleanUrl, 400, 600);
                                if (cached != null) {
                                    memoryCache.put(cleanUrl, cached);
                                } else {
                                    cached = downloadAndCache(cleanUrl, 400, 600);
                                    if (cached != null) memoryCache.put(cleanUrl, cached);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // Precache must be best-effort. Never let series warm-up kill Series UI.
                    }
                }
            });
        } catch (Throwable ignored) {
            // Executor/runtime hiccup must not affect Series UI.
        }
    }

    private String sanitizeUrl(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) return null;
        String result = trimmed;
        if (result.contains("\\")) result = result.replace("\\", "/");
        if (result.startsWith("//")) result = "https:" + result;

        if (result.contains("image.tmdb.org")) {
            int index = result.indexOf("image.tmdb.org");
            result = "https://" + result.substring(index);
        } else if (result.contains("ia.media-imdb.com")) {
            int index = result.indexOf("ia.media-imdb.com");
            result = "https://" + result.substring(index);
        } else if (result.contains("m.media-amazon.com")) {
            int index = result.indexOf("m.media-amazon.com");
            result = "https://" + result.substring(index);
        } else if (result.startsWith("/t/p/") || result.startsWith("/w500/") || 
                (result.startsWith("/") && (result.endsWith(".jpg") || result.endsWith(".png") || result.endsWith(".jpeg") || result.endsWith(".webp")))) {
            result = "https://image.tmdb.org/t/p/w500" + result;
        } else if (!result.startsWith("http://") && !result.startsWith("https://") && !result.contains("://")) {
            result = "https://" + result;
        }

        try {
            // Encode spaces and other characters that are not allowed in URLs
            if (result.contains(" ")) {
                result = result.replace(" ", "%20");
            }
            // "%" itself is not encoded, so sequences that are already encoded pass through
            // unchanged.
            result = result.replace("|", "%7C")
                           .replace("[", "%5B")
                           .replace("]", "%5D")
                           .replace("{", "%7B")
                           .replace("}", "%7D")
                           .replace("^", "%5E");
        } catch (Exception ignored) {}

        return result;
    }

    /** Kısa zaman aşımları ve geniş bağlantı havuzuyla paylaşılan Image HTTP Client fabrikası */
    private static okhttp3.OkHttpClient getImageHttpClient() {
        // Double-checked locking on the class; the volatile field makes the unlocked first read
        // valid.
        if (imageHttpClient == null) {
            synchronized (ImageLoader.class) {
                if (imageHttpClient == null) {
                    // Short 2.5s connect and 3.5s read timeouts. The pool keeps up to 64 idle
                    // connections for 5 minutes, shared by the loader and pre-cache threads.
                    // Redirects are followed, including between http and https.
                    okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                            .connectTimeout(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .readTimeout(3500, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .connectionPool(new okhttp3.ConnectionPool(64, 5, java.util.concurrent.TimeUnit.MINUTES))
                            .followRedirects(true)
                            .followSslRedirects(true);

                    imageHttpClient = builder.build();
                }
            }
        }
        return imageHttpClient;
    }

    /**
     * The file name is the MD5 hex of the given URL string. Empty or undecodable files are deleted
     * so the next request downloads again.
     */
    private Bitmap loadFromDisk(String url, int targetW, int targetH) {
        if (cacheDir == null) return null;
        try {
            File file = new File(cacheDir, md5(url));
            if (file.exists()) {
                if (file.length() == 0) {
                    file.delete();
                    return null;
                }
                Bitmap bmp = decodeSampledBitmap(file.getAbsolutePath(), targetW, targetH);
                if (bmp == null) {
                    file.delete();
                }
                return bmp;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Sanitizes again and skips URLs already in the failed set.
     */
    private Bitmap downloadAndCache(String rawUrl, int targetW, int targetH) {
        String url = sanitizeUrl(rawUrl);
        if (url == null || url.isEmpty() || failedUrls.contains(url)) return null;

        Bitmap bitmap = executeDownload(url, targetW, targetH);
        if (bitmap != null) return bitmap;

        // Any failure other than an interrupted worker, timeouts included, marks the URL for the
        // process lifetime; load() and this method skip it afterwards, and nothing in this class
        // removes entries.
        if (!Thread.currentThread().isInterrupted()) failedUrls.add(url);
        return null;
    }

    private Bitmap executeDownload(String url, int targetW, int targetH) {
        String fetchUrl = ServiceHosts.resolve(url);
        okhttp3.Response response = null;
        try {
            okhttp3.OkHttpClient client = getImageHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(fetchUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                    .header("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                    .build();

            // A blocking call, so it must only run on worker threads.
            response = client.newCall(request).execute();

            // Fallback Retry: If 401/403 Unauthorized, try again with a minimal request
            if (response != null && (response.code() == 401 || response.code() == 403)) {
                try {
                    response.close();
                } catch (Exception ignored) {}
                
                // Retried once with a different User-Agent; the second response is final whatever
                // its code.
                okhttp3.Request fallbackRequest = new okhttp3.Request.Builder()
                        .url(fetchUrl)
                        .header("User-Agent", "IPTVSmartersPro/1.0.0")
                        .build();
                response = client.newCall(fallbackRequest).execute();
            }

            if (response == null) return null;

            if (response.isSuccessful() && response.body() != null) {
                // The whole body is read into memory and written verbatim before decoding, so an
                // undecodable body still reaches disk; loadFromDisk deletes it later when decoding
                // fails.
                byte[] bytes = response.body().bytes();
                if (bytes == null || bytes.length == 0) return null;

                if (cacheDir != null) {
                    // A write failure is ignored and the bitmap is still decoded from the bytes.
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(cacheDir, md5(url)))) {
                        fos.write(bytes);
                        trimDiskCacheIfNeeded(); // Trim the disk cache after a successful write
                    } catch (Exception ignored) {}
                }
                return decodeSampledBitmap(bytes, targetW, targetH);
            }
        } catch (Exception e) {
            // SocketTimeoutException extends InterruptedIOException, so it is excluded here. Only
            // genuine interrupts restore the flag, which makes downloadAndCache skip marking
            // cancelled loads while timeouts are still marked as failed.
            if (e instanceof java.io.InterruptedIOException && !(e instanceof java.net.SocketTimeoutException)) Thread.currentThread().interrupt();
            return null;
        } finally {
            // Closing returns the connection to the shared pool, including after the first 401/403
            // response has been replaced.
            if (response != null) {
                try {
                    response.close(); 
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    private void trimDiskCacheIfNeeded() {
        if (cacheDir == null || !cacheDir.exists()) return;

        long now = System.currentTimeMillis();
        // Time Gate: Check folder sizes only every 10 minutes
        if (now - lastCachePruneTime < 10 * 60 * 1000L) return;
        lastCachePruneTime = now;

        try {
            File[] files = cacheDir.listFiles();
            if (files == null || files.length == 0) return;

            long total = 0L;
            // listFiles returns null on I/O errors, which the check above treats as nothing to
            // prune.
            for (File file : files) {
                total += file.length();
            }
            if (total <= MAX_DISK_CACHE_BYTES) return;

            // Oldest files are deleted first
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                long length = file.length();
                // A failed delete does not reduce the total. For example, at 520 MiB the oldest
                // files go until the total is at most 400 MiB.
                if (file.delete()) {
                    total -= length;
                    if (total <= TARGET_DISK_CACHE_BYTES) break;
                }
            }
        } catch (Exception ignored) {}
    }

    private long lastCachePruneTime = 0L;

    /**
     * A two-pass decode: the first pass reads only the dimensions, the second decodes with a
     * power-of-two sample size and RGB_565, which uses 2 bytes per pixel.
     */
    private Bitmap decodeSampledBitmap(byte[] data, int targetW, int targetH) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options, targetW, targetH);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The same two-pass decode, reading from a file path.
     */
    private Bitmap decodeSampledBitmap(String path, int targetW, int targetH) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, targetW, targetH);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Doubles the sample size while either half-dimension is still at least the target. A
     * 2000x3000 image with a 360x540 target has halves of 1000x1500; sizes 1 and 2 continue, 4
     * stops (375 < 540 and 250 < 360), giving a 500x750 bitmap.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqH || width > reqW) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqH || (halfWidth / inSampleSize) >= reqW) {
                inSampleSize *= 2;
            }
        }
        // Failed bounds decoding leaves negative dimensions, which skip the loop and give a sample
        // size of 1.
        return Math.max(1, inSampleSize);
    }

    /**
     * Produces 32 lowercase hex characters from the default-charset bytes, used as the disk file
     * name. If MD5 is unavailable, the string hashCode is used instead.
     */
    private String md5(String value) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // toHexString drops leading zeros, so each byte is padded to two digits to keep
                // names at a fixed length.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }
}
