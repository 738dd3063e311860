/**
 * Command-line entry point that reads an action tag from args[0] and a file name from args[1], and
 * throws if fewer than two arguments are given. Adding, deleting, editing and renaming each go
 * through JsonUtils, with AppUtil.parseApk building the record for adds and renames. "editFrame"
 * opens the Swing editor instead, and an unknown tag does nothing.
 */
public class AndroidStart {

    public static void main(String []args){
        AppUtil apkUtil=new AppUtil();
        if(args.length<2){
            throw new IllegalArgumentException("Please select at least one apk files!");
        }
        switch(args[0]){
            case "file:"://新增
                AppInfo appInfo = apkUtil.parseApk(args[1],args.length>2?args[2]:null);
                JsonUtils.add(appInfo);

                break;
            case "deleted:"://删除
                JsonUtils.delete(args[1]);
                break;
            case "edit:"://编辑
                String text="";
                // Each argument from index 2 on is followed by a newline, e.g.
                // ["edit:","a.apk","fix","crash"] gives "fix\ncrash\n".
                for(int i=2,len = args.length;i<len;i++){
                    text+=args[i];
                    text=text+"\n";
                }
                JsonUtils.edit(args[1],text);
                break;
            case "renamed:"://重命名
                // Renames expect four arguments: the old name, then the two values passed to
                // parseApk.
                appInfo = apkUtil.parseApk(args[2],args[3]);
                JsonUtils.rename(args[1],appInfo);
                break;
            case "editFrame":
                new EditFrame().createFrame();
                break;
        }
    }
}
