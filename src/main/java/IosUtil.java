import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads an IPA archive's size, MD5 and Info.plist fields into an AppInfo.
 */
public class IosUtil {

	/**
	 * Any exception is printed and ends reading early, returning the AppInfo as filled so far; later
	 * fields keep their defaults.
	 */
	public static AppInfo readIPA(String ipaURL, String commitBy) {
		Map<String, String> result = new HashMap<String, String>();
		AppInfo appInfo = new AppInfo();
		try {
			File file = new File(ipaURL);
			appInfo.fileSize = file.length();
			appInfo.appMd5 = MD5Utils.getFileMD5String(file);
			appInfo.createTime = System.currentTimeMillis();
			appInfo.fileName = file.getName();
			InputStream fis = new FileInputStream(file);
			InputStream fis_url = new FileInputStream(file);

			ZipInputStream zipIns = new ZipInputStream(fis);

			ZipInputStream zipIns_url = new ZipInputStream(fis_url);

			ZipEntry ze;

			InputStream is = null;
			NSDictionary rootDict = null;
			String icon = null;

			while ((ze = zipIns.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					String path = ze.getName();

					if (path != null) {
						// Matching is case-insensitive and by substring, so any entry path holding
						// ".app/info.plist" counts; with several matches the last one parsed wins.
						if (path.toLowerCase().contains(".app/info.plist")) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int size = 0;
							byte[] buffer = new byte[1024];

							// Reads only the current entry, since ZipInputStream.read returns -1
							// at the entry's end.
							while (-1 != (size = zipIns.read(buffer))) {
								baos.write(buffer, 0, size);
							}
							is = new ByteArrayInputStream(baos.toByteArray());

							// A plist whose root is not a dictionary throws ClassCastException
							// here.
							rootDict = (NSDictionary) PropertyListParser
									.parse(is);

						}
					}
				}
			}

			NSString value = (NSString) rootDict.get("CFBundleIdentifier");
			String packageName = value.toString();
			appInfo.appPkgName = packageName;

			// CFBundleShortVersionString 是给用户看的版本名称，例如 1.6.3 　　
			// CFBundleVersion 是内部版本号，是一个整数，例如2368　　

			value = (NSString) rootDict.objectForKey("CFBundleShortVersionString");
			String versionName = value.toString();
			appInfo.versionName = versionName;

			value = (NSString) rootDict.get("CFBundleVersion");
			String versionCode = value.toString();
			appInfo.versionCode = versionCode;
			
			value = (NSString) rootDict.get("CFBundleDisplayName");
			if (value == null) value = (NSString) rootDict.get("CFBundleName");
			String lable = value.toString();
			appInfo.appLabel = lable;
			
			appInfo.commitBy = commitBy;

			is.close();

			fis.close();

			zipIns.close();

			zipIns_url.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo;
	}
}
