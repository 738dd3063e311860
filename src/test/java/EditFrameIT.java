/*
 * Drives the edit window that AndroidStart opens for the editFrame argument, using the window's
 * own buttons, list, text area and popup menu. Components are found by walking the showing
 * windows, and actions run on the event thread. The answering helper answers each modal dialog yes
 * and collects its message. The checks read apps.json through JsonUtils, the files under apps and
 * the state of git. The last test runs start.sh alone, and it and the other git tests rely on
 * indexedWorkFolder having built a committed repository first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window as AndroidStart opens it, driven through its own controls; the dialogs that its jobs
 * open are answered yes and their messages kept.
 */
public class EditFrameIT {

	/**
	 * Set by open() and disposed after each test, so a later test's search over showing windows
	 * never finds an earlier window.
	 */
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		WorkFolder.reset();
	}

	@After
	public void tearDown() {
		if (frame != null) {
			frame.dispose();
		}
	}

	private void open() throws Exception {
		// invokeAndWait lets the window be built and shown before the frame search, which picks
		// the showing frame with the edit window's title.
		SwingUtilities.invokeAndWait(() -> AndroidStart.main(new String[] { "editFrame", "x" }));
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "编辑窗口".equals(f.getTitle())) {
				frame = (JFrame) f;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test((T) root)) {
			return (T) root;
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			// Only showing windows are searched, so disposed frames and closed dialogs are
			// skipped.
			T found = window.isShowing() ? find(window, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private AbstractButton button(String text) {
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	@SuppressWarnings("unchecked")
	private JList<AppInfo> list() {
		// Takes the first JList found, so the tests rely on the window showing a single list.
		return find(JList.class, l -> true);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListModel<AppInfo> model = list().getModel();
		for (int i = 0; i < model.getSize(); i++) {
			rows.add(model.getElementAt(i).fileName);
		}
		return rows;
	}

	private List<String> click(String text) throws Exception {
		return answering(() -> button(text).doClick());
	}

	private static void rightClick(Component c) {
		// A single MOUSE_CLICKED with button 3 at (20, 20), dispatched straight to the component,
		// so the caller must already be on the event thread.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 20, 20, 1,
				false, MouseEvent.BUTTON3));
	}

	/** Runs the action on the event thread and answers yes to each dialog it opens, in turn. */
	private List<String> answering(Runnable action) throws Exception {
		List<String> messages = new ArrayList<>();
		Map<JOptionPane, Boolean> answered = new IdentityHashMap<>();
		FutureTask<Void> task = new FutureTask<>(action, null);
		// invokeLater, not invokeAndWait: a modal dialog would block the action until answered,
		// and this thread has to stay free to answer it.
		SwingUtilities.invokeLater(task);
		long deadline = System.currentTimeMillis() + 60000;
		while (!task.isDone() && System.currentTimeMillis() < deadline) {
			// A pane whose value is still uninitialized is open and has no answer yet.
			JOptionPane pane = find(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
			if (pane != null) {
				// The identity map records each pane's message once, because polling can find the
				// same pane again before the queued setValue closes it.
				if (answered.put(pane, true) == null) {
					messages.add(String.valueOf(pane.getMessage()));
				}
				SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
			}
			Thread.sleep(50);
		}
		// Rethrows any exception from the action, and times out if the 60-second deadline passed
		// with the action still running.
		task.get(1, TimeUnit.SECONDS);
		return messages;
	}

	private static void add(String testApk, String name) throws Exception {
		WorkFolder.add(testApk, name);
		// The pause gives each added entry a later createTime, which the list's newest-first order
		// depends on.
		Thread.sleep(5);
	}

	/** A work folder whose two APKs start.sh has indexed and committed. */
	private static void indexedWorkFolder() throws Exception {
		WorkFolder.gitInit();
		WorkFolder.apk("shoppingmall-test.apk", "mall-test.apk");
		WorkFolder.apk("corder-uat.apk", "corder-uat.apk");
		// start.sh indexes both APKs and commits them; the committer it records is the git user
		// set in gitInit, as the last test checks.
		WorkFolder.run("sh", "start.sh");
	}

	@Test
	public void filtersListNewestFirst() throws Exception {
		add("corder-uat.apk", "corder-dev.apk");
		add("shoppingmall-online.apk", "mall-online.apk");
		add("corder-uat.apk", "corder-uat.apk");
		add("shoppingmall-test.apk", "mall-test.apk");
		open();

		// The rows show the four files in the reverse of their adding order.
		assertEquals(Arrays.asList("mall-test.apk", "corder-uat.apk", "mall-online.apk", "corder-dev.apk"), rows());
		// The app-label buttons and the environment buttons each set one filter and the two
		// combine, so picking another app keeps the chosen environment, and an "all" button clears
		// only its own side.
		click("即有宝");
		assertEquals(Arrays.asList("corder-uat.apk", "corder-dev.apk"), rows());
		click("开发");
		assertEquals(Arrays.asList("corder-dev.apk"), rows());
		click("即有生活");
		assertEquals(Collections.emptyList(), rows());
		click("正式");
		assertEquals(Arrays.asList("mall-online.apk"), rows());
		click("所有应用");
		click("测试");
		assertEquals(Arrays.asList("mall-test.apk"), rows());
		click("UAT");
		assertEquals(Arrays.asList("corder-uat.apk"), rows());
		click("所有环境");
		assertEquals(4, rows().size());
	}

	@Test
	public void submitSavesTextIntoSelectedEntryAndCommits() throws Exception {
		indexedWorkFolder();
		open();
		// Selects the second row, so the first row can be checked as the entry the submit must
		// leave alone.
		SwingUtilities.invokeAndWait(() -> list().setSelectedIndex(1));
		String selected = list().getSelectedValue().fileName;
		String other = rows().get(0);
		// The enabled text area is taken as the editor.
		JTextArea editor = find(JTextArea.class, JTextArea::isEnabled);

		SwingUtilities.invokeAndWait(() -> editor.setText("修复闪退\n新增扫码"));
		assertEquals(Arrays.asList("编辑提交成功"), click("提交修改"));
		assertEquals("修复闪退\n新增扫码", WorkFolder.entry(selected).updateContent);
		assertNull(WorkFolder.entry(other).updateContent);
		assertEquals("", WorkFolder.run("git", "status", "--porcelain", "apps", "apps.json"));
		// The submit leaves nothing uncommitted under apps or in apps.json, and its commit touches
		// only apps.json.
		assertEquals("apps.json\n", WorkFolder.run("git", "show", "--name-only", "--format=", "HEAD"));
		assertEquals("", editor.getText());

		byte[] saved = Files.readAllBytes(Paths.get("apps.json"));
		// Text made only of blanks and a newline is refused with a message, and apps.json stays
		// byte for byte as before.
		SwingUtilities.invokeAndWait(() -> editor.setText(" \n "));
		assertEquals(Arrays.asList("编辑内容不能为空"), click("提交修改"));
		assertEquals(new String(saved, "UTF-8"), new String(Files.readAllBytes(Paths.get("apps.json")), "UTF-8"));
	}

	@Test
	public void rightClickOnListDeletesFileAndEntry() throws Exception {
		indexedWorkFolder();
		open();
		SwingUtilities.invokeAndWait(() -> list().setSelectedIndex(rows().indexOf("mall-test.apk")));

		// The confirmation naming the file comes first and the success message second; both are
		// answered yes in that order.
		assertEquals(Arrays.asList("是否删除文件mall-test.apk", "删除成功!"), answering(() -> rightClick(list())));
		assertFalse(new File("apps/mall-test.apk").exists());
		assertNull(WorkFolder.entry("mall-test.apk"));
		assertEquals(Arrays.asList("corder-uat.apk"), rows());
		assertEquals("", WorkFolder.run("git", "status", "--porcelain", "apps", "apps.json"));
	}

	@Test
	public void refreshPicksUpNewApk() throws Exception {
		indexedWorkFolder();
		open();
		WorkFolder.apk("shoppingmall-online.apk", "mall-online.apk");

		// Right-clicking the frame opens the popup menu, and invokeAndWait makes sure it is
		// showing before the menu item is looked up.
		SwingUtilities.invokeAndWait(() -> rightClick(frame));
		JMenuItem refresh = find(JMenuItem.class, m -> "刷新".equals(m.getText()));
		assertEquals(Arrays.asList("刷新成功!"), answering(refresh::doClick));
		// The newly indexed file is the newest, so it comes first.
		assertEquals("mall-online.apk", rows().get(0));
		assertEquals("1.1.0", WorkFolder.entry("mall-online.apk").versionName);
	}

	@Test
	public void startIndexesChangesUnderAppsAndCommits() throws Exception {
		indexedWorkFolder();
		assertEquals(2, JsonUtils.getAppInfos().size());
		assertEquals("alice", WorkFolder.entry("mall-test.apk").commitBy);
		assertEquals("", WorkFolder.run("git", "status", "--porcelain", "apps", "apps.json"));

		// One APK is overwritten in place and the other is renamed before start.sh runs again; the
		// overwritten entry takes the new version, and the renamed one loses its old entry and
		// gains a new one, so the count stays at two and all is committed.
		WorkFolder.apk("shoppingmall-online.apk", "mall-test.apk");
		Files.move(Paths.get("apps/corder-uat.apk"), Paths.get("apps/corder-online.apk"));
		WorkFolder.run("sh", "start.sh");

		assertEquals("1.1.0", WorkFolder.entry("mall-test.apk").versionName);
		assertNull(WorkFolder.entry("corder-uat.apk"));
		assertEquals("com.giveu.corder", WorkFolder.entry("corder-online.apk").appPkgName);
		assertEquals(2, JsonUtils.getAppInfos().size());
		assertEquals("", WorkFolder.run("git", "status", "--porcelain", "apps", "apps.json"));
	}
}
