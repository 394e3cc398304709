package priravan.gradle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.bundling.War;

import priravan.Launcher;

/**
 * Runs after the war task. It copies the built war into a new archive whose manifest names
 * PriravanMain as main class, then adds the ini file, PriravanMain and the launcher jar.
 */
public class PriravanPluginAction implements Action<War> {
	@Override
	public void execute(War war) {
		final Project project = war.getProject();
		final PriravanPluginExtension config = project.getExtensions().getByType(PriravanPluginExtension.class);

		final File outputDir = config.getOutputDir() != null ? config.getOutputDir() : project.getBuildDir();
		// Without a configured name, the project name is used. For example, project "app" gives
		// "app.war" in the build directory.
		final String warName = String.format("%s.war", config.getWarName() != null ? config.getWarName() : project.getName());
		
		final File archivePath = war.getArchivePath();

		Manifest manifest = new Manifest();
		Attributes attr = manifest.getMainAttributes();
		attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attr.put(Attributes.Name.MAIN_CLASS, "PriravanMain");

		File outFile = new File(outputDir, warName);
		System.out.printf("Executable war file name:%s\n", outFile.getAbsolutePath());
		// JarOutputStream writes this manifest as its first entry. The source manifest is
		// skipped below so that the entry is not written twice.
		try (JarFile jarFileSource = new JarFile(archivePath);
				JarOutputStream out = new JarOutputStream(new FileOutputStream(outFile), manifest)) {
			out.setLevel(config.getCompressionLevel());
			Enumeration<JarEntry> en = jarFileSource.entries();
			while(en.hasMoreElements()) {
				JarEntry jarEntry = en.nextElement();
				System.out.printf("entry:%s\n", jarEntry.getName());
				if(jarEntry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
					continue; // already handled;
				}
				out.putNextEntry(new JarEntry(jarEntry.getName()));

				InputStream in = jarFileSource.getInputStream(jarEntry);
				byte[] buf = new byte[1024];
				int cnt = in.read(buf);
				while(cnt > 0) {
					out.write(buf, 0, cnt);
					cnt = in.read(buf);
				}
				in.close();
			}
			addStringToFile(out, "WEB-INF/priravan.ini", formatArguments(project));
			// PriravanMain is in the default package. With an empty prefix it lands at the archive
			// root, where the Main-Class attribute expects it.
			addClass(out, "", Class.forName("PriravanMain"));
			// The launcher jar goes into WEB-INF/. PriravanMain extracts it only if the jar's file
			// name starts with "priravan-".
			addJar(out, "WEB-INF/", Launcher.class);
		} catch(Exception e) {
			// The streams are closed by now; a partial archive is removed and the task fails.
			outFile.delete();
			throw new GradleException("Could not write " + outFile, e);
		}
		System.out.printf("archive Name:%s\n", war.getArchivePath());
    }
	
	private void addJar(JarOutputStream out, String prefix, Class<?> inJarClass) throws IOException, URISyntaxException {
		URL url = inJarClass.getResource(String.format("/%s.class", inJarClass.getName().replace('.', '/')));
		// Strips "jar:" and everything from "!/". For example
		// "jar:file:/libs/priravan-1.jar!/priravan/Launcher.class" becomes
		// "file:/libs/priravan-1.jar". This only works when the class was loaded from a jar.
		String jarPath = url.toString().substring(4, url.toString().indexOf("!/"));
		System.out.printf("jarPath:%s\n", jarPath);
		JarEntry newJar = new JarEntry(prefix+new File(new URL(jarPath).toURI()).getName());
		out.putNextEntry(newJar);
		InputStream in = new URL(jarPath).openStream();
		byte[] buf = new byte[1024];
		int cnt = in.read(buf);
		while(cnt > 0) {
			out.write(buf, 0, cnt);
			cnt = in.read(buf);
		}
		in.close();
	}

	private void addClass(JarOutputStream out, String prefix, Class<?> classType) throws IOException, ClassNotFoundException {
		JarEntry newClass = new JarEntry(prefix + classType.getName().replace('.', '/') + ".class");
		out.putNextEntry(newClass);
		InputStream in = classType.getResourceAsStream(String.format("/%s.class", classType.getName().replace('.', '/')));
		byte[] buf = new byte[1024];
		int cnt = in.read(buf);
		while(cnt > 0) {
			out.write(buf, 0, cnt);
			cnt = in.read(buf);
		}
		in.close();
	}

	private void addStringToFile(JarOutputStream out, String pathName, String content) throws IOException, ClassNotFoundException {
		JarEntry newFile = new JarEntry(pathName);
		out.putNextEntry(newFile);
		// getBytes uses the platform default charset.
		byte[] buf = content.getBytes();
		out.write(buf);
	}
	
	/**
	 * Produces the ini content with one argument per line. The logged copy masks any value that
	 * follows a secret option name, and any key=value argument whose key is secret.
	 */
	private String formatArguments(Project project) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		StringBuilder buf = new StringBuilder();
		StringBuilder logBuf = new StringBuilder();
		final PriravanPluginExtension config = project.getExtensions().getByType(PriravanPluginExtension.class);
		List<String> args = config.toArguments();
		String previous = null;
		for(String arg : args) {
			buf.append(arg).append("\n");
			// hide secret values in the build output
			int eq = arg.indexOf('=');
			boolean secret = PriravanPluginExtension.isSecret(previous)
					|| (eq > 0 && PriravanPluginExtension.isSecret(arg.substring(0, eq)));
			logBuf.append(secret ? "****" : arg).append("\n");
			previous = arg.startsWith("--") ? arg : null;
		}
		System.out.printf("config:%s\n", logBuf);
		return buf.toString();
	}
}
