/*
 * Immutable value describing one queued download: its URL, token, video and document flags,
 * optional name and cached file paths, and the Flutter MethodChannel.Result tied to it. equals,
 * hashCode and toString cover every field.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

public final class PendingDownload {
    public final String cachedMediaPath;
    public final String cachedPdfPath;
    public final String fileName;
    public final boolean isDocument;
    public final boolean isVideo;
    public final MethodChannel.Result result;
    public final String token;
    public final String url;

    public PendingDownload(String url, String token, boolean isVideo, String fileName, MethodChannel.Result result, String cachedPdfPath, String cachedMediaPath, int defaultsMask) {
        // defaultsMask selects defaults: when bit 32 is clear, isDocument is true, and when bit 64
        // or 128 is set, the given cachedPdfPath or cachedMediaPath is discarded as null. For
        // example, mask 192 keeps isDocument true and nulls both paths.
        boolean isDocument = (defaultsMask & 32) == 0;
        cachedPdfPath = (defaultsMask & 64) != 0 ? null : cachedPdfPath;
        cachedMediaPath = (defaultsMask & 128) != 0 ? null : cachedMediaPath;
        this.url = url;
        this.token = token;
        this.isVideo = isVideo;
        this.fileName = fileName;
        this.result = result;
        this.isDocument = isDocument;
        this.cachedPdfPath = cachedPdfPath;
        this.cachedMediaPath = cachedMediaPath;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingDownload)) {
            return false;
        }
        PendingDownload pendingDownload = (PendingDownload) obj;
        // String fields are compared with Closeables.areEqual and result with its own equals, so
        // result must be non-null.
        return Closeables.areEqual(this.url, pendingDownload.url) && Closeables.areEqual(this.token, pendingDownload.token) && this.isVideo == pendingDownload.isVideo && Closeables.areEqual(this.fileName, pendingDownload.fileName) && this.result.equals(pendingDownload.result) && this.isDocument == pendingDownload.isDocument && Closeables.areEqual(this.cachedPdfPath, pendingDownload.cachedPdfPath) && Closeables.areEqual(this.cachedMediaPath, pendingDownload.cachedMediaPath);
    }

    public final int hashCode() {
        // Fields fold in the same order as in equals, with a multiply by 31 between each. The
        // nullable fileName and cached paths add 0 when null, while url, token and result are
        // dereferenced directly.
        int hash = (((this.token.hashCode() + (this.url.hashCode() * 31)) * 31) + Boolean.hashCode(this.isVideo)) * 31;
        String name = this.fileName;
        int withResult = (this.result.hashCode() + ((hash + (name == null ? 0 : name.hashCode())) * 31)) * 31;
        int withDocument = (withResult + Boolean.hashCode(this.isDocument)) * 31;
        String pdfPath = this.cachedPdfPath;
        int withPdfPath = (withDocument + (pdfPath == null ? 0 : pdfPath.hashCode())) * 31;
        String mediaPath = this.cachedMediaPath;
        return withPdfPath + (mediaPath != null ? mediaPath.hashCode() : 0);
    }

    public final String toString() {
        return "PendingDownload(url=" + this.url + ", token=" + this.token + ", isVideo=" + this.isVideo + ", fileName=" + ((Object) this.fileName) + ", result=" + this.result + ", isDocument=" + this.isDocument + ", cachedPdfPath=" + ((Object) this.cachedPdfPath) + ", cachedMediaPath=" + ((Object) this.cachedMediaPath) + ')';
    }
}
