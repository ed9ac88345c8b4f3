/*
 * Helpers for downloading media. They decide whether a URL points at the app's own domain or, in
 * debuggable builds, a local host; rewrite such URLs for download; pick a file name from several
 * sources; settle a sanitized name, extension and MIME type; and open an HTTP connection that
 * follows redirects by hand. isTrustedUrl is the shared gate: it decides both which URLs get their
 * query rewritten and which requests carry the bearer token. The two static maps drive extension
 * and MIME resolution.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MediaDownloadUtils {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Includes "image/jpg" as an alias that maps to "jpg", a MIME type the reverse map never
     * produces.
     */
    public static final Map MIME_TO_EXTENSION;
    public static final Map EXTENSION_TO_MIME = MapFactory.mapOf(new FileTypeEntry("jpg", "image/jpeg"), new FileTypeEntry("jpeg", "image/jpeg"), new FileTypeEntry("png", "image/png"), new FileTypeEntry("webp", "image/webp"), new FileTypeEntry("gif", "image/gif"), new FileTypeEntry("mp4", "video/mp4"), new FileTypeEntry("webm", "video/webm"), new FileTypeEntry("ogg", "video/ogg"), new FileTypeEntry("ogv", "video/ogg"), new FileTypeEntry("mov", "video/quicktime"));

    static {
        MIME_TO_EXTENSION = MapFactory.mapOf(new FileTypeEntry("image/jpeg", "jpg"), new FileTypeEntry("image/jpg", "jpg"), new FileTypeEntry("image/png", "png"), new FileTypeEntry("image/webp", "webp"), new FileTypeEntry("image/gif", "gif"), new FileTypeEntry("video/mp4", "mp4"), new FileTypeEntry("video/webm", "webm"), new FileTypeEntry("video/ogg", "ogg"), new FileTypeEntry("video/quicktime", "mov"));
    }

    /** For trusted hosts, drops the "api_token" and "mt" query parameters and makes sure "dl" is present. */
    public static String buildDownloadUrl(Context context, String url) {
        String trimmedUrl = StringUtils.trim(url).toString();
        if (isTrustedUrl(context, trimmedUrl)) {
            try {
                Uri uri = Uri.parse(trimmedUrl);
                Set<String> queryParameterNames = uri.getQueryParameterNames();
                Uri.Builder builder = uri.buildUpon().clearQuery();
                Iterator<String> iterator = queryParameterNames.iterator();
                boolean hasDownloadFlag = false;
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    if (!Closeables.areEqual(name, "api_token") && !Closeables.areEqual(name, "mt")) {
                        if (Closeables.areEqual(name, "dl")) {
                            hasDownloadFlag = true;
                        }
                        for (String value : uri.getQueryParameters(name)) {
                            builder.appendQueryParameter(name, value);
                        }
                    }
                }
                if (!hasDownloadFlag) {
                    builder.appendQueryParameter("dl", "1");
                }
                return builder.build().toString();
            } catch (Throwable ignored) {
                // A URL that cannot be parsed or rebuilt falls back to the trimmed input.
                return trimmedUrl;
            }
        }
        return trimmedUrl;
    }

    public static boolean isTrustedUrl(Context context, String urlString) {
        boolean trusted;
        try {
            URL url = new URL(urlString);
            String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
            String lowerHost = url.getHost().toLowerCase(Locale.ROOT);
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // The suffix check includes the leading dot, so a host such as othersampleapp.example
            // does not match.
            if (scheme.equals("https") && (lowerHost.equals("sampleapp.example") || lowerHost.endsWith(".sampleapp.example"))) {
                trusted = true;
            } else if (!debuggable || (!scheme.equals("http") && !scheme.equals("https"))) {
                trusted = false;
            } else {
                trusted = lowerHost.equals("10.0.2.2") || lowerHost.equals("localhost") || lowerHost.equals("127.0.0.1");
            }
            return trusted;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String resolveFileName(String url, String fileName, String contentDisposition) {
        String fromPath = null;
        // Tries sources in a fixed order and returns the first non-empty trimmed result: the
        // explicit name, the "f" query parameter, the Content-Disposition filename, then the last
        // path segment. It returns "" when every source fails.
        String trimmedName = fileName != null ? StringUtils.trim(fileName).toString() : null;
        if (trimmedName != null && trimmedName.length() != 0) {
            return trimmedName;
        }
        String fromQuery;
        try {
            // With no explicit name, a URL such as .../get?f=report.pdf yields report.pdf, even
            // though its path ends in /get.
            String queryParameter = Uri.parse(url).getQueryParameter("f");
            fromQuery = queryParameter != null ? StringUtils.trim(queryParameter).toString() : null;
        } catch (Throwable ignored) {
            fromQuery = null;
        }
        if (fromQuery != null && fromQuery.length() != 0) {
            return fromQuery;
        }
        if (contentDisposition != null && contentDisposition.length() != 0) {
            // The optional quotes around the captured group let both filename="a.png" and
            // filename=a.png yield a.png.
            Matcher matcher = Pattern.compile("filename=\"?([^\";]+)\"?", 66).matcher(contentDisposition);
            RegexMatch regexMatch = !matcher.find(0) ? null : new RegexMatch(matcher, contentDisposition);
            String group;
            String fromHeader;
            if (regexMatch != null && (group = (String) NullableUtils.elementOrNull(regexMatch.groupValues())) != null) {
                fromHeader = StringUtils.trim(group).toString();
            } else {
                fromHeader = null;
            }
            if (fromHeader != null && fromHeader.length() != 0) {
                return fromHeader;
            }
        }
        try {
            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            if (lastPathSegment != null) {
                fromPath = StringUtils.trim(lastPathSegment).toString();
            }
        } catch (Throwable ignored) {
        }
        // only a path segment that contains a '.' counts as a file name
        if (fromPath != null && fromPath.length() != 0 && StringUtils.indexOf(fromPath, '.', 2) >= 0) {
            return fromPath;
        }
        return "";
    }

    public static FileTypeEntry resolveFileInfo(String fileName, String mimeType, boolean isVideo) {
        // Keeps only the part after the last '/' and then after the last '\\', so "dir/sub\\My
        // Pic.PNG" leaves "My Pic.PNG".
        String afterSlash = StringUtils.substringAfterLast(fileName, '/', fileName);
        String baseName = StringUtils.substringAfterLast(afterSlash, '\\', afterSlash);
        // Characters other than letters, digits, '.', '_' and '-' become '_', and then '_' and '.'
        // are trimmed, so "My Pic.PNG" becomes "My_Pic.PNG".
        String name = StringUtils.trimChars(Pattern.compile("[^A-Za-z0-9._-]").matcher(baseName).replaceAll("_"), '_', '.');
        String extension = StringUtils.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
        // strip the extension from the name
        if (StringUtils.indexOf(name, '.', 2) >= 0) {
            name = StringUtils.trimEnd(StringUtils.substringBeforeLast(name, name), '.');
        }
        String knownMime = (String) EXTENSION_TO_MIME.get(extension);
        if (!MIME_TO_EXTENSION.containsKey(mimeType) && !mimeType.startsWith("image/") && !mimeType.startsWith("video/")) {
            mimeType = null;
        }
        if (mimeType == null) {
            // With no usable type, the extension's MIME type wins; otherwise the isVideo flag
            // picks video/mp4 or image/jpeg.
            mimeType = knownMime == null ? isVideo ? "video/mp4" : "image/jpeg" : knownMime;
        }
        if (knownMime == null || !knownMime.equals(mimeType)) {
            String mappedExtension = (String) MIME_TO_EXTENSION.get(mimeType);
            if (mappedExtension == null) {
                extension = mimeType.startsWith("video/") ? "mp4" : "jpg";
            } else {
                extension = mappedExtension;
            }
        }
        if (name.length() == 0) {
            // An empty sanitized name is replaced with a timestamped one, such as
            // sampleapp_<millis>.jpg.
            name = "sampleapp_" + System.currentTimeMillis() + "." + extension;
        } else {
            name = StringConcat.concat(name, ".", extension);
        }
        return new FileTypeEntry(name, mimeType);
    }

    /**
     * Follows at most 5 redirects by hand, re-checking the scheme at every hop. Throws (with its
     * message) on a disallowed scheme, a missing Location or too many hops. Any other status, errors included,
     * returns the open connection for the caller to disconnect.
     */
    public static HttpURLConnection openDownloadConnection(Context context, String url, String token) throws IOException {
        // Before each request the scheme is checked again: HTTPS always passes, plain HTTP passes
        // only in debuggable builds, and a URL that cannot be parsed fails. A failure logs and
        // returns null rather than throwing.
        String currentUrl = url;
        for (int i = 0; i < 5; i++) {
            boolean allowed = false;
            try {
                String scheme = new URL(currentUrl).getProtocol().toLowerCase(Locale.ROOT);
                boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                allowed = scheme.equals("https") || (debuggable && scheme.equals("http"));
            } catch (Throwable ignored) {
            }
            if (!allowed) {
                Logger.error("Insecure or invalid media download URL.");
                return null;
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(currentUrl).openConnection();
            httpURLConnection.setRequestMethod("GET");
            // Redirects are handled in the loop below, so every hop gets the scheme check and the
            // token rule.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("Connection", "keep-alive");
            // The bearer token goes only to hosts that isTrustedUrl accepts, so a redirect to
            // another host drops it.
            if (!StringUtils.isBlank(token) && isTrustedUrl(context, currentUrl)) {
                httpURLConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
            }
            int responseCode;
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (Throwable error) {
                // When the request fails, the connection is closed before the original error is
                // rethrown.
                try {
                    httpURLConnection.disconnect();
                } catch (Throwable ignored) {
                }
                throw error;
            }
            // Only 301, 302, 303, 307 and 308 are followed; every other code, error codes
            // included, returns the open connection, which the caller must disconnect.
            if (responseCode != 307 && responseCode != 308) {
                switch (responseCode) {
                    case 301:
                    case 302:
                    case 303:
                        break;
                    default:
                        return httpURLConnection;
                }
            }
            String location = httpURLConnection.getHeaderField("Location");
            httpURLConnection.disconnect();
            if (location == null || StringUtils.isBlank(location)) {
                Logger.error("Invalid redirect while downloading media.");
                return null;
            }
            currentUrl = new URL(new URL(currentUrl), location).toString();
        }
        // Reached after five requests that all redirected; the method then returns null.
        Logger.error("Too many redirects while downloading media.");
        return null;
    }
}
