/*
 * Streams a file through an MD5 digest in 8 KB chunks and returns the digest as fixed-width
 * lowercase hex.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * The file's MD5 as 32 lowercase hex digits.
	 */
	public static String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int size;
			while (-1 != (size = in.read(buffer))) {
				md5.update(buffer, 0, size);
			}
		} finally {
			// Closing in finally releases the file handle even when a read throws.
			in.close();
		}
		// Signum 1 keeps the digest positive, and %032x pads leading zero bytes so the result
		// always has 32 digits.
		return String.format("%032x", new BigInteger(1, md5.digest()));
	}
}
