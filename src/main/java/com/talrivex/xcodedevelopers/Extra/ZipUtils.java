package com.talrivex.xcodedevelopers.Extra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips into memory only the regular .txt files directly inside the directory, with bare names
     * as entries. A missing or unlistable directory yields an empty archive.
     */
    public static byte[] zipDirectory(File directory) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(byteStream);

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".txt")) {
                    ZipEntry entry = new ZipEntry(file.getName());
                    zipStream.putNextEntry(entry);

                    FileInputStream fis = new FileInputStream(file);
                    byte[] buffer = new byte[2048];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zipStream.write(buffer, 0, len);
                    }
                    zipStream.closeEntry();
                    fis.close();
                }
            }
        }
        // Closing writes the zip's central directory; before this the bytes are not a complete
        // archive.
        zipStream.close();
        return byteStream.toByteArray();
    }
}
