package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the hosts' part for tests and the start example: the engine's calls into Java, the GL
 * host's renderer calls and window focus, and reading the engine stand-in's record.
 */
public final class Host {

	/**
	 * ENGINE_RECORD must name the file the engine writes its calls to. If it is unset, Paths.get
	 * gets null and the class fails to load.
	 */
	private static final Path RECORD = Paths.get(System.getenv("ENGINE_RECORD"));

	private Host() { }

	/** Native's state outlives each test in one JVM: back to its first state, record emptied. */
	public static void reset() throws Exception {
		set("state", 4);
		set("hasEglContext", false);
		set("hasFocus", false);
		set("queueAction", null);
		set("pendingAction", null);
		set("gameCallback", null);
		set("purchasingCallback", null);
		// Emptied last, so nothing recorded during the reset remains.
		clear();
	}

	public static void clear() throws Exception {
		// Truncates the file and keeps it in place for the engine to write to.
		Files.write(RECORD, new byte[0]);
	}

	private static void set(String name, Object value) throws Exception {
		// The name must match a static field of Native. The null target only works for static
		// fields.
		Field field = Native.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static String record() throws Exception {
		return new String(Files.readAllBytes(RECORD));
	}

	/** Waits until the engine has recorded a call that starts with the given text. */
	public static String await(String call) throws Exception {
		// Up to 500 tries, 10 ms apart: about 5 s before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String record = record();
			// The call must start a line, so "nativePause()" does not match inside a longer name.
			if (record.contains("\n" + call) || record.startsWith(call)) {
				return record;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + call + " in:\n" + record());
	}

	/** Lets queued engine calls run, then asserts that the call never came. */
	public static void assertNo(String call) throws Exception {
		// A fixed 200 ms wait: a call recorded later than that goes unnoticed.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(record(), !record().contains(call));
	}

	/** Makes one of the engine's calls into Java, as the engine does through JNI. */
	public static Object engine(String method, Object... args) throws Exception {
		// The first method with that name is used, so overloads are not told apart. The arguments
		// must fit its parameters after boxing.
		for (Method m : Native.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				Object result = m.invoke(null, args);
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static GLSurfaceView.Renderer renderer(GameActivity game) throws Exception {
		// GLSurfaceView keeps its renderer in the private mRenderer field.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (GLSurfaceView.Renderer) field.get(game.view);
	}

	/**
	 * Every GL call returns null, so a GL method with a primitive result would throw when unboxed.
	 */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/** Lets only http links be opened, as by a browser, so that other links find no app. */
	public static void onlyBrowser() {
		// With checkActivities on, starting an intent that no app takes throws
		// ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must list
		// it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	/** The intent with which the launcher starts the games list. */
	public static Intent listIntent() {
		return shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
	}

	/** Runs the main looper and background tasks until the condition holds. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The intent with which the launcher starts the game once the games list ends with OK. */
	public static Intent gameIntent() {
		ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		// An OK from the list makes the launcher start the game, whose intent is returned.
		launcher.receiveResult(launcher.getNextStartedActivity(), Activity.RESULT_OK, null);
		return launcher.getNextStartedActivity();
	}

	/** The game as the launcher starts it, with focus and a GL context, drawn once. */
	public static ActivityController<GameActivity> startGame() throws Exception {
		return startGame(gameIntent());
	}

	public static ActivityController<GameActivity> startGame(Intent intent) throws Exception {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		// Focus and a surface are given before awaiting the resume, because the engine resumes
		// only with both.
		game.windowFocusChanged(true);
		GLSurfaceView.Renderer renderer = renderer(game.get());
		renderer.onSurfaceCreated(GL, null);
		// as on the GL thread, the queued calls run before the next frame
		await("nativeResume()");
		// 800x480 is landscape, so the size is accepted and a frame is drawn.
		renderer.onSurfaceChanged(GL, 800, 480);
		renderer.onDrawFrame(GL);
		return game;
	}
}
