/**
 * Command-line entry point for ipa packages that applies an action from args[0] to the records in
 * apps.json through IOSJsonUtils and keeps plist files in step through shell scripts. Adds create
 * a plist, deletes remove one, and renames remove the old plist before creating the new one. Edits
 * change only the stored text, and an unknown action does nothing.
 */
public class IosStart {
    public static void main(String []args){
        if(args.length<2){
            throw new IllegalArgumentException("Please select at least one ipa files!");
        }
        AppInfo appInfo;
        switch(args[0]){
            case "file:"://新增
                appInfo = IosUtil.readIPA(args[1],args.length>2?args[2]:null);
                IOSJsonUtils.add(appInfo);
                createPlistFile(appInfo);
                break;
            case "deleted:"://删除
                IOSJsonUtils.delete(args[1]);
                deletePlistFile(args[1]);
                break;
            case "edit:"://编辑
                String text="";
                // Each argument from index 2 on is followed by a newline, e.g.
                // ["edit:","a.ipa","fix","crash"] gives "fix\ncrash\n".
                for(int i=2,len = args.length;i<len;i++){
                    text+=args[i];
                    text=text+"\n";
                }
                IOSJsonUtils.edit(args[1],text);
                break;
            case "renamed:"://重命名
                appInfo = IosUtil.readIPA(args[2],args[3]);
                IOSJsonUtils.rename(args[1],appInfo);
                deletePlistFile(args[1]);
                createPlistFile(appInfo);
                break;
        }
    }

    private static void deletePlistFile(String file) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Passing the arguments as an array keeps a file name with spaces as one argument.
            // waitFor lets the script finish before the next step, and its exit code is ignored.
            Process p = runtime.exec(new String[]{"sh", "deletePlist.sh", file});
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createPlistFile(AppInfo info) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // String.valueOf turns a null field into the text "null", so no element of the array
            // is null.
            Process p = runtime.exec(new String[]{"sh", "createPlist.sh",
                    String.valueOf(info.appPkgName), String.valueOf(info.versionName),
                    String.valueOf(info.appLabel), String.valueOf(info.fileName)});
            p.waitFor();
        } catch (Exception e) {
            System.out.println("");
            e.printStackTrace();
        }
    }
}
