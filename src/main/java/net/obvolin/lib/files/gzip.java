/*
 * Gzips one file into another before it is uploaded. compressGzipFile streams the source through a
 * GZIPOutputStream into the target and reports whether that worked; a missing or unreadable source,
 * or a target that cannot be written, gives false.
 */
package net.obvolin.lib.files;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class gzip {

    public boolean compressGzipFile(String file, String gzipFile) {
        // try-with-resources closes the gzip stream first, which writes the gzip trailer before
        // the target file is closed.
        try (FileInputStream fis = new FileInputStream(file);
             FileOutputStream fos = new FileOutputStream(gzipFile);
             GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
