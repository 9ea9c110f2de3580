/*
 * Drives the games list activity under Robolectric, with a local HTTP server set as the proxy so
 * the list and image downloads the app makes are answered from the served map and their paths
 * logged in asked. Each test builds the activity through start, lets the main looper run, then
 * reads icons, taps views or reads files in the app's files folder. The tests cover the built-in
 * list per store mode, downloading and caching a list, banner rotation and press shading, the
 * result on finish, the parser, file helpers, the image task's name check and the show timer.
 */
package com.sylarix.shellview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sylarix.fishdom.spooky.Host;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GamesListTest {

	/**
	 * Uses \n line ends; the download test serves it with \r\n and expects the cache to equal this
	 * text. Its show_interval of 2 should give 2 * 60 * 1000 = 120000 ms, and the game with an
	 * empty url is the one the shown list must leave out.
	 */
	static final String LIST = "<Shell>\n<ShellSettings show_interval=\"2\"/>\n"
			+ "<Block type=\"Banners\"><Image game=\"Far\" texture=\"far.png\" url=\"http://far.example.com/\"/></Block>\n"
			+ "<Block type=\"Games\"><Image game=\"Near\" texture=\"near.png\" url=\"http://near.example.com/\"/>\n"
			+ "<Image game=\"Spooky Game\" texture=\"own.png\" url=\"\"/></Block>\n</Shell>\n";

	HttpServer server;
	/**
	 * Read by the server's handler thread while the test thread fills it, hence the concurrent
	 * map; a missing path gets a 404.
	 */
	final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Request paths in the order the server saw them; tests clear it to watch a single start.
	 */
	final List<String> asked = new ArrayList<>();
	/**
	 * The app's files folder with a trailing separator, where the cached list and downloaded
	 * images land.
	 */
	String files;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress when setting the
		// proxy.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line carries a full URL, so only its path is used to
			// look up the body, whatever host the app asked for.
			String path = exchange.getRequestURI().getPath();
			asked.add(path);
			byte[] body = served.get(path);
			// A length of -1 tells the server that the 404 has no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator;
	}

	@After
	public void stop() {
		// Clearing the host alone stops plain HTTP from going through the proxy.
		System.clearProperty("http.proxyHost");
		server.stop(0);
	}

	/**
	 * setup takes the activity through create, start and resume; the second of looper time then
	 * runs work the activity posted. With a null mode no extra is set, and the download test shows
	 * requests then go to /gplay/ paths.
	 */
	ActivityController<MainActivity> start(String mode) {
		Intent intent = Host.listIntent();
		if (mode != null) intent.putExtra(MainActivity.EXTRA_MODE, mode);
		ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return list;
	}

	static List<String> icons(Activity list) {
		List<String> names = new ArrayList<>();
		ViewGroup icons = list.findViewById(R.id.sv_gameslist);
		for (int i = 0; i < icons.getChildCount(); i++) {
			// Asserting a drawable on each icon makes an icon whose image failed to load fail the
			// test instead of being counted.
			assertNotNull(((ImageView) icons.getChildAt(i).findViewById(R.id.sv_gameicon)).getDrawable());
			names.add(((TextView) icons.getChildAt(i).findViewById(R.id.sv_gamename)).getText().toString());
		}
		return names;
	}

	/**
	 * A negative index taps the banner, any other the icon at that position; returns the next
	 * activity Robolectric saw started, or null if none was.
	 */
	static Intent tap(Activity list, int index) {
		if (index < 0) list.findViewById(R.id.sv_banner).performClick();
		else ((ViewGroup) list.findViewById(R.id.sv_gameslist)).getChildAt(index).findViewById(R.id.sv_gameicon).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void defaultListPerModeLeavesThisGameOut() {
		for (String mode : new String[] { MainActivity.MODE_GPLAY, MainActivity.MODE_AMAZON, MainActivity.MODE_NOOK }) {
			MainActivity list = start(mode).get();
			assertNotNull(((ImageView) list.findViewById(R.id.sv_banner)).getDrawable());
			List<String> names = icons(list);
			assertEquals(5, names.size());
			assertEquals("Game One", names.get(0));
			assertFalse(names.contains("Spooky Game"));
			assertTrue(list.findViewById(R.id.sv_button).isShown());
			// The top panel is expected to take the banner's width.
			assertEquals(list.findViewById(R.id.sv_banner).getWidth(), list.findViewById(R.id.sv_toppanel).getLayoutParams().width);
		}
		// Each mode asked its own list path; the server answered 404 there, so the built-in list
		// stayed.
		assertTrue(asked.contains("/gplay/gameslist.xml") && asked.contains("/amazon/gameslist.xml")
				&& asked.contains("/nook/gameslist.xml"));
	}

	@Test
	public void downloadedListIsShownCachedAndABrokenCacheDeleted() throws Exception {
		served.put("/gplay/gameslist.xml", LIST.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
		served.put("/gplay/far.png", Files.readAllBytes(new File("src/main/res/drawable/sv_banner_aq.png").toPath()));
		served.put("/gplay/near.png", Files.readAllBytes(new File("src/main/res/drawable/sv_ic_aq.png").toPath()));
		File cache = new File(files + "gameslist.xml");

		// one image missing: none is kept, no .tmp is left, nothing is cached
		MainActivity list = start(null).get();
		// Waiting for the last image's request, then sleeping and idling the looper, gives the
		// failed download time to clean up before the folder is checked.
		Host.waitFor(() -> asked.contains("/gplay/own.png"));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), List.of(new File(files).list()));
		assertEquals("Game One", icons(list).get(0));

		served.put("/gplay/own.png", served.get("/gplay/near.png"));
		list = start(null).get();
		Host.waitFor(cache::exists);
		// Only "Near" shows: the banner goes to the banner view and the game with the empty url is
		// left out.
		assertEquals(List.of("Near"), icons(list));
		assertEquals("http://far.example.com/", tap(list, -1).getDataString());
		// A finished image keeps its plain name and its .tmp file is gone.
		assertTrue(new File(files + "far.png").exists() && !new File(files + "far.png.tmp").exists());
		assertEquals(LIST, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		java.lang.reflect.Field interval = SvTimer.class.getDeclaredField("intervalTime");
		interval.setAccessible(true);
		// Read by reflection since the field is not public; 2 minutes gives 2 * 60 * 1000 = 120000
		// ms.
		assertEquals(2 * 60 * 1000L, interval.get(null));

		// the next start shows the cache, and the same list fetches no image again
		asked.clear();
		list = start(null).get();
		assertEquals(List.of("Near"), icons(list));
		Host.waitFor(() -> asked.contains("/gplay/gameslist.xml"));
		Thread.sleep(100);
		// The list is fetched again, but the same list fetches no image, so its path is the only
		// request.
		assertEquals(List.of("/gplay/gameslist.xml"), asked);

		// A cut-off cache with nothing served: the start must delete the cache and fall back to
		// the built-in list.
		Files.write(cache.toPath(), "<Shell><Block>".getBytes());
		served.clear();
		list = start(null).get();
		assertFalse(cache.exists());
		assertEquals("Game One", icons(list).get(0));
	}

	@Test
	public void bannerRotatesShadesWhenPressedAndTapsOpenTheirLinks() {
		String[] banners = new String[4];
		for (int i = 0; i < 4; i++) {
			ActivityController<MainActivity> list = start(null);
			banners[i] = tap(list.get(), -1).getDataString();
			// Each list is torn down, so every start is fresh; the test expects the fourth start
			// to show the first banner again.
			list.pause().stop().destroy();
		}
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game.one", banners[0]);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game.two", banners[1]);
		assertEquals(banners[0], banners[3]);

		MainActivity list = start(null).get();
		ImageView banner = list.findViewById(R.id.sv_banner);
		ImageView icon = ((ViewGroup) list.findViewById(R.id.sv_gameslist)).getChildAt(0).findViewById(R.id.sv_gameicon);
		for (ImageView view : new ImageView[] { banner, icon }) {
			// Pressing down sets a color filter on the view and cancelling clears it, for the
			// banner and an icon alike.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertNotNull(view.getColorFilter());
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
			assertNull(view.getColorFilter());
		}
		Intent open = tap(list, 0);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game.one", open.getDataString());

		list = start(MainActivity.MODE_NOOK).get();
		// In this mode a tap sends the shop's own action with the product number as an extra, not
		// a web link.
		Intent shop = tap(list, 0);
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("2940000000001", shop.getStringExtra("product_details_ean"));

		// no app takes the shop's intent: the link opens with ACTION_VIEW
		Host.onlyBrowser();
		// The fallback web link carries the same product number as the shop extra.
		open = tap(list, 0);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.barnesandnoble.com/w/?ean=2940000000001", open.getDataString());
	}

	@Test
	public void startEndsWithOkAndBackWithCanceled() throws Exception {
		// hideTime is private and static, so it is read by reflection; storeHideTime sets it
		// before each start.
		java.lang.reflect.Field hideTime = SvTimer.class.getDeclaredField("hideTime");
		hideTime.setAccessible(true);
		SvTimer.storeHideTime();
		MainActivity list = start(null).get();
		list.findViewById(R.id.sv_button).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Leaving through the start button resets hideTime to 0.
		assertEquals(0L, hideTime.get(null));

		SvTimer.storeHideTime();
		list = start(null).get();
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		// Leaving with the back key gives RESULT_CANCELED and also resets hideTime to 0.
		assertEquals(0L, hideTime.get(null));
	}

	@Test
	public void parserTakesImagesOfBothBlocksInOrderAndTheInterval() throws Exception {
		// The unreadable "soon" below must leave this setting in place: 45 gives 45 * 60 * 1000 =
		// 2700000 ms.
		SvTimer.setIntervalTime(45);
		// The Image outside any Block is not taken; the others keep document order, Banners blocks
		// giving BANNER and Games blocks ICON.
		List<GameItem> items = Helpers.parseXML("<Shell><Image game=\"Loose\" texture=\"l\" url=\"\"/>"
				+ "<Block type=\"Games\"><Image game=\"A\" texture=\"a\" url=\"ua\"/></Block>"
				+ "<ShellSettings show_interval=\"soon\"/>"
				+ "<Block type=\"Banners\"><Image game=\"B\" texture=\"b\" url=\"ub\"/></Block>"
				+ "<Block type=\"Games\"><Image game=\"C\" texture=\"c\" url=\"uc\"/></Block></Shell>");
		assertEquals(3, items.size());
		assertEquals(GameItem.ItemType.ICON, items.get(0).getType());
		assertEquals("ua", items.get(0).getOnClickUrl());
		assertEquals(GameItem.ItemType.BANNER, items.get(1).getType());
		assertEquals("b", items.get(1).getImageFilename());
		assertEquals("C", items.get(2).getGameName());
		assertEquals(List.of("a", "b", "c"), List.of(Helpers.extractImageFilenames(new java.util.LinkedList<>(items))));
		java.lang.reflect.Field interval = SvTimer.class.getDeclaredField("intervalTime");
		interval.setAccessible(true);
		assertEquals(45 * 60 * 1000L, interval.get(null));
	}

	@Test
	public void cachedFilesAreCheckedAndHashedAsDownloaded() throws Exception {
		// The MD5 must match the JDK digest as lowercase hex; a missing file gives an empty
		// string.
		File xml = new File(files + "list.xml");
		Helpers.writeStringToFile(LIST, xml.getPath());
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(LIST.getBytes())) hex.append(String.format("%02x", b));
		assertEquals(hex.toString(), Helpers.getMD5(xml));
		assertEquals("", Helpers.getMD5(new File(files + "none.xml")));
		// filesExist is true for an empty name list and false once any one name is missing.
		assertTrue(Helpers.filesExist(files, new String[0]));
		assertTrue(Helpers.filesExist(files, new String[] { "list.xml" }));
		assertFalse(Helpers.filesExist(files, new String[] { "list.xml", "none.xml" }));
	}

	@Test
	public void imageTaskRefusesNamesOutsideItsFolder() {
		File folder = new File(files + "images/");
		// doInBackground is called directly, so it runs on the test thread and returns its result
		// at once.
		DownloadImageFilesTask task = new DownloadImageFilesTask(folder.getPath() + "/", "http://shell.example.com/", null);
		// A name leading out of the folder and a null name are both refused, and no .tmp file is
		// made beside the folder.
		assertFalse(task.doInBackground("../outside.png"));
		assertFalse(task.doInBackground((String) null));
		assertFalse(new File(files + "outside.png.tmp").exists());
	}

	@Test
	public void timerIsReadyOnlyOnceTheIntervalHasPassed() throws Exception {
		// With no hide time stored the timer is never ready, even with an interval of 0.
		SvTimer.clearHideTime();
		SvTimer.setIntervalTime(0);
		assertFalse(SvTimer.ready());
		SvTimer.storeHideTime();
		Thread.sleep(5);
		assertTrue(SvTimer.ready());
		// One minute is 60000 ms, far more than the 5 ms slept, so the timer is no longer ready.
		SvTimer.setIntervalTime(1);
		assertFalse(SvTimer.ready());
	}
}
