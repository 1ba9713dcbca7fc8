/*
 * Tests SomaConfiguration.postInitialize, each with a fresh Environment and configuration. Without
 * the enabling symbol, nothing is added. With it, the screen base and callSuperEvents variables
 * are set and a source folder and library under smaato.home are added. useDefaultPackage and
 * networkMode choose the short class name and the online jar. A missing smaato.home aborts the
 * build unless a soma.home user preference supplies it.
 */
package com.smaato.soma.j2mepolish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.enough.polish.Environment;

import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

public class SomaConfigurationTest {

	private final Environment environment = new Environment();
	private final SomaConfiguration configuration = new SomaConfiguration();

	@After
	public void forgetPreference() {
		// User preferences outlive the JVM, so a leftover value would let the abort check in
		// homeComesFromPreferenceOrBuildAborts pass without aborting.
		Preferences.userRoot().node("smaato").remove("soma.home");
	}

	private void build() {
		// Passes no device; these tests rely on postInitialize not reading it.
		configuration.postInitialize(null, Locale.ENGLISH, environment);
	}

	@Test
	public void withoutEnablingSymbolNothingIsAdded() {
		// useDefaultPackage and smaato.home alone do not enable anything.
		environment.addSymbol("polish.useDefaultPackage");
		environment.addVariable("smaato.home", "/opt/ads");
		build();
		assertNull(environment.getVariable("polish.Screen.base"));
		assertTrue(configuration.getSourceDirs().isEmpty());
		assertTrue(configuration.getLibraries().isEmpty());
	}

	@Test
	public void enabledBuildGetsScreenBaseSourceAndLibrary() {
		environment.addSymbol("soma.enableAdvertisements");
		environment.addVariable("smaato.home", "/opt/ads");
		build();
		assertEquals("com.smaato.soma.impl.SomaPolishCanvas", environment.getVariable("polish.Screen.base"));
		assertEquals("true", environment.getVariable("polish.Screen.callSuperEvents"));
		assertEquals(Arrays.asList("/opt/ads/integration/j2mepolish/source"), configuration.getSourceDirs());
		assertEquals(Arrays.asList("/opt/ads/import/smaato-somaclient-offline.jar"), configuration.getLibraries());

		// Reuses the same environment, so smaato.home is still set, and only the class name and
		// jar change with the added symbol and networkMode.
		SomaConfiguration online = new SomaConfiguration();
		environment.addSymbol("polish.useDefaultPackage");
		environment.addVariable("soma.networkMode", "ONLINE");
		online.postInitialize(null, Locale.ENGLISH, environment);
		assertEquals("SomaPolishCanvas", environment.getVariable("polish.Screen.base"));
		assertEquals(Arrays.asList("/opt/ads/import/smaato-somaclient-online.jar"), online.getLibraries());
	}

	@Test
	public void homeComesFromPreferenceOrBuildAborts() {
		// The smaato-prefixed symbol is expected to enable the build too, so the missing home is
		// what stops it.
		environment.addSymbol("smaato.enableAdvertisements");
		try {
			build();
			fail("build went on without smaato.home");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("\"smaato.home\" is required"));
		}

		// Stored under node smaato, key soma.home; the build copies it into both smaato.home and
		// soma.home.
		Preferences.userRoot().node("smaato").put("soma.home", "/home/dev/soma");
		build();
		assertEquals("/home/dev/soma", environment.getVariable("smaato.home"));
		assertEquals("/home/dev/soma", environment.getVariable("soma.home"));
		assertEquals(Arrays.asList("/home/dev/soma/integration/j2mepolish/source"), configuration.getSourceDirs());
	}
}
