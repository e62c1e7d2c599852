/*
 * Runs the game's single screen. onCreate loads the chat lines, sounds and image loader, and wires
 * the lobby buttons and the back-stack listener. Only then does it build SFSManager and connect,
 * so server events arrive after the UI exists. Every other screen is a fragment pushed into the
 * container on the back stack, and the lobby shows while the stack is empty. Fields shared with
 * SFSManager and GameController hold the current controller, the joined room id (-1 for none) and
 * both players' UserData.
 */
package com.meldadex.fil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sfs2x.client.entities.Room;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.PublicMessageRequest;

public class TawleActivity extends Activity {
	/**
	 * host:port of the game's web service.
	 */
	static String httpdomain = "localhost:8080";
	/**
	 * The canned chat lines, each a two-digit code followed by its text.
	 */
	static String[] chats;

	/**
	 * Null until a game room is joined. SFSManager replaces it on each join, and code here checks
	 * it for null before use.
	 */
	GameController gameController;
	SFSManager sfsManager;
	boolean refreshMyStats = false;
	/**
	 * -1 means no game room. onResume asks for an update only when this holds a real room.
	 */
	int gameRoomId = -1;
	/**
	 * Set back to "lobby" by the back-stack listener whenever the stack empties.
	 */
	String state = "lobby";
	JSONArray mypendingFriendsRequests;
	UserData myData;
	UserData hisData;
	/**
	 * Rounds started.
	 */
	int showAd = 0;

	SoundPool soundPool;
	/**
	 * Maps the game's sound numbers to SoundPool sample ids. A number with no entry, such as 3 or
	 * 7, gets 0 from get.
	 */
	private SparseIntArray sounds = new SparseIntArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		chats = getResources().getStringArray(R.array.chats);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Up to four sounds can play at once, on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// SoundPool.load works asynchronously, so a sample is playable only once its loading has
		// finished.
		sounds.put(1, soundPool.load(this, R.raw.won, 1));
		sounds.put(2, soundPool.load(this, R.raw.lost, 1));
		sounds.put(4, soundPool.load(this, R.raw.notallowed, 1));
		sounds.put(5, soundPool.load(this, R.raw.drop, 1));
		sounds.put(6, soundPool.load(this, R.raw.yourturn, 1));
		sounds.put(8, soundPool.load(this, R.raw.wonstake, 1));

		findViewById(R.id.leaderboard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFragment(new Fragment_LeaderBoard());
			}
		});
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFragment(new Fragment_Help());
			}
		});
		// The lobby shows whenever no fragment is on the back stack.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				boolean lobby = getFragmentManager().getBackStackEntryCount() == 0;
				findViewById(R.id.lobby).setVisibility(lobby ? View.VISIBLE : View.GONE);
				// Only the lobby case touches state. Pushing a fragment leaves state as whoever
				// set it.
				if (lobby) {
					state = "lobby";
				}
			}
		});

		sfsManager = new SFSManager(this);
		// Connecting last means the views, sounds and chat lines the handlers use are ready first.
		sfsManager.connect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gameController != null) {
			// Only the flag is set here. The controller stays, and onResume clears the flag.
			gameController.animationPaused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gameController != null) {
			gameController.animationPaused = false;
			// While paused, the shown board may have fallen behind the server. A joined room
			// therefore asks for a fresh update.
			if (gameRoomId != -1) {
				gameController.requestUpdate();
			}
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	protected void showFragment(MyFragment fragment) {
		// replace swaps the container's fragment, and addToBackStack lets back undo it. The
		// growing stack also hides the lobby through the listener.
		getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
	}

	protected void doBack() {
		// The top fragment gets the first chance to consume back. If it declines, the stack is
		// popped; with an empty stack, the activity's own back runs.
		Fragment top = getFragmentManager().findFragmentById(R.id.container);
		if (top instanceof MyFragment && ((MyFragment) top).backHandled()) {
			return;
		}
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	protected void clearBackStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE empties the whole stack, which the listener
		// turns into the lobby.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	protected void showLobbyView() {
		clearBackStack();
	}

	protected void leaveAllRooms() {
		// Iterates over a copy, so the joined-room list may change while the leave requests go
		// out.
		for (Room room : new ArrayList<Room>(sfsManager.sfsClient.getJoinedRooms())) {
			sfsManager.sfsClient.send(new LeaveRoomRequest(room));
		}
	}

	protected void generalAlert(String title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	protected void twoButtonPrompt(String title, String message, String yes, String no, final callbackInterface callback) {
		// The prompt cannot be cancelled, so each showing ends in exactly one of yesCallback or
		// noCallback.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.yesCallback();
			}
		})
		.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.noCallback();
			}
		})
		.show();
	}

	protected void playSound(int id, float rate) {
		// Plays at full volume on both channels, priority 0, with no loop. rate scales the
		// playback speed, 1f being normal.
		soundPool.play(sounds.get(id), 1f, 1f, 0, 0, rate);
	}

	protected void sendChat(String code) {
		// The message sent is the two-digit chat code itself, such as "12", not its text. It goes
		// to the current game room.
		sfsManager.sfsClient.send(new PublicMessageRequest(code, null, sfsManager.sfsClient.getRoomById(gameRoomId)));
	}

	/**
	 * Calls back with the player's UserData, or null when the fetch fails.
	 */
	protected void fetchAUserData(String name, final simpleCallbackObject callback) {
		new httpToJSON(this, new httpDoneListener() {
			public void onHttpDone(JSONObject jsonvalues, String rawResult, String previousCommandData) {
				// Stays null unless result is "ok" and data parses. A null jsonvalues or a missing
				// key throws inside the try, which also leaves null.
				UserData data = null;
				try {
					if (jsonvalues.getString("result").equals("ok")) {
						data = new UserData(jsonvalues.getJSONObject("data"));
					}
				} catch (Exception e) {}
				// httpToJSON calls this listener from onPostExecute, so the callback runs on the
				// UI thread.
				callback.callback(data);
			}
		}).execute("http://" + httpdomain + "/service.aspx?command=userdata&username=" + URLEncoder.encode(name));
	}

	protected void startMyUserDataFetch() {
		fetchAUserData(sfsManager.myname, new simpleCallbackObject(null) {
			public void callback(Object result) {
				// A failed fetch leaves myData null, and userDetails then shows "-" as my level.
				myData = (UserData) result;
				if (gameController != null) {
					gameController.updateStatsUI();
				}
			}
		});
	}

	/**
	 * Shows the name and level of a player: mine, the opponent's or, when neither, the name alone.
	 */
	protected void userDetails(String name, boolean isOpponent, boolean isMe) {
		// isMe takes precedence over isOpponent. With neither set, data stays null and the level
		// reads "-".
		UserData data = isMe ? myData : isOpponent ? hisData : null;
		generalAlert(name, getResources().getString(R.string.level) + " " + (data == null ? "-" : data.level));
	}

	protected void myDetails() {
		userDetails(sfsManager.myname, false, true);
	}

	protected void showFullAd() {
		// final, so the listener can show this same instance once it has loaded.
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad shows as soon as it loads, over whatever screen is on top then.
				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorcode) {
				// A failure is only logged, and play goes on without an ad.
				Log.i("tawle", "full-screen ad failed to load: " + errorcode);
			}
		});
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
