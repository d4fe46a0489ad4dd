/*
 * Checks the review detail screen that opens from an expression's review list. The tests cover
 * what it shows for a review with flavours, a location and a photo, how it hides an empty
 * location, and how flagging goes when the server accepts or refuses. The last test checks that
 * the model updates a stored review in place. openReview waits for the wanted row to appear, taps
 * it and runs the ReviewDetailActivity that the tap starts.
 */
package com.lorrador.whiskyfeed;

import static com.lorrador.whiskyfeed.ExpressionDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFExpression;
import com.lorrador.whiskyfeed.model.WFReview;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ReviewDetailTest extends AppTestBase {

	/** Taps the expression screen's review row by this reviewer and runs the ReviewDetailActivity it starts. */
	private static ReviewDetailActivity openReview(ExpressionDetailActivity detail, String reviewer) {
		ListView reviews = (ListView) detail.findViewById(R.id.listView1);
		// The review list fills after the expression screen opens, so the row is polled for by
		// reviewer name.
		waitFor("the review row", () -> position(reviews, reviewer) >= 0);
		int position = position(reviews, reviewer);
		// The row view is built from the adapter and passed with the position as the id as well.
		reviews.performItemClick(reviews.getAdapter().getView(position, null, reviews), position, position);
		// The next started activity is taken as the review screen; its intent is used to run it
		// directly.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		return Robolectric.buildActivity(ReviewDetailActivity.class, intent).setup().get();
	}

	private static int position(ListView reviews, String reviewer) {
		for (int i = 0; i < reviews.getAdapter().getCount(); i++) {
			if (((WFReview) reviews.getAdapter().getItem(i)).username.equals(reviewer)) {
				return i;
			}
		}
		// -1 when no row has that reviewer yet, which keeps the waitFor in openReview polling.
		return -1;
	}

	@Test
	public void reviewShownWithFlavoursAndLocationThenFlagged() {
		// Expression 3 is the one whose reviews the test server lists.
		ReviewDetailActivity review = openReview(ExpressionDetailTest.openExpression(startMain(), 3), "Morag K.");
		View root = review.findViewById(android.R.id.content);
		assertEquals("Morag K.", text(root, R.id.textViewReviewer));
		assertEquals("A bit too sweet for me.", text(root, R.id.textViewReview));
		assertEquals(3f, ((RatingBar) review.findViewById(R.id.ratingBar1)).getRating(), 0);
		String[] shown = { text(root, R.id.textViewDelicate), text(root, R.id.textViewComplex), text(root, R.id.textViewDry),
				text(root, R.id.textViewSweet), text(root, R.id.textViewLight), text(root, R.id.textViewRich),
				text(root, R.id.textViewPeated), text(root, R.id.textViewUnpeated) };
		// Its flavours are 0.5, 0.75, 0.5 and 1.
		assertEquals("25% 75% 13% 88% 25% 75% 0% 100%", String.join(" ", shown));
		assertEquals("Aberdeen", text(root, R.id.textViewLocationName));
		assertEquals(View.VISIBLE, review.findViewById(R.id.imageViewLocation).getVisibility());
		// The photo is loaded from the server, so the test waits until the image view has it.
		waitForServerImage("the review's photo", (ImageView) review.findViewById(R.id.imageView1));

		review.findViewById(R.id.buttonFlag).performClick();
		// On success the screen closes itself.
		waitFor("the flag", review::isFinishing);
		// The server recorded a report for this review, id 4.
		assertTrue(server.isReported(4));
		assertEquals("Review flagged", latestToast());
	}

	@Test
	public void reviewWithoutLocationHidesItAndARefusedFlagKeepsTheScreen() {
		// A review the app stored but the server no longer has.
		WFReview gone = new WFReview();
		gone.id = 99;
		gone.createdAt = new Date();
		gone.descriptionText = "Gone";
		// An empty location name is what makes the screen hide its location line and icon below.
		gone.locationName = "";
		gone.username = "Gone Reviewer";
		gone.expression = new WFExpression();
		// Linking it to expression 3 puts the stored review in that expression's list next to the
		// server's reviews.
		gone.expression.id = 3;
		model().addOrUpdateReview(gone);
		ExpressionDetailActivity detail = ExpressionDetailTest.openExpression(startMain(), 3);

		ReviewDetailActivity review = openReview(detail, "Hiroshi T.");
		assertEquals("", text(review.findViewById(android.R.id.content), R.id.textViewLocationName));
		assertEquals(View.GONE, review.findViewById(R.id.imageViewLocation).getVisibility());

		review = openReview(detail, "Gone Reviewer");
		review.findViewById(R.id.buttonFlag).performClick();
		waitFor("the refusal", () -> latestToast() != null);
		// The server's refusal message for the unknown id is shown as the toast.
		assertTrue(latestToast().contains("No review with id 99"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A refused flag leaves the dialog closed and the screen open, and no report is recorded.
		assertFalse(review.isFinishing());
		assertFalse(server.isReported(99));
	}

	@Test
	public void aStoredReviewIsUpdatedInPlace() {
		WFReview review = new WFReview();
		review.id = 50;
		review.createdAt = new Date();
		review.descriptionText = "First";
		review.locationName = "";
		review.username = "Someone";
		model().addOrUpdateReview(review);
		review.descriptionText = "Second";
		model().addOrUpdateReview(review);
		// A second store with the same id 50 replaces the row instead of adding one, and the text
		// becomes the latest value.
		assertEquals(1, model().countRowsInTable(context(), Model.TABLE_REVIEW));
		assertEquals("Second", model().getReview(50).descriptionText);
	}
}
