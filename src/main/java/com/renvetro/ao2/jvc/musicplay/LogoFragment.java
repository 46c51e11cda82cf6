/*
 * Shows a single status line that other components can change by broadcast. A receiver registered
 * in onCreateView takes the text from an ACTION_LOGO_UI_UPDATE intent and posts it as message 1 to
 * a handler, which calls setMesg to update mMesg and the TextView. The receiver is unregistered in
 * onDestroyView, so each view lifetime registers it once, while mMesg keeps the text from one view
 * to the next.
 */
package com.renvetro.ao2.jvc.musicplay;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class LogoFragment extends Fragment { 	
	public static final String ARG_STATUS = "status";
    public static final String ACTION_LOGO_UI_UPDATE = "action.LogoFragment.update";
	public static final String FLAG_LOGO_UI_UPDATE_MESG = "action.LogoFragment.update.mesg";
	
	private ViewGroup mFragmentView = null;
	private TextView		mTextViewMesg = null;
    private String      	mMesg    = "";

	/* handler for update ui in UI thread */
	private IncomingHandler muiHandler;
    static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so messages still queued do not keep a discarded fragment reachable;
		 * they are dropped once it is collected.
		 */
		private final WeakReference<LogoFragment> mLogoFragment; 

		IncomingHandler(LogoFragment logoFragment) { 
			mLogoFragment = new WeakReference<LogoFragment>(logoFragment); 
		}

		@Override 
		public void handleMessage(Message msg) { 
			LogoFragment logoFragment = mLogoFragment.get(); 
			if (logoFragment!=null) { 
				logoFragment.handleMessage(msg); 
			} 
		} 
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = (ViewGroup) inflater.inflate(R.layout.logo_view, container, false);
		mTextViewMesg = (TextView) mFragmentView.findViewById(R.id.textViewMesg);
		// A restored state takes its text from ARG_STATUS; otherwise the view shows whatever
		// setMesg stored earlier.
		if (savedInstanceState != null) {
	        mTextViewMesg.setText(savedInstanceState.getString(ARG_STATUS));
	        mMesg = savedInstanceState.getString(ARG_STATUS);
		}else{
			mTextViewMesg.setText(mMesg);
		}
		muiHandler = new IncomingHandler(this);
		initReceiver();
		
		return mFragmentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
    	// Pairs with registerReceiver in initReceiver, which onCreateView calls, so broadcasts
    	// arrive only while the view exists.
    	getActivity().unregisterReceiver(mUIUpdateRecv);
    }
	/**
	 * Init BroadcastReceiver for incoming message.
	 */
	private void initReceiver() {
		IntentFilter action = new IntentFilter();
		action.addAction(ACTION_LOGO_UI_UPDATE);
		getActivity().registerReceiver(mUIUpdateRecv, action);
	}
	
	/** BroadcastReceiver for refresh UI. */ 
	private BroadcastReceiver mUIUpdateRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_LOGO_UI_UPDATE)){
				// A missing extra yields null, which handleMessage skips.
				String strMesg = intent.getExtras().getString(FLAG_LOGO_UI_UPDATE_MESG);
    				// Passing the text through the handler applies the update on the looper that
    				// muiHandler was created on in onCreateView.
    				Message hMsg = Message.obtain(muiHandler, 1, strMesg);
    				muiHandler.sendMessage(hMsg);
			}
		}
	};

	/**
	 * UI update handler for the status message.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if(msg.obj != null){
				String mesg = (String)msg.obj;
				setMesg(mesg);
			}
			break;
		}
	}

    public void setMesg(String mesg) {
    	// Ignored for null text. A message set before onCreateView is kept in mMesg, which the new
    	// view shows.
    	if(mesg != null){
	    	mMesg = mesg;
	    	if(mTextViewMesg != null){
		    	mTextViewMesg.setText(mesg);
		    	mTextViewMesg.invalidate();
	    	}
    	}
    }

}
