/*
 * Test doubles for the media download tests. FakeMediaStore answers ContentResolver calls under
 * the media authority, numbering rows from 1 and keeping each row's bytes in cacheDir/media_<id>.
 * Server is a JDK HttpServer on a free loopback port with handlers for fixed bodies, truncated
 * bodies and redirects, logging each request. pdf builds a minimal two-page PDF by hand.
 */
package com.tellerio.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Host side of the download tests: the device's MediaStore, an HTTP server on 127.0.0.1, a tiny PDF. */
final class MediaTestHost {

    /** Stands for the device's MediaStore (authority "media"): rows in memory, each row's bytes in a file. */
    public static final class FakeMediaStore extends ContentProvider {
        /**
         * Synchronized and insertion-ordered, so tests read rows in the order they were inserted.
         */
        final Map<Uri, ContentValues> rows = Collections.synchronizedMap(new LinkedHashMap<>());
        private int nextId;

        @Override public boolean onCreate() { return true; }
        /**
         * synchronized keeps row ids unique; the values are copied, so later changes by the caller
         * leave the row alone.
         */
        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, ++nextId);
            rows.put(row, new ContentValues(values));
            return row;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges the new columns into the row, such as is_pending, and always reports one row
            // changed.
            rows.get(uri).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] a) {
            // Deletes the backing file, then returns 1 only if a row existed.
            file(uri).delete();
            return rows.remove(uri) == null ? 0 : 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed into open flags, so writes through the resolver land in
            // the row's file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Queries and types are not served: both return null.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }

        /**
         * The file comes from the uri's trailing id, e.g. id 3 gives media_3.
         */
        File file(Uri uri) { return new File(getContext().getCacheDir(), "media_" + ContentUris.parseId(uri)); }
    }

    static FakeMediaStore installMediaStore() {
        // Registered under the authority "media", so MediaStore uris resolve to this provider.
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    static void debuggable(boolean on) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Sets or clears only the debuggable bit, leaving other flags as they were.
        info.flags = on ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Two pages of 1000 x 100 points. */
    static byte[] pdf() {
        // Each page body is prefixed with its object number, making objects 3 and 4 the two Kids
        // of object 2.
        String page = " 0 obj<</Type /Page /Parent 2 0 R /MediaBox [0 0 1000 100]>>endobj\n";
        return ("%PDF-1.4\n1 0 obj<</Type /Catalog /Pages 2 0 R>>endobj\n2 0 obj<</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>>endobj\n"
                + "3" + page + "4" + page + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
    }

    /** Records each request's path and Authorization header. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());

        Server() throws IOException {
            // Port 0 picks a free port; with no executor set, requests run on the server's own
            // thread.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        /** A declaredLength above the body's length makes a truncated response. */
        void on(String path, String type, byte[] body, long declaredLength) {
            http.createContext(path, ex -> {
                record(ex);
                ex.getResponseHeaders().add("Content-Type", type);
                // The declared length is sent as Content-Length; when it exceeds the body, the
                // response ends early.
                ex.sendResponseHeaders(200, declaredLength);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            });
        }

        private void record(HttpExchange ex) {
            // Stores the path with its query and the Authorization header, null if absent.
            requests.add(new String[]{ex.getRequestURI().toString(), ex.getRequestHeaders().getFirst("Authorization")});
        }

        void on(String path, String type, byte[] body) { on(path, type, body, body.length); }

        void redirect(String path, String location) {
            http.createContext(path, ex -> {
                record(ex);
                ex.getResponseHeaders().add("Location", location);
                // Length -1 sends no body, and close ends the exchange at once.
                ex.sendResponseHeaders(302, -1);
                ex.close();
            });
        }

        /**
         * Built from the bound port, which is known only after create.
         */
        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

        /** The same server under a host name the app does not trust. */
        String otherHostUrl(String path) { return "http://[::ffff:127.0.0.1]:" + http.getAddress().getPort() + path; }

        /**
         * Delay 0 stops at once, ending any exchange still open.
         */
        @Override public void close() { http.stop(0); }
    }
}
