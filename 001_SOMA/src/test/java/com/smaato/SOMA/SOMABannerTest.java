/*
 * Robolectric tests of SOMABanner against a local AdServer. One server is started for the whole
 * class, and the JDK's default HTTPS socket factory is pointed at its SSLContext. Each test routes
 * HTTPS through that server as a proxy, so requests to soma.smaato.com land on it. A test builds a
 * banner in a fresh activity with a listener that counts callbacks, then calls fetch, which waits
 * for the request thread and drains the main looper. It then checks the counters, the banner's
 * state and the URIs the server recorded.
 */
package com.smaato.SOMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS talks to the stand-in; Conscrypt's EC parameters break the JDK's
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SOMABannerTest {

	/**
	 * Shared by every test; setUp clears its recorded requests, so each test sees only its own.
	 */
	private static AdServer server;

	private Activity activity;
	private SOMABanner banner;
	/**
	 * Listener call counts for the current banner; newBanner sets both back to zero.
	 */
	private int received;
	private int failed;

	@BeforeClass
	public static void startAdServer() throws Exception {
		server = new AdServer(0);
		// Makes every HttpsURLConnection in this JVM trust the server's own certificate, which the
		// default trust store would reject during the handshake.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getSSLContext().getSocketFactory());
	}

	@AfterClass
	public static void stopAdServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() {
		// Sent through the server's front port as a proxy; set again per test because
		// errorsHideTheBannerUnlessToldNotTo points it at a closed port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// a device whose locale writes decimals with a comma
		Locale.setDefault(Locale.GERMANY);
		server.getRequests().clear();
		// Static settings shared by all banners, reset here since some tests change the adspace
		// and media type.
		SOMABanner.setPubID("123");
		SOMABanner.setAdID("456");
		SOMABanner.setMediaType("IMG");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopRefresh() {
		if (banner != null) {
			banner.setAutoRefresh(false);
		}
	}

	private void newBanner() {
		received = 0;
		failed = 0;
		banner = new SOMABanner(activity);
		// Attaches the banner to the activity's window so it can be measured, drawn and touched.
		activity.setContentView(banner);
		banner.setListener(new SOMABanner.AdListener() {
			public void onReceiveAd(SOMABanner b) {
				received++;
			}

			public void onFailedToReceiveAd(SOMABanner b) {
				failed++;
			}
		});
	}

	/** Fetches as the app does, waits for the request thread, then runs the main looper. */
	private void fetch() throws Exception {
		banner.fetchDrawableOnThread();
		// Joins each thread named background for up to 30 seconds, so the request has finished
		// before queued main-thread work runs.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("background")) {
				thread.join(30000);
			}
		}
		// Runs what the request posted to the main thread, such as the listener callbacks and
		// visibility changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> adRequests() {
		List<String> adRequests = new ArrayList<String>();
		for (String request : server.getRequests()) {
			// Keeps only ad requests, leaving out image and beacon fetches, so index 0 is the
			// first ad request of the test.
			if (request.contains("/oapi/reqAd.jsp?")) {
				adRequests.add(request);
			}
		}
		return adRequests;
	}

	@Test
	public void imageAdIsRequestedWithTargetingShownAndBeaconed() throws Exception {
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS and feeds it 52.5, 13.25 so the banner has a fix before it builds the
		// request.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		shadowOf(locations).simulateLocation(location);

		newBanner();
		banner.setAge(30);
		banner.setGender("female");
		banner.setKeywordSearch("Sports");
		banner.setQuerySearch("Cars");
		fetch();

		String request = adRequests().get(0);
		assertTrue(request, request.startsWith("https://soma.smaato.com/oapi/reqAd.jsp?pub=123&adspace=456&"));
		// Gender female is expected as f and keywords in lower case; coordinates use six decimals
		// and a dot even under the German default locale.
		for (String parameter : new String[] {"&format=IMG", "&age=30", "&gender=f", "&kws=sports", "&qs=cars", "&gps=52.500000,13.250000"}) {
			assertTrue(parameter, request.contains(parameter));
		}
		assertEquals(1, received);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
		assertEquals("IMG", banner.getAdType());
		// The image URL is the link from the XML, on the server's plain HTTP front port.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/ad.png", banner.getImageURL().toString());
		// The beacon goes straight to the front port over plain HTTP, so its recorded URI is only
		// the path.
		assertTrue(server.getRequests().contains("/beacon/456"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textAdIsDrawnInFontColor() throws Exception {
		SOMABanner.setMediaType("TXT");
		newBanner();
		banner.setFontColor(Color.RED);
		fetch();
		assertEquals("TXT", banner.getAdType());
		assertEquals("Ad for adspace 456", banner.getAdText());

		// Measures and lays the banner out at 320x50 so draw has a size to paint into.
		banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		banner.layout(0, 0, 320, 50);
		Bitmap drawn = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
		banner.draw(new Canvas(drawn));
		int red = 0;
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 50; y++) {
				if (drawn.getPixel(x, y) == Color.RED) {
					red++;
				}
			}
		}
		// More than 50 of the 16000 pixels being exactly red shows the text was painted in the
		// font colour.
		assertTrue("red pixels: " + red, red > 50);
	}

	@Test
	public void errorsHideTheBannerUnlessToldNotTo() throws Exception {
		// Not all digits, so the server answers with an error status instead of an ad.
		SOMABanner.setAdID("abc");
		newBanner();
		fetch();
		assertEquals(1, failed);
		assertEquals(0, received);
		assertTrue(banner.isDownloadError());
		assertEquals("NO", banner.getAdType());
		assertEquals(View.GONE, banner.getVisibility());

		SOMABanner.setAdID("456");
		// Takes a free port and closes it at once, so the proxy points at nothing and the
		// connection itself fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		newBanner();
		banner.setHideWhenError(false);
		fetch();
		assertEquals(1, failed);
		assertTrue(banner.isDownloadError());
		assertEquals("NO", banner.getAdType());
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void touchOpensTheAdTarget() throws Exception {
		newBanner();
		fetch();
		banner.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/target", opened.getDataString());
	}

	@Test
	public void ownLocationIsSentOnlyWithoutDefaultLocation() throws Exception {
		newBanner();
		// With the default-location setting left as it is, the coordinates given here are not
		// sent.
		banner.setLocation(1.5, 2.25);
		fetch();
		assertFalse(adRequests().get(0).contains("&gps="));

		banner.setDefaultLocation(false);
		// Set again after turning default location off; only this second request should carry
		// them.
		banner.setLocation(1.5, 2.25);
		fetch();
		assertTrue(adRequests().get(1).contains("&gps=1.500000,2.250000"));
	}

	@Test
	public void nextAdRefreshesOnItsTimer() throws Exception {
		newBanner();
		fetch();
		banner.nextAd(60);
		// Polls for up to 70 seconds, 10 more than the 60 passed to nextAd, until a second ad
		// request arrives.
		long deadline = System.currentTimeMillis() + 70000;
		while (adRequests().size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(2, adRequests().size());
	}
}
