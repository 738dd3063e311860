/*
 * Extracts metadata from an iOS package. File size, MD5 and name come from the file itself. The
 * bundle identifier, version strings and label come from the app's Info.plist, found by scanning
 * the archive as a zip stream. The result is an AppInfo stamped with the current time and the
 * committer passed in.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IosUtil {

	/**
	 * Any exception is printed and ends reading early, returning the AppInfo as filled so far; later
	 * fields keep their defaults.
	 */
	public static AppInfo readIPA(String ipaPath, String commitBy) {
		AppInfo appInfo = new AppInfo();
		try {
			File file = new File(ipaPath);
			appInfo.fileSize = file.length();
			appInfo.appMd5 = MD5Utils.getFileMD5String(file);
			appInfo.createTime = System.currentTimeMillis();
			appInfo.fileName = file.getName();
			InputStream fis = new FileInputStream(file);

			ZipInputStream zipIns = new ZipInputStream(fis);

			ZipEntry ze;

			InputStream is = null;
			NSDictionary rootDict = null;

			// Every entry is examined: one whose lower-cased path contains .app/info.plist is
			// parsed, and a later match replaces an earlier rootDict.
			while ((ze = zipIns.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					String path = ze.getName();

					if (path != null) {
						if (path.toLowerCase().contains(".app/info.plist")) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int size = 0;
							byte[] buffer = new byte[1024];

							// read returns -1 at the end of the current entry, so the buffer holds
							// only this plist's bytes.
							while (-1 != (size = zipIns.read(buffer))) {
								baos.write(buffer, 0, size);
							}
							is = new ByteArrayInputStream(baos.toByteArray());

							rootDict = (NSDictionary) PropertyListParser
									.parse(is);

						}
					}
				}
			}

			// If no entry matched, rootDict is still null and this lookup throws, so the result
			// carries only the file fields.
			NSString value = (NSString) rootDict.get("CFBundleIdentifier");
			appInfo.appPkgName = value.toString();

			// CFBundleShortVersionString 是给用户看的版本名称，例如 1.6.3 　　
			// CFBundleVersion 是内部版本号，是一个整数，例如2368　　

			value = (NSString) rootDict.objectForKey("CFBundleShortVersionString");
			appInfo.versionName = value.toString();

			value = (NSString) rootDict.get("CFBundleVersion");
			appInfo.versionCode = value.toString();
			
			value = (NSString) rootDict.get("CFBundleDisplayName");
			// The label falls back to CFBundleName when no display name is present.
			if (value == null) value = (NSString) rootDict.get("CFBundleName");
			appInfo.appLabel = value.toString();
			
			appInfo.commitBy = commitBy;

			is.close();

			fis.close();

			zipIns.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo;
	}
}
