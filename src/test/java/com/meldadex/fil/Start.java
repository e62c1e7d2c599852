/*
 * Nothing is asserted, so the test passes unless start-up throws, and the printed output is what
 * it is for. The server is up before the activity is built and is stopped in finally, so a failed
 * run frees its port.
 */
package com.meldadex.fil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/**
 * Starts the program: the web-service stand-in on TawleActivity.httpdomain's port, then the launcher
 * activity under Robolectric, and prints what the screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The text after the first colon of httpdomain must be digits alone, so "localhost:8080"
		// gives port 8080.
		HttpServer server = WebService.start(Integer.parseInt(TawleActivity.httpdomain.split(":")[1]));
		try {
			TawleActivity activity = Robolectric.buildActivity(TawleActivity.class).setup().get();
			// Polls at most 50 times, 100 ms apart (about 5 seconds), and idles the main looper
			// each time so posted work can set myData.
			for (int i = 0; i < 50 && activity.myData == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Logged in as " + activity.sfsManager.myname + ", level " + (activity.myData == null ? "-" : activity.myData.level));
			System.out.println("The screen shows:");
			print(activity.getWindow().getDecorView(), "  ");
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Skips a hidden view along with all its children. The indent never grows, so every line gets
	 * the same two spaces.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
