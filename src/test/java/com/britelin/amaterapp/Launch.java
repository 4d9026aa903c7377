/*
 * Builds the launcher activity under Robolectric, with an optional app JSON file and push text
 * read from system properties, lets it run for about two seconds, then prints the visible screen
 * by walking the view tree.
 */
package com.britelin.amaterapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launch example, not a test (the test command leaves it out): the host's part of a start.
 * mvn -q test -Dtest=Launch [-Djson=examples/app.json] [-Dpush="some text"]
 */
public class Launch extends AppTestSupport {

	@Test
	public void launch() throws Exception {
		if (System.getProperty("json") != null) {
			writeCacheJson(Files.readString(Path.of(System.getProperty("json"))));
		}
		Intent intent = new Intent(app, AppsBuilderMain.class);
		if (System.getProperty("push") != null) {
			intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, System.getProperty("push"));
		}
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// waitFor serves as a timed run here: its condition turns true after two seconds, and the
		// main looper keeps running posted work until then.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		System.out.println("screen:");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A WebView prints the HTML last given to loadDataWithBaseURL; one without it falls
		// through to the ViewGroup branch and prints its children.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			System.out.println("  [web page] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof TextView) {
			// TextView subclasses such as Button or EditText print under their own class name.
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
