/*
 * Produces QR code PNG files for online-store pages and returns a path relative to a file-server
 * root. generalQRCode encodes the text with zxing and draws each module as a black or white pixel.
 * generalMiniProgramQRCode saves image bytes that were already made. Both name the file with a
 * random UUID under qrcode/, and both go through one helper that resolves the root and creates the
 * directories.
 */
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
 * 二维码：线上门店展示的码图写到文件服务器目录（设置 fileserver.dir，缺省为临时目录下的 fileserver），返回图片在文件服务器上的路径
 */
public final class QRCodeUtil {

    /**
     * Requested width and height in pixels for the QR matrix.
     */
    private static final int SIZE = 300;

    private QRCodeUtil() {
    }

    /** 内容的二维码，存为文件服务器上的 PNG */
    public static String generalQRCode(String content) {
        try {
            // The UTF-8 character-set hint lets zxing encode non-ASCII content, such as Chinese
            // text.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name()));
            // The image is sized from the returned matrix, not from SIZE, so the pixel loop always
            // stays inside its bounds.
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // Set modules become black and unset modules become white, in RGB without
                    // alpha.
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            // A random UUID file name keeps concurrent calls from writing over each other. The
            // returned value is the relative path, not the absolute file.
            String path = "qrcode/" + UUID.randomUUID() + ".png";
            Path file = file(path);
            ImageIO.write(image, "png", file.toFile());
            return path;
        } catch (WriterException e) {
            // Encoding failures become IllegalArgumentException and I/O failures become
            // UncheckedIOException, so callers never handle checked exceptions.
            throw new IllegalArgumentException("no QR code for " + content, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 平台生成的小程序码图片，存为文件服务器上的 PNG */
    public static String generalMiniProgramQRCode(byte[] image) {
        String path = "qrcode/" + UUID.randomUUID() + ".png";
        try {
            // The bytes are written unchanged; nothing checks that they are PNG data, whatever the
            // extension says.
            Files.write(file(path), image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** 文件服务器上路径对应的文件，建好其目录 */
    private static Path file(String path) throws IOException {
        // The root is the fileserver.dir system property, or "fileserver" under java.io.tmpdir
        // when it is unset, and the relative path is resolved against it.
        Path file = Paths.get(System.getProperty("fileserver.dir", Paths.get(System.getProperty("java.io.tmpdir"), "fileserver").toString()), path);
        // createDirectories does nothing if the directory already exists, so repeated calls are
        // harmless.
        Files.createDirectories(file.getParent());
        return file;
    }
}
