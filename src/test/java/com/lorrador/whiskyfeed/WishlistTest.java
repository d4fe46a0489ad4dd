/*
 * Tests the wishlist in two ways. The first is its tab on the Whisky Shelf for a logged-in
 * account, where a row shows its notes, opens its expression, edits the notes through the dialog
 * shared with ExpressionDetailTest and is removed after a confirm, with each change checked on the
 * stub server and in the Model. The second is the Model's own wishlist storage, called directly.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorrador.whiskyfeed.ExpressionDetailTest.notesDialog;
import static com.lorrador.whiskyfeed.ExpressionDetailTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFExpression;
import com.lorrador.whiskyfeed.model.WFWhiskyFavourite;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WishlistTest extends AppTestBase {

	/** The Whisky Shelf's list once the tab's radio button is tapped and its first rows arrived. */
	static ListView openShelfTab(MainActivity main, int radioId) {
		tapDrawerItem(main, 1);
		main.findViewById(radioId).performClick();
		ListView lv = (ListView) main.findViewById(R.id.listView1);
		// Waits only until some row is there; callers wait for the exact count they need.
		waitFor("the shelf rows", () -> rows(lv).getCount() > 0);
		return lv;
	}

	static ListAdapter rows(ListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void wishlistIsListedEditedAndRemoved() {
		logIn();
		MainActivity main = startMain();
		ListView lv = openShelfTab(main, R.id.radio2);
		waitFor("the wishlisted expression", () -> rows(lv).getCount() == 1);
		// Position 0 of the list's own adapter is the first wishlist row, so the list is expected
		// to carry no header view.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Ballymorrow 18", text(row, R.id.textViewRange));
		assertEquals("Small Batch", text(row, R.id.textViewName));
		assertEquals("Try at the bar", text(row, R.id.textViewNotes));

		lv.performItemClick(row, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ExpressionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(12, detail.getIntExtra("expression", -1));

		row.findViewById(R.id.buttonWishlistEdit).performClick();
		View dialog = notesDialog(main);
		EditText notes = (EditText) dialog.findViewById(R.id.editText1);
		assertEquals("Try at the bar", notes.getText().toString());
		Button save = (Button) dialog.findViewById(R.id.buttonAdd);
		assertEquals("SAVE", save.getText().toString());
		notes.setText("Buy for Dad");
		save.performClick();
		// The save goes out in the background, so this polls the server's copy; the row is then
		// rebound to read the new notes.
		waitFor("the notes on the server", () -> "Buy for Dad".equals(server.wishlistOf(EMAIL).get(0).get("notes")));
		row = lv.getAdapter().getView(0, row, lv);
		assertEquals("Buy for Dad", text(row, R.id.textViewNotes));
		assertEquals("Buy for Dad", model().getAllWishlistItems(main).get(0).comment);

		row.findViewById(R.id.buttonWishListRemove).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal on the server", () -> server.wishlistOf(EMAIL).isEmpty());
		assertEquals(0, rows(lv).getCount());
		assertFalse(model().getIsFavourite(12));
	}

	@Test
	public void eachAddStoresARowAndARemovalTakesAllOfTheExpression() {
		WFWhiskyFavourite wish = new WFWhiskyFavourite();
		wish.comment = "";
		wish.createdAt = new Date();
		wish.expression = new WFExpression();
		wish.expression.id = 5;
		// A null context stores the row without a toast; a real context adds the toast.
		model().addWishlistItem(null, wish);
		assertNull(latestToast());
		model().addWishlistItem(context(), wish);
		assertEquals("Added to your wishlist", latestToast());
		WFExpression other = new WFExpression();
		other.id = 6;
		wish.expression = other;
		model().addWishlistItem(null, wish);
		// Each add inserts a row, even for the same expression: two for 5 and one for 6.
		assertEquals(3, model().countRowsInTable(context(), Model.TABLE_WHISKY_FAVOURITE));

		WFExpression five = new WFExpression();
		five.id = 5;
		// Removing by expression deletes both rows for 5 and leaves the one for 6.
		model().removeFavouriteForExpression(context(), five);
		assertFalse(model().getIsFavourite(5));
		assertTrue(model().getIsFavourite(6));
		assertEquals(1, model().countRowsInTable(context(), Model.TABLE_WHISKY_FAVOURITE));
	}
}
