/*
 * Shared setup for the app's Robolectric tests. Before each test it fixes a base URL port once per
 * JVM and starts an ApiServer on it, clears the Model and WFHttpClient singletons, and gives the
 * HTTP client a thread pool that keeps its requests reachable. It also sets a package signature
 * and resets the image loader, and after each test it stops the server. The helpers reach the
 * app's context, preferences and Model, walk through the first start and the age gate, log in, tap
 * the drawer and wait on the main looper, which runs only when a test idles it.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.model.Model;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh stand-in API server on this machine. The app reads its base URL
 * once, so the port is chosen once per JVM and every test's server listens on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final String BASE_URL_PROPERTY = "whiskyfeed.baseUrl";

	/** The account in the stand-in server's seed data. */
	protected static final String EMAIL = "test@example.com";
	protected static final String PASSWORD = "secret1";

	/**
	 * Replaced in every test; a test may stop it and set it to null, which stopServer allows for.
	 */
	protected ApiServer server;

	@Before
	public void startServerAndResetApp() throws IOException {
		if (System.getProperty(BASE_URL_PROPERTY) == null) {
			// Binding port 0 has the system pick a free port, which is read before the socket
			// closes so ApiServer can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
			}
		}
		server = ApiServer.start(port());
		// The app keeps these singletons for the life of its process; each test is a new process.
		ReflectionHelpers.setStaticField(Model.class, "mInstance", null);
		ReflectionHelpers.setStaticField(WFHttpClient.class, "mInstance", null);
		// android-async-http hands each response to the main looper through a weak reference to its
		// handler, and here the looper runs only when a test idles it, so a garbage collection could drop
		// a response unseen. Each request holds its handler: keeping the test's requests keeps them.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			// Holds every submitted request for the life of the pool, so their response handlers
			// stay reachable.
			private final List<Runnable> requests = Collections.synchronizedList(new ArrayList<Runnable>());

			@Override
			public Future<?> submit(Runnable request) {
				requests.add(request);
				return super.submit(request);
			}
		};
		// Idle threads end after one second, so the pools left by earlier tests don't keep threads
		// alive.
		pool.allowCoreThreadTimeOut(true);
		// Swapping the pool of the static client makes every request the app sends in this test go
		// through the keeping pool.
		ReflectionHelpers.<AsyncHttpClient>getStaticField(WFHttpClient.class, "mClient").setThreadPool(pool);
		// An installed app is always signed; the age gate reads the signature in debug builds.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		// Destroying an initialised loader means it is set up again from scratch in the new test.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	@After
	public void stopServer() {
		// Null when the test has already stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	protected static int port() {
		String url = System.getProperty(BASE_URL_PROPERTY);
		return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1, url.length() - 1));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return context().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
	}

	protected static Model model() {
		return Model.getInstance(context());
	}

	/**
	 * A fresh install's start: the first-run fetch from the server, then the age gate, passed as
	 * AgeVerificationActivity passes it, which opens the app tour over News.
	 */
	protected static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the age gate", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent ageGate = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Writes the preferences a passed gate would leave, then delivers RESULT_OK to
		// MainActivity as the gate would.
		prefs().edit().putBoolean("age_validation_passed", true).putString("lda_saved_countryiso", "GB").commit();
		shadowOf(activity).receiveResult(ageGate, Activity.RESULT_OK, null);
		// Idling lets MainActivity act on the result, showing News and starting the tour.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Logs the seed account in through LoginActivity; before startMain, MainActivity starts logged in. */
	protected static void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
		login.findViewById(R.id.buttonLoginGo).performClick();
		// LoginActivity finishing is taken as the sign that the server accepted the login.
		waitFor("the login", login::isFinishing);
	}

	/** Taps a navigation drawer entry, as BalvenieDrawerItemClickListener receives it. */
	protected static void tapDrawerItem(MainActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The position serves as the row id as well.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Runs the main looper, letting its clock move on, until the condition holds or 60 s pass: the
	 * first use of a class in a test JVM is slow on a loaded machine.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			// The condition is checked before every round, so one that already holds skips the
			// loop and only the final idle runs.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("Timed out waiting for " + what);
				}
				// idleFor moves the looper clock on 50 ms so delayed posts run, and the short real
				// sleep gives the HTTP threads time to answer.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		// A final idle runs anything posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the view shows one of the stand-in's images, which are 8 x 8 PNGs (placeholders are wider). */
	protected static void waitForServerImage(String what, ImageView image) {
		// A width of 8 tells a server image apart from the wider placeholders.
		waitFor(what, () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
	}
}
