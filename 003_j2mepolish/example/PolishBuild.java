/*
 * Runs SomaConfiguration outside a real build. main turns the arguments into an Environment and
 * calls postInitialize with an empty Device and the default locale. It then prints the four
 * variables the configuration may set, plus the source folders and libraries it added. An
 * IllegalStateException from postInitialize, the way an aborted build surfaces, ends the run after
 * printing its message.
 */
import com.smaato.soma.j2mepolish.SomaConfiguration;

import de.enough.polish.Device;
import de.enough.polish.Environment;

import java.util.Locale;

/**
 * Does J2ME Polish's part for SomaConfiguration: each argument is a symbol, or a name=value
 * variable of the build's environment.
 */
public class PolishBuild {
	public static void main(String[] args) {
		Environment environment = new Environment();
		for (String arg : args) {
			// Splits at the first '=', so a value may itself contain '='; an argument starting
			// with '=' gives a variable with an empty name.
			int equals = arg.indexOf('=');
			if (equals < 0) {
				environment.addSymbol(arg);
			} else {
				environment.addVariable(arg.substring(0, equals), arg.substring(equals + 1));
			}
		}
		SomaConfiguration configuration = new SomaConfiguration();
		try {
			configuration.postInitialize(new Device(), Locale.getDefault(), environment);
		} catch (IllegalStateException e) {
			System.out.println("build aborted: " + e.getMessage());
			return;
		}
		for (String name : new String[] {"smaato.home", "soma.home", "polish.Screen.base", "polish.Screen.callSuperEvents"}) {
			System.out.println(name + " = " + environment.getVariable(name));
		}
		System.out.println("source folders: " + configuration.getSourceDirs());
		System.out.println("libraries: " + configuration.getLibraries());
	}
}
