/*
 * Serializable record of one log line, holding a millisecond timestamp, its text and a type that
 * sets its colour and decides whether it passes the filters.
 */
package com.renvetro.ao2;

import java.io.Serializable;

/**
 * DebugFragment*のアダプタに渡すデータクラス
 */
public class LogItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public enum MesgType {NORMAL_MESG , WARN_MESG, DBG_MESG , REV_MESG, SND_MESG, CON_MESG, ERR_MESG ,};

    public long ms;
    public String data;

    public MesgType mMesgType;
}
