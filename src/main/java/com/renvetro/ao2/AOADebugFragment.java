/*
 * Shows a debug screen with a scrolling log list and four status labels for track index, play
 * time, shuffle and repeat, all fed by broadcasts of ACTION_UI_UPDATE. onCreateView builds the
 * views and a fresh adapter, creates the handler and then registers the receiver, which stays
 * registered until onDestroyView. The receiver filters incoming log items through shared
 * preferences and turns each accepted extra into a Message for IncomingHandler. The handler passes
 * the Message back to the fragment's handleMessage, which updates the adapter, the labels and the
 * log file. Two test buttons start a service with a shutdown action or a disconnect action.
 */
package com.renvetro.ao2;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AOADebugFragment extends Fragment implements View.OnClickListener
{

    /**
     * The receiver checks the extras in a fixed order: a LogItem under FLAG_UI_UPDATE_MESG first,
     * then track index, play time, shuffle and repeat. It acts only on the first one present.
     */
    public final static String ACTION_UI_UPDATE = "action.AOADebugFragment.update";
    /**
     * Despite the trailing note, this key carries a serializable LogItem, which the receiver reads
     * with getSerializable.
     */
    public final static String FLAG_UI_UPDATE_MESG = ACTION_UI_UPDATE + ".mesg";//String
    public final static String FLAG_UI_UPDATE_MESG_TRACKINDEX = ACTION_UI_UPDATE + ".mesg.trackindex";//String
    public final static String FLAG_UI_UPDATE_MESG_PLAYTIME = ACTION_UI_UPDATE + ".mesg.playtime";//String
    public final static String FLAG_UI_UPDATE_MESG_SHUFFLE = ACTION_UI_UPDATE + ".mesg.shuffle";//String
    public final static String FLAG_UI_UPDATE_MESG_REPEAT = ACTION_UI_UPDATE + ".mesg.repeat";//String

    /**
     * Message.what codes passed from the receiver to IncomingHandler, one for each kind of display
     * update that handleMessage applies.
     */
    private static final int DISPLAY_MSG = 1;
    private static final int DISPLAY_TRACKINDEX = 2;
    private static final int DISPLAY_PLAYTIME = 3;
    private static final int DISPLAY_SHUFFLE = 4;
    private static final int DISPLAY_REPEAT = 5;

    private ViewGroup mFragmentView = null;

    private TextView mtvTrackIndex = null;
    private TextView mtvPlaytime = null;
    private TextView mtvShuffle = null;
    private TextView mtvRepeat = null;

    private Button btnClear = null;
    private Button btnTest = null;
    private Button btnTest2 = null;
    private ToggleButton tbtnAutoScroll = null;

    /**
     * Decides whether a new log line scrolls the list to the bottom; it starts true and flips on
     * each tap of the toggle.
     */
    private boolean mAutoScroll = true;
    /**
     * A new adapter over a new list is built in every onCreateView, so a rebuilt view starts with
     * only the Start entry.
     */
    private LogListAdapter mAdapter;
    private ListView mListView;

    /**
     * Read on every broadcast, so a changed debug switch applies to the next message without
     * registering the receiver again.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mFragmentView = (ViewGroup) inflater.inflate(
                R.layout.debug_view, container, false);

        mtvTrackIndex = (TextView) mFragmentView.findViewById(R.id.textViewTrackIndex);
        mtvPlaytime = (TextView) mFragmentView.findViewById(R.id.textViewPlaytime);
        mtvShuffle = (TextView) mFragmentView.findViewById(R.id.textViewShuffle);
        mtvRepeat = (TextView) mFragmentView.findViewById(R.id.textViewRepeat);

        btnClear = (Button) mFragmentView.findViewById(R.id.buttonClear);
        btnTest = (Button) mFragmentView.findViewById(R.id.buttonTest);
        btnTest2 = (Button) mFragmentView.findViewById(R.id.buttonTest2);

        tbtnAutoScroll = (ToggleButton) mFragmentView.findViewById(R.id.toggleButtonScroll);
        // Copies mAutoScroll into the toggle, since the field keeps its value if the view is
        // rebuilt while the fragment instance lives on.
        tbtnAutoScroll.setChecked(mAutoScroll);

        btnClear.setOnClickListener(this);
        btnTest.setOnClickListener(this);
        btnTest2.setOnClickListener(this);
        tbtnAutoScroll.setOnClickListener(this);

        mListView = (ListView) mFragmentView.findViewById(android.R.id.list);
        // setEmptyView shows the empty view whenever the adapter count is 0, for example after
        // Clear.
        mListView.setEmptyView(mFragmentView.findViewById(android.R.id.empty));

        ArrayList<LogItem> listData = new ArrayList<LogItem>();
        mAdapter = new LogListAdapter(getActivity(), listData);

        LogItem lItem;
        // Seeds the list with a Start entry stamped with the current time; its mMesgType stays
        // null, which the adapter draws in white.
        lItem = new LogItem();
        lItem.ms = System.currentTimeMillis();
        lItem.data = "Start";
        mAdapter.additem(lItem);

        mListView.setAdapter(mAdapter);

        // The handler has to exist before initReceiver runs, because every accepted broadcast
        // becomes a Message addressed to muiHandler.
        muiHandler = new IncomingHandler(this);
        initReceiver();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        return mFragmentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Balances the registerReceiver call in initReceiver on the same activity, so each created
        // view registers once and unregisters once.
        getActivity().unregisterReceiver(mUIUpdateRecv);
    }

    @Override
    public void onClick(View target)
    {
        if (target == btnClear)
        {
            // Empties the adapter's backing list and redraws it, which brings the empty view back.
            mAdapter.clearItem();
            mAdapter.notifyDataSetChanged();
        }
        else if (target == tbtnAutoScroll)
        {
            // Flips mAutoScroll and writes the new value back to the toggle so the two always
            // agree.
            if (mAutoScroll)
            {
                mAutoScroll = false;
                tbtnAutoScroll.setChecked(mAutoScroll);
            } else
            {
                mAutoScroll = true;
                tbtnAutoScroll.setChecked(mAutoScroll);
            }
        }
        else if (target == btnTest)
        {
            // Starts a service through an implicit intent that carries only an action string and
            // no extras; the second test button does the same with a disconnect action.
            getActivity().startService(new Intent("com.renvetro.ao2.jvc.musicplay.action.ACTION_SHUTDOWN"));
        }
        else if (target == btnTest2)
        {
            getActivity().startService(new Intent("com.renvetro.ao2.jvc.musicplay.action.ACTION_DISCONNECT_LINK"));
        }
    }

    private IncomingHandler muiHandler;

    /**
     * Holds the fragment through a WeakReference so that queued messages do not keep a discarded
     * fragment alive; a message arriving after the fragment is collected is dropped. Because it is
     * built without a Looper, it binds to the looper of the thread that runs onCreateView.
     */
    static class IncomingHandler extends Handler
    {
        private final WeakReference<AOADebugFragment> mAOADebugFragment;

        IncomingHandler(AOADebugFragment fragment)
        {
            mAOADebugFragment = new WeakReference<AOADebugFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AOADebugFragment fragment = mAOADebugFragment.get();
            if (fragment != null)
            {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Applies one display update per message. DISPLAY_MSG appends the LogItem, scrolls when
     * auto-scroll is on and also writes the line to the log file. The other codes set the matching
     * label to the String in msg.obj.
     */
    private void handleMessage(Message msg)
    {
        switch (msg.what) {
            case DISPLAY_MSG: {
                if (msg.obj != null) {
                    LogItem item = (LogItem) msg.obj;
                    mAdapter.additem(item);
                    mAdapter.notifyDataSetChanged();
                    if (mAutoScroll) {
                        // Selects the last row at index count minus 1; with 3 items that is
                        // position 2.
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }

                    //ログにも表示
                    SimpleDateFormat lsdf;
                    Date resultdate;
                    // Keeps only minutes, seconds and milliseconds with a trailing space. For
                    // example, a time of 12:05:07.042 gives "05:07_042 ", and the join below adds
                    // a second space before the text.
                    lsdf = new SimpleDateFormat("mm:ss_SSS ", Locale.US);
                    resultdate = new Date(item.ms);
                    Utils.writeLogFile(lsdf.format(resultdate) + " " + item.data);
                }
            }
            break;
            case DISPLAY_TRACKINDEX: {
                String str = (String) msg.obj;
                mtvTrackIndex.setText(str);
            }
            break;
            case DISPLAY_PLAYTIME: {
                String str = (String) msg.obj;
                mtvPlaytime.setText(str);
            }
            break;
            case DISPLAY_SHUFFLE: {
                String str = (String) msg.obj;
                mtvShuffle.setText(str);
            }
            break;
            case DISPLAY_REPEAT: {
                String str = (String) msg.obj;
                mtvRepeat.setText(str);
            }
            break;
        }
    }

    private void initReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AOADebugFragment.ACTION_UI_UPDATE);
        // Registered on the host activity, which must be the same activity that unregisters it in
        // onDestroyView.
        getActivity().registerReceiver(mUIUpdateRecv, filter);
    }

    private BroadcastReceiver mUIUpdateRecv = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked even though the filter holds only ACTION_UI_UPDATE.
            if (intent.getAction().equals(AOADebugFragment.ACTION_UI_UPDATE)) {

                //ログメッセージ
                LogItem item = (LogItem) intent.getExtras().getSerializable(FLAG_UI_UPDATE_MESG);
                // A log item is posted only when the main debug preference is true. Under that
                // switch, DBG, WARN and ERR items always pass. REV and SND items pass unless their
                // own preference is false, which defaults to true. CON items pass only if their
                // preference is true, which defaults to false. A NORMAL_MESG or null type matches
                // no branch, so mesg stays null and nothing is sent.
                if (item != null) {
                    Message mesg = null;
                    if (mSharedPreferences.getBoolean("Pref_debug_debugMesg_key", false)) {
                        if (item.mMesgType == LogItem.MesgType.DBG_MESG) {//デバグメッセージもOK
                            mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                        }
                        else if ( item.mMesgType == LogItem.MesgType.WARN_MESG) {//WARNメッセージもOK
                            mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                        }
                        else if ( item.mMesgType == LogItem.MesgType.ERR_MESG) {//ERRORメッセージもOK
                            mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                        }
                        else if ( item.mMesgType == LogItem.MesgType.REV_MESG) {//受信メッセージもOK
                            if (mSharedPreferences.getBoolean("Pref_debug_rcvMesg_key", true)) {
                                mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                            }
                        }
                        else if ( item.mMesgType == LogItem.MesgType.SND_MESG) {//送信メッセージもOK
                            if (mSharedPreferences.getBoolean("Pref_debug_sndMesg_key", true)) {
                                mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                            }
                        }
                        else if ( item.mMesgType == LogItem.MesgType.CON_MESG) {//コネクションMの時はコネクションMの設定もOK
                            if (mSharedPreferences.getBoolean("Pref_debug_conMesg_key", false)) {
                                mesg = Message.obtain(muiHandler, DISPLAY_MSG, item);
                            }
                        }
                    }

                    if (mesg != null) {
                        muiHandler.sendMessage(mesg);
                    }
                }
                else {
                    //その他のUI表示系メッセージ
                    Message mesg;
                    String dispMesg;

                    // With no log item present, the display extras are tried in turn, and only the
                    // first non-null one is posted.
                    dispMesg = intent.getStringExtra(FLAG_UI_UPDATE_MESG_TRACKINDEX);
                    if (dispMesg != null) {
                        mesg = Message.obtain(muiHandler, DISPLAY_TRACKINDEX, dispMesg);
                        muiHandler.sendMessage(mesg);
                    }
                    else {
                        dispMesg = intent.getStringExtra(FLAG_UI_UPDATE_MESG_PLAYTIME);
                        if (dispMesg != null) {
                            // Play-time updates share the connection-message preference with CON
                            // log items, default false, so the label stays unchanged unless that
                            // preference is on.
                            if (mSharedPreferences.getBoolean("Pref_debug_conMesg_key", false)) {
                                mesg = Message.obtain(muiHandler, DISPLAY_PLAYTIME, dispMesg);
                                muiHandler.sendMessage(mesg);
                            }
                        }
                        else {
                            dispMesg = intent.getStringExtra(FLAG_UI_UPDATE_MESG_SHUFFLE);
                            if (dispMesg != null) {
                                mesg = Message.obtain(muiHandler, DISPLAY_SHUFFLE, dispMesg);
                                muiHandler.sendMessage(mesg);
                            }
                            else {
                                dispMesg = intent.getStringExtra(FLAG_UI_UPDATE_MESG_REPEAT);
                                if (dispMesg != null) {
                                    mesg = Message.obtain(muiHandler, DISPLAY_REPEAT, dispMesg);
                                    muiHandler.sendMessage(mesg);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
