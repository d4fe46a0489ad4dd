/*
 * Tests the whisky suggestion form: required-field checks, attaching a photo from the camera or
 * the gallery, and sending after a login detour. It also tests BitmapScaler's width limit and its
 * errors on bad input. MediaProvider, registered under MediaStore's authority, reads files from
 * the cache directory and answers call with a file Uri. pickSource taps the camera button and
 * picks a source in the dialog, and each returned request is answered with receiveResult.
 * writeImage writes real JPEGs through ImageIO, so the app decodes actual image sizes.
 */
package com.lorrador.whiskyfeed;

import static com.lorrador.whiskyfeed.AccountTest.click;
import static com.lorrador.whiskyfeed.AccountTest.handBack;
import static com.lorrador.whiskyfeed.AccountTest.lastStartedForResult;
import static com.lorrador.whiskyfeed.AccountTest.toastAfterClick;
import static com.lorrador.whiskyfeed.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

public class SuggestWhiskyTest extends AppTestBase {

	@Test
	public void aSuggestionWithAPhotoIsSentByItselfAfterLoggingIn() throws Exception {
		MainActivity main = startMain();
		tapDrawerItem(main, 1);
		click(main, R.id.buttonSuggestWhisky);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SuggestWhiskyActivity.class.getName(), intent.getComponent().getClassName());
		SuggestWhiskyActivity suggest = Robolectric.buildActivity(SuggestWhiskyActivity.class, intent).setup().get();

		// Submitting empty fails on the missing name with a toast and does not yet send the user
		// to log in.
		assertEquals("You must enter an expression name", toastAfterClick(suggest, R.id.buttonSubmit));
		assertNotEquals(LoggedOutActivity.class.getName(), lastStartedForResult(suggest));
		// The form uses ids named for login fields: editTextEmail takes the expression name,
		// editTextPassword the distillery, editTextPassword2 the age, as the sent map below
		// confirms.
		type(suggest, R.id.editTextEmail, "Ardoch Cask 12");
		type(suggest, R.id.editTextPassword, "Glen Ardoch");
		type(suggest, R.id.editTextPassword2, "12");
		type(suggest, R.id.editText1, "Sherry cask");

		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The dialog's negative button chooses the camera.
		IntentForResult camera = pickSource(suggest, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera app writes its photo where the app asked.
		writeImage(new File(Environment.getExternalStorageDirectory(), "balvenie/temp_photo.jpg"), 2048, 1536);
		shadowOf(suggest).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The 2048-wide photo is scaled down to the 1024 limit for the thumbnail.
		assertEquals(1024, thumbnailWidth(suggest));
		// A second capture, cancelled, keeps the photo.
		shadowOf(suggest).receiveResult(pickSource(suggest, DialogInterface.BUTTON_NEGATIVE).intent, Activity.RESULT_CANCELED, null);
		assertEquals(1024, thumbnailWidth(suggest));

		// Submitting while logged out opens LoggedOutActivity instead of sending.
		click(suggest, R.id.buttonSubmit);
		LoggedOutActivity loggedOut = open(suggest, LoggedOutActivity.class);
		click(loggedOut, R.id.buttonLogin);
		LoginActivity login = open(loggedOut, LoginActivity.class);
		type(login, R.id.editTextEmail, EMAIL);
		type(login, R.id.editTextPassword, PASSWORD);
		click(login, R.id.buttonLoginGo);
		waitFor("the login", login::isFinishing);
		// The login's result is handed back to the logged-out screen, which then finishes and
		// hands its own result back to the form.
		handBack(loggedOut, login);
		assertTrue(loggedOut.isFinishing());
		handBack(suggest, loggedOut);

		// The form then sends by itself, so the test only waits for the server to record it.
		waitFor("the suggestion", () -> server.suggestions().size() == 1);
		Map<String, String> sent = server.suggestions().get(0);
		assertEquals("Ardoch Cask 12", sent.get("expressionName"));
		assertEquals("Glen Ardoch", sent.get("distilleryName"));
		assertEquals("12", sent.get("age"));
		assertEquals("Sherry cask", sent.get("notes"));
		assertEquals(EMAIL, sent.get("email"));
		// A positive file size shows the captured photo was sent with the form.
		assertTrue(Integer.parseInt(sent.get("file_bytes")) > 0);
		waitFor("the screen to close", suggest::isFinishing);
	}

