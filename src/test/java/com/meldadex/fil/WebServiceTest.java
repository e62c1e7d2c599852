/*
 * Each test clicks views on the activity from Host and, where results arrive later, polls with
 * waitFor before asserting. Leaderboard rows are read by rank through the list's adapter. The two
 * failure tests break the service to reach the error alert, one by stopping the server and one by
 * pointing httpdomain at the avatar path.
 */
package com.meldadex.fil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help, leaderboard and player data against the web-service stand-in (stubs/webservice/players.tsv). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends Host {

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	/** Waits for the board to hold this many rows, then gives the row at this rank. */
	View rowsThenRow(final int rows, int rank) throws Exception {
		final ListView list = list();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list adapter is a HeaderViewListAdapter, so counting its wrapped adapter
				// leaves out header and footer views and counts data rows only.
				return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == rows;
			}
		});
		// Positions on the outer adapter count header views too, so rank - 1 is the rank-th row
		// only while the list has none. A null convertView makes a fresh row view.
		return list.getAdapter().getView(rank - 1, null, list);
	}

	/** Opens the leaderboard from the lobby and gives its first row once the first page is in. */
	View openLeaderboard() throws Exception {
		activity.findViewById(R.id.leaderboard).performClick();
		idle();
		return rowsThenRow(10, 1);
	}

	/**
	 * Waits until any alert dialog has been shown, then checks the title and message of the latest
	 * one.
	 */
	void assertErrorAlert() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(alert).getTitle().toString());
		assertEquals("Could not reach the server.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void helpLoadsItsPageAndCancelReturns() {
		activity.findViewById(R.id.help).performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.lobby).getVisibility());
		String url = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
		// Only the URL's shape is checked: t may be any run of digits, and loc must be en.
		assertTrue(url, url.matches("http://www\\.gamehelp\\.example/filhelp\\.php\\?t=\\d+&loc=en"));
		activity.findViewById(R.id.cancel).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lobby).getVisibility());
		activity.findViewById(R.id.help).performClick();
		idle();
		activity.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lobby).getVisibility());
	}

	@Test
	public void leaderboardShowsMyFriendsAndCancelReturns() throws Exception {
		View first = openLeaderboard();
		assertEquals("1", text(first, R.id.rank));
		assertEquals("flint", text(first, R.id.username));
		assertEquals("15200", text(first, R.id.points));
		activity.findViewById(R.id.cancel).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lobby).getVisibility());
	}

	@Test
	public void loadMoreAddsTheNextPageAndTheAllTabStartsOver() throws Exception {
		openLeaderboard();
		list().findViewById(R.id.more).performClick();
		// The more button adds the second page below the first instead of replacing it, so the
		// wait is for 12 rows and rank 12 is the last.
		View row = rowsThenRow(12, 12);
		assertEquals("12", text(row, R.id.rank));
		assertEquals("grove", text(row, R.id.username));
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		// Switching tabs starts the board again from page one. The second tab shows 10 rows led by
		// linden, and going back gives 10 rows led by flint instead of the 12 loaded before.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals("linden", text(rowsThenRow(10, 1), R.id.username));
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertEquals("flint", text(rowsThenRow(10, 1), R.id.username));
	}

	@Test
	public void aFailedFetchShowsTheErrorAlert() throws Exception {
		openLeaderboard();
		// With the server stopped after the first page, the next-page request cannot connect.
		server.stop(0);
		list().findViewById(R.id.more).performClick();
		assertErrorAlert();
	}

	@Test
	public void anAnswerThatIsNotJsonShowsTheErrorAlert() throws Exception {
		// Every path under this domain lands on the avatar handler, which answers a PNG.
		TawleActivity.httpdomain = "localhost:" + server.getAddress().getPort() + "/getimage.ashx?x=";
		activity.findViewById(R.id.leaderboard).performClick();
		assertErrorAlert();
	}

	@Test
	public void playerDataFillsLevelsAvatarsAndDetails() throws Exception {
		joinGame(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.hisData != null && ((ImageView) activity.findViewById(R.id.hisav)).getDrawable() != null
						&& ((ImageView) activity.findViewById(R.id.myav)).getDrawable() != null;
			}
		});
		assertEquals("3", ((TextView) activity.findViewById(R.id.mylevel)).getText().toString());
		assertEquals("12", ((TextView) activity.findViewById(R.id.hislevel)).getText().toString());
	}
}
