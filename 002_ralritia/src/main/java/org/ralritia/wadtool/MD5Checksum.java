package org.ralritia.wadtool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digest of a file, for comparing a WAD with its latest backup.
 */
public class MD5Checksum {

    /**
     * Returns the MD5 digest of the file at path as 32 lowercase hex digits.
     */
    public static String getMD5Checksum(String path) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        String hex = "";
        for (byte b : md5.digest()) {
            hex += String.format("%02x", b);
        }
        return hex;
    }
}
