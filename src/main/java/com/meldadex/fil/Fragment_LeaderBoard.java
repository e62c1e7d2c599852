/*
 * Shows a two-tab leaderboard, for friends and for all players, that shares one list and one
 * Adapter_LeaderList filled page by page from the HTTP service through httpToJSON. Each load puts
 * a loading footer on the list and bumps lastRequest. When the response arrives, pageResult
 * appends its rows and advances nextPage, but only if no newer request has started in the
 * meantime. Switching tabs resets nextPage and clears the adapter before loading page 0 of the
 * chosen board, and the load-more footer fetches the next page of whichever tab is current.
 */
package com.meldadex.fil;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_LeaderBoard extends MyFragment {
	View v ;	
	
	/**
	 * Page number sent with the next request; it starts at 0, returns to 0 on a tab change and
	 * grows by one for each "ok" result.
	 */
	private int nextPage = 0 ;
	/**
	 * Counts started requests; a response is applied only if its captured number still equals
	 * this. For example, the friends load takes 1 and a tab switch then takes 2, so when response
	 * 1 arrives 1 != 2 and it is dropped.
	 */
	private int lastRequest = 0 ;
	/**
	 * The single footer currently attached to the list, either the loading text or the load-more
	 * button; each new footer replaces it.
	 */
	private View footerView ;
	/**
	 * Survives view recreation, so onCreateView creates it only when null and rows already loaded
	 * are kept.
	 */
	private Adapter_LeaderList adapter;
	@Override
	public void onStart(){
		super.onStart();
	}
	
	
	@Override
    public boolean backHandled() {
		return false ;
	}
	/**
	 * Requests page nextPage of the friendleaders command for the logged-in user's URL-encoded
	 * name, showing the loading footer until pageResult runs.
	 */
	public void loadFriendPage()
	{
		setFooter(getActivity().getResources().getString(R.string.loading));

		// Captures this request's number so the callback can tell whether it is still the latest
		// one.
		final int request = ++lastRequest ;
		httpDoneListener listener = new httpDoneListener() {
			public void onHttpDone(JSONObject jsonvalues, String rawResult, String previousCommandData) {
				if(request == lastRequest) pageResult(jsonvalues) ;
			}
		}; 
		httpToJSON t = new httpToJSON((TawleActivity)getActivity(), listener) ;
		t.execute("http://"+TawleActivity.httpdomain+"/service.aspx?command=friendleaders&username="+ URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname)+"&page="+URLEncoder.encode(""+nextPage));
	}
	/**
	 * Same as loadFriendPage, but for the allleaders command, which sends no username.
	 */
	public void loadAllPage()
	{
		setFooter(getActivity().getResources().getString(R.string.loading));
		
		final int request = ++lastRequest ;
		httpDoneListener listener = new httpDoneListener() {
			public void onHttpDone(JSONObject jsonvalues, String rawResult, String previousCommandData) {
				if(request == lastRequest) pageResult(jsonvalues) ;
			}
		}; 
		httpToJSON t = new httpToJSON((TawleActivity)getActivity(), listener) ;
		t.execute("http://"+TawleActivity.httpdomain+"/service.aspx?command=allleaders&page="+URLEncoder.encode(nextPage+""));
	}
	/**
	 * Replaces the footer first: on the second tab (index 1, all players) it is removed, otherwise
	 * the load-more button replaces the loading text. A result of "ok" then advances nextPage and
	 * appends the data array, while a result other than "ok" changes nothing else.
	 */
	private void pageResult(JSONObject r){
		try{
			ListView listView = (ListView) v.findViewById(R.id.listView1);
			TabHost tabhost = (TabHost) v.findViewById(R.id.tabhost) ;
			if(tabhost.getCurrentTab() == 1) {
				try{
					listView.removeFooterView(footerView) ;
				}catch(Exception e){}
			} else {
				addMoreFooterView(getActivity().getResources().getString(R.string.loadmore));
			}
			String message = getActivity().getResources().getString(R.string.unknown) ;
			// A null response makes r.getString below throw, which shows the communication-error
			// alert; any other parse failure shows the unknown-error message instead.
			if(r== null) {
				message = getActivity().getResources().getString(R.string.commerror) ;	
			}
           
			try{

            	if(r.getString("result").equals("ok")){
            		nextPage ++ ;
            		JSONArray a = r.getJSONArray("data") ;
            		adapter.concatArray(a);
            	}
			}catch(Exception x){
				((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), message) ;
			}
		}catch (Exception e) {}
	}
    /**
     * Inflates the tabs layout with the widget as parent for layout params, without attaching it,
     * and sets the label text.
     */
    private View createTabView(TabWidget t, final String text) {
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tabs, t, false);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }


	@Override
    public void onResume() {
        super.onResume();    
  		((TawleActivity)getActivity()).state = "leader" ;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	v = inflater.inflate(R.layout.screen_leaderboard, container,false) ;
    	
		ListView listView = (ListView) v.findViewById(R.id.listView1);
    	
    	listView.setAdapter(adapter);
    	
    	
      	// setup() has to run before tabs are added, because this TabHost is found by id rather
      	// than hosted by a TabActivity.
      	TabHost tabhost = (TabHost) v.findViewById(R.id.tabhost);
        tabhost.setup();
    	 TabWidget tw = tabhost.getTabWidget();
         View indicator = createTabView(tw,getActivity().getResources().getString(R.string.myfriendsboard));
         TabHost.TabSpec spec1 = tabhost.newTabSpec("1");
         spec1.setIndicator(indicator);
         // Both tabs use the same taball content, so switching tabs only changes which board's
         // data fills the shared list.
         spec1.setContent(R.id.taball);
         indicator = createTabView(tw,getActivity().getResources().getString(R.string.allboard));
         TabHost.TabSpec spec2 = tabhost.newTabSpec("2");
         spec2.setIndicator(indicator);
         spec2.setContent(R.id.taball);
         tabhost.addTab(spec1);
         tabhost.addTab(spec2);
    	
		Button cancel = (Button)v.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).doBack();		
			} 
		});
    
		ListView lv = (ListView) v.findViewById(R.id.listView1);
    	if(adapter ==null)
    		adapter = new Adapter_LeaderList(getActivity()) ;
    	// The footer is added before setAdapter, the order that older Android versions require for
    	// addFooterView.
    	addMoreFooterView(getActivity().getResources().getString(R.string.loadmore));
    	
    	lv.setAdapter(adapter);
    	
    	// The friends tab is shown first, so its first page is requested right away.
    	loadFriendPage();
    	tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				
		    	TabHost tabhost = (TabHost) v.findViewById(R.id.tabhost);

				// Both branches reset paging and clear the old rows before loading page 0, so rows
				// from the two boards never mix.
				if(tabhost.getCurrentTab() == 0) {
			    	nextPage = 0;
			    	adapter.clearData() ;
			    	loadFriendPage() ;
		    		
		    	} else{
			    	nextPage = 0;
			    	adapter.clearData() ;
			    	loadAllPage() ;
		    		
		    	} 
			
			}
		});
    	return v;
    }
    /**
     * Swaps the current footer for a text footer; the old one is removed only once the list
     * already has an adapter.
     */
    private void setFooter(String text) {
    	ListView lv = (ListView) v.findViewById(R.id.listView1);
    	if(footerView != null && lv.getAdapter() != null) {
    		lv.removeFooterView(footerView) ;
    	}
        footerView = getActivity().getLayoutInflater().inflate(R.layout.loading,null, false);
        TextView t = (TextView)footerView.findViewById(R.id.tbox) ;
        t.setText(text);
        lv.addFooterView(footerView) ;

    }
    /**
     * Swaps the current footer for a load-more button with the given text; the removal is inside a
     * try, so a null or detached footerView is ignored.
     */
    private void addMoreFooterView(String text) {
    	ListView lv = (ListView) v.findViewById(R.id.listView1);
    	try{
    		lv.removeFooterView(footerView) ;
    	}catch(Exception xx) {}
        footerView = getActivity().getLayoutInflater().inflate(R.layout.loadmore,null, false);
        Button t = (Button)footerView.findViewById(R.id.more) ;
        t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TabHost tabhost = (TabHost) Fragment_LeaderBoard.this.v.findViewById(R.id.tabhost);

				// Loads the next page of the board now shown; nextPage is used as is, because
				// pageResult already advanced it.
				if(tabhost.getCurrentTab() == 0) {
					loadFriendPage() ;
		    		
		    	} else{
					loadAllPage() ;
		    		
		    	} 
			}
		});
        
        t.setText(text);
        lv.addFooterView(footerView) ;

    }
    
}
