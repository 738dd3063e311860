import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import java.io.File;

/**
 * Reads an APK file's size, MD5 and manifest fields into an AppInfo.
 */
public class AppUtil {

	/**
	 * Any exception is printed and ends reading early, returning the AppInfo as filled so far; later
	 * fields keep their defaults.
	 */
	public AppInfo parseApk(String apkPath, String commitBy) {
		AppInfo appInfo = new AppInfo();
		try {
			File file = new File(apkPath);
			appInfo.fileSize = file.length();
			appInfo.appMd5 = MD5Utils.getFileMD5String(file);
			appInfo.createTime = System.currentTimeMillis();
			appInfo.fileName = file.getName();
			ApkFile apkFile = new ApkFile(file);

			ApkMeta apkMeta = apkFile.getApkMeta();
			appInfo.appPkgName = apkMeta.getPackageName();
			appInfo.versionName = apkMeta.getVersionName();
			appInfo.versionCode = String.valueOf(apkMeta.getVersionCode());
			appInfo.appLabel = apkMeta.getLabel();

			appInfo.commitBy = commitBy;

			apkFile.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo;
	}
}
