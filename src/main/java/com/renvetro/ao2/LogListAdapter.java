/*
 * Backs the debug log ListView with a list of LogItems passed in by the caller, which it changes
 * in place through additem and clearItem. getView reuses recycled row views, fills in the time and
 * text, and colours the text by message type. Callers must call notifyDataSetChanged after
 * changing the list, because these methods do not.
 */
package com.renvetro.ao2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvetro.ao2.jvc.musicplay.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**ログ画面のを表示するのに使う
 */
public class LogListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<LogItem> mListData;

    //constructor
    public LogListAdapter(Context context, ArrayList<LogItem> listData) {
        mContext = context;
        // Keeps the caller's list itself rather than a copy, so a change made through either
        // reference shows in the adapter.
        mListData = listData;
        fInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected LayoutInflater fInflater;
    public void additem(LogItem newLogItem) {
        // Limits growth: once the list holds more than 5000 items, the next add empties it first.
        // Adding the 5002nd item therefore leaves a list of just 1.
        if (mListData.size() > 5000) {
            mListData.clear();
        }
        mListData.add(newLogItem);
    }

    public void clearItem() {
        mListData.clear();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after a clear.
        return position;
    }

    // カスタムViewを作って返す
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lView = convertView;
        // A recycled row is reused as it is; the time, the text and the colour are all overwritten
        // below, so nothing stale remains.
        if(lView == null){
            // 受け取ったビューがnullなら新しくビューを生成
            lView = fInflater.inflate(R.layout.loglist_item, parent, false);
        }

        // リストビューに表示する要素を取得
        LogItem logItem;
        logItem = mListData.get(position);

        TextView lTextTime;
        TextView lTextMessage;

        lTextTime = (TextView) lView.findViewById(R.id.twTime);
        lTextMessage = (TextView) lView.findViewById(R.id.twData);

        SimpleDateFormat lsdf;
        Date resultdate;
        // Uses the same mm:ss_SSS pattern as the fragment's log-file output, so the hour is not
        // shown.
        lsdf = new SimpleDateFormat("mm:ss_SSS ",Locale.US);
        resultdate = new Date(logItem.ms);
        lTextTime.setText(lsdf.format(resultdate));
        lTextMessage.setText(logItem.data);

        lTextMessage.setTextColor(getMesgColor(logItem.mMesgType));

        return lView;
    }

    /**
     * メッセージの色をつける
     * @param _mMesgType メッセージの形式
     * @return メッセージの色
     */
    private int getMesgColor(LogItem.MesgType _mMesgType) {
        if (_mMesgType == LogItem.MesgType.WARN_MESG) {
            return Color.rgb(0xff, 0xff, 0);//イエロー
        }
        else if (_mMesgType == LogItem.MesgType.DBG_MESG) {
            return Color.rgb(0xff, 0x80, 0);//オレンジ
        }
        else if (_mMesgType == LogItem.MesgType.ERR_MESG) {
            return Color.rgb(0xed, 0x1c, 0x24);//レッド
        }
        else if (_mMesgType == LogItem.MesgType.SND_MESG) {
            return Color.rgb(0x80, 0xff, 0x00);//薄い緑色
        }
        else if (_mMesgType == LogItem.MesgType.REV_MESG) {
            return Color.rgb(0x80, 0x00, 0xff);//赤紫
        }
        else if (_mMesgType == LogItem.MesgType.CON_MESG) {
            return Color.rgb(0x80, 0x80, 0x80);//グレー
        }
        else {
            return Color.rgb(0xff, 0xff, 0xff);//ホワイト
        }
    }
}
