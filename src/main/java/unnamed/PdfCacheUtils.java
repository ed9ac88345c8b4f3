/*
 * Keeps PDFs in a note_pdfs subdirectory of the app cache and renders them through one shared
 * PdfRenderer, whose renderer, descriptor and path sit in static fields that openRenderer fills
 * and closeRenderer resets. clearCache runs closeRenderer on its own single-thread executor and
 * then deletes the directory. openConnection2 issues GET requests and follows redirects by hand,
 * checking the scheme at every hop and asking isTrustedUrl each time whether the bearer token may
 * be sent. trimCache keeps the directory under a byte limit, while stripTokenParams and
 * sanitizeFileName shape URLs and file names.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Handles in app cached PDF and reads it through platform renderer. */
public abstract class PdfCacheUtils {

    // Cache size limit (150 MiB) above which older PDFs are deleted.
    private static final long MAX_CACHE_BYTES = 150L * 1024L * 1024L;

    /**
     * Two separate single-thread executors, so cleanup work queued by clearCache does not wait
     * behind tasks on ioExecutor.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These three fields are set together after a successful open and cleared together by
     * closeRenderer, so cachedRenderer is non-null only while cachedDescriptor and cachedPath
     * describe the same open file.
     */
    public static PdfRenderer cachedRenderer;
    public static ParcelFileDescriptor cachedDescriptor;
    public static String cachedPath;

