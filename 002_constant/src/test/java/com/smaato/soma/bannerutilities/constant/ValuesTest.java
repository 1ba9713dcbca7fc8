/*
 * Checks that Values' derived constants match their sources: code 913 and string 9-1-3 for the
 * version, and a landing-page error countdown from 3 in 1000 ms steps.
 */
package com.smaato.soma.bannerutilities.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValuesTest {

	@Test
	public void derivedConstantsFollowTheirSources() {
		assertEquals(913L, Values.SDK_VERSION_CODE_INT);
		assertEquals("sdkandroid_9-1-3", Values.SOMA_SDK_VERSION);
		assertTrue(Values.LANDING_PAGE_ERROR_HTML.contains("Closing in <span id='seconds'>3</span> seconds"));
		assertTrue(Values.LANDING_PAGE_ERROR_HTML.contains("var timeout = 3;"));
		assertTrue(Values.LANDING_PAGE_ERROR_HTML.contains("}, 1000);"));
	}
}
