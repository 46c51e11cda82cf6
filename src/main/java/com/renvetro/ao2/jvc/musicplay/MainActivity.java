/*
 * Hosts one of four fragments in R.id.fragment_container and switches among them based on the
 * bound service's state, AOA status broadcasts and the Pref_debug_key preference. onCreate binds
 * the service and registers two receivers; the service callback, onStart and onActivityResult call
 * reloadingContent, which asks the service which screen applies. Status broadcasts travel through
 * a weak-reference handler to handleMessage, and metadata broadcasts refresh the music fragment's
 * text and artwork. loadingContent acts only while isVisible is true, and onDestroy undoes the
 * receiver registration and the binding.
 */
package com.renvetro.ao2.jvc.musicplay;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.renvetro.ao2.AOADebugFragment;
import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.service.IAOAService;
import com.renvetro.ao2.musicplayer.MusicUtils;
import com.renvetro.ao2.preference.SettingActivity;

import java.lang.ref.WeakReference;

 /**
  * Main Activity
  */

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";
	
	public static final String ACTION_LOGO_AOA_INFO = "action.AOA.info";
	public static final String FLAG_AOA_STATUS = "action.AOA.info.status";
	private static final int AOA_STATUS = 1;
	
	/* handler for update ui in UI thread */
	private IncomingHandler muiHandler = null;
    static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so queued status messages do not keep a finished activity reachable.
		 */
		private final WeakReference<MainActivity> mMainActivity; 

		IncomingHandler(MainActivity mainActivity) { 
			mMainActivity = new WeakReference<MainActivity>(mainActivity); 
		}

		@Override 
		public void handleMessage(Message msg) { 
			MainActivity mainActivity = mMainActivity.get(); 
			if (mainActivity!=null) { 
				mainActivity.handleMessage(msg); 
			} 
		} 
	}
    
    /**
     * Kept for the preference lookups in reloadingContent and handleMessage.
     */
    private Context          	mContext           = null;
    
    // handlers for all fragments
    private AOADebugFragment    mAOADebugFragment  = null;
    private HowtoFragment       mHowtoFragment     = null;
    private LogoFragment        mLogoFragment      = null;
    private MusicFragment       mMusicFragment     = null;
    
    /**
     * The fragment last committed to the container; loadingContent compares against it to skip
     * replacing a fragment with itself.
     */
    private Fragment            currentFragment    = null;
    
    // for service
    private IAOAService     mAOAService = null; // for UI to call service
	private Utils.ServiceToken    mToken = null;
 
	private boolean			isVisible = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shared static context that other code, such as Packet's debug logging, passes to
        // Utils.sendMessgUI.
        Utils.context = this;
        mContext = this;
        

        // Created once and reused, so loadingContent and currentFragment compare them by
        // reference.
        mAOADebugFragment = new AOADebugFragment();
        mHowtoFragment = new HowtoFragment();
        mLogoFragment = new LogoFragment();
        mMusicFragment = new MusicFragment();
        
        /* to create handlers for main thread */ 
		muiHandler = new IncomingHandler(this);

        setContentView(R.layout.activity_main);

        // bind service
        mToken = Utils.bindToService(this, osc);
        
        // init broadcast receiver
        initReceiver(this);
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // loadingContent changes the screen only while isVisible is true, between onStart and
        // onStop, so this reload and the one in onActivityResult take effect.
        isVisible = true;
        reloadingContent();
    }

	@Override
	public void onResume() {
		super.onResume(); 
	}
    
	@Override
	public void onStop() {
		super.onStop();
		isVisible = false;
	}
	
    @Override
    protected void onDestroy() {
        ReleaseReceiver(this);
        if(mToken != null){
			Utils.unbindFromService(mToken);
			mToken = null;
		}
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        int id = item.getItemId();
        switch (id){
        case R.id.action_settings:
			Intent intentSetPref = new Intent(getApplicationContext(),
					SettingActivity.class);
			// Request code 0 is never checked; onActivityResult reloads on any result, so a
			// changed debug preference takes effect.
			startActivityForResult(intentSetPref, 0);
            result = true;
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		reloadingContent();
	}
    
	/**
	 * Reload needed content using current service status
	 */
	private void reloadingContent(){
		// With no service bound yet, nothing is shown; onServiceConnected calls this method again
		// once the binding arrives.
		if(mAOAService != null){
        	try {
        		// whether debug mode
        		boolean prefDebugMode = PreferenceManager.getDefaultSharedPreferences(mContext)
        				.getBoolean("Pref_debug_key", false);
				// When connected, the music fragment is shown unless debug mode is on. When not
				// connected, debug mode shows the debug fragment, an AOAConnectStatus() of 1 shows
				// the logo, and anything else shows the how-to fragment. Example: debug off, not
				// connected, status 2 gives HowtoFragment.
				if(mAOAService.isConnected()){
					if(!prefDebugMode){
						loadingContent(mMusicFragment);
					}else{
                    	loadingContent(mAOADebugFragment);
					}
				}else{
					if(!prefDebugMode){
						if(mAOAService.AOAConnectStatus() == 1){
						    loadingContent(mLogoFragment);
						    // The replace commit runs later; the logo view shows this text once it
						    // exists.
						    mLogoFragment.setMesg(getResources().getString(R.string.stat_connecting));
						}else{
						    loadingContent(mHowtoFragment);
						}
					}else{
                    	loadingContent(mAOADebugFragment);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
	        	// A failed remote call finishes the activity.
	        	finish();
			}
        }
	}
	
    /**
     * Loading fragment and update correspond contents.
     * @param fragment - at the moment, display this fragment
     */
	private void loadingContent(Fragment fragment){
		// While hidden nothing changes, not even currentFragment, so the next onStart reload picks
		// the screen again.
		if(isVisible){
			// The music fragment's title, artist, album and artwork are refreshed on every call,
			// even when it is already shown.
			if(fragment == mMusicFragment){
				try {
					mMusicFragment.updateMusicInfoInfo(mAOAService.getSongTitle(), mAOAService.getSongArtistName(), mAOAService.getSongAlbumName());
					Bitmap artwork = MusicUtils.getArtwork(this,mAOAService.getSongID(),mAOAService.getAlbumID());
					mMusicFragment.updateMusicInfoArtwork(artwork);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			if(currentFragment != fragment){
			// The first fragment fades in; later switches use the card-flip animations.
			if(currentFragment == null){
				// currentFragment is updated before the commit, which runs later, so a second call
				// made before then sees the new fragment and skips a duplicate replace.
				currentFragment = fragment;
	            FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            ft.replace(R.id.fragment_container, currentFragment);
	            ft.commit();
			}else{
				currentFragment = fragment;
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out);
				ft.replace(R.id.fragment_container, currentFragment);
				ft.commit();	
			}
			}
		}
	}
	
	/**
	 * Initialize receiver for communication
	 */
	private void initReceiver(Activity activity) {
		IntentFilter action = new IntentFilter();
		action.addAction(ACTION_LOGO_AOA_INFO);
		activity.registerReceiver (mUIUpdateRecv, action);
		
		IntentFilter f = new IntentFilter();
        f.addAction("com.renvetro.ao2.jvc.musicplay.music.playstatechanged");
        f.addAction("com.renvetro.ao2.jvc.musicplay.music.metachanged");
        // The filter is copied from f, so both music actions reach mStatusListener.
        activity.registerReceiver(mStatusListener, new IntentFilter(f));
	} 
	
	/**
	 * Release all receivers for communication
	 */
	private void ReleaseReceiver(Activity activity) {
		// Pairs with initReceiver in onCreate; each receiver is unregistered once, here in
		// onDestroy.
		activity.unregisterReceiver(mUIUpdateRecv);
		activity.unregisterReceiver(mStatusListener);
    }
	

	/**
	 * Receiver which forwards the AOA status to the UI handler.
	 */
	private BroadcastReceiver mUIUpdateRecv = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			if(intent.getAction().equals (ACTION_LOGO_AOA_INFO)){
				// A missing status extra reads as 0; the int is boxed to Integer for the message
				// and unboxed in handleMessage.
				int aoaStatus = intent.getExtras().getInt(FLAG_AOA_STATUS);
				
				// Sending the message through muiHandler moves the fragment switch onto the
				// handler's thread.
				Message hMsg = Message.obtain (muiHandler, AOA_STATUS, aoaStatus);
				muiHandler.sendMessage (hMsg);
			}
		}
	};

	/**
	 * BroadcastReceiver to get play-status/music-info/album-artwork
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Metadata changes refresh the music fragment's text and artwork whether or not it is
            // the current fragment, but only while the service is bound.
            if (action.equals("com.renvetro.ao2.jvc.musicplay.music.metachanged")) {
            	if(mAOAService != null){
		            try {
						mMusicFragment.updateMusicInfoInfo(mAOAService.getSongTitle(), mAOAService.getSongArtistName(), mAOAService.getSongAlbumName());
						Bitmap artwork = MusicUtils.getArtwork(context,mAOAService.getSongID(),mAOAService.getAlbumID());
						mMusicFragment.updateMusicInfoArtwork(artwork);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
            } else if (action.equals("com.renvetro.ao2.jvc.musicplay.music.playstatechanged")) {

			}
        }
    };
    
    private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mAOAService = IAOAService.Stub.asInterface(obj);
			// Picks the screen as soon as the service is bound; any earlier reloadingContent call
			// returned without effect because mAOAService was null.
			reloadingContent();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Clearing the interface makes reloadingContent and the metadata receiver skip service
			// calls until a new connection arrives.
			mAOAService = null;
		}
	};

	/**
	 * Handles AOA status messages in the UI thread.
	 */	
    public void handleMessage (Message msg) {
    	boolean prefDebugMode = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("Pref_debug_key", false);
    	// Debug mode overrides every status: the debug fragment is shown whatever the message.
    	if(prefDebugMode){
        	loadingContent(mAOADebugFragment);
		} else {
	        switch (msg.what) {
	        case AOA_STATUS:
	            if(msg.obj != null){
					int status = (Integer)msg.obj;
	            	// Connected shows music, not detected or failed shows the how-to screen, and
	            	// disconnected closes the activity; any other value changes nothing.
	            	switch(status){
	    			case Utils.AOASTATUS_CONNECTED:
	    				loadingContent(mMusicFragment);
	    				break;
	            	case Utils.AOASTATUS_NOT_DECTETED:
	    	        case Utils.AOASTATUS_FAIL:
	    	            loadingContent(mHowtoFragment);
	    	            break;
	    	        case Utils.AOASTATUS_DISCONNECTED:
	    	        	finish();
	    	        	break;
	            	}
	            }
	            break;
	        }
		}
    }
	
}
