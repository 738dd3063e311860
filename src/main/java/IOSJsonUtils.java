/*
 * Stores AppInfo records as one Gson JSON array in apps.json in the working directory. Each
 * mutator reads the whole list, changes the first record whose fileName matches, and rewrites the
 * whole file. A missing or empty file reads as an empty list, so the first add creates the file.
 * Reads and writes both use UTF-8.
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

public class IOSJsonUtils {

	private static final String FILE_NAME = "apps.json";
	
	public static void edit(String appName, String content) {
		List<AppInfo> infos = getAppInfos();
		
		for (AppInfo app : infos) {
			// When nothing matches, the file is still rewritten with the same content.
			if(app.fileName.equals(appName)){
				app.updateContent = content;
				break;
			}
		}
		
		saveData(infos);
	}

	public static void rename(String srcName, AppInfo info) {
		List<AppInfo> infos = getAppInfos();
		
		for (AppInfo app : infos) {
			if(app.fileName.equals(srcName)){
				// Breaking right after the remove keeps the for-each iterator from advancing over
				// the changed list.
				infos.remove(app);
				break;
			}
		}
		
		// Appended at the end whether or not srcName was found.
		infos.add(info);
		
		saveData(infos);
	}

	public static void delete(String fileName) {
		List<AppInfo> infos = getAppInfos();
		
		for (AppInfo app : infos) {
			if(app.fileName.equals(fileName)){
				infos.remove(app);
				break;
			}
		}
		
		saveData(infos);
	}

	public static void add(AppInfo info) {
		List<AppInfo> infos= getAppInfos();
		boolean modify=false;
		for (AppInfo app : infos) {
			if(app.fileName.equals(info.fileName)){
				// Replacing in place keeps the record's position, while a new fileName is appended
				// instead.
				infos.set(infos.indexOf(app), info);
				modify = true;
				break;
			}
		}
		
		if(!modify){
			infos.add(info);
		}
		saveData(infos);
	}

	
	public static List<AppInfo> getAppInfos() {
		List<AppInfo> result=null;
		String resultStr = getDatafromFile();
		if(resultStr==null||resultStr.trim()==null){
			return new ArrayList<>();
		}
		
		Type type = new TypeToken<List<AppInfo>>(){}.getType();
		result = new Gson().fromJson(resultStr, type);
		// Gson returns null for empty input, such as the empty string returned when the file is
		// missing.
		if(result==null){
			result = new ArrayList<>();
		}
		
		return result;
	}
	
	private static void saveData(List<AppInfo> infos){
		Type type = new TypeToken< List<AppInfo>>(){}.getType();
		String result = new Gson().toJson(infos, type);
		saveDataToFile(result);
	}
	
	
	private static void saveDataToFile(String data){
		BufferedWriter writer = null;
		File file = new File(FILE_NAME);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, false), "UTF-8"));
			writer.write(data);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String getDatafromFile() {
		BufferedReader reader = null;
		String laststr = "";
		try {
			FileInputStream fileInputStream = new FileInputStream(FILE_NAME);
			InputStreamReader inputStreamReader = new InputStreamReader(
					fileInputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				// Lines are joined without separators, which keeps the JSON valid.
				laststr = laststr + tempString;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();	
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return laststr;
	}
}
