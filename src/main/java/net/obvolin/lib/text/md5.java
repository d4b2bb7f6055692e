/*
 * Hashes a string with MD5 and returns the digest as lowercase hex. If the algorithm is
 * unavailable, it returns an empty string.
 */
package net.obvolin.lib.text;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class md5 {

    public String doIt(String message) {
        String algorithm = "MD5";
        String hash = "";

        try {
            MessageDigest MD5 = MessageDigest.getInstance(algorithm);
            byte[] digest = null;
            // Bytes come from the platform default charset; a null message throws, since only
            // NoSuchAlgorithmException is caught.
            MD5.update(message.getBytes());
            digest = MD5.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aHash : digest) {
                // Masking with 0xFF maps a signed byte into 0..255, and the loop pads each value
                // to two digits: byte 10 gives "a" then "0a", and byte -1 gives "ff". Sixteen
                // bytes therefore produce 32 characters.
                String h = Integer.toHexString(0xFF & aHash);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

}