    /**
     * Throws for a path outside the cache directory or one that is not a regular file. The
     * same absolute path reuses the open renderer; any other path closes it first.
     */
    public static PdfRenderer openRenderer(Context context, String pdfPath) throws IOException {
        File file = new File(pdfPath);
        // A file outside the cache directory fails this check even when it exists, so paths
        // escaping through ".." or symlinks are turned away here.
        if (!isInsideCacheDir(context, file) || !file.isFile()) {
            ErrorReporter.error("Cached PDF file not found.");
            return null;
        }

        // The absolute path is the reuse key, so two differently spelled paths to the same file
        // open a second renderer after closing the first.
        String canonical = file.getAbsolutePath();
        if (EqualityUtils.equal(cachedPath, canonical) && cachedRenderer != null)
            return cachedRenderer;

        // Close any previous reads before opening another file.
        closeRenderer();

        // The descriptor must outlive the renderer, which is why it is stored in cachedDescriptor
        // instead of being closed here.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            PdfRenderer renderer = new PdfRenderer(pfd);
            // Static state is assigned only after the PdfRenderer constructor succeeds, so a
            // failed open leaves all three fields null from the earlier closeRenderer call.
            cachedDescriptor = pfd;
            cachedRenderer = renderer;
            cachedPath = canonical;
            return renderer;
        } catch (Throwable t) {
            // A renderer that fails to open would otherwise leak the descriptor; close errors are
            // swallowed so the original exception is the one rethrown.
            try { pfd.close(); } catch (Throwable ignored) {}
            throw t;
        }
    }

    public static void clearCache(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            // The latch lets this thread wait until the renderer is closed on cleanupExecutor, but
            // await gives up after two seconds and the directory is deleted whether or not the
            // close finished.
            CountDownLatch latch = new CountDownLatch(1);
            cleanupExecutor.execute(() -> {
                    try {
                        closeRenderer();
                    } finally {
                        latch.countDown();
                    }
            });
            latch.await(2, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}

        try {
            // Every failure, including an interrupted wait above, is swallowed, so clearCache
            // never throws.
            File dir = new File(appContext.getCacheDir(), "note_pdfs");
            if (dir.exists())
                FileHelpers.deleteRecursively(dir);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns a connection with a non-redirect status, which the caller must disconnect. Throws
     * (with its message) for a refused scheme, a blank Location or too many redirects.
     */
    public static HttpURLConnection openConnection2(Context appContext, String url, String token)
            throws IOException {
        // The counter limits requests, not redirects: five requests are made at most, so four
        // redirects are followed and a fifth redirect response ends in the error below.
        final int maxRedirects = 5;
        for (int i = 0; i < maxRedirects; i++) {
            // Only HTTPS is accepted, plus HTTP in debuggable builds.
            boolean allowed = false;
            try {
                // A malformed URL throws inside this try and leaves allowed false, so it is
                // refused the same way as a disallowed scheme; checking on every pass also refuses
                // a redirect from HTTPS to plain HTTP in a non-debuggable build.
                String proto = new URL(url).getProtocol().toLowerCase(Locale.ROOT);
                boolean debug = (appContext.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                allowed = "https".equals(proto) || (debug && "http".equals(proto));
            } catch (Throwable ignored) {}
            if (!allowed) {
                ErrorReporter.error("Insecure or invalid PDF URL.");
                return null;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Redirects are handled by the loop so each new URL goes through the scheme check and
            // the token check again.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Accept", "application/pdf, */*");
            conn.setRequestProperty("Connection", "close");
            // The token is attached per hop only when isTrustedUrl accepts the current URL, so a
            // redirect to another host drops the Authorization header.
            if (!StringHelpers.isBlank(token) && isTrustedUrl(appContext, url))
                conn.setRequestProperty("Authorization", "Bearer ".concat(token));

            int status;
            try {
                // getResponseCode performs the request; if it throws, the connection is
                // disconnected before rethrowing so the caller never receives a half-open
                // connection.
                status = conn.getResponseCode();
            } catch (Throwable t) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
                throw t;
            }

            // 301, 302, 303, 307 and 308 are treated alike: the next request is always a GET to
            // the Location target.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307
                    || status == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null || StringHelpers.isBlank(loc)) {
                    ErrorReporter.error("Invalid redirect while loading PDF.");
                    return null;
                }
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            return conn;
        }
        ErrorReporter.error("Too many redirects while loading PDF.");
        return null;
    }

    public static void closeRenderer() {
        try {
            // Each close has its own try so a failing renderer close still lets the descriptor
            // close, and the fields are cleared in every case.
            if (cachedRenderer != null)
                cachedRenderer.close();
        } catch (Throwable ignored) {}
        try {
            if (cachedDescriptor != null)
                cachedDescriptor.close();
        } catch (Throwable ignored) {}
        cachedRenderer = null;
        cachedDescriptor = null;
        cachedPath = null;
    }

    public static boolean isInsideCacheDir(Context appContext, File file) {
        try {
            // The directory is created if missing so getCanonicalPath below resolves it as a real
            // directory.
            File dir = new File(appContext.getCacheDir(), "note_pdfs");
            if (!dir.exists())
                dir.mkdirs();

            // Canonical paths resolve "..", "." and symlinks before comparing, so
            // "note_pdfs/../x.pdf" is judged by where it really points.
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator makes a sibling such as "note_pdfs_old/a.pdf" fail the
            // prefix test, and the directory itself never counts as inside.
            return StringPrefixUtils.startsWith(path, base + File.separator, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void trimCache(File dir, String keepPathOrNull) {
        try {
            // listFiles returns null when the directory is missing or unreadable, in which case
            // nothing is trimmed.
            File[] files = dir.listFiles(new PdfFileFilter());
            if (files == null)
                return;

            long total = 0L;
            int i = 0;
            int len = files.length;
            while (i < len) {
                total += files[i].length();
                i++;
            }
            // With the 150 MiB limit of 157,286,400 bytes, a folder totalling exactly that many
            // bytes is left untouched.
            if (total <= MAX_CACHE_BYTES)
                return;

            // Delete files in comparator order until the cache fits again.
            SortComparator comparator = new SortComparator(1);
            File[] ordered = files;
            if (ordered.length != 0) {
                // A copy is sorted so the array returned by listFiles is left unchanged.
                ordered = Arrays.copyOf(ordered, ordered.length);
                if (ordered.length > 1)
                    Arrays.sort(ordered, comparator);
            }
            List<File> sorted = Arrays.asList(ordered);
            i = 0;
            len = sorted.size();
            while (i < len) {
                // Example: 160 MiB total and a first file of 20 MiB; after deleting it total is
                // 140 MiB and the next pass returns.
                if (total <= MAX_CACHE_BYTES) return;
                File f = sorted.get(i);
                // The file at keepPathOrNull, compared by absolute path, is skipped even if the
                // cache stays over the limit; a null keep path lets every file be deleted.
                String keep = keepPathOrNull;
                boolean shouldDelete = true;
                if (keep != null)
                    shouldDelete = !EqualityUtils.equal(f.getAbsolutePath(), keep);

                if (shouldDelete) {
                    long size = f.length();
                    // Only a successful delete lowers the total, so files that cannot be removed
                    // keep counting and later files are tried instead.
                    boolean ok = f.delete();
                    if (ok)
                        total -= size;
                }
                i++;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Decides whether the bearer token may be sent: HTTPS to the service domain or any of its
     * subdomains, or in debuggable builds HTTP or HTTPS to the emulator host alias or loopback
     * names.
     */
    public static boolean isTrustedUrl(Context appContext, String url) {
        try {
            URL u = new URL(url);
            String proto = u.getProtocol().toLowerCase(Locale.ROOT);
            String host = u.getHost().toLowerCase(Locale.ROOT);
            boolean debug = (appContext.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            // Only allow HTTPS on production
            if ("https".equals(proto)
                    && (host.equals("service.example") || host.endsWith(".service.example")))
                return true;

            // Allow http/https dev hosts
            if (debug && (
                    (("http".equals(proto) || "https".equals(proto))
                            && (host.equals("10.0.2.2") || host.equals("localhost") || host.equals("127.0.0.1")))))
                return true;

            // Any other host, a malformed URL or a URL without a host yields false, so the token
            // is withheld.
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String stripTokenParams(String url) {
        try {
            Uri u = Uri.parse(url);
            Set<String> params = u.getQueryParameterNames();
            // URLs without either parameter are returned unchanged, avoiding a rebuild that could
            // alter their encoding.
            if (!params.contains("api_token") && !params.contains("mt"))
                return url;
            // The query is rebuilt from decoded values, keeping every value of each other
            // parameter; for example "a=1&mt=x&b=2" becomes "a=1&b=2".
            Uri.Builder b = u.buildUpon().clearQuery();
            for (String p : params) {
                if (EqualityUtils.equal(p, "api_token") || EqualityUtils.equal(p, "mt"))
                    continue;
                for (String v : u.getQueryParameters(p))
                    b.appendQueryParameter(p, v);
            }
            return b.build().toString();
        } catch (Throwable ignored) {}
        return url;
    }

    public static String sanitizeFileName(String name) {
        // A null name is treated as empty, and both slash kinds are stripped so only the last path
        // segment remains.
        String s = StringHelpers.trim(name == null ? "" : name).toString();
        s = StringHelpers.substringAfterLastOr(s, '/', s);
        s = StringHelpers.substringAfterLastOr(s, '\\', s);
        s = StringHelpers.removeSuffix(s, ".pdf");
        s = StringHelpers.removeSuffix(s, ".PDF");

        // Anything other than ASCII letters, digits, dot, underscore, hyphen and space becomes
        // "_", so "My Note (1)" becomes "My Note _1_" and then "My_Note__1_" after the whitespace
        // rule below.
        Pattern pat1 = Pattern.compile("[^A-Za-z0-9._\\- ]");
        Matcher doTrim1 = pat1.matcher(s);
        s = doTrim1.replaceAll("_");
        Pattern pat2 = Pattern.compile("\\s+");
        Matcher doTrim2 = pat2.matcher(s);
        s = doTrim2.replaceAll("_");
        s = StringHelpers.replaceChars(s, '_', '.', '-');
        s = StringHelpers.trimEdges(s);
        // When nothing usable is left, a name stamped with the current time in milliseconds is
        // used, so the result is never just ".pdf".
        if (s.length() == 0)
            s = "ExampleApp_Note_" + System.currentTimeMillis();
        return s + ".pdf";
    }
}
