/*
 * Exercises ExpressionDetailActivity against the server's seed data. openExpression opens the
 * shelf's All tab through WishlistTest, waits for the row of a given expression id, taps it and
 * builds the detail activity from the intent the tap starts. The tests check the shown fields,
 * image and reviews, then add and remove the wishlist entry through the options menu and note
 * dialog, comparing the Model's favourite flag, the menu icon and the server's wishlist. A
 * logged-out user goes through LoggedOutActivity and LoginActivity first, with each result handed
 * back by hand. The static helpers have package access so other tests can use them.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrador.whiskyfeed.model.WFExpressionFilterResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class ExpressionDetailTest extends AppTestBase {

	/**
	 * Taps the All tab's row of the expression and runs the ExpressionDetailActivity it starts. The
	 * tests avoid expression 1: the shelf's first paging sometimes loses that first row.
	 */
	static ExpressionDetailActivity openExpression(MainActivity main, int expressionId) {
		ListView lv = WishlistTest.openShelfTab(main, R.id.radio0);
		// Rows arrive from the server asynchronously, so the looper is run until the id shows up.
		waitFor("the expression's row", () -> position(lv, expressionId) >= 0);
		// Looked up again because waitFor gives back no value.
		int position = position(lv, expressionId);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The row's intent must carry the expression id under "expression".
		assertEquals(expressionId, intent.getIntExtra("expression", -1));
		return Robolectric.buildActivity(ExpressionDetailActivity.class, intent).setup().get();
	}

	private static int position(ListView lv, int expressionId) {
		// Returns the index of the first row with the id, or -1 when no row has it.
		for (int i = 0; i < WishlistTest.rows(lv).getCount(); i++) {
			if (((WFExpressionFilterResult) WishlistTest.rows(lv).getItem(i)).expression.id == expressionId) {
				return i;
			}
		}
		return -1;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The note dialog's view, as the wishlist action or an edit button opened it. */
	static View notesDialog(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets a pending fragment transaction finish, so the dialog fragment tagged
		// "fragment_edit" can be found.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit")).getView();
	}

	private static int favouriteIcon(ExpressionDetailActivity detail) {
		// A fresh RoboMenu filled by onCreateOptionsMenu shows which icon the activity would give
		// the action at this moment.
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		// The drawable resource id the icon was made from, compared with icon_save_off and
		// icon_save_on.
		return shadowOf(menu.findItem(R.id.action_favourite).getIcon()).getCreatedFromResId();
	}

	@Test
	public void expressionAndReviewsShownAndWishlistAddedAndRemoved() {
		logIn();
		ExpressionDetailActivity detail = openExpression(startMain(), 3);
		View root = detail.findViewById(android.R.id.content);
		assertEquals("GLEN ARDOCH", text(root, R.id.textViewDistillery));
		assertEquals("Glen Ardoch 17", text(root, R.id.textViewRange));
		assertEquals("Oloroso Sherry", text(root, R.id.textViewName));
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.ratingBar1)).getRating(), 0);
		assertEquals("Oloroso Sherry, aged 17 years. Notes of sea salt and smoke, with a dry finish.", text(root, R.id.textViewBody));
		// Waits until the large image is the 8 x 8 server image rather than a placeholder.
		waitForServerImage("the large image", (ImageView) detail.findViewById(R.id.imageView1));

		ListView reviews = (ListView) detail.findViewById(R.id.listView1);
		waitFor("the reviews", () -> reviews.getAdapter().getCount() == 2);
		assertEquals("Morag K.", text(reviews.getAdapter().getView(0, null, reviews), R.id.textViewName));
		assertEquals("Hiroshi T.", text(reviews.getAdapter().getView(1, null, reviews), R.id.textViewName));

		assertEquals(R.drawable.icon_save_off, favouriteIcon(detail));
		shadowOf(detail).clickMenuItem(R.id.action_favourite);
		View dialog = notesDialog(detail);
		// Add stays disabled while the note is empty.
		assertFalse(dialog.findViewById(R.id.buttonAdd).isEnabled());
		((EditText) dialog.findViewById(R.id.editText1)).setText("Gift idea");
		dialog.findViewById(R.id.buttonAdd).performClick();
		assertEquals("Added to your wishlist", latestToast());
		assertTrue(model().getIsFavourite(3));
		assertEquals(R.drawable.icon_save_on, favouriteIcon(detail));
		// The server hears of the wish asynchronously, so its list is polled until the entry with
		// the note arrives.
		waitFor("the wish on the server", () -> server.wishlistOf(EMAIL).stream()
				.anyMatch(w -> w.get("expression_id").equals("3") && w.get("notes").equals("Gift idea")));

		shadowOf(detail).clickMenuItem(R.id.action_favourite);
		assertFalse(model().getIsFavourite(3));
		assertEquals(R.drawable.icon_save_off, favouriteIcon(detail));
		// Removing expression 3 leaves a single entry, expression 12, which this test never
		// touched.
		waitFor("the removal on the server", () -> server.wishlistOf(EMAIL).size() == 1);
		assertEquals("12", server.wishlistOf(EMAIL).get(0).get("expression_id"));
	}

	@Test
	public void loggedOutWishlistActionAsksForALoginThenForTheNote() {
		ExpressionDetailActivity detail = openExpression(startMain(), 7);
		shadowOf(detail).clickMenuItem(R.id.action_favourite);
		// When logged out, the favourite action starts LoggedOutActivity for a result instead of
		// opening the note dialog.
		Intent loggedOutIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(LoggedOutActivity.class.getName(), loggedOutIntent.getComponent().getClassName());
		LoggedOutActivity loggedOut = Robolectric.buildActivity(LoggedOutActivity.class, loggedOutIntent).setup().get();
		loggedOut.findViewById(R.id.buttonLogin).performClick();
		Intent loginIntent = shadowOf(loggedOut).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
		login.findViewById(R.id.buttonLoginGo).performClick();
		waitFor("the login", login::isFinishing);
		// Login's result goes to LoggedOutActivity, which then finishes; its own result then goes
		// to the detail activity, which opens the note dialog.
		shadowOf(loggedOut).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertTrue(loggedOut.isFinishing());
		shadowOf(detail).receiveResult(loggedOutIntent, shadowOf(loggedOut).getResultCode(), null);

		// Skip adds the wish with an empty note.
		notesDialog(detail).findViewById(R.id.buttonSkip).performClick();
		assertTrue(model().getIsFavourite(7));
		waitFor("the wish on the server", () -> server.wishlistOf(EMAIL).stream()
				.anyMatch(w -> w.get("expression_id").equals("7") && w.get("notes").isEmpty()));
	}
}
