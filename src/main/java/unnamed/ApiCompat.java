/*
 * Groups single-call static wrappers around newer Android platform APIs. Callers reach surface
 * control, back navigation, typed intent extras, sync fences, image reader builders and package
 * manager flag objects through this one class. Each method forwards its arguments or builds one
 * flag value, and none keeps state.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class ApiCompat {

    /**
     * Passing false to setHidden makes the built surface visible.
     */
    public static void unhideSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void applySurfaceCrop(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl, Rect rect) {
        transaction.setCrop(surfaceControl, rect);
    }

    /**
     * PRIORITY_DEFAULT places the callback at normal priority among the registered back callbacks.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /**
     * Uses the class-typed overload with Uri.class and returns null when the intent carries no
     * EXTRA_STREAM value.
     */
    public static ArrayList getStreamExtraList(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static Object getStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    /**
     * Blocks the calling thread until the fence signals, with no timeout.
     */
    public static void awaitFence(SyncFence syncFence) {
        syncFence.awaitForever();
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    /**
     * MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlagsDefaultOnly() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * A flags value of 0 requests no extra matching or info flags.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlagsNone() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlagsSigning() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlagsNone() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlagsPermissions() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }

    public static PackageManager.ComponentInfoFlags componentInfoFlagsNone() {
        return PackageManager.ComponentInfoFlags.of(0L);
    }

    public static void doNothing() {
        //Do Nothing
    }

    /**
     * Makes the same transaction call as applySurfaceCrop.
     */
    public static void setSurfaceCrop(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl, Rect rect) {
        transaction.setCrop(surfaceControl, rect);
    }
}
