/*
 * Drives the age gate as a user would under Robolectric. Each test starts a fresh MainActivity
 * through openAgeGate, which waits for the first-run fetch to request AgeVerificationActivity and
 * keeps that request so later gates can be built from it and results returned against it. The
 * helpers fill the day, month and year fields with the focus set, pick a country through
 * CountrySelectActivity and hand its result back, then tap Enter and return whatever activity the
 * gate started. The checks cover when Enter is enabled, the saved preferences, the cancel path
 * that closes MainActivity, and the exact birthday boundary at 18 and 21.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.model.WFCountry;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AgeGateTest extends AppTestBase {
	/**
	 * Set by openAgeGate; the US test feeds the gate's cancelled result back to it to see it
	 * finish.
	 */
	private MainActivity main;
	/**
	 * The intent MainActivity used to start the gate, kept so newGate can rebuild the gate and
	 * tests can deliver results against it.
	 */
	private Intent ageGateRequest;

	@Test
	public void eighteenOutsideTheUsPassesOnceDateAndCountryAreComplete() {
		AgeVerificationActivity gate = openAgeGate();
		Button enter = (Button) gate.findViewById(R.id.buttonLogin);
		Calendar dob = yearsAgo(18, 0);
		typeDate(gate, dob);
		// A complete date alone leaves Enter disabled until a country is chosen.
		assertFalse("no country yet", enter.isEnabled());
		chooseCountry(gate, "IE");
		assertEquals("Ireland", ((Button) gate.findViewById(R.id.buttonCountrySelect)).getText().toString());
		assertTrue(enter.isEnabled());
		// A three-digit year makes the date incomplete again, so Enter is disabled.
		type(gate, R.id.editTextDobYear, "200");
		assertFalse("a three-digit year", enter.isEnabled());
		// Clearing the day before restoring the year shows that a complete year alone doesn't
		// re-enable Enter.
		type(gate, R.id.editTextDobDay, "");
		type(gate, R.id.editTextDobYear, "" + dob.get(Calendar.YEAR));
		assertFalse("no day", enter.isEnabled());
		// Retyping the whole date restores the valid state before the tap.
		typeDate(gate, dob);

		enter.performClick();

		assertTrue(gate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
		assertTrue(prefs().getBoolean("age_validation_passed", false));
		assertEquals("IE", prefs().getString("lda_saved_countryiso", null));
		// The saved birth date begins with the date in yyyy-MM-dd form followed by T, e.g.
		// "2006-03-09T" for the 9th of March 2006; what follows the T isn't checked.
		assertTrue(prefs().getString("lda_saved_dob", "").startsWith(
				String.format("%04d-%02d-%02dT", dob.get(Calendar.YEAR), dob.get(Calendar.MONTH) + 1, dob.get(Calendar.DAY_OF_MONTH))));
	}

	@Test
	public void twentyInTheUsOpensTheCenturyCouncilPageAndTheAppCloses() {
		AgeVerificationActivity gate = openAgeGate();
		// At 20 the US limit of 21 isn't met, so the gate starts a WebViewActivity with the page
		// in the "url" extra instead of returning RESULT_OK.
		Intent next = submit(gate, yearsAgo(20, 0), "US");

		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://www.centurycouncil.org/", next.getStringExtra("url"));
		assertTrue(gate.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
		assertFalse(prefs().getBoolean("age_validation_passed", false));
		// MainActivity receiving the cancelled gate result is what makes it finish.
		shadowOf(main).receiveResult(ageGateRequest, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void underAgeElsewhereShowsTheToastAndStays() {
		AgeVerificationActivity gate = openAgeGate();
		Intent next = submit(gate, yearsAgo(17, 0), "FR");

		// Under age outside the US starts no activity: the gate stays open and only shows the
		// toast.
		assertEquals(null, next);
		assertEquals("You are not over the legal drinking age in your country.", latestToast());
		assertFalse(gate.isFinishing());
		assertFalse(prefs().getBoolean("age_validation_passed", false));
	}

	@Test
	public void passingTheGateOpensTheTourOverNewsAndItsButtonClosesIt() {
		AgeVerificationActivity gate = openAgeGate();
		submit(gate, yearsAgo(30, 0), "GB");
		// The gate's result has to be passed to MainActivity by hand; idling the looper then lets
		// it show News and start the tour.
		shadowOf(main).receiveResult(ageGateRequest, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		Intent tour = shadowOf(main).getNextStartedActivity();
		assertEquals(AppTourActivity.class.getName(), tour.getComponent().getClassName());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
		assertEquals("News", main.getSupportActionBar().getTitle().toString());
		AppTourActivity tourActivity = Robolectric.buildActivity(AppTourActivity.class, tour).setup().get();
		tourActivity.findViewById(R.id.buttonDone).performClick();
		assertTrue(tourActivity.isFinishing());
	}

	/** The age limit is reached on the birthday itself: 18, or 21 in the US. */
	@Test
	public void ageLimitIsReachedOnTheBirthday() {
		// Called for its side effects only: it sets main and ageGateRequest, which newGate needs;
		// the gate it returns is not used.
		openAgeGate();
		// A null return means no page was started, so a birthday exactly 18 years ago passes.
		assertEquals(null, submit(newGate(), yearsAgo(18, 0), "GB"));
		assertTrue(prefs().getBoolean("age_validation_passed", false));
		assertEquals(null, submit(newGate(), yearsAgo(21, 0), "US"));
		assertEquals("US", prefs().getString("lda_saved_countryiso", null));

		// Clearing the preferences removes the earlier passes so age_validation_passed can show
		// that the cases below fail.
		prefs().edit().clear().commit();
		AgeVerificationActivity gate = newGate();
		// yearsAgo(18, 1) is one day short of the 18th birthday, so this case fails.
		Intent next = submit(gate, yearsAgo(18, 1), "GB");
		assertEquals("http://www.drinkaware.co.uk/", next.getStringExtra("url"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
		assertEquals("http://www.centurycouncil.org/", submit(newGate(), yearsAgo(21, 1), "US").getStringExtra("url"));
		assertFalse(prefs().getBoolean("age_validation_passed", false));
	}

	/** A fresh install's MainActivity: the first-run fetch stores the countries, then the gate opens. */
	private AgeVerificationActivity openAgeGate() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The gate opens only after the first-run fetch from the server finishes, so the looper is
		// run until the request appears.
		waitFor("the age gate", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ageGateRequest = shadowOf(main).getNextStartedActivity();
		assertEquals(AgeVerificationActivity.class.getName(), ageGateRequest.getComponent().getClassName());
		return newGate();
	}

	private AgeVerificationActivity newGate() {
		// Each call builds a new gate activity from the same request; gates share nothing but the
		// preferences.
		return Robolectric.buildActivity(AgeVerificationActivity.class, ageGateRequest).setup().get();
	}

	/** Today's date, the given years back, plus the given days (the birthday still to come). */
	private static Calendar yearsAgo(int years, int daysLater) {
		Calendar dob = Calendar.getInstance();
		// The days are added before the years are taken off, so daysLater 1 gives tomorrow's day
		// and month, years back: a birthday one day still to come.
		dob.add(Calendar.DAY_OF_MONTH, daysLater);
		dob.add(Calendar.YEAR, -years);
		return dob;
	}

	private static void typeDate(AgeVerificationActivity gate, Calendar dob) {
		// Day and month are zero-padded to two digits; Calendar months count from 0, hence the +1.
		type(gate, R.id.editTextDobDay, String.format("%02d", dob.get(Calendar.DAY_OF_MONTH)));
		type(gate, R.id.editTextDobMonth, String.format("%02d", dob.get(Calendar.MONTH) + 1));
		type(gate, R.id.editTextDobYear, "" + dob.get(Calendar.YEAR));
	}

	/**
	 * Types into a field as a user does: the field has the focus. (Robolectric's getCurrentFocus
	 * answers only what setCurrentFocus gave it.)
	 */
	private static void type(AgeVerificationActivity gate, int field, String text) {
		EditText editText = (EditText) gate.findViewById(field);
		editText.requestFocus();
		shadowOf(gate).setCurrentFocus(editText);
		editText.setText(text);
	}

	/** Picks the country in CountrySelectActivity, as the gate's country button opens it. */
	private static void chooseCountry(AgeVerificationActivity gate, String code) {
		gate.findViewById(R.id.buttonCountrySelect).performClick();
		// The country button must have started CountrySelectActivity; its request is reused both
		// to build that activity and to deliver its result back.
		Intent request = shadowOf(gate).getNextStartedActivity();
		assertEquals(CountrySelectActivity.class.getName(), request.getComponent().getClassName());
		CountrySelectActivity select = Robolectric.buildActivity(CountrySelectActivity.class, request).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		// Every row whose code matches is clicked; if none matches, nothing is clicked and the
		// isFinishing check below fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((WFCountry) list.getAdapter().getItem(i)).countryCode.equals(code)) {
				// The position serves as the row id as well.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ShadowActivity shadowSelect = shadowOf(select);
		assertTrue(select.isFinishing());
		// Passing the select activity's result code and intent back to the gate is what sets its
		// country.
		shadowOf(gate).receiveResult(request, shadowSelect.getResultCode(), shadowSelect.getResultIntent());
	}

	/** Enters the date and country, taps Enter; returns the activity it started, if any. */
	private static Intent submit(AgeVerificationActivity gate, Calendar dob, String code) {
		typeDate(gate, dob);
		chooseCountry(gate, code);
		gate.findViewById(R.id.buttonLogin).performClick();
		// Idling runs whatever the tap posted before the started activity is read; null comes back
		// when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(gate).getNextStartedActivity();
	}
}
