/*
 * Reads a whole text file, such as a queued text answer, into a string as UTF-8. If the file is
 * missing or cannot be read, it returns an empty string.
 */
package net.obvolin.lib.files;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class readFile {

    public String doIt(String path) {
        String text = "";

        try (FileInputStream fis = new FileInputStream(path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Decoded only after the last byte is read, so a character split across two reads
            // stays whole.
            text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }
}
