/*
 * Shows the help screen: onCreateView loads a help page into a WebView and wires the cancel button
 * to the activity's doBack, and onResume sets the activity state to "help".
 */
package com.meldadex.fil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Date;
import java.util.Locale;

public class Fragment_Help extends MyFragment {
	View v ;	
	@Override
    public boolean backHandled() {
		return false ;
	}

	@Override
    public void onResume() {
        super.onResume();   
  		((TawleActivity)getActivity()).state = "help" ;
  	
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	v = inflater.inflate(R.layout.screen_help, container,false) ;
		WebView webView = (WebView) v.findViewById(R.id.webView1);
	    // The t parameter is the current time in milliseconds, so each load asks for a distinct
	    // URL, and loc carries the device language code, such as "en".
	    webView.loadUrl("http://www.gamehelp.example/filhelp.php?t="+new Date().getTime()+"&loc="+Locale.getDefault().getLanguage());

		Button cancel = (Button)v.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).doBack();		
			} 
		});
    
		return v;
    }

	
}
