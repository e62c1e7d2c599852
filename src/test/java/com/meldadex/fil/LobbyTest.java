/*
 * Checks what start-up leaves behind, using the activity and sfs fields inherited from Host: a
 * LoginRequest goes out first, the guest name and level reach the activity, and the lobby shows
 * with its labelled buttons.
 */
package com.meldadex.fil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sfs2x.client.requests.LoginRequest;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends Host {
	@Test
	public void startLogsInAsGuestAndShowsTheLobby() {
		assertTrue(sfs.sent.get(0) instanceof LoginRequest);
		// The SmartFox stub names a guest "Guest#" plus a user id counted from 1.
		assertEquals("Guest#1", activity.sfsManager.myname);
		assertEquals("3", activity.myData.level);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lobby).getVisibility());
		assertEquals("Leaderboard", ((Button) activity.findViewById(R.id.leaderboard)).getText().toString());
		assertEquals("Help", ((Button) activity.findViewById(R.id.help)).getText().toString());
	}
}
