/*
 * Plain record for one app package, serialized by Gson into the JSON list and shown in the edit
 * window.
 */
import java.io.Serializable;

@SuppressWarnings("serial")
public class AppInfo implements Serializable{
    public String fileName;
    public String appLabel;
    public String appPkgName;
    public String updateContent;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis and used to sort newest first.
     */
    public long createTime;
    public String appMd5;
    public String versionName;

    public String versionCode;
    public long fileSize;
    public String commitBy;
}
