/*
 * Starts MainActivity under Robolectric and prints each screen's visible text to standard output
 * until the age verification screen. It also prints the server's base URL and how many countries
 * and news sources were stored. The two print overloads walk an activity's view tree depth first.
 */
package com.lorrador.whiskyfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Starts the app from a fresh install in its host,
 * Robolectric, against the stand-in API server, and prints each screen until the age gate.
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() {
		System.out.println("API server (stand-in): " + server.baseUrl());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The splash fragment is in place once the first layout has run, so there is something to
		// print.
		waitFor("the splash", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
		print(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// If the latest dialog is a progress dialog, its message is printed too; any other kind is
		// ignored.
		if (dialog instanceof ProgressDialog) {
			System.out.println("  [dialog] " + shadowOf((ProgressDialog) dialog).getMessage());
		}

		// The age gate is started for a result, so the test waits for that request to be queued.
		waitFor("the age gate", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		System.out.println("Stored " + model().countRowsInTable(main, "country") + " countries and "
				+ model().countRowsInTable(main, "news_source") + " news sources from the server.");
		// This takes the request off the queue, unlike the peek the wait used.
		Intent ageGate = shadowOf(main).getNextStartedActivityForResult().intent;
		print(Robolectric.buildActivity(AgeVerificationActivity.class, ageGate).setup().get());
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + ": \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Invisible views and all their children are skipped, so only what a user would see is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty EditText prints its hint, so blank form fields still show what they ask
			// for.
			CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
			if (text != null && text.length() > 0) {
				// Newlines become " / " so each view prints on one line.
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.toString().replace("\n", " / "));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
