package unnamed;

import java.io.File;

import kotlin.io.FilesKt;

/** File helpers handed on to kotlin.io; FileHelpers is this class under another name. */
public class FileUtils {
    /** Copies source to target, replacing a target that exists. */
    public static void copyFile(File source, File target) {
        FilesKt.copyTo(source, target, true, 8192);
    }

    /** Deletes file, or a folder with everything in it; false when something could not be deleted. */
    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
