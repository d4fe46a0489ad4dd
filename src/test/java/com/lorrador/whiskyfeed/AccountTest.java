package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.listactivities.TitleSelectActivity;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFUserAccount;
import com.lorrador.whiskyfeed.widgets.BalvenieSpinnerSourceItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void logInFromMyAccount_aWrongPasswordStoresNothing() {
		MainActivity main = openMyAccount();
		LoginActivity login = open(main, R.id.buttonLogin, LoginActivity.class);
		type(login, R.id.editTextEmail, EMAIL);
		type(login, R.id.editTextPassword, "not-my-password");
		assertEquals("Auth error: please check username and password", toastAfterClick(login, R.id.buttonLoginGo));
		assertFalse(model().isLoggedIn(context()));

		type(login, R.id.editTextPassword, PASSWORD);
		click(login, R.id.buttonLoginGo);
		waitFor("the login", login::isFinishing);
		handBack(main, login);
		assertShowsAccount(main, "Test User", EMAIL);
	}

	@Test
	public void forgottenPasswordNeedsAKnownEmail() {
		LoginActivity login = open(openMyAccount(), R.id.buttonLogin, LoginActivity.class);
		click(login, R.id.textViewForgotPassword);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();

		assertEquals("Email address must be provided", toastAfterClick(forgot, R.id.buttonLoginGo));
		type(forgot, R.id.editTextEmail, "nobody@example.com");
		assertEquals("No account with that email address", toastAfterClick(forgot, R.id.buttonLoginGo));
		assertFalse(forgot.isFinishing());
		type(forgot, R.id.editTextEmail, EMAIL);
		assertEquals("Please check your email for instructions to reset your password", toastAfterClick(forgot, R.id.buttonLoginGo));
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void createAccountInTwoStepsLogsTheNewUserIn() {
		MainActivity main = openMyAccount();
		CreateAccountActivity step1 = open(main, R.id.buttonCreateAccount, CreateAccountActivity.class);
		pick(step1, R.id.buttonTitle, TitleSelectActivity.class, "Dr");
		pick(step1, R.id.buttonCountrySelect, CountrySelectActivity.class, "Japan");
		type(step1, R.id.editTextFirstName, "Ada");
		type(step1, R.id.editTextLastName, "Lovelace");
		type(step1, R.id.editTextDobDay, "07");
		type(step1, R.id.editTextDobMonth, "03");
		type(step1, R.id.editTextDobYear, "1980");
		CreateAccountActivity2 step2 = open(step1, R.id.buttonLoginGo, CreateAccountActivity2.class);
		fillStep2(step2, "ada@example.com", "engine1", "engine1");
		click(step2, R.id.buttonLogin);
		waitFor("the new account", step2::isFinishing);
		handBack(step1, step2);
		assertTrue(step1.isFinishing());
		handBack(main, step1);

		assertShowsAccount(main, "Ada Lovelace", "ada@example.com");
		assertEquals("engine1", server.passwordOf("ada@example.com"));
		WFUserAccount user = model().getLoggedInUser();
		assertEquals("Dr", user.title);
		assertEquals("JP", user.country);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("1980-03-07", day.format(user.dob));

		// The new account has rated nothing yet.
		WhiskyShelfTest.openShelf(main).findViewById(R.id.radio1).performClick();
		waitFor("the rated whiskies", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView1).getVisibility());
	}

	@Test
	public void createAccountRefusesEachMissingDetail_andShowsTheServersRefusal() {
		CreateAccountActivity step1 = open(openMyAccount(), R.id.buttonCreateAccount, CreateAccountActivity.class);
		assertEquals("Please enter your title", toastAfterClick(step1, R.id.buttonLoginGo));
		pick(step1, R.id.buttonTitle, TitleSelectActivity.class, "Mr");
		// Leaving the country picker without a choice drops the country the age gate gave.
		pick(step1, R.id.buttonCountrySelect, CountrySelectActivity.class, null);
		assertEquals("You must select a country", toastAfterClick(step1, R.id.buttonLoginGo));
		pick(step1, R.id.buttonCountrySelect, CountrySelectActivity.class, "United Kingdom");
		assertEquals("First name must be entered", toastAfterClick(step1, R.id.buttonLoginGo));
		type(step1, R.id.editTextFirstName, "Ada");
		assertEquals("Last name must be entered", toastAfterClick(step1, R.id.buttonLoginGo));
		assertNotEquals(CreateAccountActivity2.class.getName(), lastStartedForResult(step1));

		type(step1, R.id.editTextLastName, "Lovelace");
		CreateAccountActivity2 step2 = open(step1, R.id.buttonLoginGo, CreateAccountActivity2.class);
		assertEquals("You must read and accept our Terms & Conditions before proceeding", toastAfterClick(step2, R.id.buttonLogin));
		fillStep2(step2, "", "abcde", "abcdef");
		assertEquals("Email address must be entered", toastAfterClick(step2, R.id.buttonLogin));
		type(step2, R.id.editTextEmail, EMAIL);
		assertEquals("Passwords do not match!", toastAfterClick(step2, R.id.buttonLogin));
		type(step2, R.id.editTextPassword2, "abcde");
		assertEquals("New password must be at least 6 characters long", toastAfterClick(step2, R.id.buttonLogin));
		type(step2, R.id.editTextPassword, "abcdef");
		type(step2, R.id.editTextPassword2, "abcdef");
		assertEquals("That email address is already registered", toastAfterClick(step2, R.id.buttonLogin));
		assertFalse(step2.isFinishing());
		assertFalse(model().isLoggedIn(context()));
		assertEquals(PASSWORD, server.passwordOf(EMAIL));
	}

	@Test
	public void myAccountChangesThePassword_andLogsOut() throws Exception {
		logIn();
		MainActivity main = startMain();
		tapDrawerItem(main, 2);
		assertShowsAccount(main, "Test User", EMAIL);

		click(main, R.id.buttonChangePassword);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PasswordChangeActivity.class.getName(), intent.getComponent().getClassName());
		PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();
		fillPasswordChange(change, "not-my-password", "newsecret");
		assertEquals("error: incorrect password", toastAfterClick(change, R.id.buttonLoginGo));
		assertEquals(PASSWORD, server.passwordOf(EMAIL));
		type(change, R.id.editTextOldPassword, PASSWORD);
		assertEquals("Password changed", toastAfterClick(change, R.id.buttonLoginGo));
		assertTrue(change.isFinishing());
		assertEquals("newsecret", server.passwordOf(EMAIL));

		model().getWritableDatabase().execSQL("insert into my_shelf_item (id, created_at, review_id, expression_id) values (2, 0, 2, 1)");
		model().getWritableDatabase().execSQL("insert into whisky_favourite (id, comment, created_at, expression_id) values (1, 'Try at the bar', 0, 12)");
		String session = null;
		for (Cookie cookie : new PersistentCookieStore(context()).getCookies()) {
			session = cookie.getName() + "=" + cookie.getValue();
		}
		assertEquals(200, statusWithCookie("account/wishlist.json", session));
		shadowOf(main).clickMenuItem(R.id.action_logout);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(accountFragment(main) instanceof MyAccountLoggedOutFragment);
		for (String table : new String[] { Model.TABLE_USER_ACCOUNT, Model.TABLE_MY_SHELF_ITEM, Model.TABLE_WHISKY_FAVOURITE }) {
			assertEquals(table, 0, model().countRowsInTable(context(), table));
		}
		final String oldSession = session;
		waitFor("the server to end the session", () -> statusWithCookie("account/wishlist.json", oldSession) == 403);
	}

	@Test
	public void aPasswordChangeAnsweredWith403LogsOut() {
		logIn();
		// The server no longer knows this app's session.
		WFHttpClient.getInstance(context()).clearCookies();
		PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
		fillPasswordChange(change, PASSWORD, "newsecret");
		assertEquals("Auth error: you have been logged out. Please log in again.", toastAfterClick(change, R.id.buttonLoginGo));
		assertFalse(model().isLoggedIn(context()));
	}

	private static MainActivity openMyAccount() {
		MainActivity main = startMain();
		tapDrawerItem(main, 2);
		assertTrue(accountFragment(main) instanceof MyAccountLoggedOutFragment);
		return main;
	}

	private static Fragment accountFragment(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static void assertShowsAccount(MainActivity main, String name, String email) {
		assertTrue(accountFragment(main) instanceof MyAccountLoggedInFragment);
		assertEquals(name, ((TextView) main.findViewById(R.id.textViewUserName)).getText().toString());
		assertEquals(email, ((TextView) main.findViewById(R.id.textViewUserEmail)).getText().toString());
	}

	/** Taps the view and runs, as the system would, the activity that the tap started for a result. */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
		click(from, viewId);
		assertEquals(expected.getName(), lastStartedForResult(from));
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static String lastStartedForResult(Activity from) {
		IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		return next == null ? null : next.intent.getComponent().getClassName();
	}

	/** Hands the result the child finished with back to the caller that started it. */
	static void handBack(Activity caller, Activity child) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(child.getClass().getName(), request.getComponent().getClassName());
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a picker from the button and taps the row showing item; a null item leaves it unpicked. */
	private static void pick(Activity caller, int buttonId, Class<? extends Activity> picker, String item) {
		Activity list = open(caller, buttonId, picker);
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		for (int i = 0; item != null && i < rows.getCount(); i++) {
			if (item.equals(((BalvenieSpinnerSourceItem) rows.getItemAtPosition(i)).getTitle())) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		assertEquals(item != null, list.isFinishing());
		handBack(caller, list);
	}

	private static void fillStep2(CreateAccountActivity2 step2, String email, String password, String password2) {
		((CheckBox) step2.findViewById(R.id.checkBoxTCs)).setChecked(true);
		type(step2, R.id.editTextEmail, email);
		type(step2, R.id.editTextPassword, password);
		type(step2, R.id.editTextPassword2, password2);
	}

	private static void fillPasswordChange(PasswordChangeActivity change, String current, String newPassword) {
		type(change, R.id.editTextOldPassword, current);
		type(change, R.id.editTextPassword, newPassword);
		type(change, R.id.editTextPassword2, newPassword);
	}

	/** Types into the field as a user does: the tap gives it focus first. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// Robolectric's activity reports focus only through its shadow.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view and waits for the toast it leads to. */
	static String toastAfterClick(Activity activity, int id) {
		int shown = ShadowToast.shownToastCount();
		click(activity, id);
		waitFor("a toast", () -> ShadowToast.shownToastCount() > shown);
		return latestToast();
	}

	private static int statusWithCookie(String path, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/v1/" + path).openConnection();
		connection.setRequestProperty("Cookie", cookie);
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}
}
