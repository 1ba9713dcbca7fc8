// Stand-in for J2ME Polish's Environment: the symbols and variables of one build.
package de.enough.polish;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Environment {

	private final Set<String> symbols = new HashSet<String>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public void addSymbol(String name) {
		symbols.add(name);
	}

	public boolean hasSymbol(String name) {
		return symbols.contains(name);
	}

	public void addVariable(String name, String value) {
		variables.put(name, value);
	}

	/** @return the variable's value, or null when it is not set */
	public String getVariable(String name) {
		return variables.get(name);
	}
}
