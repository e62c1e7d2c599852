/*
 * Drives a joined game through its controller with Robolectric. Each test starts with me seated as
 * player 1 in room 7. It then feeds server commands such as RNDS, TURN, MOVE, UPDT, RNDW, WINN and
 * OLFT, touches columns of the view and draws frames. Finally it checks the board array, texts,
 * dialogs, sounds and the requests sent back. Frames matter because a dropped stone reaches
 * gc.board only after enough draws. Helpers build SFSObjects, locate columns on screen and wait
 * for requests that are sent later.
 */
package com.meldadex.fil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.User;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;

/** I join game room 7 as player id 1 (white, 0 in the game's commands) against amber. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends Host {
	GameController gc;
	GameView view;

	@Before
	public void join() {
		joinGame(1);
		// Captured after joining, since every join replaces activity.gameController. A later
		// joinGame in the same test makes this reference out of date.
		gc = activity.gameController;
		view = (GameView) activity.findViewById(R.id.gameview);
	}

	/**
	 * Takes alternating keys and values, and picks the put method by the value's boxed type. A
	 * cast such as (byte) 1 therefore stores a byte, and a bare 300 stores an int. Any other value
	 * is cast to a byte array. An odd-length list fails on the missing value.
	 */
	static SFSObject obj(Object... kv) {
		SFSObject o = new SFSObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Byte) o.putByte(k, (Byte) v);
			else if (v instanceof Short) o.putShort(k, (Short) v);
			else if (v instanceof Integer) o.putInt(k, (Integer) v);
			else if (v instanceof Long) o.putLong(k, (Long) v);
			else if (v instanceof Boolean) o.putBool(k, (Boolean) v);
			else if (v instanceof String) o.putUtfString(k, (String) v);
			else o.putByteArray(k, (byte[]) v);
		}
		return o;
	}

	TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	void startRound(int turn) {
		// Empty white and black arrays start the round. TURN then gives times 300 and 280 and t
		// 15. Turn 0 is my colour, 1 the opponent's.
		command("RNDS", obj("ws", new byte[0], "bs", new byte[0]));
		command("TURN", obj("id", (byte) turn, "tl1", 300, "tl2", 280, "t", (byte) 15));
	}

	void touch(float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The board is the centred square of the view, seven columns wide. */
	void touchColumn(int column) {
		// The board is a square whose side is the shorter view dimension. A column's centre is its
		// left edge plus (c + 0.5) sevenths of that side. Example: a 700 by 1000 view gives dim
		// 700, and column 3 is touched at x = 0 + 3.5 * 100 = 350, at mid height.
		float dim = Math.min(view.getWidth(), view.getHeight());
		touch((view.getWidth() - dim) / 2 + (column + 0.5f) * dim / 7, view.getHeight() / 2f);
	}

	void frames(int n) {
		// A 10 by 10 bitmap is enough, because only the draw calls that step the animation matter.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) view.draw(canvas);
	}

	AlertDialog dialog(String title) {
		// Only the latest dialog is read, so each check must follow the command that opened it.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	boolean played(int sound) {
		// Compares by raw resource id, not by the activity's sound numbers.
		return shadowOf(activity.soundPool).wasResourcePlayed(sound);
	}

	void waitSent(final String cmd) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled through waitFor because the request may not be sent yet when the click
				// returns.
				return sent(cmd).size() > 0;
			}
		});
	}

	void assertLeftToLobby(int leavesBefore) {
		// leavesBefore counts the leaves from earlier exits in the same test. After the third
		// exit, for example, four LeaveRoomRequests are expected in all.
		assertEquals(leavesBefore + 1, sent(LeaveRoomRequest.class).size());
		assertTrue(sfs.getJoinedRooms().isEmpty());
		assertEquals(-1, activity.gameRoomId);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lobby).getVisibility());
		List<SetBuddyVariablesRequest> busy = sent(SetBuddyVariablesRequest.class);
		assertEquals("0", busy.get(busy.size() - 1).variables.get(0).getValue());
	}

	@Test
	public void roomJoinShowsTheGame() {
		assertEquals(7, activity.gameRoomId);
		assertEquals(View.GONE, activity.findViewById(R.id.lobby).getVisibility());
		assertEquals("Guest#1", text(R.id.myname).getText().toString());
		assertEquals("amber", text(R.id.hisname).getText().toString());
		// The room variable pt, 1500, is shown shortened as "1.5k".
		assertEquals("1.5k", text(R.id.vs).getText().toString());
		assertTrue(view.getWidth() > 0);
		assertEquals("the banner", 1, ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRoundIsPlayed() throws Exception {
		// RNDR shows the ready button. Clicking it disables the button until REDY has gone out.
		command("RNDR", obj("r", (short) 1, "a", (short) 0));
		View ready = activity.findViewById(R.id.iamready);
		assertEquals(View.VISIBLE, ready.getVisibility());
		ready.performClick();
		assertFalse(ready.isEnabled());
		waitSent("REDY");

		startRound(0);
		// Each round start counts in showAd, so the first round leaves it at 1.
		assertEquals(1, activity.showAd);
		assertEquals("Your turn", text(R.id.themessage).getText().toString());
		assertTrue(played(R.raw.yourturn));
		touchColumn(3);
		touchColumn(4);
		// Of the two touches, only the first is sent as MOVE, with column index 3.
		assertEquals(Byte.valueOf((byte) 3), sent("MOVE").get(0).params.getByte("i"));
		frames(10);
		// After ten frames my stone, value 0, has landed in row 5, the bottom one. board is
		// indexed [column][row].
		assertEquals(0, gc.board[3][5]);
		assertTrue(played(R.raw.drop));
		touchColumn(4);
		assertEquals("one move a turn, even after the drop", 1, sent("MOVE").size());
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		float dim = Math.min(view.getWidth(), view.getHeight());
		// Compares the centre of my stone's cell with pixel 16,16 of the white stone drawable. The
		// cell is column 3, found 6.5 cell heights below the top of the board square.
		assertEquals("my stone shows on the board", BitmapFactory.decodeResource(activity.getResources(), R.drawable.checkwhite).getPixel(16, 16),
				shot.getPixel((int) ((view.getWidth() - dim) / 2 + 3.5f * dim / 7), (int) ((view.getHeight() - dim) / 2 + 6.5f * dim / 7)));

		command("TURN", obj("id", (byte) 1, "tl1", 290, "tl2", 280, "t", (byte) 15));
		command("MOVE", obj("id", (byte) 1, "i", 3));
		frames(10);
		// The opponent's stone, value 1, stacks on mine and lands one row up, in row 4.
		assertEquals(1, gc.board[3][4]);

		// Winner id 0 is me, with a score of 1 to 0, so the win dialog and sound follow.
		command("RNDW", obj("id", (byte) 0, "p1", (byte) 1, "p2", (byte) 0));
		dialog("Congratulations");
		assertTrue(played(R.raw.won));
	}

	@Test
	public void pausedMovesLandAtOnceAndResumeAsksForAnUpdate() throws Exception {
		startRound(1);
		// pause runs onPause, which sets animationPaused, so the opponent's stone lands with no
		// frames drawn. resume then sends UPDT because room 7 is still set.
		controller.pause();
		command("MOVE", obj("id", (byte) 1, "i", 2));
		assertEquals(1, gc.board[2][5]);
		controller.resume();
		waitSent("UPDT");
	}

	@Test
	public void forfeitAsksThenSendsFrft() throws Exception {
		startRound(0);
		activity.findViewById(R.id.forfit).performClick();
		press(dialog("Forfeit the match?"), AlertDialog.BUTTON_POSITIVE);
		waitSent("FRFT");
	}

	@Test
	public void backInEachState() {
		// Not started: the abandon warning; Yes leaves.
		activity.onBackPressed();
		// idle lets the back handling post its dialog before the dialog is read.
		idle();
		press(dialog("Leave the game?"), AlertDialog.BUTTON_POSITIVE);
		assertLeftToLobby(0);

		// Round started: the forfeit warning; Stay stays, Quit leaves.
		joinGame(1);
		startRound(1);
		activity.onBackPressed();
		idle();
		press(dialog("Forfeit the match?"), AlertDialog.BUTTON_NEGATIVE);
		// Stay keeps the room id at 7.
		assertEquals(7, activity.gameRoomId);
		activity.onBackPressed();
		idle();
		press(dialog("Forfeit the match?"), AlertDialog.BUTTON_POSITIVE);
		assertLeftToLobby(1);

		// Match ended: back leaves at once; so does No on a rematch prompt.
		joinGame(1);
		// OLFT, with no params, ends the match, after which back leaves without a prompt.
		command("OLFT", null);
		activity.onBackPressed();
		idle();
		assertLeftToLobby(2);
		joinGame(1);
		// Winner id 1 is the opponent. rm true offers a rematch, and choosing No leaves the room.
		command("WINN", obj("id", (byte) 1, "p1", (byte) 0, "p2", (byte) 2, "rs", "normal", "rm", true));
		press(dialog("Sorry"), AlertDialog.BUTTON_NEGATIVE);
		assertLeftToLobby(3);
	}

	@Test
	public void chatBothWays() {
		View list = activity.findViewById(R.id.chatcont);
		activity.findViewById(R.id.chatmenu).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		ListView chats = (ListView) activity.findViewById(R.id.chatlist);
		// Item 2 has id 12, so the chat sent is the code "12", while my bubble shows its text.
		chats.performItemClick(null, 2, chats.getAdapter().getItemId(2));
		idle();
		assertEquals(View.GONE, list.getVisibility());
		PublicMessageRequest sentChat = (PublicMessageRequest) sfs.sent.get(sfs.sent.size() - 1);
		assertEquals("12", sentChat.message);
		assertEquals(7, sentChat.room.getId());
		assertEquals("Nice move", text(R.id.mych).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.mych).getVisibility());

		// The opponent's code "14" shows as text in his bubble. Three seconds of idling then hide
		// both bubbles.
		event(SFSEvent.PUBLIC_MESSAGE, "sender", new User("amber"), "message", "14", "room", sentChat.room);
		assertEquals("Well played", text(R.id.hisch).getText().toString());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, text(R.id.mych).getVisibility());
		assertEquals(View.INVISIBLE, text(R.id.hisch).getVisibility());
	}

	@Test
	public void menuSlidesTheTopBarAside() {
		View menuButton = activity.findViewById(R.id.extendmenu);
		View top = activity.findViewById(R.id.gametop);
		View menu = activity.findViewById(R.id.menu);
		// 150 dp in pixels. Each click swaps which of the top bar and the menu is pushed off
		// screen by that much.
		int px = (int) (150 * activity.getResources().getDisplayMetrics().density);
		menuButton.performClick();
		idle();
		assertEquals(-px, ((RelativeLayout.LayoutParams) top.getLayoutParams()).leftMargin);
		assertEquals(0, ((RelativeLayout.LayoutParams) menu.getLayoutParams()).rightMargin);
		menuButton.performClick();
		idle();
		assertEquals(0, ((RelativeLayout.LayoutParams) top.getLayoutParams()).leftMargin);
		assertEquals(-px, ((RelativeLayout.LayoutParams) menu.getLayoutParams()).rightMargin);
	}

	@Test
	public void avatarsShowPlayerDetails() throws Exception {
		// The opponent's data comes from a separate HTTP fetch after joining, so the test waits
		// for it before clicking his avatar.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.hisData != null;
			}
		});
		activity.findViewById(R.id.hisav).performClick();
		assertEquals("Level 12", shadowOf(dialog("amber")).getMessage().toString());
		activity.findViewById(R.id.myav).performClick();
		assertEquals("Level 3", shadowOf(dialog("Guest#1")).getMessage().toString());
	}

	@Test
	public void opponentLeft() {
		command("OLFT", null);
		assertEquals("Opponent left", text(R.id.hisname).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.hisav).getVisibility());
		dialog("Opponent left");
		assertTrue(gc.UIgameEnded);
	}

	@Test
	public void touchesOutsideTheBoardOrOnAFullColumnAreRefused() {
		touchColumn(0);
		assertTrue("not my turn yet", sent("MOVE").isEmpty());
		// UPDT with tr 0 makes it my turn and fills column 2 completely with alternating stones, 1
		// in row 0. Every other column is empty.
		command("UPDT", obj("tr", 0, "tl1", 300, "tl2", 300, "rm", 15L, "l0", new byte[] {-1, -1, -1, -1, -1, -1},
				"l1", new byte[] {-1, -1, -1, -1, -1, -1}, "l2", new byte[] {1, 0, 1, 0, 1, 0}, "l3", new byte[] {-1, -1, -1, -1, -1, -1},
				"l4", new byte[] {-1, -1, -1, -1, -1, -1}, "l5", new byte[] {-1, -1, -1, -1, -1, -1}, "l6", new byte[] {-1, -1, -1, -1, -1, -1}));
		// A touch at y = 1 falls outside the board square and is refused with the notallowed
		// sound.
		touch(view.getWidth() / 2f, 1);
		assertTrue(played(R.raw.notallowed));
		shadowOf(activity.soundPool).clearPlayed();
		// Column 2 is full, so this touch is refused too and sends nothing. Empty column 6 is then
		// accepted and sent.
		touchColumn(2);
		assertTrue(played(R.raw.notallowed));
		assertTrue(sent("MOVE").isEmpty());
		assertEquals(1, gc.board[2][0]);
		touchColumn(6);
		assertEquals(Byte.valueOf((byte) 6), sent("MOVE").get(0).params.getByte("i"));
	}

	@Test
	public void aStoneLandsInTheLowestFreeCellAfterItsFrames() {
		startRound(0);
		command("MOVE", obj("id", (byte) 1, "i", 4));
		frames(10);
		assertEquals(1, gc.board[4][5]);
		touchColumn(4);
		// My stone has had one frame of its drop, so the touch below is ignored.
		frames(1);
		touchColumn(5);
		assertEquals("input waits while a stone drops", 1, sent("MOVE").size());
		frames(8);
		// Nine frames in all are not enough, so row 4 is still empty. The tenth lands my stone
		// above the opponent's.
		assertEquals(-1, gc.board[4][4]);
		frames(1);
		assertEquals(0, gc.board[4][4]);
	}

	@Test
	public void turnMineAgainstHis() throws Exception {
		startRound(0);
		assertEquals("Your turn", text(R.id.themessage).getText().toString());
		ImageView colour = (ImageView) activity.findViewById(R.id.currentcolor);
		// The current-colour icon is white on my turn and black on his.
		assertEquals(R.drawable.checkwhite, shadowOf(colour.getDrawable()).getCreatedFromResId());
		command("TURN", obj("id", (byte) 1, "tl1", 300, "tl2", 280, "t", (byte) 15));
		assertEquals("Opponent's turn", text(R.id.themessage).getText().toString());
		assertEquals(R.drawable.checkblack, shadowOf(colour.getDrawable()).getCreatedFromResId());
		// My clock holds 05:00, my 300 s, while his 280 s count down and show as 04:xx.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.mytimer).getText().toString().equals("05:00") && text(R.id.histimer).getText().toString().startsWith("04:");
			}
		});
		touchColumn(3);
		assertTrue(sent("MOVE").isEmpty());
	}

	@Test
	public void updtReplacesTheBoardAndDropsQueuedStones() {
		startRound(0);
		touchColumn(1);
		byte[] empty = {-1, -1, -1, -1, -1, -1};
		// UPDT hands the turn to the opponent (tr 1), sets the times to 100 and 90, and replaces
		// the board. My stone queued for column 1 therefore never lands. Column 0 ends with 0 in
		// row 4 over 1 in row 5.
		command("UPDT", obj("tr", 1, "tl1", 100, "tl2", 90, "rm", 10L, "l0", new byte[] {-1, -1, -1, -1, 0, 1},
				"l1", empty, "l2", empty, "l3", empty, "l4", empty, "l5", empty, "l6", empty));
		frames(10);
		assertEquals(-1, gc.board[1][5]);
		assertEquals(0, gc.board[0][4]);
		assertEquals(1, gc.board[0][5]);
		// totalTimes[0] takes the tl1 value.
		assertEquals(100f, gc.totalTimes[0], 0);
		touchColumn(2);
		assertEquals("his turn now", 1, sent("MOVE").size());
	}

	@Test
	public void roundAndMatchResults() {
		// Winner id 1 is the opponent, so the round-lost dialog and sound follow.
		command("RNDW", obj("id", (byte) 1, "p1", (byte) 0, "p2", (byte) 1));
		dialog("You Lost");
		assertTrue(played(R.raw.lost));

		// A forfeit win at 2 to 1 plays the stake sound. With a rematch on offer, OK keeps room 7.
		command("WINN", obj("id", (byte) 0, "p1", (byte) 2, "p2", (byte) 1, "rs", "forfeit", "rm", true));
		AlertDialog won = dialog("Congratulations");
		assertEquals("You won the match: your opponent forfeited.", shadowOf(won).getMessage().toString());
		assertTrue("a stake was won", played(R.raw.wonstake));
		press(won, AlertDialog.BUTTON_POSITIVE);
		assertEquals("a rematch stays in the room", 7, activity.gameRoomId);

		// Winner id -2 means a tie.
		command("WINN", obj("id", (byte) -2, "p1", (byte) 1, "p2", (byte) 1, "rs", "normal", "rm", false));
		assertEquals("The match ended in a tie.", shadowOf(dialog("Tied")).getMessage().toString());
		command("WINN", obj("id", (byte) 1, "p1", (byte) 0, "p2", (byte) 2, "rs", "normal", "rm", false));
		assertEquals("You lost the match.", shadowOf(dialog("Sorry")).getMessage().toString());
		assertTrue(gc.UIgameEnded);
	}
}
