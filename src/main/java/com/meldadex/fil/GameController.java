/*
 * Client-side controller for a two-player match on a 7-column by 6-row grid, in which each stone
 * falls to the lowest empty cell of the chosen column. Server extension commands come in through
 * processCommand, which updates the shared board, turn flag, clocks and UI flags. Touches come in
 * through checkTouchDown and are sent back as MOVE requests. drawSelf renders each frame and is
 * also where queued stone drops are animated and then committed to the board. The constructor
 * resolves the player id, setPlayers supplies the names, viewReady binds the layout, and initSize
 * sets the geometry and bitmaps that drawSelf and the hit tests depend on.
 */
package com.meldadex.fil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;

public class GameController {
	
	/**
	 * Side length in pixels of the square play area, the smaller of the two view dimensions, set
	 * by initSize.
	 */
	private int dimension;
	/**
	 * Vertical offset that centres the square play area in the view.
	 */
	private int heightOffset;
	/**
	 * Horizontal offset that centres the square play area in the view.
	 */
	private int widthOffset;
	/**
	 * These values are zero-based player ids, and they are also the values stored in board cells
	 * for that player's stones.
	 */
	private static int WHITE = 0;
	private static int BLACK = 1;
	private Bitmap blackStone;
	private Bitmap whiteStone;
	private Bitmap boardImage;
	/**
	 * Number of drawSelf frames the head of animQueue moves before its stone is written into
	 * board.
	 */
	private final float MOVEFRAMES = 10f;
	/**
	 * Player clock tick period in milliseconds; each tick removes 0.5 s from the running clocks.
	 */
	private final int CLOCKSTEP = 500;
	/**
	 * Moves waiting to be animated; only the head is drawn, and it is committed to board when its
	 * frames run out.
	 */
	private Queue<Move> animQueue;
	private View UIView;
	/**
	 * Stone diameter as a fraction of dimension, so 0.14 of a 700 px square gives a 98 px stone.
	 */
	private float stoneWidthPercent = 0.14f;
	private TawleActivity tawleClassRef;
	private int totalwidth;
	private int totalheight;
	private String p1;
	private String p2;
	/**
	 * Remaining match time in seconds, indexed by player id; TURN and UPDT overwrite it and
	 * playerTimer counts down the mover's entry.
	 */
	float[] totalTimes = new float[] {0,0};
	/**
	 * Set only while a pre-round countdown runs; cancelRoundTimer nulls it again.
	 */
	private Timer roundTimer;
	
	private Paint clockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint clockPaintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF clockRect;
	private boolean UIforfitSent = false;
	private boolean UIawaitingReady = false;
	private boolean UIreadySent = false;

	private boolean UIextended = false;
	protected boolean UIgameEnded = false;
	protected boolean UIroundStarted = false;
	private int currentRound = 0;
	protected boolean animationPaused = false;
	private int roundTimeLeft = 0;
	/**
	 * Indexed as board[column][row], with row 0 at the top and -1 for an empty cell; any other
	 * value is the id of the player whose stone fills the cell.
	 */
	int[][] board;

	protected int stake = 0;

	/**
	 * Zero-based, because the server's player id is reduced by one, so 0 matches WHITE and 1
	 * matches BLACK.
	 */
	private int myPlayerId;
	
	/**
	 * Bound to the thread that builds the controller; only used to hide chat bubbles after a
	 * delay.
	 */
	Handler handler = new Handler();
	private int animFrame=0;
	private boolean isMyTurn;
	/**
	 * Seconds left in the current turn; drawSelf divides it by maxtime to size the clock arc.
	 */
	private float currtime;
	private float maxtime;
	/**
	 * Set while drawSelf has queued animations, so a tap cannot start a second move before the
	 * previous stone lands.
	 */
	private boolean ignoreInput = false;
	private Timer playerTimer;

	/**
	 * Any failure while reading the room reports an analytics event and sends the user back to the
	 * lobby. Construction still continues, so fields that were never assigned keep their default
	 * of 0.
	 */
	protected GameController(TawleActivity tawleRef, int mypid){
		tawleClassRef = tawleRef;
		try{
			Room thisroom = tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId);			
			myPlayerId = tawleClassRef.sfsManager.sfsClient.getMySelf().getPlayerId(thisroom) - 1;
			stake  = thisroom.getVariable("pt").getIntValue();
		}catch(Exception e){
			try{
				EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
				easyTracker.send(MapBuilder.createEvent("matches", "PLAYERIDERROR", "", null).build());
			}catch(Exception et){}
			try{
				tawleClassRef.gameRoomId = -1;		
				tawleClassRef.leaveAllRooms();
				tawleClassRef.showLobbyView();
			}catch(Exception et){}
		}
		
		clockPaint.setStyle(Paint.Style.FILL);
		clockPaint.setColor(Color.argb(200, 0, 255, 0));
		clockPaintBG.setStyle(Paint.Style.FILL);
		clockPaintBG.setColor(Color.argb(120, 255, 255, 255));
		
