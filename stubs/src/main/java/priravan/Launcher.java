package priravan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Stand-in for the Priravan servlet container. It reads the options from the ini that --confUrl
 * names, then the other arguments, so later values win, and serves --warfile with Jetty. Only
 * prefix, httpPort and httpListenAddress are acted on; other options are taken and ignored.
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		List<String> all = new ArrayList<>();
		List<String> rest = new ArrayList<>();
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("--confUrl")) {
				// One argument per line, in the platform charset, as the war action writes it.
				try(BufferedReader in = new BufferedReader(new InputStreamReader(new URL(args[++i]).openStream()))) {
					for(String line = in.readLine(); line != null; line = in.readLine()) {
						all.add(line);
					}
				}
			} else {
				rest.add(args[i]);
			}
		}
		all.addAll(rest);
		Map<String, String> options = new HashMap<>();
		for(int i = 0; i + 1 < all.size(); i += 2) {
			options.put(all.get(i).replaceFirst("^--", ""), all.get(i + 1));
		}

		// Jetty loads its configuration classes through the context class loader.
		Thread.currentThread().setContextClassLoader(Launcher.class.getClassLoader());
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(Integer.parseInt(options.getOrDefault("httpPort", "8080")));
		connector.setHost(options.get("httpListenAddress"));
		server.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setWar(options.get("warfile"));
		context.setContextPath(options.getOrDefault("prefix", "/"));
		server.setHandler(context);
		server.start();
		server.join();
	}
}