	@Test
	public void aPhotoPickedFromTheGalleryShowsAsTheThumbnail() throws Exception {
		// Built without an intent, since only the photo path is tested.
		SuggestWhiskyActivity suggest = Robolectric.buildActivity(SuggestWhiskyActivity.class).setup().get();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Written into the cache directory, where MediaProvider.openFile looks files up by the
		// Uri's last segment.
		writeImage(new File(context().getCacheDir(), "picked.jpg"), 600, 400);
		IntentForResult gallery = pickSource(suggest, DialogInterface.BUTTON_POSITIVE);
		// The dialog's positive button chooses the gallery.
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// A gallery hands back its media store's content:// address.
		shadowOf(suggest).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/picked.jpg")));
		// 600 is under the 1024 limit, so the thumbnail keeps its width.
		assertEquals(600, thumbnailWidth(suggest));
		// With a photo attached, the button to clear it is shown.
		assertEquals(View.VISIBLE, suggest.findViewById(R.id.imageButtonClearPhoto).getVisibility());
	}

	@Test
	public void bitmapScalerLimitsTheWidthKeepingTheAspect_andRefusesWhatIsNoImage() throws Exception {
		File dir = context().getCacheDir();
		Bitmap wide = new BitmapScaler(writeImage(new File(dir, "wide.jpg"), 3000, 2000), 1024).getScaled();
		assertEquals(1024, wide.getWidth());
		// 2000 × 1024 / 3000 is 682.67, which is rounded to 683 so the aspect is kept.
		assertEquals(683, wide.getHeight());
		Bitmap narrow = new BitmapScaler(writeImage(new File(dir, "narrow.jpg"), 600, 400), 1024).getScaled();
		assertEquals(600, narrow.getWidth());
		// An image narrower than the limit keeps its size.
		assertEquals(400, narrow.getHeight());

		// A device decodes nothing from a file that is no image; Robolectric's bitmaps must be told.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(dir, "notes.jpg");
		Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
		// A file that decodes to nothing makes getScaled throw IOException.
		assertThrows(IOException.class, () -> new BitmapScaler(text, 1024).getScaled());
		// A missing file also ends in IOException.
		assertThrows(IOException.class, () -> new BitmapScaler(new File(dir, "missing.jpg"), 1024).getScaled());
	}

	/** Robolectric has no media provider; a device's scans the file Uri the camera is given and serves its pictures. */
	public static class MediaProvider extends ContentProvider {
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the cache file named by the Uri's last segment, read-only; a missing file
			// makes open throw FileNotFoundException.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Returns the given path as a file Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * Returning true marks the provider as loaded.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * The remaining operations are not used by these tests and do nothing.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	private static IntentForResult pickSource(SuggestWhiskyActivity suggest, int button) {
		click(suggest, R.id.imageButtonCamera);
		// The button chooses the source; the idle lets the resulting start of the camera or
		// gallery run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the request off the queue, so each pickSource returns its own new request.
		return shadowOf(suggest).getNextStartedActivityForResult();
	}

	private static int thumbnailWidth(SuggestWhiskyActivity suggest) {
		// Fails with ClassCastException or NullPointerException if the image view holds no bitmap
		// drawable, that is, no photo was shown.
		return ((BitmapDrawable) ((ImageView) suggest.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth();
	}

	private static <T extends Activity> T open(Activity from, Class<T> expected) {
		// Peeks rather than takes, so the request stays queued.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static File writeImage(File file, int width, int height) throws IOException {
		// The camera path's subdirectory under external storage may not exist yet.
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(width / 2, height / 2, 0xB06A2C);
		// ImageIO.write returns false when no writer handles the format, so a file that was not
		// written fails here.
		assertTrue(ImageIO.write(image, "jpg", file));
		return file;
	}
}
