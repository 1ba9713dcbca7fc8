// Stand-in for J2ME Polish's Configuration: the base of an extension that the build loads and
// calls once it has set up the device, locale and environment.
package de.enough.polish;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configuration {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private final List<String> sourceDirs = new ArrayList<String>();
	private final List<String> libraries = new ArrayList<String>();

	public void postInitialize(Device currentDevice, Locale currentLocale, Environment environment) {
	}

	/** Stops the build with the given message. */
	protected void abortBuild(String message) {
		throw new IllegalStateException(message);
	}

	protected void addSourceDir(String path, Environment environment) {
		sourceDirs.add(resolve(path, environment));
	}

	protected void addLibrary(String path, Environment environment) {
		libraries.add(resolve(path, environment));
	}

	public List<String> getSourceDirs() {
		return sourceDirs;
	}

	public List<String> getLibraries() {
		return libraries;
	}

	/** Replaces each ${name} with that variable of the environment. */
	private static String resolve(String path, Environment environment) {
		Matcher matcher = PLACEHOLDER.matcher(path);
		StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			String value = environment.getVariable(matcher.group(1));
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(resolved);
		return resolved.toString();
	}
}
