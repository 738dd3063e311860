import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Scanner;
import java.util.stream.Stream;

/**
 * The tests' work folder: the current folder, which the build sets to target/work. reset() empties
 * it and links the program's scripts into it, as the README sets up a work folder.
 */
class WorkFolder {

	static final Path DIR = Paths.get("").toAbsolutePath();

	static void reset() throws IOException {
		if (!DIR.endsWith(Paths.get("target", "work"))) {
			throw new IllegalStateException("the tests run in target/work, not in " + DIR);
		}
		try (Stream<Path> paths = Files.walk(DIR)) {
			paths.filter(p -> !p.equals(DIR)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectory(DIR.resolve("apps"));
		for (String script : new String[] { "start.sh", "edit.sh", "createPlist.sh", "deletePlist.sh" }) {
			Files.createSymbolicLink(DIR.resolve(script), DIR.getParent().getParent().resolve(script));
		}
	}

	/** Copies a test APK from src/test/resources to apps/name. */
	static void apk(String testApk, String name) throws IOException {
		Files.copy(DIR.resolveSibling("test-classes").resolve(testApk), DIR.resolve("apps").resolve(name),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies a test APK to apps/name and adds it with AndroidStart file:, committed by alice. */
	static void add(String testApk, String name) throws IOException {
		apk(testApk, name);
		AndroidStart.main(new String[] { "file:", "apps/" + name, "alice" });
	}

	static void gitInit() throws Exception {
		run("git", "init", "-q");
		run("git", "config", "user.name", "alice");
		run("git", "config", "user.email", "alice@localhost");
	}

	/** Runs a command in the work folder and returns what it printed; it must exit 0. */
	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		String out = scanner.hasNext() ? scanner.next() : "";
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/** Runs a command of the program in this process and returns what it printed to System.err. */
	static String stderr(Runnable command) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			command.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	static AppInfo entry(String fileName) {
		return JsonUtils.getAppInfos().stream().filter(info -> fileName.equals(info.fileName)).findFirst().orElse(null);
	}
}
