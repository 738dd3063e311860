/*
 * Builds small IPA archives on the fly and runs IosStart's command verbs in-process on them. Each
 * test checks two things: the entry JsonUtils reads back, and the plist manifest that each command
 * writes, renames or removes under the plist folder. An IPA holds a single Info.plist whose
 * identifier, versions and label are fixed, and the label's key can be chosen. This lets
 * assertManifest check every manifest against the same expected values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

public class IosStartIT {

	@Before
	public void setUp() throws Exception {
		WorkFolder.reset();
	}

	private static void ipa(String name) throws Exception {
		// The label goes under CFBundleDisplayName unless a test picks another key.
		ipa(name, "CFBundleDisplayName");
	}

	/** Writes apps/name as an IPA holding Payload/Shop.app/Info.plist, with its label under labelKey. */
	private static void ipa(String name, String labelKey) throws Exception {
		NSDictionary info = new NSDictionary();
		info.put("CFBundleIdentifier", "com.giveu.shop");
		info.put("CFBundleShortVersionString", "1.6.3");
		info.put("CFBundleVersion", "2368");
		// The ampersand and angle brackets in the label check that the title comes through the XML
		// manifest unchanged.
		info.put(labelKey, "即有宝 & <Pro>");
		// try-with-resources closes the zip, which writes its central directory before IosStart
		// reads the archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("apps/" + name))) {
			zip.putNextEntry(new ZipEntry("Payload/Shop.app/Info.plist"));
			zip.write(info.toXMLPropertyList().getBytes("UTF-8"));
			zip.closeEntry();
		}
	}

	/** Reads plist/name's items[0] and checks its asset and metadata against the IPA above. */
	private static void assertManifest(String plist, String ipaName) throws Exception {
		// The manifest is parsed from plist/plist, and only its first item and that item's first
		// asset are checked.
		NSDictionary root = (NSDictionary) PropertyListParser.parse(new File("plist/" + plist));
		NSDictionary item = (NSDictionary) ((NSArray) root.get("items")).objectAtIndex(0);
		NSDictionary asset = (NSDictionary) ((NSArray) item.get("assets")).objectAtIndex(0);
		assertEquals("software-package", asset.get("kind").toString());
		// Only the url's ending is checked, so any prefix before /apps/ passes.
		assertTrue(asset.get("url").toString().endsWith("/apps/" + ipaName));
		NSDictionary metadata = (NSDictionary) item.get("metadata");
		assertEquals("com.giveu.shop", metadata.get("bundle-identifier").toString());
		assertEquals("1.6.3", metadata.get("bundle-version").toString());
		assertEquals("software", metadata.get("kind").toString());
		assertEquals("即有宝 & <Pro>", metadata.get("title").toString());
	}

	@Test
	public void fileAddsEntryAndWritesManifest() throws Exception {
		ipa("shop.ipa");
		IosStart.main(new String[] { "file:", "apps/shop.ipa", "dave" });

		AppInfo info = WorkFolder.entry("shop.ipa");
		assertEquals("com.giveu.shop", info.appPkgName);
		// The short version string becomes versionName and CFBundleVersion becomes versionCode.
		assertEquals("1.6.3", info.versionName);
		assertEquals("2368", info.versionCode);
		assertEquals("即有宝 & <Pro>", info.appLabel);
		assertEquals(new File("apps/shop.ipa").length(), info.fileSize);
		assertEquals(32, info.appMd5.length());
		assertEquals("dave", info.commitBy);
		assertManifest("shop.plist", "shop.ipa");
	}

	@Test
	public void fileWithoutDisplayNameTakesBundleNameAndKeepsCommitter() throws Exception {
		ipa("shop.ipa", "CFBundleName");
		// With only CFBundleName present, the manifest still carries the same title and the entry
		// keeps the committer.
		IosStart.main(new String[] { "file:", "apps/shop.ipa", "dave" });

		assertEquals("dave", WorkFolder.entry("shop.ipa").commitBy);
		assertManifest("shop.plist", "shop.ipa");
	}

	@Test
	public void renamedReplacesEntryAndManifest() throws Exception {
		ipa("shop.ipa");
		IosStart.main(new String[] { "file:", "apps/shop.ipa", "dave" });
		Files.move(new File("apps/shop.ipa").toPath(), new File("apps/shop-uat.ipa").toPath());
		// The IPA is moved first so the new path exists; the single entry then carries the new
		// name and committer, the old manifest is gone and one named after the new file exists.
		IosStart.main(new String[] { "renamed:", "shop.ipa", "apps/shop-uat.ipa", "erin" });

		assertEquals(1, JsonUtils.getAppInfos().size());
		assertEquals("erin", WorkFolder.entry("shop-uat.ipa").commitBy);
		assertFalse(new File("plist/shop.plist").exists());
		assertManifest("shop-uat.plist", "shop-uat.ipa");
	}

	@Test
	public void deletedRemovesEntryAndManifest() throws Exception {
		ipa("shop.ipa");
		IosStart.main(new String[] { "file:", "apps/shop.ipa", "dave" });
		// deleted: takes a bare file name and removes both the entry and its manifest.
		IosStart.main(new String[] { "deleted:", "shop.ipa" });

		assertTrue(JsonUtils.getAppInfos().isEmpty());
		assertFalse(new File("plist/shop.plist").exists());
	}

	@Test
	public void editMakesEachArgumentALine() throws Exception {
		ipa("shop.ipa");
		IosStart.main(new String[] { "file:", "apps/shop.ipa", "dave" });
		// As in the APK case, each argument after the file name becomes one newline-ended line.
		IosStart.main(new String[] { "edit:", "shop.ipa", "修复闪退", "新增 扫码" });

		assertEquals("修复闪退\n新增 扫码\n", WorkFolder.entry("shop.ipa").updateContent);
	}

	@Test
	public void fileThatIsNoIpaIsReportedAndKeepsOnlyFileFields() throws Exception {
		Files.write(new File("apps/notes.ipa").toPath(), "no ipa".getBytes("UTF-8"));
		String err = WorkFolder.stderr(() -> IosStart.main(new String[] { "file:", "apps/notes.ipa", "dave" }));

		// The stack trace of readIPA's failure goes to System.err, yet the entry is still stored
		// with its file size and no package name.
		assertTrue(err, err.contains("at IosUtil.readIPA"));

		AppInfo info = WorkFolder.entry("notes.ipa");
		assertEquals(6, info.fileSize);
		assertNull(info.appPkgName);
	}
}
