package com.tellerio.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Host part (GUIDE §7): Robolectric answers getPackageArchiveInfo(path, int) from what the host set with
 * setPackageArchiveInfo, but its API 33 form taking PackageInfoFlags parses the file for real. This
 * shadow hands that form to the first, so the archive reads as the host described it.
 */
@Implements(PackageManager.class)
public class ShadowArchivePackageManager extends ShadowPackageManager {
    @Implementation
    protected static PackageInfo getPackageArchiveInfo(String path, PackageManager.PackageInfoFlags flags) {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(path, (int) flags.getValue());
    }
}
