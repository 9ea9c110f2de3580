/*
 * Tests crash reporting: the exception handler set at game start writes a numbered .stacktrace
 * into the data folder's tmp and passes the exception on, and a later start mails the gathered
 * files over SMTPS and deletes them once sent. Setup points the reporter at a local GreenMail
 * server through system properties, removes the sandbox's first security provider and sets a
 * default SSL context that accepts any certificate; tearDown puts each back. The symbol and attach
 * tests call the collector directly on files the test writes.
 */
package com.sylarix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sylarix.fishdom.spooky.Host;

import java.io.File;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	String data;
	File tmp;
	SSLContext system;
	/**
	 * Taken when the test object is built, before setUp removes it, so tearDown can put the same
	 * provider back.
	 */
	final Provider conscrypt = Security.getProvider("Conscrypt");
	/**
	 * Gets the exceptions the game's handler passes on to the handler that was default before the
	 * game started.
	 */
	final List<Throwable> passedOn = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		data = Directory.getDataPath(RuntimeEnvironment.getApplication());
		tmp = new File(data, "tmp");
		// Set before the game starts, so the handler installed at start has this one to pass
		// exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		System.setProperty("crashreport.smtp.host", "localhost");
		System.setProperty("crashreport.smtp.port", String.valueOf(ServerSetupTest.SMTPS.getPort()));
		System.setProperty("crashreport.smtp.user", "reporter@localhost");
		System.setProperty("crashreport.smtp.password", "secret");
		// the sandbox's first security provider can't serve the mail server's TLS: the JDK's does
		Security.removeProvider("Conscrypt");
		// the local server's certificate is its own: trusted here as the real server's would be
		system = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) { }
			public void checkServerTrusted(X509Certificate[] chain, String type) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		SSLContext.setDefault(trusting);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		SSLContext.setDefault(system);
		// Position 1 puts the provider back first in line, where setUp found it.
		Security.insertProviderAt(conscrypt, 1);
	}

	static void write(File file, String text) throws Exception {
		// Creates missing folders, so nested paths such as libs/libgame.so can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	void startGame() throws Exception {
		// Each call resets Host first, which lets one test start the game twice.
		Host.reset();
		Host.startGame();
	}

	@Test
	public void uncaughtExceptionLeavesItsStackTraceAndGoesOn() throws Exception {
		startGame();
		IllegalStateException crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// Only names made of digits followed by .stacktrace count.
		File[] traces = tmp.listFiles((dir, name) -> name.matches("\\d+\\.stacktrace"));
		assertEquals(1, traces.length);
		assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("IllegalStateException: boom"));
		// The crash is passed on exactly once, after its trace is written.
		assertEquals(List.of(crash), passedOn);
	}

	@Test
	public void nextStartMailsTheReportAndDeletesItOnceSentOrKeepsIt() throws Exception {
		write(new File(tmp, "100.stacktrace"), "trace");
		write(new File(data, "crash.dmp"), "dump");
		write(new File(data, "game.log"), "log");
		write(new File(data, "GameInfo.xml"), "<GameInfo/>");
		write(new File(data, "libs/libgame.so"), "library");

		// No mail server runs yet, so sending fails; the test waits for the task's log entry, then
		// expects the trace kept and the dump moved into tmp.
		startGame();
		Host.waitFor(() -> !org.robolectric.shadows.ShadowLog.getLogsForTag("SendCrashReportTask").isEmpty());
		assertTrue(new File(tmp, "100.stacktrace").exists() && new File(tmp, "crash.dmp").exists());

		GreenMail server = new GreenMail(ServerSetupTest.SMTPS);
		server.start();
		server.setUser("reporter@localhost", "secret");
		try {
			startGame();
			// With the server up, the next start sends one message and deletes tmp once it is
			// sent.
			Host.waitFor(() -> server.getReceivedMessages().length == 1 && !tmp.exists());
			assertTrue(ShadowToast.showedToast("Sending crash report"));
			assertEquals("Crash report was sent successfully", ShadowToast.getTextOfLatestToast());
			MimeMessage mail = server.getReceivedMessages()[0];
			assertEquals("packageName=com.sylarix.fishdom.spooky, versionName=1.0, versionCode=1", mail.getSubject());
			assertEquals("crashes@mail.example", mail.getAllRecipients()[0].toString());
			assertEquals("reporter@localhost", mail.getFrom()[0].toString());
			Multipart parts = (Multipart) mail.getContent();
			TreeSet<String> names = new TreeSet<>();
			// A sorted set compares attachment names without depending on their order.
			for (int i = 0; i < parts.getCount(); i++) names.add(parts.getBodyPart(i).getFileName());
			assertEquals(new TreeSet<>(List.of("100.stacktrace", "crash.dmp", "libgame.so.sym", "game.log", "GameInfo.xml")), names);
		} finally {
			server.stop();
		}
	}

	@Test
	public void symbolFilesAreWrittenPerLibraryOrNoneAtAll() throws Exception {
		write(new File(data, "libs/liba.so"), "library a");
		write(new File(data, "libs/libb.so"), "library b");
		File symbols = new File(tmp, "symbols");
		tmp.mkdirs();
		// Each library gets symbols/<library>/<17 uppercase hex chars>/<library>.sym, whose first
		// line is a MODULE header naming that folder and the library.
		assertTrue(CrashCollector.createSymbolFiles(data + "/libs", symbols.getPath()));
		File[] versions = new File(symbols, "liba.so").listFiles();
		assertEquals(1, versions.length);
		assertTrue(versions[0].getName().matches("[0-9A-F]{17}"));
		String header = new String(Files.readAllBytes(new File(versions[0], "liba.so.sym").toPath()));
		assertEquals("MODULE Linux arm " + versions[0].getName() + " liba.so\n", header);

		Directory.delete(symbols);
		// A plain file where libb.so's folder must go makes the call fail, and the output already
		// written for liba.so is removed, leaving only the blocking file.
		write(new File(symbols, "libb.so"), "in the way");
		assertFalse(CrashCollector.createSymbolFiles(data + "/libs", symbols.getPath()));
		try (java.util.stream.Stream<java.nio.file.Path> left = Files.walk(symbols.toPath())) {
			assertEquals(List.of(new File(symbols, "libb.so").toPath()), left.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList()));
		}
		// A missing library folder also fails.
		assertFalse(CrashCollector.createSymbolFiles(data + "/none", symbols.getPath()));
	}

	@Test
	public void attachingADirectoryIsAllOrNothing() throws Exception {
		write(new File(data, "a.dmp"), "dump");
		new File(data, "b.dmp").mkdirs();
		Files.createSymbolicLink(new File(data, "b.dmp/gone").toPath(), new File(data, "nowhere").toPath());
		CrashCollector.CrashReport report = new CrashCollector.CrashReport("to@mail.example", "subject");
		// Attaching a missing path fails, an existing file succeeds.
		assertTrue(report.attach(data + "/game.log") == false && report.attach(new File(data, "a.dmp")));
		// b.dmp is a folder holding a link to nothing, so attaching by suffix fails and, as the
		// files list shows, adds nothing at all.
		assertFalse(report.attach(data, ".dmp"));
		java.lang.reflect.Field files = CrashCollector.CrashReport.class.getDeclaredField("files");
		files.setAccessible(true);
		assertEquals(List.of(new File(data, "a.dmp")), files.get(report));
		// A folder that does not exist counts as success with nothing to attach.
		assertTrue(report.attach(data + "/nowhere", ".dmp"));
	}
}