		// Runs on both the success path and the failure path, so board and animQueue always exist
		// after construction.
		initialize();
	}

	/**
	 * Popup menu created by showPopup.
	 */
	PopupWindow pw;


	/**
	 * Recycles the three bitmaps. initSize reloads any recycled bitmap the next time it runs, so
	 * the controller can be drawn again after a call to this method.
	 */
	protected void releaseObjects() {
		try{
			if(boardImage!=null && !boardImage.isRecycled())boardImage.recycle();
			if(blackStone!=null && !blackStone.isRecycled())blackStone.recycle();
			if(whiteStone!=null && !whiteStone.isRecycled())whiteStone.recycle();
		}catch(Exception e){}
	}

	/**
	 * Sound 6 is the cue at the start of the local player's turn. It plays even while
	 * animationPaused is set; every other sound is muted then.
	 */
	public void playSound(int sound, float fSpeed){
		if(sound==6 || !animationPaused)
			tawleClassRef.playSound(sound, fSpeed);
	}
	
	/**
	 * Fills every cell with -1 and creates the empty animation queue.
	 */
	private void initialize() {
		board = new int[7][6];
		for(int i=0;i<7;i++){
			for(int j=0;j<6;j++){
				board[i][j] =-1;
			}
		}
		animQueue = new LinkedList<Move>();		
	}

	/**
	 * UI methods check UIView for null and do nothing until this is called, so names, buttons and
	 * avatars show only after the layout is bound.
	 */
	protected void viewReady(View view) {
		Log.i("tawle", "game view ready");
		UIView = view;
		drawUIButtons();	
		drawPlayerNamesScores();
		startOpponentDataFetch();			
	}

	/**
	 * Loads both avatars from the image service using URL-encoded names. It then fetches the
	 * opponent's data asynchronously; the callback stores the data on the activity and shows the
	 * level.
	 */
	private void startOpponentDataFetch() {		
		ImageLoader.getInstance().displayImage("http://" + TawleActivity.httpdomain + "/getimage.ashx?targetuser=" + URLEncoder.encode(this.getOpponentName()) , (ImageView)UIView.findViewById(R.id.hisav));
		ImageLoader.getInstance().displayImage("http://" + TawleActivity.httpdomain + "/getimage.ashx?targetuser=" + URLEncoder.encode(tawleClassRef.sfsManager.myname) , (ImageView)UIView.findViewById(R.id.myav));
		
		tawleClassRef.fetchAUserData(this.getOpponentName(), new simpleCallbackObject(null) {		  
			  public void callback(Object result) {				  
				  UserData data = (UserData)result;
				  tawleClassRef.hisData = data;
				  opponentDataFetched();
			  }
		});		
	}

	/**
	 * The try swallows the case where the data or the view is missing, leaving the level text
	 * unchanged.
	 */
	private void opponentDataFetched() {		
		try{
			((TextView)UIView.findViewById(R.id.hislevel)).setText(tawleClassRef.hisData.level);			
		}catch(Exception e){}
	}
	
	/**
	 * Posted to the UI thread because the caller is the playerTimer background thread.
	 */
	protected void updateTimersUI(){
		tawleClassRef.runOnUiThread(new Runnable() {      
	        public void run() {
	        	if(UIView!=null){
	        		((TextView)UIView.findViewById(R.id.mytimer)).setText(secondsToMinuteSecond((int) totalTimes[myPlayerId]));
	        		((TextView)UIView.findViewById(R.id.histimer)).setText(secondsToMinuteSecond((int) totalTimes[1-myPlayerId]));
	        	}
	        }
	    });
	}
	
	/**
	 * Refreshes the turn message, the colour indicator and the ready button from isMyTurn,
	 * UIroundStarted, UIawaitingReady and UIreadySent. If it is not my turn and no round is
	 * running, the message text is left as it was.
	 */
	private void drawUIButtons() {
		if(UIView!=null){
			if(isMyTurn){
				UIView.findViewById(R.id.themessage).setVisibility(View.VISIBLE);
				((TextView)UIView.findViewById(R.id.themessage)).setText(tawleClassRef.getResources().getString(R.string.play));
			}else if(UIroundStarted){
				UIView.findViewById(R.id.themessage).setVisibility(View.VISIBLE);
				((TextView)UIView.findViewById(R.id.themessage)).setText(tawleClassRef.getResources().getString(R.string.opponentturn));
			}
			// During a round the indicator shows the colour of the side to move: mine on my turn,
			// the other colour otherwise.
			if(isMyTurn && UIroundStarted){
				if(myPlayerId == BLACK){
					((ImageView)UIView.findViewById(R.id.currentcolor)).setImageResource(R.drawable.checkblack);
				}else{
					((ImageView)UIView.findViewById(R.id.currentcolor)).setImageResource(R.drawable.checkwhite);
				}
			}else if(UIroundStarted){
				if(myPlayerId == BLACK){
					((ImageView)UIView.findViewById(R.id.currentcolor)).setImageResource(R.drawable.checkwhite);
				}else{
					((ImageView)UIView.findViewById(R.id.currentcolor)).setImageResource(R.drawable.checkblack);
				}
			}else{
				((ImageView)UIView.findViewById(R.id.currentcolor)).setImageDrawable(null);
			}
			if(UIawaitingReady){
				UIView.findViewById(R.id.iamready).setVisibility(View.VISIBLE);
			}else{
				UIView.findViewById(R.id.iamready).setVisibility(View.INVISIBLE);
			}
			if(UIreadySent){
				UIView.findViewById(R.id.iamready).setEnabled(false);
			}else{
				UIView.findViewById(R.id.iamready).setEnabled(true);
			} 
		}
	}
	
	protected String getOpponentName() {
		return myPlayerId==WHITE?p2:p1; 
	}

	private void drawPlayerNamesScores() {
		if(UIView!=null){
			UIView.findViewById(R.id.hisav).setVisibility(View.VISIBLE);			
			((TextView)UIView.findViewById(R.id.vs)).setText(abbrNum(stake, 1));
			if(myPlayerId == WHITE){
				((TextView)UIView.findViewById(R.id.myname)).setText(p1);
				((TextView)UIView.findViewById(R.id.hisname)).setText(p2);
			}else{
				((TextView)UIView.findViewById(R.id.myname)).setText(p2);
				((TextView)UIView.findViewById(R.id.hisname)).setText(p1);
			}
			this.updateStatsUI();
		}
	}
	
	protected void updateStatsUI(){
		try{
			((TextView)UIView.findViewById(R.id.mylevel)).setText(tawleClassRef.myData.level);
		}catch(Exception e){}
	}

	/**
	 * Fits a square into the view and loads the scaled bitmaps. For example, 1280x720 gives
	 * dimension 720, widthOffset 280 and heightOffset 0.
	 */
	protected void initSize(int twidth, int theight) {
		totalwidth = twidth;
		totalheight = theight;
		if(totalwidth > totalheight){
			dimension = totalheight;
		}else{
			dimension = totalwidth;
		}
		
		widthOffset = (totalwidth - dimension)/2;
		heightOffset = (totalheight - dimension)/2;
		
		// With dimension 720, 0.14 * 720 = 100.8 is truncated to a 100 px stone.
		int swidth = (int)(stoneWidthPercent * dimension);

		try{
			if(blackStone==null || blackStone.isRecycled()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opt.inJustDecodeBounds = false;
				opt.inScaled = false;
				// Stones of 38 px or less are decoded at half resolution. An OutOfMemoryError
				// triggers one retry at half the resolution of the first try.
				if(swidth<=38)opt.inSampleSize = 2;
				Bitmap bct;
				try{
					bct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkblack, opt);
				}catch(OutOfMemoryError e){
					opt.inSampleSize = Math.max(opt.inSampleSize, 1) * 2;
					bct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkblack, opt);
				}
				
				try{
					// The decoded bitmap is recycled only after scaling succeeds. On failure the
					// unscaled decode is kept, and drawCircleOnXY stretches it to the stone size
					// anyway.
					blackStone = Bitmap.createScaledBitmap(bct, swidth, swidth, true);
					if(bct!=null && !bct.isRecycled()){
						bct.recycle();
					}
				}catch(Exception e){
					blackStone = bct;
				}
			}
		}catch(Exception e){}

		try{
			if(whiteStone==null || whiteStone.isRecycled()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opt.inJustDecodeBounds = false;
				opt.inScaled = false;
				if(swidth<=38)opt.inSampleSize = 2;
				Bitmap wct;
				try{
					wct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkwhite, opt);
				}catch(OutOfMemoryError e){
					opt.inSampleSize = Math.max(opt.inSampleSize, 1) * 2;
					wct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkwhite, opt);
				}
				
				try{
					whiteStone = Bitmap.createScaledBitmap(wct, swidth, swidth, true);
					if(wct!=null && !wct.isRecycled()){
						wct.recycle();
					}
				}catch(Exception e){
					whiteStone = wct;
				}
			}
		}catch(Exception e){}
		
		try {
			// The background is decoded as RGB_565, which uses half the memory per pixel of
			// ARGB_8888. If memory runs out it retries at 1/2 and then at 1/4 resolution.
			if(boardImage==null || boardImage.isRecycled()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				int boardResource = R.drawable.gamebackground;
				Bitmap tempbg;
				try {
					tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource, options);
				}catch (OutOfMemoryError err){
					try {
						options.inSampleSize = 2;
						tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource, options);
					}catch (OutOfMemoryError err2){
						options.inSampleSize = 4;
						tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource, options);
					}
				}
			    
						try{
							// Scaled to the full width and six of seven cell heights, one per row;
							// with dimension 700 that is 700x600. drawSelf draws it below a
							// one-cell band where falling stones start.
							boardImage = Bitmap.createScaledBitmap(tempbg, dimension, (int)(dimension*6/7f),true);
							if(tempbg != null && !tempbg.isRecycled()){
								tempbg.recycle();
							}
						  }catch(OutOfMemoryError e){
							// If scaling runs out of memory, the unscaled image is used; drawSelf
							// maps it into the same destination rectangle.
							boardImage = tempbg;
						  }
			  }
		}catch(Exception e){}


		// The clock is a square of 0.8 stone widths inset by 2% of dimension from the top-left
		// corner; with dimension 700 that is a 14 px inset and a 78.4 px side.
		float clockWidthPercent = stoneWidthPercent * 0.8f;
		clockRect = new RectF(widthOffset + 0.02f*dimension, 
							  heightOffset+0.02f*dimension,
							  widthOffset + 0.02f*dimension+clockWidthPercent*dimension,
							  heightOffset+0.02f*dimension+clockWidthPercent*dimension);
	}

	/**
	 * Shows the local player's chat bubble for 3 s. The previous hide callback is removed first,
	 * so each new message gets the full 3 s.
	 */
	protected void iChat(String m){
		if(UIView!=null){
			final TextView v = (TextView)UIView.findViewById(R.id.mych);
			try{handler.removeCallbacks(hideMyChat);}catch(Exception e){}
			hideMyChat = new Runnable(){
				public void run(){
					v.setVisibility(View.INVISIBLE);
				}
			};
			handler.postDelayed(hideMyChat, 3000);
			
			// a message starting with a two-digit code is replaced by the matching canned chat text
			String[] chats = TawleActivity.chats;
			// parseInt throws on free text, which the catch turns into showing the message
			// unchanged. Codes are compared as integers, so "7" matches an entry that starts with
			// "07".
			try{
				for(int i = 0;i<chats.length;i++){
					if(Integer.parseInt(m)==Integer.parseInt(chats[i].substring(0,2))){
						m = chats[i].substring(2);
						break;
					}
				}
			}catch(Exception e){}
			
			v.setText(m);
			v.setVisibility(View.VISIBLE);
		}
	}
	Runnable hideMyChat;
	Runnable hideHisChat;
	/**
	 * Same behaviour as iChat, but for the opponent's bubble and its own hide callback.
	 */
	protected void heChat(String m){
		if(UIView!=null){
			final TextView v = (TextView)UIView.findViewById(R.id.hisch);
			try{handler.removeCallbacks(hideHisChat);}catch(Exception e){}
			hideHisChat = new Runnable(){
				public void run(){
					v.setVisibility(View.INVISIBLE);
				}
			};
			handler.postDelayed(hideHisChat, 3000);
			
			String[] chats = TawleActivity.chats;
			try{
				for(int i = 0;i<chats.length;i++){
					if(Integer.parseInt(m)==Integer.parseInt(chats[i].substring(0,2))){
						m = chats[i].substring(2);
						break;
					}
				}
			}catch(Exception e){}
			
			v.setText(m);
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches one server command by its four-letter name; names that are not listed here are
	 * ignored.
	 */
	protected void processCommand(String command, ISFSObject resObj) {
		if(command.equals("OLFT")){
			opponentLeft();
		} else if(command.equals("RNDR")){
			// The countdown length t is only present, and only read, when the round starts
			// automatically (a == 1).
			short cround = resObj.getShort("r");
			short automatic = resObj.getShort("a");
			short t = 0;
			if(automatic==1){
				t = resObj.getShort("t");
			}
			RoundReady(cround, automatic, t);
		} else if(command.equals("RNDS")){
			byte[] ws = resObj.getByteArray("ws");
			byte[] bs = resObj.getByteArray("bs");	

			try{
				// Counts started rounds on the activity.
				tawleClassRef.showAd += 1;
			}catch(Exception e){}
			RoundStarted(ws, bs);
		} else if(command.equals("RNDW")){
			int pid = resObj.getByte("id");
			int p1score = resObj.getByte("p1");
			int p2score = resObj.getByte("p2");
			RoundWon(pid, p1score, p2score);
		} else if(command.equals("WINN")){
			int pid = resObj.getByte("id");
			int p1score = resObj.getByte("p1");
			int p2score = resObj.getByte("p2");
			String reason = resObj.getUtfString("rs");
			boolean rematchAllowed = resObj.getBool("rm");
			MatchWon(pid, p1score, p2score, rematchAllowed, reason);
		} else if(command.equals("CRED")){
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.warning), tawleClassRef.getResources().getString(R.string.creditwarning));
		} else if(command.equals("FAIR")){
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.warning), tawleClassRef.getResources().getString(R.string.fairplay));
		} else if(command.equals("TURN")) {
			int turn = resObj.getByte("id");
			totalTimes[0] = resObj.getInt("tl1").floatValue();
			totalTimes[1] = resObj.getInt("tl2").floatValue();
			// The turn length arrives as a byte of seconds; startPlayerTimer resets currtime to
			// the same value.
			currtime = resObj.getByte("t");
			if(turn == myPlayerId) {
				doMyTurn((int)currtime);
			}else{
				doHisTurn((int)currtime);
			}		
			drawUIButtons();
		}else if(command.equals("MOVE")) {
			int id = resObj.getByte("id");
			if(id!=myPlayerId){
				int index = resObj.getInt("i");
				received_moveRequest(id, index);
			}
		}else if (command.equals("UPDT")){
			try{
				EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
				easyTracker.send(MapBuilder.createEvent("matches", "update_received", "", null).build());
			}catch(Exception e){}
			int turn = resObj.getInt("tr");
			totalTimes[0] = resObj.getInt("tl1").floatValue();
			totalTimes[1] = resObj.getInt("tl2").floatValue();
			if(turn == myPlayerId) {
				isMyTurn = true;
			}else{
				isMyTurn = false;
			}
			currtime = resObj.getLong("rm");
			// Pending animations are dropped before the board is overwritten, so none of them is
			// committed on top of the server's state.
			animQueue.clear();
			ignoreInput = false;
			
			byte[] l;
			// Each array lN holds column N from top row to bottom row, six bytes each.
			l = resObj.getByteArray("l0");
			for(int i=0;i<6;i++)
				this.board[0][i] = l[i];
			l = resObj.getByteArray("l1");
			for(int i=0;i<6;i++)
				this.board[1][i] = l[i];
			l = resObj.getByteArray("l2");
			for(int i=0;i<6;i++)
				this.board[2][i] = l[i];
			l = resObj.getByteArray("l3");
			for(int i=0;i<6;i++)
				this.board[3][i] = l[i];
			l = resObj.getByteArray("l4");
			for(int i=0;i<6;i++)
				this.board[4][i] = l[i];
			l = resObj.getByteArray("l5");
			for(int i=0;i<6;i++)
				this.board[5][i] = l[i];
			l = resObj.getByteArray("l6");
			for(int i=0;i<6;i++)
				this.board[6][i] = l[i];
			
			UIforfitSent = false;
			UIawaitingReady = false;
			UIreadySent = false;
			drawUIButtons();
		}
	}

	/**
	 * Formats seconds as mm:ss, dropping whole hours: 125 gives "02:05", and 3725 also gives
	 * "02:05".
	 */
	private String secondsToMinuteSecond(int tseconds){
		int minutes = ((tseconds % 3600) / 60); 
		int seconds = tseconds % 60;
		return String.format("%02d", minutes) +":" + String.format("%02d", seconds);
	}

	protected void setPlayers(String p1, String p2) {
		this.p1 = p1; 
		this.p2 = p2;
	}
	
	/**
	 * Toggles the slid-out menu state.
	 */
	protected void menuClicked(){
		if(UIextended){
			collapse(200);
		}else{
			extend();
		}
	}
	
	/**
	 * Asks the server for an UPDT resync, but only while a round is running; the send runs on a
	 * separate thread.
	 */
	protected void requestUpdate(){
		if(UIroundStarted){
			new Thread() {
			    public void run() {
					ExtensionRequest extension = new ExtensionRequest("UPDT", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId));
			    	tawleClassRef.sfsManager.sfsClient.send(extension);
			    }      
			}.start();
		}
	}
	
	/**
	 * The ready button is disabled before the request goes out, so it cannot be pressed twice.
	 */
	protected void sendReady(){
		UIreadySent = true;
		drawUIButtons();
		new Thread() {
		    public void run() {
				ExtensionRequest extension = new ExtensionRequest("REDY", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId));
		    	tawleClassRef.sfsManager.sfsClient.send(extension);
		    }      
		}.start();
	}
	
	/**
	 * Marks the local user as not busy for buddies. auto == 0 waits for the ready button, while
	 * any other value starts a countdown of t seconds.
	 */
	private void RoundReady(short cr, short auto, short t) {
		try{
			ArrayList<BuddyVariable> vars = new ArrayList<BuddyVariable>(); 
			vars.add(new SFSBuddyVariable("busy", "0"));
			tawleClassRef.sfsManager.sfsClient.send( new SetBuddyVariablesRequest( vars ));
		}catch(Exception e){}
		UIgameEnded = false;
		UIroundStarted = false;
		currentRound = cr;
		if(auto==0){
			showReady();
		}else{
			startRoundTimer(t);
		}
	}

	/**
	 * Clears the round, my turn and the waiting-for-ready state, and stops both timers.
	 */
	private void roundEnded() {
		try{
			ArrayList<BuddyVariable> vars = new ArrayList<BuddyVariable>(); 
			vars.add(new SFSBuddyVariable("busy", "0"));
			tawleClassRef.sfsManager.sfsClient.send( new SetBuddyVariablesRequest( vars ));
		}catch(Exception e){}
		UIroundStarted = false;
		UIawaitingReady = false;
		isMyTurn = false;		
		drawUIButtons();
		cancelRoundTimer();
		cancelPlayerTimer();
	}
	
	/**
	 * Leaves playerTimer set after cancelling, so drawSelf keeps drawing the clock with its last
	 * values.
	 */
	private void cancelPlayerTimer(){
		if(playerTimer!=null)playerTimer.cancel();
	}

		
	private void cancelRoundTimer(){
		if(roundTimer!=null) roundTimer.cancel();
		roundTimer = null;
	}
	
	/**
	 * roundTimeLeft is written on the UI thread.
	 */
	protected void updateRoundTime(final short t){
		tawleClassRef.runOnUiThread(new Runnable() {      
	        public void run() {
	        	roundTimeLeft = t;
	        }
	    });
	}
	
	/**
	 * Daemon timer that ticks every CLOCKSTEP ms, starting at once.
	 */
	private void startPlayerTimer(int t) {
		playerTimer = new Timer("RoundWatcher", true);
		playerTimer.scheduleAtFixedRate(new playerTimer(t), 0 , CLOCKSTEP);		
	}
	
	/**
	 * The constructor resets the shared maxtime and currtime. Each run refreshes the labels, then
	 * removes 0.5 s from the turn and from the mover's total; a 30 s turn lasts 60 ticks.
	 */
	private class playerTimer extends TimerTask{
		public playerTimer(int maxt){
			maxtime = maxt;
			currtime = maxtime;
		}

		@Override
		public void run() {
			// Stops counting at zero, but the timer keeps running until it is cancelled.
			if(currtime<=0) return;
			updateTimersUI();
			currtime -= (CLOCKSTEP / 1000f);
			if(isMyTurn){
				totalTimes[myPlayerId] -= (CLOCKSTEP / 1000f);
			}else{
				totalTimes[1-myPlayerId] -= (CLOCKSTEP / 1000f);
			}			
		}
	}

	/**
	 * Ticks each second starting at once, and the first tick already decrements, so t = 10 reports
	 * 9 straight away and 0 nine seconds later.
	 */
	private void startRoundTimer(short t) {
		roundTimer = new Timer("RoundWatcher", true);
		roundTimer.scheduleAtFixedRate(new roundTimer(t), 0 , 1000);		
	}

	private class roundTimer extends TimerTask{
		int maxtime;
		public roundTimer(short maxt){
			maxtime = maxt;
		}

		@Override
		public void run() {
			maxtime--;
			updateRoundTime((short)maxtime);			
		}
	}

	/**
	 * Marks the user busy for buddies, stops any pre-round countdown and clears the board for the
	 * new round.
	 */
	private void RoundStarted(byte[] ws, byte[] bs) {
		try{
			EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
			easyTracker.send(MapBuilder.createEvent("matches", "start", "", null).build());
		}catch(Exception et){}	
		cancelRoundTimer();
		try{
			ArrayList<BuddyVariable> vars = new ArrayList<BuddyVariable>(); 
			vars.add(new SFSBuddyVariable("busy", "1"));
			tawleClassRef.sfsManager.sfsClient.send( new SetBuddyVariablesRequest( vars ));
		}catch(Exception e){}
		UIgameEnded = false;
		UIroundStarted = true;
		UIforfitSent = false;
		UIawaitingReady = false;
		newRound(ws, bs);
	}

	/**
	 * Shows the ready button enabled until sendReady is called.
	 */
	private void showReady() {
		UIawaitingReady = true;
		UIreadySent = false;
		drawUIButtons();
	}

	private void newRound(byte[] ws, byte[] bs) {
		isMyTurn = false;
		initStones();
	}

	private void initStones() {
		for(int i=0;i<7;i++){
			for(int j=0;j<6;j++){
				board[i][j] = -1;
			}
		}
	}
	
	/**
	 * Ends the round and reports the result with a sound and an alert.
	 */
	private void RoundWon(int winner, int p1score, int p2score){
		roundEnded();
		updateScores(p1score, p2score);
		if(myPlayerId == winner){
			playSound(1, 1f);
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.congrat), "You won this game!");	
		}else{
			playSound(2, 1f);
			tawleClassRef.generalAlert("You Lost", "You lost this game!");
		}
	}

	/**
	 * Ends the match, refreshes both users' data and picks a message from the reason and the
	 * winner. The reason is also sent as the analytics event action.
	 */
	private void MatchWon(int winner, int p1score, int p2score, boolean rematchAllowed, String reason){
		try{
			EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
			easyTracker.send(MapBuilder.createEvent("matches", reason, "", null).build());
		}catch(Exception et){}
		
		roundEnded();		
		tawleClassRef.startMyUserDataFetch();
		startOpponentDataFetch();
		updateScores(p1score, p2score);
		String message = tawleClassRef.getResources().getString(R.string.wonmatch);
		if(reason.equals("forfeit")){
			message = tawleClassRef.getResources().getString(R.string.wonmatchfor);
		}else if(reason.equals("left"))
			message = tawleClassRef.getResources().getString(R.string.wonmatchleft);
		// a winner id of -2 means the match ended in a tie
		if(winner == -2){
			message = tawleClassRef.getResources().getString(R.string.matchtied);
		}		
		if(winner == -2){
			if(rematchAllowed){
				tawleClassRef.twoButtonPrompt(tawleClassRef.getResources().getString(R.string.tied), message, tawleClassRef.getResources().getString(R.string.rematch), tawleClassRef.getResources().getString(R.string.no), new callbackInterface() {
					@Override
					public void noCallback() {
						UIgameEnded = true;
						tawleClassRef.doBack();
					}
					@Override
					public void yesCallback() {}
				});
			}else{
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.tied), message);	
			}
		}else if(myPlayerId == winner){
			// A win with a stake above zero plays sound 8 instead of 1.
			if(this.stake>0){
				playSound(8, 1f);
			}else{
				playSound(1, 1f);
			}
			if(rematchAllowed){
				tawleClassRef.twoButtonPrompt(tawleClassRef.getResources().getString(R.string.congrat), message, tawleClassRef.getResources().getString(R.string.rematch), tawleClassRef.getResources().getString(R.string.no), new callbackInterface() {
					@Override
					public void noCallback() {
						UIgameEnded = true;
						tawleClassRef.doBack();
					}
					@Override
					public void yesCallback() {
						try{
							tawleClassRef.showFullAd();
						}catch(Exception e){}
					}
				});
			}else{
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.congrat), message);	
			}
		}else{
			playSound(2, 1f);
			if(rematchAllowed){
				tawleClassRef.twoButtonPrompt(tawleClassRef.getResources().getString(R.string.sorry), tawleClassRef.getResources().getString(R.string.lostdescrematch), tawleClassRef.getResources().getString(R.string.rematch), tawleClassRef.getResources().getString(R.string.no), new callbackInterface() {
					@Override
					public void noCallback() {
						UIgameEnded = true;
						tawleClassRef.doBack();
					}
					@Override
					public void yesCallback() {}				
				});
			}else{
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.sorry), tawleClassRef.getResources().getString(R.string.lostdesc));	
			}
		}
		// Runs right after the prompt or alert has been requested.
		endGame();
	}
	
	private void updateScores(final int p1score, final int p2score) {
	}

	/**
	 * Replaces the opponent's name, hides the opponent's avatar, alerts the user and ends the
	 * game.
	 */
	private void opponentLeft() {
		if(UIView!=null){
			((TextView)UIView.findViewById(R.id.hisname)).setText(tawleClassRef.getResources().getString(R.string.opponentleft));
			UIView.findViewById(R.id.hisav).setVisibility(View.INVISIBLE);
		}
		tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.opponentleft), tawleClassRef.getResources().getString(R.string.opponentleftdesc));	
		endGame();
	}

	/**
	 * Blocks further turns and hides the ready button.
	 */
	private void endGame() {
		UIgameEnded = true;
		UIawaitingReady = false;
		isMyTurn = false;
		drawUIButtons();
	}

	/**
	 * Restarts the turn clock with t seconds, and clears isMyTurn in doHisTurn so taps are
	 * ignored.
	 */
	private void doMyTurn(int t) {
		playSound(6, 1f);
		isMyTurn = true;
		cancelPlayerTimer();
		startPlayerTimer(t);
		drawUIButtons();
	}

	private void doHisTurn(int t) {
		isMyTurn = false;
		cancelPlayerTimer();
		startPlayerTimer(t);
		drawUIButtons();
	}

	protected void sendForfit() {
		UIforfitSent = true;
		new Thread() {
		    public void run() {
				ExtensionRequest extension = new ExtensionRequest("FRFT", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId));
		    	tawleClassRef.sfsManager.sfsClient.send(extension);
		    }      
		}.start();
	}
	
	/**
	 * Taps outside the grid columns play the rejection sound 4.
	 */
	protected void checkTouchDown(float x, float y) {
		if(!isMyTurn) return;
		int slot = xyToSlot(x, y);
		if(slot>-1){
			trySelectTarget(slot);
		}else{
			playSound(4, 1f);
		}
	}

	/**
	 * isMyTurn is cleared before sending, so a second tap is rejected until the next TURN. The
	 * move is animated locally and sent as a one-byte column index.
	 */
	private void trySelectTarget(int index) {
		if(ignoreInput) return;
		if(isLegalMove(myPlayerId, index)){
			isMyTurn = false;
			received_moveRequest(myPlayerId, index);
			ISFSObject params = new SFSObject();
			params.putByte("i", (byte)index);
			tawleClassRef.sfsManager.sfsClient.send(new ExtensionRequest("MOVE", params, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)));
		}else{
			playSound(4, 1f);
		}
	}
	
	private void received_moveRequest(int pid, int index){
		doAnimateLocalMove(pid, index);
	}
	
	/**
	 * The stone starts in the band above the grid (row -1) and ends in the lowest empty row of the
	 * column. It is queued for drawSelf, or placed directly while animation is paused.
	 */
	private void doAnimateLocalMove(int player, int index){
		if(!animationPaused){		
			playSound(5, 1f);
			Move m = new Move(player, index);		
			XY from = positionToXY(index, -1);
			// If the column is full, the destination stays -1, so the animation ends in the top
			// band and doMove changes nothing.
			int destination = -1;
			for(int j = 5;j > -1; j--){
				if(board[index][j]==-1){
					destination = j;
					break;
				}
			}
			XY to = positionToXY(index, destination);
			m.fromx = from.x;
			m.fromy = from.y;
			m.tox = to.x;
			m.toy = to.y;
			animQueue.add(m);
		}else{
			doMove(player, index);
		}
	}
	
	/**
	 * Scans upward from bottom row 5 and fills the first empty cell; a full column or an
	 * out-of-range index leaves the board unchanged.
	 */
	private void doMove(int player, int index){
		if(index<0||index>6)return;
		try{
			for(int j = 5;j > -1; j--){
				if(board[index][j]==-1){
					board[index][j]=player;
					break;
				}
			}
		}catch(Exception e){
			return;
		}
	}
	
	/**
	 * A column is legal when its top cell, row 0, is empty; the player argument does not affect
	 * the result.
	 */
	private boolean isLegalMove(int player, int index){
		if(index<0||index>6)return false;
		if(board[index][0]==-1){
			return true;
		}
		return false;
	}

	/**
	 * Maps a touch to a column by width only. With widthOffset 280 and dimension 720, x = 400
	 * gives 120 / 102.86 = 1.17, so column 1. x on the right edge computes 7 and is turned into
	 * -1.
	 */
	private int xyToSlot(float x, float y) {
		int slot = -1;
		if(x<widthOffset||x>widthOffset+dimension||y>dimension+heightOffset||y<heightOffset)return slot;
		slot = (int) ((x-widthOffset) / (dimension / 7f));
		if(slot>6){
			slot = -1;
		}
		return slot;
	}

	/**
	 * Returns the centre of a cell. Row r lies one cell lower than its index because of the top
	 * band, and stack -1 is that band; with no offsets and dimension 700, slot 0 and stack 5 give
	 * (50, 650).
	 */
	private XY positionToXY(int slot, int stack) {
		int xposition = (int) (widthOffset + (slot+0.5f)*dimension/7f);
		int yposition = (int) (heightOffset + (stack+1+0.5f)*dimension/7f);
		return new XY(xposition, yposition);
	}

	/**
	 * Renders one frame. Exceptions are swallowed, so a frame with no bitmap loaded shows only the
	 * black fill.
	 */
	protected void drawSelf(Canvas canvas) {
		try{
			canvas.drawColor(Color.BLACK);
			// Drawn before the stones, so the dropping and placed stones show on top of it.
			Rect source = new Rect(0, 0, boardImage.getWidth(), boardImage.getHeight());
			Rect dest = new Rect(widthOffset, heightOffset+(int)(dimension/7f), widthOffset+dimension, heightOffset+(int)(dimension/7f)+(int)(dimension*6/7f));
			canvas.drawBitmap(boardImage, source, dest, null);
			Move currentAnim = animQueue.peek();
			if(currentAnim!=null){
				ignoreInput = true;
				animFrame++;
				// Each frame moves the stone a quarter of its remaining distance, so after 10
				// frames about (3/4)^10, or 6%, is left when the move is committed.
				currentAnim.fromx = (int) (currentAnim.fromx + (currentAnim.tox-currentAnim.fromx)/4f);
				currentAnim.fromy = (int) (currentAnim.fromy + (currentAnim.toy-currentAnim.fromy)/4f);
				if(currentAnim.player == WHITE){
					drawCircleOnXY(currentAnim.fromx, currentAnim.fromy, WHITE, canvas);
				}else{
					drawCircleOnXY(currentAnim.fromx, currentAnim.fromy, BLACK, canvas);
				}
				// animFrame counts frames for the head of the queue only and restarts at zero for each
				// queued move.
				if(animFrame >= MOVEFRAMES){
					animFrame=0;
					doMove(currentAnim.player, currentAnim.index);
					animQueue.remove();
					Move next = animQueue.peek();
					if(next==null){
						ignoreInput = false;
					}
				}
			}
			// Placed stones are drawn after the falling one, so they overlap it.
			for(int i = 0; i < 7; i++) {
				for(int j = 0; j < 6; j++) {
					if(board[i][j]>-1){
						XY pos = positionToXY(i, j);
						drawCircleOnXY(pos.x, pos.y, board[i][j], canvas);
					}
				}
			}
			
			if(playerTimer != null){
					canvas.drawArc(clockRect, -90, 360, true, clockPaintBG);
					// The green sweep runs anticlockwise from 12 o'clock, in proportion to the
					// time left; 15 s of 30 gives -180 degrees.
					float start = 360* (currtime/maxtime);
					canvas.drawArc(clockRect, -90, 0-start, true, clockPaint);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Shortens large counts with a suffix. 1500 gives 15000 / 1000 = 15 (integer division), and 15
	 * / 10.0 gives "1.5k", while 2000 gives "2.0k". Values below 1000 come back as plain digits.
	 */
	private static String abbrNum(int number, int decPlaces) {
	    String num = String.valueOf(number);
	    String[] abbrev = {"k", "m", "b", "t"};
	    for (int i = abbrev.length - 1; i >= 0; i--) {
	        int size = (int) Math.pow(10, (i+1) * 3);
	        if(size <= number) {
	             int scale = (int) Math.pow(10, number%size > 0 ? 1 : 0);
	             double rounded = ((double)Math.round(number * scale / size)) / scale;
	             if((rounded == 1000) && (i < abbrev.length - 1)) {
	                 rounded = 1;
	                 i++;
	             }
	             num = String.valueOf(rounded) + abbrev[i];
	             break;
	        }
	    }	   
	    return num; 
	}
	
	/**
	 * Values 0 and 1 select a stone bitmap stretched into a square of the stone's diameter; if
	 * that bitmap is null, nothing is drawn. Any other value is drawn as a plain circle whose ARGB
	 * colour is the value itself.
	 */
	private void drawCircleOnXY(int x, int y, int color, Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(color);
		Bitmap b = null;
		if(color == BLACK){
			b = blackStone;
		}else if(color == WHITE){
			b = whiteStone;
		}else{
			canvas.drawCircle(x, y, stoneWidthPercent * dimension/2, paint);
		}
		if(b!=null){
			float radius = stoneWidthPercent*dimension/2;
			Rect dest = new Rect((int)(x-radius), (int)(y-radius), (int)(x+radius), (int)(y+radius));
			canvas.drawBitmap(b, null, dest, null);
		}
	}
	
	/**
	 * Centres the text horizontally on the cell, with its baseline at the cell's centre line, at
	 * half the stone's diameter in size.
	 */
	private void drawTextOnPosition(int color, int position, int stack, Canvas canvas, String text, int player) {
		XY xy = positionToXY(position,stack);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(dimension*stoneWidthPercent/2);
		float twidth = paint.measureText(text);
		canvas.drawText(text, xy.x - twidth/2, xy.y, paint);
	}

	/**
	 * Replaces the list's contents with each signed byte widened to an int.
	 */
	private void byteArrayToIntegerList(ArrayList<Integer> list, byte[] arr) {
		list.clear();
		for(int i=0;i<arr.length;i++){
			list.add((int) arr[i]);
		}
	}
	
	/**
	 * Opens the game menu as a focusable popup 40 dp to the left of the menu button. The
	 * background and outside-touch settings let a touch outside dismiss it, and dismissal clears
	 * UIextended.
	 */
	private void showPopup() {
		View iv = UIView.findViewById(R.id.extendmenu);
		LayoutInflater inflater = (LayoutInflater) tawleClassRef.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.gamemenu, null);
		pw = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
	    pw.setBackgroundDrawable(new BitmapDrawable());
	    pw.setOutsideTouchable(true);
	    pw.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				UIextended = false;
			}	    	
	    });
	    
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, tawleClassRef.getResources().getDisplayMetrics());
	    pw.showAsDropDown(iv, 0-px, 0); 
	}

	/**
	 * Puts the top bar back at zero margin and slides it in from 150 dp to the left. It also
	 * pushes the menu 150 dp past the right edge with a negative margin, using the same 230 ms
	 * animation.
	 */
	private void collapse(long time) {
		if(!UIextended)return;
		if(UIView==null) return;
		UIextended = false;
		View gameTop = UIView.findViewById(R.id.gametop);
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, tawleClassRef.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(gameTop.getWidth(),RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		gameTop.setLayoutParams(params);
		TranslateAnimation translate = new TranslateAnimation(0-px,0,0,0);
		translate.setDuration(230);
		gameTop.clearAnimation();
		gameTop.startAnimation(translate);
			
		View menu = UIView.findViewById(R.id.menu);
		menu.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams  params2 = new RelativeLayout.LayoutParams(menu.getWidth(), menu.getHeight());
		params2.setMargins(0, 0, 0-px, 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menu.setLayoutParams(params2);
		menu.startAnimation(translate);
	}
	
	/**
	 * Shifts the top bar 150 dp left with a negative margin and animates it from its old position,
	 * while the menu is aligned to the right edge and shown.
	 */
	private void extend() {
		Resources r;
		
		if(UIextended)return;
		if(UIView==null) return;
		UIextended = true;
		r = tawleClassRef.getResources();
		
		View gameTop = UIView.findViewById(R.id.gametop);
		int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
		RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(gameTop.getWidth(),RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0-offset, 0, 0, 0);
		gameTop.setLayoutParams(params);
		TranslateAnimation translate = new TranslateAnimation(offset,0,0,0);
		translate.setDuration(230);
		gameTop.clearAnimation();
		gameTop.startAnimation(translate);
			
		View menu = UIView.findViewById(R.id.menu);
		menu.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams  params2 = new RelativeLayout.LayoutParams(menu.getWidth(), menu.getHeight());
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menu.setLayoutParams(params2);
		menu.startAnimation(translate);
	}
}
