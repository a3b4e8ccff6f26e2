// Mobile-page platform stand-in: PictureUtil, the file server's address for the pictures a page shows (a setting).
package kd.occ.ocepfp.common.util;

public final class PictureUtil {

    private PictureUtil() {
    }

    /** The file server's url, from the setting "fileserver.url" (default: this machine's "/fileserver/"). */
    public static String getFileServerUrl() {
        return System.getProperty("fileserver.url", "/fileserver/");
    }

    /** A stored picture path made a url on the file server; a full url stays as it is. */
    public static String getServerPictureUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getFileServerUrl() + path;
    }
}
