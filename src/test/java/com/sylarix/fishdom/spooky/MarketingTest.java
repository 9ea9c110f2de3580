/*
 * Serves the marketing XML from a local HTTP server. It is set as the http proxy so that the
 * game's fixed marketing link lands on it. The tests check what the engine receives from that file
 * and how the more-games page behaves. The server stops after each test.
 */
package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketingTest {

	HttpServer server;
	/**
	 * The field is volatile because the server's handler thread reads the body that the test
	 * thread sets.
	 */
	volatile String xml;
	GameActivity game;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which then becomes the proxy port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/spooky/marketing.xml", exchange -> {
			byte[] body = xml.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Host.reset();
		game = Host.startGame().get();
		Host.clear();
	}

	@After
	public void stop() {
		System.clearProperty("http.proxyHost");
		server.stop(0);
	}

	/**
	 * Serves a one-element MoreGames document with the given attributes, triggers the download,
	 * and returns the record once the engine has received its marketing check.
	 */
	String download(String attributes) throws Exception {
		Host.clear();
		xml = "<?xml version=\"1.0\"?>\n<MoreGames " + attributes + "/>\n";
		Host.engine("onDownloadMarketingXml");
		return Host.await("nativeCheckMarketing");
	}

	@Test
	public void marketingXmlReachesTheEngineAndItsUrlOpensTheMoreGamesPage() throws Exception {
		Host.engine("onShowMoreSylarixGames");
		assertEquals(LauncherActivity.URL_MPG, shadowOf(game).getNextStartedActivity().getStringExtra(SylarixMPGActivity.EXTRA_URL));
		// Yes maps to true, and the url attribute is not sent to the engine. Instead it replaces
		// the more-games link used afterwards.
		assertTrue(download("updatedate=\"2026-12-01\" new=\"yes\" first=\"Game One\" message=\"Hi\" inapp=\"discount\" "
				+ "discount=\"50\" trial=\"yes\" url=\"http://more.example.com/\"")
				.endsWith("nativeCheckMarketing(2026-12-01, true, Game One, Hi, discount, 50, true, off)\n"));
		Host.engine("onShowMoreSylarixGames");
		assertEquals("http://more.example.com/", shadowOf(game).getNextStartedActivity().getStringExtra(SylarixMPGActivity.EXTRA_URL));
	}

	@Test
	public void parserDefaultsAndRefusals() throws Exception {
		// Without inapp the engine gets purchase and 0, even when a discount is given. With
		// new="no" it gets discount but 0. The third keeps its 30.
		assertTrue(download("updatedate=\"1\" discount=\"75\"").endsWith("nativeCheckMarketing(1, false, , , purchase, 0, false, off)\n"));
		assertTrue(download("updatedate=\"2\" inapp=\"discount\" discount=\"40\" new=\"no\"")
				.endsWith("nativeCheckMarketing(2, false, , , discount, 0, false, off)\n"));
		assertTrue(download("updatedate=\"3\" inapp=\"discount\" discount=\"30\"").endsWith("(3, false, , , discount, 30, false, off)\n"));
		Host.clear();
		// Refused here: a document without an update date, a discount offer without its amount,
		// and a root other than MoreGames. None of them may reach the engine.
		for (String refused : new String[] { "<MoreGames first=\"Game One\"/>", "<MoreGames updatedate=\"4\" inapp=\"discount\"/>",
				"<Other updatedate=\"5\"/>" }) {
			xml = refused;
			Host.engine("onDownloadMarketingXml");
			Host.assertNo("nativeCheckMarketing");
		}
	}

	@Test
	public void moreGamesPageOpensSignsUpAndOpensStoreLinks() throws Exception {
		Host.engine("onShowMoreSylarixGames");
		Intent intent = shadowOf(game).getNextStartedActivity();
		String[] signUp = intent.getStringArrayExtra(SylarixMPGActivity.EXTRA_SIGNUP);
		assertEquals("news@mail.example", signUp[0]);
		ActivityController<SylarixMPGActivity> controller = Robolectric.buildActivity(SylarixMPGActivity.class, intent).setup();
		SylarixMPGActivity page = controller.get();
		WebView web = page.webView;
		assertEquals(LauncherActivity.URL_MPG, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// http and https links stay in the page. mailto opens the sign-up mail chooser, and a
		// store link opens a view intent.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://games.example.com/next"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:news@mail.example"));
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { signUp[0] }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(signUp[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(page).getNextStartedActivity().getDataString());

		// A finished page sets RESULT_OK, which the game passes on as the page-opened call.
		// Pausing and resuming the page then finishes it.
		client.onPageFinished(web, LauncherActivity.URL_MPG);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		shadowOf(game).receiveResult(intent, shadowOf(page).getResultCode(), null);
		Host.await("nativeMpgPageOpened()");
		controller.pause().resume();
		assertTrue(page.isFinishing());
	}
}
