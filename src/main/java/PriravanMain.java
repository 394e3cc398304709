import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * `PriravanMain` is the main entry point for the Priravan executable WAR plugin. This class gets created
 * inside of the WAR file and gets triggered when calling `java -jar`. The unpacking operations will
 * happen once then the launcher class for Priravan will be called.
 *
 * Several of the operations that's handled here will assume that the `Launcher` instance for Priravan
 * was built with the provided Gradle extension.
 */
public class PriravanMain {
    /**
     * Unpacks the Priravan jar from the running WAR into the server directory and clears its tmp
     * folder. It then loads priravan.Launcher in a child class loader and calls its main with the
     * generated arguments followed by the caller's arguments.
     */
    public static void main(final String[] args) throws Exception {
        // The system property notesWebServerDir wins. Otherwise this falls back to ".priravan"
        // under the working directory.
        final String webserverDirStr = System.getProperty("notesWebServerDir", System.getProperty("user.dir") + "/.priravan");
        final File webserverDir = new File(webserverDirStr);

        if (!webserverDir.exists()) {
            webserverDir.mkdirs();
        }

        System.out.println("Preparing " + webserverDirStr + " directory to unpack and run web application.");

        // This class sits at the WAR root, so its code source location is the WAR file itself.
        final URL url = PriravanMain.class.getProtectionDomain().getCodeSource().getLocation();
        // URL paths percent-encode characters such as spaces, so the path is decoded through its
        // URI, which keeps a plus sign as it is, before JarFile can open it as a file.
        final String war = new File(url.toURI()).getPath();
        final JarFile jarFile = new JarFile(war);
        final Enumeration<JarEntry> entries = jarFile.entries();

        // Default name, replaced by the packaged priravan jar if one is found
        String priravanJarName = "priravan.jar";

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();

            // Only files under "WEB-INF/" whose names start with "priravan-" are extracted. If
            // several match, the last one enumerated becomes the jar loaded below.
            if (!entryName.startsWith("WEB-INF/priravan-") || entry.isDirectory()) {
                continue;
            }

            priravanJarName = new File(entryName).getName();

            final File entryFile = new File(webserverDir, priravanJarName);

            // Skips the copy when the file on disk is at least as new as the entry, so later
            // launches reuse the earlier extraction.
            if (entryFile.exists() && entry.getLastModifiedTime().toMillis() <= entryFile.lastModified()) {
                System.out.println("Already exists: " + entryFile);
                continue;
            }

            System.out.println("Extracting " + entryName);

            try (InputStream inStream = jarFile.getInputStream(entry);
                    FileOutputStream outStream = new FileOutputStream(entryFile)) {
                while (inStream.available() > 0) {
                    outStream.write(inStream.read());
                }
            } catch (IOException e) {
                // A partial file would look newer than the entry and be reused on the next start.
                entryFile.delete();
                throw e;
            }
        }

        jarFile.close();

        final File tmpDir = new File(webserverDir, "/tmp");

        if (tmpDir.isDirectory() && tmpDir.exists()) {
            System.out.println("Cleaning up temp directory: " + tmpDir);
            deleteDir(tmpDir);
        }

        final File priravanJar = new File(webserverDir, priravanJarName);
        final URL[] urls = { priravanJar.toURI().toURL() };
        final URLClassLoader child = new URLClassLoader(urls, PriravanMain.class.getClassLoader());
        final Class<?> priravanLauncher = Class.forName("priravan.Launcher", true, child);
        final Method method = priravanLauncher.getDeclaredMethod("main", String[].class);

        System.out.println("Starting Priravan Servlet Container with " + war);

        final List<String> serverArgsList = new ArrayList<String>();

        /*
         * `--confUrl` points to the Priravan ini file that should be inside the plugin WAR. Simply
         * prepend the url protocol as `jar:` so the launcher can find and read the Priravan ini file.
         */
        serverArgsList.add("--confUrl");
        // For example "jar:file:/srv/app.war!/WEB-INF/priravan.ini". The undecoded URL is used here
        // because a jar: URL needs the encoded form.
        serverArgsList.add(String.format("jar:%s!/WEB-INF/priravan.ini", url.toString()));

        // Use the deployed WAR file as the parameter for `--warfile`
        serverArgsList.add("--warfile");
        serverArgsList.add(war);

        // Command-line arguments come after the generated options.
        serverArgsList.addAll(Arrays.asList(args));

        System.out.println("Server args: " + serverArgsList);

        final String[] serverArgs = serverArgsList.toArray(new String[0]);
        // main is static, so the receiver is null. The array is wrapped so it reaches main as one
        // String[] argument and is not spread as varargs.
        method.invoke(null, new Object[] { serverArgs });
    }

    /**
     * Children are deleted before the directory because File.delete does not remove a non-empty
     * directory.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();

        for (final File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }

        dir.delete();
    }
}
