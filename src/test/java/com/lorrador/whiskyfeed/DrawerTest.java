/*
 * Checks MainActivity's navigation drawer: each entry must show its fragment and title, the App
 * Tour entry must start AppTourActivity over News, and the last entry chosen must reopen at the
 * next start. It also covers the back button with the exit dialog and an open drawer, and the
 * quiet refetch of week-old data. TITLES and SCREENS are parallel arrays indexed by drawer
 * position and read through assertScreen.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.lorrador.whiskyfeed.model.Model;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DrawerTest extends AppTestBase {
	/**
	 * Index i is drawer position i; the order must stay aligned with SCREENS.
	 */
	private static final String[] TITLES = { "News", "Whisky Shelf", "My Account", "App Tour", "FAQs", "The Balvenie", "Our Range", "Legals" };
	private static final Class<?>[] SCREENS = { NewsFragment.class, WhiskyShelfFragment.class, MyAccountLoggedOutFragment.class,
			AppTourFragment.class, FAQFragment.class, LorraDorFragment.class, OurRangeFragment.class, LegalsFragment.class };

	@Test
	public void eachEntryOpensItsScreenAndTheLastIsReopenedAtTheNextStart() {
		MainActivity main = startMain();
		// Drains the tour start left by startMain, so later getNextStartedActivity calls see only
		// what the drawer starts.
		shadowOf(main).getNextStartedActivity(); // the tour after the age gate
		// Starts at 1 because position 0, News, is already showing.
		for (int position = 1; position < TITLES.length; position++) {
			tapDrawerItem(main, position);
			if (position == 3) {
				// The App Tour entry opens the tour page over News.
				assertEquals(AppTourActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
				assertScreen(main, 0);
				continue;
			}
			assertScreen(main, position);
		}
		// 7 is Legals, the last entry tapped, saved as the tab to reopen.
		assertEquals(7, prefs().getInt("last_tab", -1));

		main.finish();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the restarted activity show the screen saved under last_tab.
		shadowOf(Looper.getMainLooper()).idle();
		assertScreen(restarted, 7);
		tapDrawerItem(restarted, 0);
		assertScreen(restarted, 0);
	}

	@Test
	public void backAsksBeforeLeavingAndClosesAnOpenDrawerFirst() {
		MainActivity main = startMain();
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit Whisky Feed?", shadowOf(ask).getMessage().toString());
		// The negative button dismisses the question and keeps the app open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // News closes the drawer 100 ms after showing
		DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// openDrawer slides the drawer, and settle steps that slide along.
		drawers.openDrawer(Gravity.LEFT);
		settle(drawers, true);
		main.onBackPressed();
		settle(drawers, false);
		assertFalse(main.isFinishing());
		// Getting the same dialog back shows no new question was made.
		assertSame("no question while a drawer is open", ask, ShadowAlertDialog.getLatestAlertDialog());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** Countries and sources older than a week are fetched again, behind the current screen. */
	@Test
	public void weekOldDataIsRefetchedWithoutTheSplash() {
		MainActivity first = startMain();
		tapDrawerItem(first, 4);
		// Emptying the country table lets the count below prove that the rows were fetched again.
		model().emptyTable(first, Model.TABLE_COUNTRY, null, null);
		// A week in milliseconds plus one minute, so the last fetch time lies just past the
		// one-week mark.
		long weekOld = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 - 60000;
		prefs().edit().putLong("last_initial_data_fetch", weekOld).commit();
		first.finish();
		// Forgetting the dialogs shown so far lets assertNull below show that the restart opened
		// none.
		ShadowDialog.reset();

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the refetch", () -> prefs().getLong("last_initial_data_fetch", 0) > weekOld);
		assertEquals(7, model().countRowsInTable(next, Model.TABLE_COUNTRY));
		// Screen 4, FAQs, saved before the restart, stays in place while the refetch runs behind
		// it.
		assertScreen(next, 4);
		assertTrue(next.getSupportActionBar().isShowing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static void assertScreen(MainActivity main, int position) {
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertSame(TITLES[position], SCREENS[position], shown.getClass());
		assertEquals(TITLES[position], main.getSupportActionBar().getTitle().toString());
	}

	/** Lets the drawer slide until it is open or closed (nothing draws under Robolectric). */
	private static void settle(DrawerLayout drawers, boolean open) {
		// Each round moves the clock 16 ms and calls computeScroll to step the slide; after 100
		// rounds the assertion reports a drawer that never settled.
		for (int i = 0; i < 100 && drawers.isDrawerOpen(Gravity.LEFT) != open; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawers.computeScroll();
		}
		assertEquals(open, drawers.isDrawerOpen(Gravity.LEFT));
	}
}
