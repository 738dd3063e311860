/*
 * Keeps a list of AppInfo records, keyed by fileName, as a JSON array in apps.json, resolved
 * against the working directory. Each public mutator reads and parses the whole file through
 * getAppInfos, changes the list in memory, then serialises it with Gson and overwrites the file.
 * No state is held between calls.
 */
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

	private static final String FILE_NAME = "apps.json";

	/**
	 * 描述: 修改提交注释
	 * 
	 * @param appName
	 * @param content
	 */
	public static void edit(String appName, String content) {
		List<AppInfo> appInfos = getAppInfos();
		// Only the first record with this name is changed, and the file is rewritten even when
		// none matches.
		for (AppInfo in : appInfos) {
			if (in.fileName.equals(appName)) {
				in.updateContent = content;
				break;
			}
		}
		saveData(appInfos);
	}

	public static void rename(String srcName, AppInfo info) {
		List<AppInfo> appInfos = getAppInfos();
		for (AppInfo in : appInfos) {
			if (in.fileName.equals(srcName)) {
				// The removal inside the for-each is followed at once by break, which ends the
				// iteration before the modified list is traversed again.
				appInfos.remove(in);
				break;
			}
		}
		// The new record is appended whether or not srcName was found, so it always ends up last
		// in the list.
		appInfos.add(info);
		saveData(appInfos);
	}

	public static void delete(String fileName) {
		List<AppInfo> appInfos = getAppInfos();
		for (AppInfo in : appInfos) {
			if (in.fileName.equals(fileName)) {
				appInfos.remove(in);
				break;
			}
		}
		saveData(appInfos);
	}

	public static void add(AppInfo info) {
		List<AppInfo> appInfos = getAppInfos();
		boolean flag = false;
		// A record with the same fileName is replaced in place, keeping its position; otherwise
		// the new one is appended at the end.
		for (int i = 0; i < appInfos.size(); i++) {
			if (appInfos.get(i).fileName.equals(info.fileName)) {
				appInfos.set(i, info);
				flag = true;
				break;
			}
		}
		if (!flag) {
			appInfos.add(info);
		}
		saveData(appInfos);
	}

	public static List<AppInfo> getAppInfos() {
		List<AppInfo> appInfos;
		String resultStr = getDatafromFile();
		if (resultStr == null || resultStr.trim() == null) {
			return new ArrayList<AppInfo>();
		}
		Type listType = new TypeToken<List<AppInfo>>() {
		}.getType();
		Gson gson = new Gson();
		// A missing file gives an empty string from getDatafromFile, for which Gson returns null;
		// the check below turns that into an empty list.
		appInfos = gson.fromJson(resultStr, listType);
		if (appInfos == null) {
			appInfos = new ArrayList<AppInfo>();
		}
		return appInfos;
	}

	private static void saveData(List<AppInfo> infos) {
		Type listType = new TypeToken<List<AppInfo>>() {
		}.getType();
		Gson gson = new Gson();
		String result = gson.toJson(infos, listType);
		saveDataToFile(result);
	}

	private static void saveDataToFile(String data) {
		BufferedWriter bw = null;
		File file = new File(FILE_NAME);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// append is false, so the file is truncated and holds only the new JSON, written in
			// UTF-8 to match the reader.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					file, false), "UTF-8"));
			bw.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private static String getDatafromFile() {
		BufferedReader bufferedReader = null;
		String laststr = "";
		try {
			FileInputStream fileInputStream = new FileInputStream(FILE_NAME);
			InputStreamReader inputStreamReader = new InputStreamReader(
					fileInputStream, "UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);
			String tempString = null;
			// Lines are joined without separators, which keeps the JSON valid because Gson escapes
			// line breaks inside string values.
			while ((tempString = bufferedReader.readLine()) != null) {
				laststr += tempString;
			}
			bufferedReader.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return laststr;
	}

}
