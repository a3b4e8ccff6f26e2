package kd.occ.ocpos.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码: the code images the online store shows, written to the file server's folder (setting "fileserver.dir",
 * default the temp folder's "fileserver"); each method gives the image's path on the file server.
 */
public final class QRCodeUtil {

    private static final int SIZE = 300;

    private QRCodeUtil() {
    }

    /** A QR code of the content, as a PNG on the file server. */
    public static String generalQRCode(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name()));
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            String path = "qrcode/" + UUID.randomUUID() + ".png";
            Path file = file(path);
            ImageIO.write(image, "png", file.toFile());
            return path;
        } catch (WriterException e) {
            throw new IllegalArgumentException("no QR code for " + content, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mini-program code image the platform made, stored as a PNG on the file server. */
    public static String generalMiniProgramQRCode(byte[] image) {
        String path = "qrcode/" + UUID.randomUUID() + ".png";
        try {
            Files.write(file(path), image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The file of a path on the file server, its folder made. */
    private static Path file(String path) throws IOException {
        Path file = Paths.get(System.getProperty("fileserver.dir", Paths.get(System.getProperty("java.io.tmpdir"), "fileserver").toString()), path);
        Files.createDirectories(file.getParent());
        return file;
    }
}
