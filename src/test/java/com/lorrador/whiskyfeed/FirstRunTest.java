/*
 * Checks MainActivity's first start. With the server up, the first-run fetch stores countries and
 * news sources, sets the done flag and requests the age gate. With the server stopped, the splash
 * and progress dialog give way to an error toast and the activity finishes.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFCountry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FirstRunTest extends AppTestBase {

	@Test
	public void firstRunStoresCountriesAndSourcesThenOpensTheAgeGate() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor("the age gate", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(AgeVerificationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// 7 countries and 4 sources are the counts the server's data gives.
		assertEquals(7, model().countRowsInTable(activity, Model.TABLE_COUNTRY));
		assertEquals(4, model().getAllNewsSources(true).size());
		WFCountry gb = model().getCountry("GB");
		assertEquals("UNITED KINGDOM", gb.name);
		// The stored local FQDN is this test server's host and port, so the country came from it.
		assertEquals("127.0.0.1:" + port(), gb.localFqdn);
		assertTrue(prefs().getBoolean("alreadyPerformedInitialDataFetch", false));
	}

	@Test
	public void serverDownShowsTheSplashThenTheErrorToastAndCloses() {
		server.stop();
		// Cleared so stopServer doesn't stop the server a second time.
		server = null;
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor("the app to close", activity::isFinishing);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading app data...", shadowOf(progress).getMessage());
		// The progress dialog was shown and has since been dismissed.
		assertFalse(progress.isShowing());
		assertEquals("Sorry, there was an error downloading required data. Please try again", ShadowToast.getTextOfLatestToast());
	}
}
