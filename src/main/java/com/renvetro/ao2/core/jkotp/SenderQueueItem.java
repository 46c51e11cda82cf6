/*
 * Plain holder for one queued packet; Sender fills it when queueing and reads it to build and
 * resend packets.
 */
package com.renvetro.ao2.core.jkotp;

public class SenderQueueItem
{
    public byte mChannelID = 0;         //通道ID
    public int mDataSize = 0;           //資料大小
    public byte mSeqNo = 0;             //序號
    public byte mPayloadType = 0;       //負載類型
    public byte[] mData = null;         //資料
    public boolean mLastPacket = false; //封包結束
}
