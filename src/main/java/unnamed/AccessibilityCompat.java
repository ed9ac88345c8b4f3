/*
 * Thin static wrappers over Android framework calls: they build accessibility collection info for
 * a single row or a single column, read the SDK extension version for SDK level 30, cast untyped
 * objects to MediaRouter2 callback types and clear a view's window-insets animation callback.
 */
package unnamed;

import android.media.MediaRouter2;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityCompat {
    public static AccessibilityNodeInfo.CollectionItemInfo columnItemInfo(int columnIndex, boolean isHeading) {
        // Places the item at row 0 in the given column, with each span set to 1, so a horizontal
        // list reports one row.
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, isHeading);
    }

    public static int getSdkExtensionVersion() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static MediaRouter2.ControllerCallback asControllerCallback(Object controllerCallback) {
        // The cast throws ClassCastException if the object is not a ControllerCallback.
        return (MediaRouter2.ControllerCallback) controllerCallback;
    }

    public static MediaRouter2.RouteCallback asRouteCallback(Object routeCallback) {
        return (MediaRouter2.RouteCallback) routeCallback;
    }

    public static AccessibilityNodeInfo.CollectionInfo rowCollectionInfo(int rowCount) {
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo rowItemInfo(int rowIndex, boolean isHeading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, isHeading);
    }

    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    public static AccessibilityNodeInfo.CollectionInfo columnCollectionInfo(int columnCount) {
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }
}
