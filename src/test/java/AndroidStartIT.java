/*
 * Runs AndroidStart's command verbs in-process against a freshly reset work folder, then checks
 * the entries that JsonUtils reads back from it. Each test builds its starting list with
 * WorkFolder.add, which copies a test APK into apps and runs the file: verb with a fixed
 * committer. The tests then check either the stored order of entries or the fields of one entry
 * that WorkFolder.entry finds by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class AndroidStartIT {

	@Before
	public void setUp() throws Exception {
		WorkFolder.reset();
	}

	/**
	 * Keeps the stored order, so tests can check where an entry sits as well as whether it exists.
	 */
	private static List<String> fileNames() {
		return JsonUtils.getAppInfos().stream().map(info -> info.fileName).collect(Collectors.toList());
	}

	@Test
	public void fileAddsEntryReadFromApk() throws Exception {
		WorkFolder.add("corder-uat.apk", "corder-uat.apk");

		assertEquals(1, JsonUtils.getAppInfos().size());
		AppInfo info = WorkFolder.entry("corder-uat.apk");
		assertEquals("com.giveu.corder", info.appPkgName);
		assertEquals("2.0.0", info.versionName);
		assertEquals("20", info.versionCode);
		assertEquals("即有宝", info.appLabel);
		// Size and MD5 come from the copied file itself, which parseApk reads before it opens the
		// APK.
		assertEquals(1244, info.fileSize);
		assertEquals("e299e393dbf6ab25afc170d97b027c81", info.appMd5);
		assertEquals("alice", info.commitBy);
	}

	@Test
	public void fileReplacesEntryOfSameNameInPlace() throws Exception {
		WorkFolder.add("shoppingmall-test.apk", "mall-test.apk");
		WorkFolder.add("corder-uat.apk", "corder-uat.apk");
		// Adding a file under a name already stored overwrites that entry at its old index 0
		// rather than appending a third, and takes the new APK's version name.
		WorkFolder.add("shoppingmall-online.apk", "mall-test.apk");

		List<AppInfo> apps = JsonUtils.getAppInfos();
		assertEquals(2, apps.size());
		assertEquals("mall-test.apk", apps.get(0).fileName);
		assertEquals("1.1.0", apps.get(0).versionName);
	}

	@Test
	public void editMakesEachArgumentALine() throws Exception {
		WorkFolder.add("corder-uat.apk", "corder-uat.apk");
		// After the file name, every remaining argument becomes one line ending in a newline, so a
		// space inside an argument stays within its line.
		AndroidStart.main(new String[] { "edit:", "corder-uat.apk", "修复闪退", "新增 扫码" });

		assertEquals("修复闪退\n新增 扫码\n", WorkFolder.entry("corder-uat.apk").updateContent);
	}

	@Test
	public void renamedReadsTheNewFileAndAppendsIt() throws Exception {
		WorkFolder.add("shoppingmall-test.apk", "mall-test.apk");
		WorkFolder.add("corder-uat.apk", "corder-uat.apk");
		// The file must be moved before renamed: runs, since the command reads the new path; it
		// then drops the old entry and appends the new one after corder-uat.apk.
		Files.move(new File("apps/mall-test.apk").toPath(), new File("apps/mall-online.apk").toPath());
		AndroidStart.main(new String[] { "renamed:", "mall-test.apk", "apps/mall-online.apk", "bob" });

		assertEquals(Arrays.asList("corder-uat.apk", "mall-online.apk"), fileNames());
		assertEquals("com.giveu.shoppingmall", WorkFolder.entry("mall-online.apk").appPkgName);
		assertEquals("bob", WorkFolder.entry("mall-online.apk").commitBy);
	}

	@Test
	public void deletedRemovesEntry() throws Exception {
		WorkFolder.add("shoppingmall-test.apk", "mall-test.apk");
		WorkFolder.add("corder-uat.apk", "corder-uat.apk");
		AndroidStart.main(new String[] { "deleted:", "mall-test.apk" });

		assertEquals(Collections.singletonList("corder-uat.apk"), fileNames());
	}

	@Test
	public void fileThatIsNoApkIsReportedAndKeepsOnlyFileFields() throws Exception {
		Files.write(new File("apps/notes.apk").toPath(), "no apk".getBytes("UTF-8"));
		String err = WorkFolder.stderr(() -> AndroidStart.main(new String[] { "file:", "apps/notes.apk", "alice" }));

		// parseApk prints the parse failure's stack trace and still returns, so the entry is
		// stored with the size and MD5 it read first and no package name.
		assertTrue(err, err.contains("at AppUtil.parseApk"));

		AppInfo info = WorkFolder.entry("notes.apk");
		assertEquals(6, info.fileSize);
		assertEquals(32, info.appMd5.length());
		assertNull(info.appPkgName);
	}
}
