// Stand-in for the host platform's file service factory: the runner's attachments are files, an upload's url is the file's path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                // Treats the url as a local path, unlike the platform's file server.
                return Files.newInputStream(Paths.get(url));
            } catch (IOException e) {
                throw new UncheckedIOException("no attachment " + url, e);
            }
        };
    }
}
