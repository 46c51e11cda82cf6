/*
 * Static helpers shared across the app: status codes for the accessory link, toasts, and
 * broadcasts that carry log lines, logo text, AOA status, track index, play time, shuffle and
 * repeat values to UI receivers by action string. Each broadcast helper builds an Intent and sends
 * it only when a Context is given; the ones that log still write to logcat when the context is
 * null. bindToService starts and binds AOAService, records each wrapped context with its
 * ServiceBinder in sConnectionMap and returns a ServiceToken. unbindFromService uses that token to
 * unbind, and sService, set by the binder callbacks, is cleared once no bindings remain.
 */
package com.renvetro.ao2.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.jvc.musicplay.service.AOAService;
import com.renvetro.ao2.jvc.musicplay.service.IAOAService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Utils {
	/**
	 * Negative values are failure or waiting states, and zero and above show progress from
	 * detected to connected; they are sent through sendAOAStatusMainUI.
	 */
	public static final int AOASTATUS_PERMISSION 	= -1;
	public static final int AOASTATUS_FAIL 			= -2;	//失敗しました
	public static final int AOASTATUS_NOT_DECTETED 	= -3;	//アクセサリーを検出していない
	public static final int AOASTATUS_DISCONNECTED 	= -4;	//切断
	public static final int AOASTATUS_DETECTED 		= 0;	//検出
	public static final int AOASTATUS_CONNECTING 	= 1;	//接続中
	public static final int AOASTATUS_CONNECTED 	= 2;	//接続済み

	/**
	 * Global context that USBAccessoryHelper passes to its debug broadcasts; while it is null
	 * those calls only write to logcat.
	 */
	public static Context context = null;
    
	public static IAOAService sService = null;
    /**
     * Keyed by the ContextWrapper created in bindToService, which is the same object the returned
     * ServiceToken holds, so unbindFromService can find the entry with it.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    
	/**　
	 *現在のアプリバージョンを取得する
	 * @param context
	 */
	public static String getAppVer(Context context){
		// Returns an empty string when the package cannot be found, otherwise "v" followed by
		// versionName.
		String verName = "";
		try {
			verName = "v"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}


	
	/**
	 * トースト方法でメッセージを表示する
	 * @param msg
	 */
	public static void toastMesg(String msg) {
		if (context != null) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * トースト方法でメッセージを表示する
	 * @param myContext
	 * @param msg
	 */
	public static void toastMesg(Context myContext, String msg) {
		if (myContext != null) {
			Toast toast = Toast.makeText(myContext, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	public static void sendByteMessgUI(Context context,String header, byte[] mesg, int size, LogItem.MesgType mesgType) {
		LogItem logItem = new LogItem();
		Intent intent2bc;
		StringBuilder  str = new StringBuilder();
		logItem.ms = System.currentTimeMillis();
		
		intent2bc = new Intent();
		
		str.append(header);
		str.append("\n");
		
		// Only the first size bytes are formatted, each as two uppercase hex digits and a space; a
		// size larger than the array is capped by mesg.length. For example, bytes {0x0A, 0xFF}
		// with size 1 give "0A ".
		for (int i = 0; i< mesg.length; i++) {
			if ( i < size )
			{
				str.append(String.format("%02X ",mesg[i]));
			}
		}
		
		Log.d("AOA",str.toString());
		
		logItem.data = str.toString();
		
		logItem.mMesgType = mesgType;
		
		// Uses the same action and extra key as sendMessgUI, so one receiver gets both hex dumps
		// and text messages as LogItem objects.
		intent2bc.setAction("action.AOADebugFragment.update");
		intent2bc.putExtra("action.AOADebugFragment.update.mesg", logItem);
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}

	}
	
	public static void writeLogFile(String data) {
		// Writes aoaLog.txt at the external storage root, creating it first if it is missing;
		// IOExceptions are only printed.
		File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/aoaLog.txt");
		if ( !logFile.exists() )
		{
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		        
        try
        {
            //BufferedWriterがFileWriterを使う事を明示
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));
            try
            {
                //ファイルに指定した文字列を出力する
                buf.append(data);
                buf.newLine();
            }
            finally
            {
                //バッファのクローズ（必ず行う）
                buf.close();
            }

        }
        catch(IOException e)
        {
            //例外発生時処理
            e.printStackTrace();
        }
	}
	/**
	 * 送信メッセージ
	 * @param context
	 * @param mesg
	 * @param mesgType
	 */
	public static void sendMessgUI(Context context,String mesg, LogItem.MesgType mesgType) {
		LogItem logItem = new LogItem();
		logItem.ms = System.currentTimeMillis();
		logItem.data = mesg;
		logItem.mMesgType = mesgType;
		
		Intent intent2bc = new Intent();
		intent2bc.setAction("action.AOADebugFragment.update");
		intent2bc.putExtra("action.AOADebugFragment.update.mesg", logItem);
		
		Log.d("AOA",mesg);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * ロゴメッセージ
	 * @param context
	 * @param mesg
	 */
	public static void sendMessgLogoUI(Context context, String mesg) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.LogoFragment.update");
		intent2bc.putExtra("action.LogoFragment.update.mesg", mesg);
		
		Log.d("AOA",mesg);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * AOA状態
	 * @param context
	 * @param status	AOASTATUS_* のいずれか
	 */
	public static void sendAOAStatusMainUI(Context context, int status) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.AOA.info");
		intent2bc.putExtra("action.AOA.info.status", status);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * トラックインデックス
	 * @param context
	 * @param trackIndex
	 */
	public static void sendTrackIndexUI(Context context, int trackIndex) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.AOADebugFragment.update");
		// Sent on the debug action but under its own extra key with a preformatted string, so
		// trackIndex 3 gives "TrackIndex=3"; a receiver must check which key is present.
		intent2bc.putExtra("action.AOADebugFragment.update.mesg.trackindex", "TrackIndex=" + trackIndex);
		
		Log.d("AOA", "TrackIndex="+trackIndex);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * 再生時間
	 * @param context
	 * @param playtime
	 */
	public static void sendPlaytimeUI(Context context, long playtime) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.AOADebugFragment.update");
		intent2bc.putExtra("action.AOADebugFragment.update.mesg.playtime", "Playtime=" + playtime);
		
		Log.d("AOA", "Playtime="+playtime);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * シャッフル
	 * @param context
	 * @param shuffle
	 */
	public static void sendShuffleUI(Context context, int shuffle) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.AOADebugFragment.update");
		// Unlike track index and play time, shuffle and repeat updates are not written to logcat.
		intent2bc.putExtra("action.AOADebugFragment.update.mesg.shuffle", "Shuffle=" + shuffle);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	/**
	 * リピート
	 * @param context
	 * @param repeat
	 */
	public static void sendRepeatUI(Context context, int repeat) {
		Intent intent2bc;
		intent2bc = new Intent();
		intent2bc.setAction("action.AOADebugFragment.update");
		intent2bc.putExtra("action.AOADebugFragment.update.mesg.repeat", "Repeat=" + repeat);
		
		if (context != null) {
			context.sendBroadcast(intent2bc);
		}
	}
	
	public static ServiceToken bindToService(Activity context) {
        return bindToService(context, null);
    }

	/**
	 * AOAサービスと接続する
	 * @param context
	 * @param callback
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        // The service is started first because bindService below passes flags 0, without
        // BIND_AUTO_CREATE, so the binding alone would not create it.
        cw.startService(new Intent(cw, AOAService.class));
        
        // サービスバインダー
        ServiceBinder sb = new ServiceBinder(callback);
        // On a failed bind nothing is recorded and null is returned; each call wraps the context
        // anew, so every token maps to its own binder.
        if (cw.bindService((new Intent()).setClass(cw, AOAService.class), sb, 0)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

	/**
	 *　AOAサービスと接続を解除する
	 * @param token
	 */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        // ServiceBinderを取り除く
        ServiceBinder sb = sConnectionMap.remove(cw);
        // A token that is unknown or already unbound returns here, so a second call with the same
        // token does nothing.
        if (sb == null) {
            return;
        }
        cw.unbindService(sb);
        // sService is shared by all bindings, so it is cleared only when the last one is removed.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is converted to the AIDL interface and published statically before the
            // caller's callback runs, so that callback can already use sService.
            sService = IAOAService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the caller's callback, so that callback still sees the old service.
            sService = null;
        }
    }

    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }
    
    /** 
     * Implicit Intent を Explicit Intent に変換する 
     * @param context 
     * @param implicitIntent 変換前の(Implicit)Intent 
     * @return 変換後のIntent 
     */ 
     public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) { 
     // PackageManager を使って インテントフィルタに合致する Service の 
     // Component (パッケージ名 + Service名) を取得する 
     PackageManager pm = context.getPackageManager(); 
     List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0); 
     // Stays null unless exactly one service matches; both zero and several matches return null.
     Intent explicitIntent = null ;  
     // Service は1つに特定できた場合のみ、Service を起動することとする 
     if (resolveInfo != null && resolveInfo.size() == 1) {  
         // Componentを取得する 
         ResolveInfo serviceInfo = resolveInfo.get(0); 
         String packageName = serviceInfo.serviceInfo.packageName; 
         String className = serviceInfo.serviceInfo.name; 
         ComponentName component = new ComponentName(packageName, className); 

         // Explicit Intent を作成し、Componentをセットする 
         explicitIntent = new Intent(implicitIntent); 
         // The copy keeps the implicit intent's action, data and extras and only adds the
         // component.
         explicitIntent.setComponent(component); 
     } 
         return explicitIntent; }

}
