/*
 * Hashes a file with MD5 by streaming its bytes through a 1 KB buffer. The 16-byte digest is then
 * rendered as a 32-character lowercase hex string.
 */
package upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	/** 计算文件内容的MD5值(十六进制字符串) */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// The checked algorithm exception is wrapped so that callers only have to handle
			// IOException.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[UpgradeManager.BUFFER_SIZE_1K];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sBuilder = new StringBuilder();
		for (byte b : digest.digest()) {
			// "%02x" keeps leading zeros, so byte 0x0a gives "0a" and not "a". A negative byte
			// such as -1 is formatted as its unsigned value, "ff".
			sBuilder.append(String.format("%02x", b));
		}
		return sBuilder.toString();
	}
}
