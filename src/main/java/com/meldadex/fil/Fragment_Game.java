/*
 * Runs the in-game screen. onCreateView inflates the board layout and wires the forfeit, ready,
 * avatar, chat and menu controls to the activity's shared GameController. onResume marks the
 * activity state as "ingame" and hands the inflated view to that controller through viewReady.
 * Back presses and rematch checks read the controller's UIgameEnded and UIroundStarted flags to
 * choose between leaving at once and asking first. Leaving always goes through quitGameRoom, and a
 * banner ad built in onCreateView is paused, resumed and destroyed in step with the fragment's
 * lifecycle.
 */
package com.meldadex.fil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;

public class Fragment_Game extends MyFragment {

	/**
	 * Banner ad, null until the ad block in onCreateView assigns it; the lifecycle methods check
	 * for null because that block swallows its exceptions.
	 */
	AdView adView ;
	/**
	 * Root view from onCreateView; listeners whose own parameter is also named v reach it through
	 * Fragment_Game.this.v.
	 */
	View v ;

    @Override
    public void onPause()
    {
        // Pauses the ad before the superclass pause, and only if onCreateView got as far as
        // creating it.
        if(adView != null)
        {
            adView.pause();
        }
        super.onPause() ;
    }

    @Override
    public void onDestroyView()
    {
        // The ad lives inside this view's layout, so it is destroyed together with the view before
        // the superclass call.
        if(adView != null)
        {
            adView.destroy();
        }
        super.onDestroyView() ;
    }

    
    @Override
    public boolean backHandled() {
    	GameController gc  = ((TawleActivity)getActivity()).gameController ;
    	if(gc.UIgameEnded){
    		quitGameRoom();
    		((TawleActivity)getActivity()).clearBackStack();
    	}else if(gc.UIroundStarted) {
        	warnToLobby() ;
    	} else {
    		softWarnToLobby() ;
    	}
    	return true ;
    }
    /**
     * Returns true only when a round has started and the game has not ended, so the caller may
     * carry on; in the other two cases it leaves the room itself and returns false, so a false
     * result means quitGameRoom has already run.
     */
    public boolean confirmAgain() {
    	GameController gc  = ((TawleActivity)getActivity()).gameController ;
    	if(gc.UIgameEnded){
    		quitGameRoom();
    		return false ;
    	}else if(gc.UIroundStarted) {
    		return true ;
    	} else {
    		quitGameRoom();
    		return false ;
    	}
    }
    /**
     * Uses three separate try blocks so that a failed buddy update or analytics call still lets
     * the room-leaving step run; every error is swallowed.
     */
    protected void quitGameRoom(){
    	try {
	        List<BuddyVariable> vars = new ArrayList<BuddyVariable>();
	        // Marks the player as no longer busy by setting the buddy variable "busy" to "0" on
	        // the server.
	        vars.add(new SFSBuddyVariable("busy", "0"));
	        ((TawleActivity)getActivity()).sfsManager.sfsClient.send(new SetBuddyVariablesRequest(vars));
    	} catch (Exception e) {}
        
        try {
        	EasyTracker easyTracker = EasyTracker.getInstance(getActivity()) ;
            // MapBuilder.createEvent().build() returns a Map of event fields and values
            // that are set and sent with the hit.
            easyTracker.send(MapBuilder
                    .createEvent("matches", "quitend", "", null)
                    .build()
            );
    	}catch (Exception e) {}
        
        // Flags the activity to refresh the player's stats, then leaves every room and resets
        // gameRoomId to -1; an exception here, such as a null getActivity() on a detached
        // fragment, skips the remaining steps.
        try {
    	    ((TawleActivity)getActivity()).refreshMyStats = true ;    	
			((TawleActivity)getActivity()).leaveAllRooms();
    	    ((TawleActivity)getActivity()).gameRoomId = -1 ;    	
    	} catch (Exception e) {}
        
    }
    /**
     * Shown while a round is in progress: quit leaves the room and clears the back stack, while
     * stay has a null listener and only dismisses the dialog.
     */
    private void warnToLobby(){
    	new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getActivity().getResources().getString(R.string.forfeitwarning))
        .setMessage(getActivity().getResources().getString(R.string.losswarning))
        .setPositiveButton(getActivity().getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitGameRoom() ;
				try {
					((TawleActivity)getActivity()).clearBackStack();
				} catch (Exception e) {}
			}
		})
        .setNegativeButton(getActivity().getResources().getString(R.string.stay), null)
        .show();
    }
    /**
     * Same flow as warnToLobby, but with the abandon wording for a match that has not started yet
     * and yes/no buttons.
     */
    private void softWarnToLobby(){

    	new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getActivity().getResources().getString(R.string.abandonwarning))
        .setMessage(getActivity().getResources().getString(R.string.matchdidnotstart))
        .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitGameRoom() ;
				try {
					((TawleActivity)getActivity()).clearBackStack();
				} catch (Exception e) {}
			}
		})
        .setNegativeButton(getActivity().getResources().getString(R.string.no), null)
        .show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Declared final so the anonymous listeners below can use the controller captured when the
    	// view was created.
    	final GameController gc = ((TawleActivity)getActivity()).gameController ;
    	v = inflater.inflate(R.layout.screen_game_play, container,false) ;

        // Forfeit asks for confirmation first; only the yes button calls sendForfit, and no just
        // dismisses.
        Button b = (Button) v.findViewById(R.id.forfit);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				new AlertDialog.Builder(getActivity())
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getActivity().getResources().getString(R.string.forfeitwarning))
		        .setMessage(getActivity().getResources().getString(R.string.losswarning))
		        .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gc.sendForfit() ;
					}
				})
		        .setNegativeButton(getActivity().getResources().getString(R.string.no), null)
		        .show();
			}
        });
        // The ready button reports readiness straight to the controller, with no confirmation.
        b = (Button) v.findViewById(R.id.iamready);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gc.sendReady() ;
			}
        });
		// The opponent avatar opens that player's details through the activity, using the name the
		// controller reports.
		v.findViewById(R.id.hisav).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).userDetails(gc.getOpponentName() , true , false);
				
			}
		});
		v.findViewById(R.id.myav).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).myDetails();
			}
		});
        
		// Toggles the chat panel between VISIBLE and GONE; here v is the fragment's root view,
		// because the parameter is named chatMenu.
		ImageButton imageButton = (ImageButton) v.findViewById(R.id.chatmenu);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View chatMenu) {
				View chatContainer = v.findViewById(R.id.chatcont) ;
				if(chatContainer.getVisibility() == View.VISIBLE)
					chatContainer.setVisibility(View.GONE) ;
				else
					chatContainer.setVisibility(View.VISIBLE) ;
			}
        });
        
		// Tapping the panel itself hides it; Fragment_Game.this.v is needed because the parameter
		// v is the clicked view.
		v.findViewById(R.id.chatcont).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment_Game.this.v.findViewById(R.id.chatcont).setVisibility(View.GONE) ;
				
			}
		});
		((ListView)v.findViewById(R.id.chatlist)).setAdapter(new Adapter_ChatList(getActivity())) ;

		((ListView)v.findViewById(R.id.chatlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Picking a chat entry hides the panel and sends the row's id as a string, so id 3 is
			// sent as "3"; any error is swallowed.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			    try{
					Fragment_Game.this.v.findViewById(R.id.chatcont).setVisibility(View.GONE) ;
		            ((TawleActivity)getActivity()).sendChat(""+id) ;
			    }catch(Exception xx){}
			}
		});


		// The extend-menu button passes handling to the controller's menuClicked.
		ImageButton ib = (ImageButton) v.findViewById(R.id.extendmenu);
		ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		gc.menuClicked();
			}
		});
		
		
		friendListUpdated() ;
		try {
    		// All ad setup sits in one try block, so any failure leaves the screen working without
    		// a banner; the banner goes into the adView RelativeLayout of the game layout.
    		RelativeLayout r  = (RelativeLayout)v.findViewById(R.id.adView) ;
			adView = new AdView(getActivity());
	        adView.setAdSize(AdSize.BANNER);
	        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        r.addView(adView) ;
	        // The listener only reports to analytics: a loaded banner logs ads/banner and a
	        // failure logs ads/failed_banner, without the error code.
	        adView.setAdListener(new AdListener(){
	        	@Override
	        	public void	onAdLoaded(){
	        		try {
	                	EasyTracker easyTracker = EasyTracker.getInstance(getActivity()) ;
	                    // MapBuilder.createEvent().build() returns a Map of event fields and values
	                    // that are set and sent with the hit.
	                    easyTracker.send(MapBuilder
	                            .createEvent("ads", "banner", "", null)
	                            .build()
	                    );
	            	}catch (Exception e) {}
	        	}
                @Override
                public void onAdFailedToLoad(int errorcode){
                	try {
	                	EasyTracker easyTracker = EasyTracker.getInstance(getActivity()) ;
	                    // MapBuilder.createEvent().build() returns a Map of event fields and values
	                    // that are set and sent with the hit.
	                    easyTracker.send(MapBuilder
	                            .createEvent("ads", "failed_banner", "", null)
	                            .build()
	                    );
	            	}catch (Exception e) {}
                }

	        });
	        AdRequest adRequest = new AdRequest.Builder()
	        .build();

	        // Loading starts only after the size, unit id and listener are set, so the load result
	        // reaches the listener.
	        adView.loadAd(adRequest);
		}catch (Exception e) {}

        return v;
    }

	/**
	 * Looks for the opponent's name first among the activity's pending friend requests, which are
	 * JSON objects with a buddyname field, and then in the SFS client's buddy list, returning as
	 * soon as either matches; any exception, such as a null opponent name, is swallowed.
	 */
	protected void friendListUpdated() {
		GameController gc  = ((TawleActivity)getActivity()).gameController ;
		try{
		TawleActivity ac = (TawleActivity)getActivity() ;
		if(ac.mypendingFriendsRequests != null) {
			for(int i = 0 ; i < ac.mypendingFriendsRequests.length() ; i++) {
				JSONObject o = ac.mypendingFriendsRequests.getJSONObject(i) ;
				if(gc.getOpponentName().equals(o.getString("buddyname"))) {
					return ;
				}
			}				
		}
		Iterator<Buddy> iterator = ac.sfsManager.sfsClient.getBuddyManager().getBuddyList().iterator() ;
		while(iterator.hasNext()) {
			Buddy b = iterator.next() ;
			if(b.getName().equals(gc.getOpponentName())) {
				return ;
			}
		}

		} catch(Exception z) {}
	}

	@Override
    public void onResume() {
        // Resumes the ad after the superclass call, then sets the state and passes the root view
        // to the controller, so viewReady runs on every resume and not only on first creation.
        super.onResume();   
        if(adView != null)
        {
            adView.resume();
        }
    	((TawleActivity)getActivity()).state = "ingame" ;
    	((TawleActivity)getActivity()).gameController.viewReady(v) ;
    }
    
}
