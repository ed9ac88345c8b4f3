package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies the shared URIs into cacheDir/incoming_share, then hands one map to the callback on the
 * main thread: "text" (the shared text), "mimeType" (the intent's type) and "files" (the absolute
 * paths of the copies, in share order).
 */
public final class ShareTask implements Runnable {
    public final List<Uri> uris;
    public final Context context;
    public final String mimeType;
    public final Intent intent;
    public final Ref sharedText;
    public final ResultSink callback;

    public ShareTask(List<Uri> uris, Context context, String mimeType, Intent intent, Ref sharedText, ResultSink callback) {
        this.uris = uris;
        this.context = context;
        this.mimeType = mimeType;
        this.intent = intent;
        this.sharedText = sharedText;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ArrayList<String> files = new ArrayList<>();
        try {
            File dir = new File(this.context.getCacheDir(), "incoming_share");
            if (!dir.exists())
                dir.mkdirs();
            ContentResolver resolver = this.context.getContentResolver();
            // The time prefix keeps the copies of separate shares apart, the index those of one share.
            long stamp = System.currentTimeMillis();
            for (int i = 0; i < this.uris.size(); i++) {
                Uri uri = this.uris.get(i);
                File target = new File(dir, stamp + "_" + i + "_" + displayName(resolver, uri));
                // A stream that cannot be read is skipped; the other files still arrive.
                try (InputStream input = resolver.openInputStream(uri); OutputStream output = new FileOutputStream(target)) {
                    if (input == null)
                        throw new FileNotFoundException(String.valueOf(uri));
                    Hashing.copyTo(input, output, 16384);
                    files.add(target.getAbsolutePath());
                } catch (Throwable ignored) {
                    target.delete();
                }
            }
        } catch (Throwable ignored) {}
        Map content = MapUtils.mapOf(new FileTypeEntry("text", String.valueOf(this.sharedText.value)),
                new FileTypeEntry("mimeType", this.mimeType), new FileTypeEntry("files", files));
        new Handler(Looper.getMainLooper()).post(new ResultPoster(this.callback, content, 0));
    }

    /** The provider's display name, else the last path segment, with unsafe characters replaced. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        } catch (Throwable ignored) {}
        if (name == null || name.trim().length() == 0)
            name = uri.getLastPathSegment();
        if (name == null || name.trim().length() == 0)
            name = "shared";
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
