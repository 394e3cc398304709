/*
 * Tests a Gradle plugin named "priravan" that adds an action to the war task, which turns the
 * webapp into an executable war. Each test builds a throwaway project in the TemporaryFolder with
 * one index.html page, applies the plugins and sets options on the extension. It then runs the war
 * task's actions directly and checks the results: the archive's manifest and entries, the ini of
 * launcher arguments, and the masked text printed to stdout. The last test starts the built war in
 * a child JVM and fetches the page over HTTP.
 */
package priravan.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarFile;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.War;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PriravanPluginTest {
	/**
	 * Written as index.html and later compared exactly with what the war and the running server
	 * return.
	 */
	private static final String PAGE = "<html><body>hello</body></html>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * With withWar false, applying priravan alone must fail, so "war" is applied first whenever it
	 * is wanted.
	 */
	private Project webapp(boolean withWar) throws Exception {
		File dir = temp.newFolder();
		new File(dir, "src/main/webapp").mkdirs();
		Files.write(new File(dir, "src/main/webapp/index.html").toPath(), PAGE.getBytes());
		Project project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build();
		if(withWar) {
			project.getPluginManager().apply("war");
		}
		project.getPluginManager().apply("priravan");
		return project;
	}

	private static PriravanPluginExtension config(Project project) {
		return project.getExtensions().getByType(PriravanPluginExtension.class);
	}

	/** Runs the war task's actions, the plugin's among them, and returns what they printed. */
	private static String runWarTask(Project project) {
		War war = (War) project.getTasks().getByName("war");
		// The actions are run by hand here, so the folder the archive goes into is created first.
		war.getArchivePath().getParentFile().mkdirs();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush keeps every print in the buffer, and the finally block restores stdout even
		// when an action throws.
		System.setOut(new PrintStream(printed, true));
		try {
			for(Action<? super Task> action : war.getActions()) {
				action.execute(war);
			}
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	private static String read(InputStream in) {
		// The "\\A" delimiter makes the whole stream one token; an empty stream has no token and
		// yields "".
		try(Scanner s = new Scanner(in).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	private static String read(JarFile jar, String name) throws Exception {
		return read(jar.getInputStream(jar.getEntry(name)));
	}

	@Test
	public void appliesAfterWarOnly() throws Exception {
		assertNotNull(webapp(true).getExtensions().findByName("priravan"));
		try {
			webapp(false);
			fail("applied without a war task");
		} catch(RuntimeException e) {
			// The failure arrives wrapped, so the loop walks down to the root cause, which carries
			// the missing-task message.
			Throwable cause = e;
			while(cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause.getMessage(), cause.getMessage().contains("Task with name 'war' not found"));
		}
	}

	@Test
	public void warTaskWritesExecutableWar() throws Exception {
		Project project = webapp(true);
		File outputDir = temp.newFolder("out");
		config(project).setOutputDir(outputDir);
		config(project).setWarName("server");
		runWarTask(project);

		try(JarFile jar = new JarFile(new File(outputDir, "server.war"))) {
			assertEquals("PriravanMain", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			assertEquals(PAGE, read(jar, "index.html"));
			assertNotNull(jar.getEntry("PriravanMain.class"));
			assertNotNull(jar.getEntry("WEB-INF/priravan-1.0.jar"));
			// No options were set, so the ini exists but is empty.
			assertEquals("", read(jar, "WEB-INF/priravan.ini"));
		}

		// The output folder does not exist, so the action must fail with a GradleException whose
		// message names the path.
		config(project).setOutputDir(new File(outputDir, "missing"));
		try {
			runWarTask(project);
			fail("reported success without writing the executable war");
		} catch(GradleException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing"));
		}
	}

	@Test
	public void optionsReachIniAndSecretsAreMasked() throws Exception {
		Project project = webapp(true);
		PriravanPluginExtension config = config(project);
		config.setHttpPort(8081);
		config.setArgumentsRealmPasswd("s3cret");
		config.setLauncherListener("my.Listener");
		Map<String, Object> https = new LinkedHashMap<>();
		https.put("keyStorePassword", "abc");
		https.put("port", 8443);
		config.setHttps(https);
		String printed = runWarTask(project);

		try(JarFile jar = new JarFile(new File(project.getBuildDir(), "app.war"))) {
			// Each https map entry becomes its own "--https key=value" pair, in LinkedHashMap
			// insertion order: {keyStorePassword=abc, port=8443} gives --https,
			// keyStorePassword=abc, --https, port=8443.
			assertEquals(Arrays.asList("--httpPort", "8081", "--argumentsRealm.passwd", "s3cret",
					"--https", "keyStorePassword=abc", "--https", "port=8443", "--launcherListener", "my.Listener"),
					Arrays.asList(read(jar, "WEB-INF/priravan.ini").split("\n")));
		}
		// The printed config hides the password and the keyStorePassword entry as ****, but
		// port=8443 stays readable.
		assertTrue(printed, printed.contains("config:--httpPort\n8081\n--argumentsRealm.passwd\n****\n"
				+ "--https\n****\n--https\nport=8443\n--launcherListener\nmy.Listener\n"));
		assertTrue(printed, printed.contains("priravan setting => argumentsRealm.passwd=****"));
		assertTrue(printed, printed.contains("priravan setting => https=keyStorePassword=****"));
		// Neither secret value may appear anywhere in the captured output.
		assertTrue(printed, !printed.contains("s3cret") && !printed.contains("abc"));
	}

	@Test
	public void executableWarServesItsPage() throws Exception {
		Project project = webapp(true);
		config(project).setPrefix("/app");
		// The launcher reads the ini before its other arguments, so the --httpPort given below
		// overrides this value of 1.
		config(project).setHttpPort(1);
		// A plus sign in the war's path stays as it is.
		File outputDir = temp.newFolder("out+dir");
		config(project).setOutputDir(outputDir);
		runWarTask(project);
		// Both runs share this folder: the first run extracts the embedded jar, and the second
		// finds it already there.
		File serverDir = temp.newFolder("server");

		for(String expected : new String[] { "Extracting WEB-INF/priravan-1.0.jar", "Already exists" }) {
			int port;
			// Binding port 0 picks a free port, which is released so the child JVM can bind it.
			try(ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			File log = temp.newFile();
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-DnotesWebServerDir=" + serverDir, "-jar", new File(outputDir, "app.war").getPath(),
					"--httpPort", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
			try {
				assertEquals(PAGE, get(new URL("http://localhost:" + port + "/app/index.html")));
				assertTrue(new String(Files.readAllBytes(log.toPath())).contains(expected));
			} finally {
				// The finally block waits for the process to end before the next run or the temp
				// folder cleanup.
				process.destroy();
				process.waitFor();
			}
		}
	}

	private static String get(URL url) throws Exception {
		// This retries every 200 ms while the server starts, and rethrows the IOException once 60
		// seconds have passed.
		for(long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
			try {
				return read(url.openStream());
			} catch(IOException e) {
				if(System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}
}
