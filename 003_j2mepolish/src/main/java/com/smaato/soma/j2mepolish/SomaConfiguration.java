/*
 * Hooks into the J2ME Polish build after the base setup: when an advertisement symbol is defined,
 * it resolves the Smaato home path, makes the Smaato canvas the screen base class, and adds the
 * integration sources and an online or offline client jar.
 */
package com.smaato.soma.j2mepolish;

import de.enough.polish.Configuration;
import de.enough.polish.Device;
import de.enough.polish.Environment;

import java.util.Locale;
import java.util.prefs.Preferences;

public class SomaConfiguration extends Configuration {
	@Override
	public void postInitialize(Device currentDevice, Locale currentLocale,
			Environment environment) {
		super.postInitialize(currentDevice, currentLocale, environment);

		boolean enableSomaAds = environment.hasSymbol("smaato.enableAdvertisements")
				|| environment.hasSymbol("soma.enableAdvertisements");
		
		// With neither symbol defined, the build keeps the base configuration unchanged.
		if (!enableSomaAds) {
			return;
		}

		if (environment.getVariable("smaato.home") == null) {
			// Falls back to the user preference "soma.home" and stores it under both variable
			// names so the "${smaato.home}" paths below resolve.
			Preferences somaPrefs = Preferences.userRoot().node("smaato");
			String somaTools = somaPrefs.get("soma.home", null);
			if (somaTools == null) {
				abortBuild("The configuration variable \"smaato.home\" is required for successfully enabling advertisements with the \"smaato.enableAdvertisements\" setting. Please check your Ant properties.");
			} else {
				environment.addVariable("soma.home", somaTools);
				environment.addVariable("smaato.home", somaTools);
			}
		}
		
		String screenBaseClass = environment.hasSymbol("polish.useDefaultPackage") ? "SomaPolishCanvas"
				: "com.smaato.soma.impl.SomaPolishCanvas";
		environment.addVariable("polish.Screen.base", screenBaseClass);
		environment.addVariable("polish.Screen.callSuperEvents", "true");

		String integrationCodePath = "${smaato.home}/integration/j2mepolish/source";
		addSourceDir(integrationCodePath, environment);
		// An unset or non-"online" network mode selects the offline jar.
		if ("online".equalsIgnoreCase(environment.getVariable("soma.networkMode"))) {
			addLibrary("${smaato.home}/import/smaato-somaclient-online.jar", environment);
		} else {
			addLibrary("${smaato.home}/import/smaato-somaclient-offline.jar", environment);
		}
	}
}
