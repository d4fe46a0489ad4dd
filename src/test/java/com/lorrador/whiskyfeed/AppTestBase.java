package com.lorrador.whiskyfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;

import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.model.Model;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh stand-in API server on this machine. The app reads its base URL
 * once, so the port is chosen once per JVM and every test's server listens on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final String BASE_URL_PROPERTY = "whiskyfeed.baseUrl";

	protected ApiServer server;

	@Before
	public void startServerAndResetApp() throws IOException {
		if (System.getProperty(BASE_URL_PROPERTY) == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
			}
		}
		server = ApiServer.start(port());
		// The app keeps these singletons for the life of its process; each test is a new process.
		ReflectionHelpers.setStaticField(Model.class, "mInstance", null);
		ReflectionHelpers.setStaticField(WFHttpClient.class, "mInstance", null);
		// An installed app is always signed; the age gate reads the signature in debug builds.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	@After
	public void stopServer() {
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

	/** Runs the main looper, letting its clock move on, until the condition holds or 20 s pass. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("Timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
