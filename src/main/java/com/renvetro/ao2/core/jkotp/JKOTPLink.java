/*
 * Runs one end of the JKOTP link over a USB connection. It performs the control-channel handshake,
 * registers data channels with the car, and routes each received packet either to the control
 * logic or to the channel registered under its ID. init() builds a Sender and a Receiver and
 * starts a thread running run(), which starts the handshake and then drains the Receiver's packet
 * queue. The handshake steps go through a static Handler that calls back into the one static
 * instance, and each reply posts the next step. mLinkStatus controls what may be sent and which
 * replies are accepted. readFromConnection and sendRawData do the byte-level I/O, and reads are
 * capped at 2000 ms by a single-thread executor.
 */
package com.renvetro.ao2.core.jkotp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Connection;
import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.tools.ByteArrayQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Definition of JKOTP protocol packet process
 *
 */
public class JKOTPLink extends Link implements Runnable {
    private Context mContext=null;
    /**
     * Largest cmdSize that sendCommand accepts. It stays 512 until the car's max payload reply
     * replaces it, and it also sets the size of each raw read buffer in readFromConnection.
     */
    private int mMaxPayloadSize=512;
    /**
     * Send interval given to the Sender. It is 20 until the interval time reply arrives, and the
     * new value reaches the Sender only when the handshake completes.
     */
    private int mIntervalTime=20;
    /**
     * The six bytes that follow the command ID in the 7-byte receiver feature reply.
     */
    private byte [] mCarReceiverFeature=new byte[6];
    /**
     * Indexed by channel ID. init() fills five null slots, and slot 0 stays null for the control
     * channel. Only IDs 1 to 4 can ever hold a registered channel, because registration replaces
     * slots and never adds them.
     */
    private ArrayList<Channel> mChannelList=new ArrayList<Channel>();
    /**
     * The one channel whose registration reply is pending. A second registerChannel call before
     * the reply replaces it, and it is cleared once a reply is handled.
     */
    private Channel mWaitRegChannel=null;
    private Connection mUSBConnection=null;
    private LinkListener mLinkListener=null;
    private Thread mReceiverThread= null;
    /**
     * Bytes already read from the connection that no readFromConnection caller has taken yet.
     */
    private ByteArrayQueue mReceivingBuffer=new ByteArrayQueue(2048);
    private Sender mSender=null;
    private Receiver mReceiver=null;
    /**
     * Moves IDLE, INITIALED, STARTED, CONNECTING, CONNECTED, STOPPING and back to IDLE. It is
     * written by init(), run(), release() and the handler callbacks.
     */
    private LinkStatus mLinkStatus = LinkStatus.IDLE;
    /**
     * Fair semaphore created with no permits, so waitReply takes a permit only after one has been
     * released.
     */
    private Semaphore mWaitLock=null;

    /**
     * Channel 0 carries control commands, and sendCommand lets it through in any status so the
     * handshake can run before CONNECTED.
     */
    public static final byte CONTROL_CHANNEL_ID = 0;
    public static final byte MEDIA_ACCESS_CHANNEL_ID = 1;

    /**
     * Wire command IDs, each the first payload byte of a control-channel packet.
     */
    private static final byte OL_RECEIVER_FEATURE_REQ_ID	    = (byte)(1);		// Request receiver feature
    private static final byte OL_RECEIVER_FEATURE_RLY_ID	    = (byte)(2);		// Return receiver feature
    private static final byte OL_START_HANDSHAKING_ID		    = (byte)(3);		// Start Handshaking from UsbAoa to Car
    private static final byte OL_END_HANDSHAKING_ID		        = (byte)(4);		// End Handshaking from UsbAoa to Car
    private static final byte OL_END_HANDSHAKING_STATUS_ID	    = (byte)(5);            // END Handshaking from Car  to UsbAoa
    private static final byte OL_MAX_PAYLOAD_REQ_ID			= (byte)(6);		// Request Payload size
    private static final byte OL_MAX_PAYLOAD_RLY_ID			= (byte)(7);		// Return Payload size
    private static final byte OL_DISCONNECT_ID				    = (byte)8;        // Disconnect notification
    private static final byte OL_INTRVL_TMG_REQ_ID			    = (byte)(9);	    // Request Interval time
    private  static final  byte OL_INTRVL_TMG_RLY_ID			= (byte)(10);   // Return Interval time[ms]
    private static final byte OL_PING_REQ_ID			            = (byte)(11);   // Ping Request
    private static final byte OL_PING_RLY_ID			            = (byte)(12);   // Ping Reply
    private static final byte OL_START_CHANNEL_REQ_ID			= (byte)(32);   // Register Channel Id
    private static final byte OL_START_CHANNEL_RLY_ID			= (byte)(33);   // Return Result for Registring Channel
    private static final byte OL_START_CHANNEL_NOTIFICATION_ID	= (byte)(34);   // Channel ready notification
    /**
     * Cast from 240, so the Java value is -16 while the byte on the wire is the same.
     */
    private static final byte OL_SPECIAL_CMD_ID				    = (byte)(240);

    /**
     * The what codes of handler messages. They are separate from the wire IDs above.
     */
    private static final int MSG_START_HANDSAKING = 0x0001;
    private static final int MSG_FEATURE_REQ =0x0003;
    private static final int MSG_INTRVL_TIME_REQ =0x0004;
    private static final int MSG_HANDSAKING_STAT =0x0005;
    private static final int MSG_MAX_PAYLOAD_REQ=0x0002;
    private static final int MSG_START_CHANNEL_RLY =0x0009;
    private static final int MSG_END_HANDSAKING=0x0006;
    private static final int MSG_HANDSAKING_TIMEOUT= 0x000C;
    private static final int MSG_DISCONNECT_LINK=0x000D;
    private static final int MSG_DEBUG_SEQNO= 0x0007;
    /**
     * Instance that the static handler calls into. init() sets it and release() clears it, so a
     * message that is still queued after release does nothing.
     */
    private static JKOTPLink mJKOTPLink=null;

    /**
     * Turns posted step codes into calls on mJKOTPLink, and each branch skips its work when that
     * reference is null. It is built with the no-argument constructor, so it uses the looper of
     * the thread that first initializes this class. Every handshake step therefore runs there, not
     * on the link thread.
     */
    private static Handler mWaitReplyMessageHandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_START_HANDSAKING)	// Start handshaking
            {
                if(mJKOTPLink!=null)
                {
                    // Order matters: the start command moves the status to CONNECTING, and the max
                    // payload request is only sent in CONNECTING.
                    mJKOTPLink.sendStartCommand();
                    mJKOTPLink.sendMaxPayloadREQ();
                }
            }
            else if(msg.what==MSG_MAX_PAYLOAD_REQ)
            {
                if(mJKOTPLink!=null)
                    mJKOTPLink.sendMaxPayloadREQ();
            }
            else if (msg.what==MSG_FEATURE_REQ)
            {
                if(mJKOTPLink!=null)
                    mJKOTPLink.sendFeatureREQ();
            }
            else if (msg.what==MSG_INTRVL_TIME_REQ){
                if(mJKOTPLink!=null)
                    mJKOTPLink.sendIntervalTimeREQ();
            }
            else if(msg.what== MSG_HANDSAKING_TIMEOUT)
            {
                // Fires 3000 ms after the last max payload request if the handshake has not
                // completed. sendStartCommand then fails because the status is no longer STARTED,
                // so in practice only the max payload request is sent again, and that re-arms the
                // timeout.
                Utils.sendMessgUI(Utils.context, "Handshaking timeout !!!!", LogItem.MesgType.ERR_MESG);

                if(mJKOTPLink!=null)
                {
                    mJKOTPLink.sendStartCommand();
                    mJKOTPLink.sendMaxPayloadREQ();
                }
            }
            else if(msg.what== MSG_END_HANDSAKING)	// End handshaking
            {
                if(mJKOTPLink!=null)
                    mJKOTPLink.sendEndCommand();
            }
            else if(msg.what== MSG_HANDSAKING_STAT)	// Handshaking completed
            {
                if(mJKOTPLink!=null)
                {
                    // CONNECTED is set first because onJKOTP_HandshakingCompleted only acts in
                    // that status.
                    mJKOTPLink.jkotp_handshaking_status(LinkStatus.CONNECTED);
                    mJKOTPLink.onJKOTP_HandshakingCompleted();
                }
            }

            else if(msg.what==MSG_START_CHANNEL_RLY)
            {
                // arg1 carries the channel ID and arg2 the registration result, both taken from
                // the reply bytes.
                if(mJKOTPLink!=null)
                    mJKOTPLink.onChannelRegisterCompleted(msg.arg1,msg.arg2);
            }
            else if(msg.what==MSG_DEBUG_SEQNO)	/* For test only */
            {
            if(mJKOTPLink!=null)
                mJKOTPLink.sendDebugSeqCommand();
            }
            else if(msg.what==MSG_DISCONNECT_LINK)
            {
                if(mJKOTPLink!=null)
                    mJKOTPLink.DisconnectLink();
            }
        }
    };

    /**
     * Initial all parameters and set default values; the handshaking process
     * will update these values from car.
     *
     * @param context Used to access application-specific resources and classes
     * @param connection USB connection used for I/O
     * @return True if normal, otherwise false
     *
     */
    @Override
    public boolean init(Context context, Connection connection)
    {
        // Runs once per link. The setup order below matters because run() and the handler depend
        // on every piece being in place before the thread starts. Always returns true.
        mUSBConnection = connection;
        mContext=context;
        mWaitLock=new Semaphore(0,true);
        // The Sender is created first because the Receiver is given it.
        mSender=new Sender(this);
        mSender.setSendIntervalTime(mIntervalTime);
        mReceiver=new Receiver(this,mSender);
        // Five null slots: index 0 is reserved for control and 1 to 4 wait for later
        // registrations.
        mChannelList.add(null);//reserved
        mChannelList.add(null);//MEDIA_ACCESS_CHANNEL_ID
        mChannelList.add(null);
        mChannelList.add(null);
        mChannelList.add(null);
        mLinkStatus=LinkStatus.INITIALED;
        // Set before the thread starts so the handshake message posted from run() reaches this
        // instance.
        mJKOTPLink = this;
        // The executor that readFromConnection submits its reads to. A single thread means at most
        // one read runs on the stream at a time.
        mExecutorService= Executors.newFixedThreadPool(1);
        //start main thread
        mReceiverThread = new Thread(null, this, "JKOTP Thread");
        // MAX_PRIORITY is 10, so the thread gets priority 5.
        mReceiverThread.setPriority(Thread.MAX_PRIORITY -5);
        mReceiverThread.start();
        return true;
    }

    public void disconnect() {
        // Sends the disconnect request only when the status is CONNECTED, and in any other status
        // nothing happens. Nothing is closed here.
        sendDisconnectREQ();
    }

    @Override
    public void release() {
        // Clearing mJKOTPLink right after makes any handler message not removed below, such as end
        // handshaking or channel replies, a no-op.
        mLinkStatus=LinkStatus.STOPPING;
        mJKOTPLink=null;
        mWaitReplyMessageHandler.removeMessages(MSG_MAX_PAYLOAD_REQ);
        mWaitReplyMessageHandler.removeMessages(MSG_INTRVL_TIME_REQ);
        mWaitReplyMessageHandler.removeMessages(MSG_FEATURE_REQ);
        mWaitReplyMessageHandler.removeMessages(MSG_DEBUG_SEQNO);
        mWaitReplyMessageHandler.removeMessages(MSG_START_HANDSAKING);
        mWaitReplyMessageHandler.removeMessages(MSG_HANDSAKING_TIMEOUT);
        Utils.sendMessgUI(mContext, "JKOTPLink->release()", LogItem.MesgType.DBG_MESG);
        try
        {
            // The input and output streams are closed before the connection. Each failure is only
            // printed, so the later steps still run.
            mUSBConnection.getInputStream().close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            mUSBConnection.getOutputStream().close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            if(mUSBConnection!=null)
                mUSBConnection.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(mExecutorService!=null)
        {
            // shutdown() does not interrupt a read already running, it only stops new reads from
            // being queued.
            mExecutorService.shutdown();
            Utils.sendMessgUI(Utils.context, "JKOTPLink->release() mExecutorService.shutdown()", LogItem.MesgType.DBG_MESG);
        }
        // The interrupt ends run()'s loop, which then closes the Receiver and Sender. join waits
        // at most 100 ms, so release() can return before run() has finished.
        mReceiverThread.interrupt();
        try{
            mReceiverThread.join(100L);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setLinkListener(LinkListener lsn) {
        mLinkListener=lsn;
    }

    /**
     * Send a register request for a channel
     *
     * @param channel A new channel to be registered
     * @return True if the request was sent, otherwise false
     *
     */
    @Override
    public boolean registerChannel(Channel channel) {
        // Records the channel as pending even when nothing is sent. It returns false without
        // sending unless CONNECTED, and the outcome arrives later through
        // onChannelRegisterCompleted.
        byte[] appVersion=new byte[4];
        mWaitRegChannel=channel;
        // App version sent as four bytes, 0.0.0.1.
        appVersion[0]=0x00;
        appVersion[1]=0x00;
        appVersion[2]=0x00;
        appVersion[3]=0x01;
        return sendRegisterChannelREQ(channel.getChannelName(), appVersion);
    }

    /**
     * sending packet to USB connection
     *
     * @param channelID Channel ID of receiver. 0:typical or 1-4:MediaAccess stream
     * @param sendBuffer Command to be sended.
     * @param cmdSize Command size
     * @param sendWithoutBlock_cmd passed on to the sender with the packet
     * @return length of sendBuffer when sent, -1 when cmdSize exceeds the max payload size, otherwise 0
     *
     */
    @Override
    public int sendCommand(byte channelID, byte[] sendBuffer, int cmdSize,boolean sendWithoutBlock_cmd) {
        int result=0;
        // Data channels need CONNECTED, while control commands pass in any status. Anything else
        // returns 0 without sending.
        if(mLinkStatus==LinkStatus.CONNECTED||channelID==CONTROL_CHANNEL_ID)
        {
            // Example: before the car's reply the limit is 512, so a 600-byte command returns -1.
            if(cmdSize>mMaxPayloadSize)
            {
                result=-1;
            }
            else
            {
                JKOTPPacket newPacket=null;

                // Ping replies are built with 1 as the last argument and every other packet with
                // 0.
                if(channelID==CONTROL_CHANNEL_ID && sendBuffer[0]==OL_PING_RLY_ID)
                    newPacket=new JKOTPPacket(channelID,0,cmdSize,sendBuffer,(byte)1);
                else
                    newPacket=new JKOTPPacket(channelID,0,cmdSize,sendBuffer,(byte)0);

               Utils.sendMessgUI(mContext, "sendCommand channelID="+channelID +" dataSize="+cmdSize, LogItem.MesgType.DBG_MESG);

                // A failed send leaves result at 0. On success the whole buffer length is
                // returned, even when cmdSize is smaller.
                if(mSender.sendPacket(newPacket,sendWithoutBlock_cmd))
                {
                    result=sendBuffer.length;
                }
            }

        }
        return result;
    }

    /**
     * Receiving thread, and implement packet processing logic
     */
    @Override
    public void run() {
        Utils.sendMessgUI(mContext, "JKOTPLink Main Thread Started.", LogItem.MesgType.DBG_MESG);
        // Sender and Receiver start before the status becomes STARTED, which sendStartCommand
        // needs.
        mSender.Start();
        mReceiver.Start();
        mLinkStatus =LinkStatus.STARTED;
        // In sequence-number test mode the handshake is never started, so the status stays STARTED
        // and only control packets are accepted for sending.
        if(!startDebugSeqTimer())	//For test only
        {
            Message newMsg=mWaitReplyMessageHandler.obtainMessage();
            newMsg.what= MSG_START_HANDSAKING;
            mWaitReplyMessageHandler.sendMessage(newMsg);
        }
        while(!Thread.currentThread().isInterrupted())
        {
            try {
                // Waits up to 100 ms for the Receiver's signal. On timeout the queue is still
                // checked, so this also sets how often the interrupt flag is tested.
                mReceiver.sph_receiver_queue.tryAcquire(100, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException e)
            {
                Utils.sendMessgUI(Utils.context, "sph_receiver_queue exception!", LogItem.MesgType.ERR_MESG);
                e.printStackTrace();
                // Catching InterruptedException clears the interrupt flag, so without this break
                // the loop condition would not see the interrupt.
                break;
            }
            catch(java.lang.NullPointerException e)
            {
                Utils.sendMessgUI(Utils.context, "sph_receiver_queue-NullPointerException!", LogItem.MesgType.ERR_MESG);
            }

            if(!mReceiver.receiver_queue.isEmpty())
            {
                // At most one packet is handled on each pass.
                JKOTPPacket rcvPacket=mReceiver.receiver_queue.poll();
                if(rcvPacket!=null)
                {
                    if(!rcvPacket.isValidFormat())
                    {
                        Utils.sendMessgUI(mContext, "Invalid Format", LogItem.MesgType.ERR_MESG);
                        // Bad packets are skipped and the loop goes back to waiting.
                        continue;
                    }
                    byte [] pBuffer=rcvPacket.getPayload();
                    if(pBuffer==null)
                    {
                        Utils.sendMessgUI(mContext, "Impossible case due to payload size", LogItem.MesgType.ERR_MESG);
                        continue;
                    }

                    Utils.sendByteMessgUI(mContext, "RCV[CH=0 SZ=" + rcvPacket.getPacketSize() + " SQ=" + rcvPacket.getSeqNo() + "]:RAW", pBuffer, rcvPacket.getPacketSize(), LogItem.MesgType.WARN_MESG);

                    // Control packets are logged a second time, with ping requests at the CON
                    // level so they can be filtered apart from other commands, and then parsed by
                    // processingData.
                    if(rcvPacket.getChannelID()==CONTROL_CHANNEL_ID)
                    {
                        if(rcvPacket.getPayload()[0]==OL_PING_REQ_ID)
                            Utils.sendByteMessgUI(mContext, "RCV[CH=0 SZ=" + rcvPacket.getPacketSize() + " SQ=" + rcvPacket.getSeqNo() + "]:", pBuffer, rcvPacket.getPacketSize(), LogItem.MesgType.CON_MESG);
                        else
                            Utils.sendByteMessgUI(mContext, "RCV[CH=0 SZ=" + rcvPacket.getPacketSize() + " SQ=" + rcvPacket.getSeqNo() + "]:", pBuffer, rcvPacket.getPacketSize(), LogItem.MesgType.REV_MESG);
                    processingData(pBuffer,rcvPacket.getPacketSize());
                    }
                    else
                    {
                        // Data packets are dropped with a warning until the handshake reaches
                        // CONNECTED.
                        if(mLinkStatus==LinkStatus.CONNECTED)
                        {
                            int rcvChannelID=rcvPacket.getChannelID();
                            // The bounds check and the null slot cover IDs outside 0 to 4 and IDs
                            // that were never registered.
                            Channel rcvChannel=(rcvChannelID>=0&&rcvChannelID<mChannelList.size())?mChannelList.get(rcvChannelID):null;
                            if(rcvChannel!=null)
                            {
                                Utils.sendByteMessgUI(mContext, "RCV[CH="+rcvPacket.getChannelID()+" SZ="+rcvPacket.getPacketSize()+" SQ="+rcvPacket.getSeqNo()+"] RAW:", pBuffer, rcvPacket.getPacketSize(), LogItem.MesgType.REV_MESG);
                                int processingResult=rcvChannel.processingData(pBuffer,rcvPacket.getPacketSize());
                                // The channel's error code only picks the log text, and the packet
                                // is not retried.
                                if(processingResult!=Channel.RETURN_OK)
                                {
                                    if(processingResult==Channel.RETURN_ERR_INVALID_FROMAT)
                                        Utils.sendMessgUI(mContext, "Invalid Media Access packet format", LogItem.MesgType.ERR_MESG);
                                    else if(processingResult==Channel.RETURN_ERR_NOT_READY)
                                        Utils.sendMessgUI(mContext, "Media Access is not ready to process command", LogItem.MesgType.ERR_MESG);
                                    else
                                        Utils.sendMessgUI(mContext, "Media Access return error="+processingResult, LogItem.MesgType.ERR_MESG);
                                }
                            }
                            else
                                Utils.sendMessgUI(mContext, "Can't find Channel["+rcvPacket.getChannelID()+"] in channel list", LogItem.MesgType.ERR_MESG);
                        }
                        else
                            Utils.sendMessgUI(mContext, "Can't accept command at current status "+mLinkStatus, LogItem.MesgType.WARN_MESG);
                    }
                }
            }
        }
        // Receiver closes first, then Sender, and the thread then polls every 100 ms until both
        // report they have stopped before returning to IDLE.
        mReceiver.Close();
        mSender.Close();

        while(mSender.isRunning()||mReceiver.isRunning())
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt while sleeping is only printed, and the loop keeps waiting on the
                // two isRunning checks.
                e.printStackTrace();
            }
        }

        mLinkStatus =LinkStatus.IDLE;
        Utils.sendMessgUI(mContext, "AOAService Main Thread Ended.", LogItem.MesgType.DBG_MESG);
    }

    /**
     * Processing received packets.
     *
     * @param rcvBuffer received packet payload.
     * @param cmdSize packet payload size
     *
     */
    private void processingData(byte[] rcvBuffer,int cmdSize)
    {
        // Handshake replies are accepted only while CONNECTING. Each is matched by command ID and
        // exact size, and a match posts the next step, so the order is max payload, feature,
        // interval time, end handshaking, status.
        if(mLinkStatus==LinkStatus.CONNECTING)
        {
            if(rcvBuffer[0]==OL_RECEIVER_FEATURE_RLY_ID&&cmdSize==7)
            {
                // Drops any feature request still queued so it is not sent again after the reply.
                mWaitReplyMessageHandler.removeMessages(MSG_FEATURE_REQ);
                System.arraycopy(rcvBuffer,1,mCarReceiverFeature,0,6);
                Utils.sendMessgUI(mContext, "REV: OL_RECEIVER _FEATURE_ RLY", LogItem.MesgType.DBG_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what= MSG_INTRVL_TIME_REQ;
                mWaitReplyMessageHandler.sendMessage(newMsg);
            }
            else if(rcvBuffer[0]==OL_MAX_PAYLOAD_RLY_ID&&cmdSize==3)
            {
                mWaitReplyMessageHandler.removeMessages(MSG_MAX_PAYLOAD_REQ);
                mMaxPayloadSize=0;
                byte bLSB=rcvBuffer[1];
                byte bMSB=rcvBuffer[2];
                // Little-endian: byte 1 is low, byte 2 is high. Example: payload 07 00 02 gives
                // (0x02<<8)+0x00 = 512, and 07 00 04 gives 1024.
                mMaxPayloadSize=((bMSB&0xff)<<8)+(bLSB&0xff);
                Utils.sendMessgUI(mContext, "REV: OL_MAX_PAYLOAD_RLY mMaxPayloadSize="+mMaxPayloadSize, LogItem.MesgType.DBG_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what= MSG_FEATURE_REQ;
                mWaitReplyMessageHandler.sendMessage(newMsg);
            }
            else if(rcvBuffer[0]==OL_INTRVL_TMG_RLY_ID&&cmdSize==2)
            {
                mWaitReplyMessageHandler.removeMessages(MSG_INTRVL_TIME_REQ);
                // Read as unsigned, so the range is 0 to 255. Example: 0xC8 gives 200, not -56.
                mIntervalTime=rcvBuffer[1]&0xff;
                Utils.sendMessgUI(mContext, "REV: OL_INTRVL_TMG_RLY mIntervalTime="+mIntervalTime, LogItem.MesgType.DBG_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what=MSG_END_HANDSAKING;
                mWaitReplyMessageHandler.sendMessage(newMsg);
            }
            else if(rcvBuffer[0]==OL_END_HANDSHAKING_STATUS_ID&&cmdSize==2)
            {
                // The status byte in rcvBuffer[1] is not inspected. Any 2-byte reply completes
                // the handshake.
                Utils.sendMessgUI(mContext, "REV: OL_END_HANDSHAKING_STATUS", LogItem.MesgType.DBG_MESG);
                // The status step runs on the handler, which sets CONNECTED and then notifies the
                // listener.
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what=MSG_HANDSAKING_STAT;
                mWaitReplyMessageHandler.sendMessage(newMsg);
            }
            else if(rcvBuffer[0]==OL_DISCONNECT_ID&&cmdSize==2)
            {
                Utils.sendMessgUI(mContext, "Rec cmd[OL_DISCONNECT_ID]!", LogItem.MesgType.ERR_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what=MSG_DISCONNECT_LINK;
                // Posted at the front of the queue so the disconnect is handled before any
                // handshake or channel messages still pending.
                mWaitReplyMessageHandler.sendMessageAtFrontOfQueue(newMsg);
            }
            else
            {
                // A known ID with the wrong size also ends up here.
                Utils.sendMessgUI(mContext, "Invalid size/stat cmd = "+rcvBuffer[0]+" as size "+cmdSize, LogItem.MesgType.ERR_MESG);
            }
        }
        else if(mLinkStatus==LinkStatus.CONNECTED)
        {
            // Once CONNECTED, only ping, channel registration replies and disconnect are accepted.
            // A late handshake reply falls to the invalid branch.
            if(rcvBuffer[0]==OL_PING_REQ_ID&&cmdSize==1)
            {
                sendPingRpy();
            }
            else if(rcvBuffer[0]==OL_PING_RLY_ID&&cmdSize==1)
            {
                Utils.sendMessgUI(mContext, "Rec cmd[OL_PING_RLY] but not implemented response yet.", LogItem.MesgType.WARN_MESG);
            }
            else if(rcvBuffer[0]==OL_START_CHANNEL_RLY_ID&&cmdSize==3)
            {
                Utils.sendMessgUI(mContext, "REV: OL_START_CHANNEL_RLY ret status="+rcvBuffer[2]+" CH="+rcvBuffer[1], LogItem.MesgType.DBG_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what=MSG_START_CHANNEL_RLY;
                // Bytes are sign-extended, so values of 0x80 and above arrive negative. A negative
                // channel ID is later rejected as out of range.
                newMsg.arg1=rcvBuffer[1];
                newMsg.arg2=rcvBuffer[2];
                mWaitReplyMessageHandler.sendMessage(newMsg);
            }
            else if(rcvBuffer[0]==OL_DISCONNECT_ID&&cmdSize==2)
            {
                Utils.sendMessgUI(mContext, "Rec cmd[OL_DISCONNECT_ID]!", LogItem.MesgType.ERR_MESG);
                Message newMsg=mWaitReplyMessageHandler.obtainMessage();
                newMsg.what=MSG_DISCONNECT_LINK;
                mWaitReplyMessageHandler.sendMessageAtFrontOfQueue(newMsg);
            }
            else
            {
                Utils.sendMessgUI(mContext, "Invalid size/stat cmd = "+rcvBuffer[0]+" as size "+cmdSize, LogItem.MesgType.ERR_MESG);
            }
        }
        else
        {
            // In INITIALED, STARTED, STOPPING or IDLE every control command is rejected,
            // disconnect included.
            Utils.sendMessgUI(mContext, "Can't accept cmd["+rcvBuffer[0]+"] in status "+mLinkStatus, LogItem.MesgType.WARN_MESG);
        }
    }

    /**
     * Check disconnect command for AOAFlow and JKOTPLink
     *
     * @param rcvBuffer received packet payload.
     * @param cmdSize packet payload size
     *
     */
    public static boolean checkDisconnectCmd(byte [] rcvBuffer,int cmdSize)
    {
        boolean result=false;
        // Uses the same ID and size test as processingData's disconnect branch, but it is static
        // and checks no status. rcvBuffer must hold at least one byte.
        if(rcvBuffer[0]==OL_DISCONNECT_ID&&cmdSize==2)
        {
            Utils.sendMessgUI(Utils.context, "checkDisconnectCmd() cmd[OL_DISCONNECT_ID]!", LogItem.MesgType.ERR_MESG);
            result=true;
        }
        return result;
    }

    private boolean sendStartCommand()
    {
        boolean result=true;
        // Valid only from STARTED, and it moves the status to CONNECTING. A second call, such as
        // the one from the handshake timeout, logs a failure and sends nothing.
        if(mLinkStatus==LinkStatus.STARTED)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_START_HANDSHAKING_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            // The status changes whatever sendCommand returned.
            mLinkStatus =LinkStatus.CONNECTING;
            Utils.sendMessgUI(mContext, "start handshaking...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            Utils.sendMessgUI(mContext, "start handshaking fail mLinkStatus="+ mLinkStatus, LogItem.MesgType.DBG_MESG);
            result=false;
        }
        return result;
    }

    /**
     * Changing Link status
     *
     * @param newStat new Link Status
     *
     */
    private void jkotp_handshaking_status(LinkStatus newStat)
    {
        mLinkStatus =newStat;
    }

    /**
     * Notify LinkListener after handshaking
     *
     */
    private void onJKOTP_HandshakingCompleted()
    {
        // Cancels the repeating handshake timeout and gives the Sender the interval the car
        // returned.
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
            mWaitReplyMessageHandler.removeMessages(MSG_HANDSAKING_TIMEOUT);
            mSender.setSendIntervalTime(mIntervalTime);
            if(mLinkListener!=null)
            {
                mLinkListener.onCompletedHandShaking();
            }
            else
            {
                Utils.sendMessgUI(mContext, "onChannelRegisterCompleted() mLinkListener is not set", LogItem.MesgType.ERR_MESG);
            }
        }
        else
        {
            Utils.sendMessgUI(mContext, "onChannelRegisterCompleted() on invalid stat = "+mLinkStatus, LogItem.MesgType.ERR_MESG);
        }
    }

    /**
     * Notify LinkListener after register channel
     *
     * @param CH_ID ChannelID
     * @param RegResult Register channel result
     *
     */
    private void onChannelRegisterCompleted(int CH_ID,int RegResult)
    {
        // A reply that arrives with no pending request is only logged.
        if(mWaitRegChannel!=null)
        {
            if(mLinkListener!=null)
            {
                // Result codes: 0 success, 1 NoChannel, 2 Duplicate, 3 NotSupport, and any other
                // value Unknown.
                if(RegResult==0)
                {
                    Utils.sendMessgUI(mContext, "Completed Reg Channnel id="+CH_ID, LogItem.MesgType.DBG_MESG);
                    // Accepts CH_ID from 1 up to the last slot. Channel 0 is reserved for control.
                    if(CH_ID<1||mChannelList.size()<=CH_ID)
                    {
                        // For an out-of-range ID the listener is not told and no ready
                        // notification is sent, but the pending channel is still cleared below.
                        Utils.sendMessgUI(mContext, "Reg Ch["+mWaitRegChannel.getChannelName()+"] fail due to limited channel no Ch-id="+mWaitRegChannel.getChannelID(), LogItem.MesgType.ERR_MESG);
                    }
                    else
                    {
                        mWaitRegChannel.setChannelID(CH_ID);
                        // Filling the slot lets run() route data packets for this ID. A channel
                        // already in that slot is replaced.
                        mChannelList.set(CH_ID, mWaitRegChannel);
                        Utils.sendMessgUI(mContext, "Sucessful Reg Channnel["+mWaitRegChannel.getChannelName()+"] with ch id="+mWaitRegChannel.getChannelID(), LogItem.MesgType.DBG_MESG);
                        mLinkListener.onCompletedChannelReg(mWaitRegChannel,RegChannelResultStatus.Succuss);
                        // The car gets the ready notification only after the listener has been
                        // told.
                        sendChannelReady(CH_ID);
                    }
                }
                else if(RegResult==1)
                {
                    mLinkListener.onCompletedChannelReg(mWaitRegChannel,RegChannelResultStatus.NoChannel);
                }
                else if(RegResult==3)
                {
                    mLinkListener.onCompletedChannelReg(mWaitRegChannel,RegChannelResultStatus.NotSupport);
                }
                else if(RegResult==2)
                {
                    mLinkListener.onCompletedChannelReg(mWaitRegChannel,RegChannelResultStatus.Duplicate);
                }
                else
                {
                    mLinkListener.onCompletedChannelReg(mWaitRegChannel,RegChannelResultStatus.Unknown);
                }
            }
            else
            {
                Utils.sendMessgUI(mContext, "onChannelRegisterCompleted() mLinkListener is not set", LogItem.MesgType.ERR_MESG);
            }
            // Cleared whatever the result, so the next registerChannel can start.
            mWaitRegChannel=null;
        }
        else
        {
            Utils.sendMessgUI(mContext, "onChannelRegisterCompleted() mWaitRegChannel == null", LogItem.MesgType.ERR_MESG);
        }
    }

    /**
     * Lost connection with USB, launch disconnect process
     *
     */
    @Override
    public void ConnectionLost()
    {
        // At most one disconnect message is queued at a time, so repeated calls while one is
        // pending add nothing.
        if(!mWaitReplyMessageHandler.hasMessages(MSG_DISCONNECT_LINK))
        {
            Message nMsg=mWaitReplyMessageHandler.obtainMessage();
            nMsg.what=MSG_DISCONNECT_LINK;
            mWaitReplyMessageHandler.sendMessageAtFrontOfQueue(nMsg);
        }
    }

    /**
     * Start disconnect process
     *
     */
    private void DisconnectLink()
    {
        // Only notifies the listener. It does not close the connection or stop any thread.
        if(mLinkListener!=null)
        {
            mLinkListener.onConnectionLost();
        }
    }

    private boolean sendEndCommand()
    {
        boolean result=true;
        // Sent only while CONNECTING. The handler posts it after the interval time reply.
        if(mLinkStatus==LinkStatus.CONNECTING)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_END_HANDSHAKING_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            Utils.sendMessgUI(mContext, "Send End handshaking command...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendFeatureREQ()
    {
        boolean result=true;
        // Sent only while CONNECTING, after the max payload reply.
        if(mLinkStatus==LinkStatus.CONNECTING)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_RECEIVER_FEATURE_REQ_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            Utils.sendMessgUI(mContext, "Send start handshaking command...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendMaxPayloadREQ()
    {
        boolean result=true;
        // Sent only while CONNECTING. It is the first request after the start command and is
        // repeated when the timeout fires.
        if(mLinkStatus==LinkStatus.CONNECTING)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_MAX_PAYLOAD_REQ_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            Utils.sendMessgUI(mContext, "Request Max payload size...", LogItem.MesgType.DBG_MESG);
            // Keeps a single timeout armed. Because only handshake completion or release() removes
            // it, any delay over 3000 ms in a later step also restarts from this request.
            mWaitReplyMessageHandler.removeMessages(MSG_HANDSAKING_TIMEOUT);
            Message newMsg=mWaitReplyMessageHandler.obtainMessage();
            newMsg.what=MSG_HANDSAKING_TIMEOUT;
            mWaitReplyMessageHandler.sendMessageDelayed(newMsg, 3000L);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendIntervalTimeREQ()
    {
        boolean result=true;
        // Sent only while CONNECTING, after the feature reply.
        if(mLinkStatus==LinkStatus.CONNECTING)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_INTRVL_TMG_REQ_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            Utils.sendMessgUI(mContext, "Request Interval Time...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendRegisterChannelREQ(String channelName,byte[] appVersion)
    {
        boolean result=true;
        // Registration is refused before the handshake completes.
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
            // Layout of the 15 bytes: ID at 0, name at 1 to 10, version at 11 to 14.
            byte [] cmd=new byte[15];
            // getBytes() uses the platform default charset.
            byte [] name_buffer=channelName.getBytes();

            cmd[0]=OL_START_CHANNEL_REQ_ID;
            // Names longer than 10 bytes are cut, and shorter ones leave zeros. Example: a 5-byte
            // name fills 1 to 5, and 6 to 10 stay 0.
            for(int i=0;i<10&&name_buffer.length>i;i++)
            {
                cmd[i+1]=name_buffer[i];
            }
            cmd[11]=appVersion[0];
            cmd[12]=appVersion[1];
            cmd[13]=appVersion[2];
            cmd[14]=appVersion[3];

            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
            Utils.sendMessgUI(mContext, "Send Register channel ["+channelName+"]...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendChannelReady(int CH_ID)
    {
        boolean result=true;
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
                byte [] cmd=new byte[2];
                cmd[0]=OL_START_CHANNEL_NOTIFICATION_ID;
                // Only the low 8 bits of the ID are sent.
                cmd[1]=(byte)(CH_ID&0xFF);
                sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
                Utils.sendMessgUI(mContext, "Channel ready ["+cmd[1]+"]...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    private boolean sendPingRpy()
    {
        boolean result=true;
        // The answer to the car's ping request, sent only while CONNECTED.
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
            byte [] cmd=new byte[1];
            cmd[0]=OL_PING_RLY_ID;
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
        }
        else
        {
            result=false;
        }
        return result;
    }

    /* For test only */
    int mCount=0;
    private void sendDebugSeqCommand()
    {
        // Read on every tick, so turning the preference off stops the chain at the next call.
        boolean prefSeqNoMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("Pref_SeqNo_key", false);
        if(prefSeqNoMode)
        {
            byte[] cmdbyte =PacketUtils.JKOTP_Debug_SeqCommand(mCount);
            sendCommand(CONTROL_CHANNEL_ID, cmdbyte, cmdbyte.length, false);
            // Wraps at 65000, so after 64999 the next value is 0.
            mCount = (mCount+1)%65000;
            Message nMsg=mWaitReplyMessageHandler.obtainMessage();
            nMsg.what=MSG_DEBUG_SEQNO;
            // Reschedules itself every 500 ms while the mode stays on. release() removes the
            // pending tick.
            mWaitReplyMessageHandler.sendMessageDelayed(nMsg, 500);
        }
    }

    public void sendSpecialCommand()
    {
        // Two-byte command sent only when CONNECTED, and it reports nothing back to the caller.
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
            byte [] cmd=new byte[2];
            cmd[0]=OL_SPECIAL_CMD_ID;
            cmd[1]=(byte)(0);
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,false);
        }
    }

    private boolean sendDisconnectREQ()
    {
        boolean result=true;
        // Sent only when CONNECTED.
        if(mLinkStatus==LinkStatus.CONNECTED)
        {
            byte [] cmd=new byte[2];
            cmd[0]=OL_DISCONNECT_ID;
            cmd[1]=(byte)(1);//Disconnect
            // Passes true for sendWithoutBlock_cmd, unlike every other control command in this
            // class.
            sendCommand(CONTROL_CHANNEL_ID,cmd,cmd.length,true);
            Utils.sendMessgUI(mContext, "Send disconnect command...", LogItem.MesgType.DBG_MESG);
        }
        else
        {
            result=false;
        }
        return result;
    }

    @Override
    public LinkStatus getLinkStatus() {
        return mLinkStatus;

    }

    @Override
    public boolean sendRawData(byte[] sendBuffer) {

        // Returns true only when every write completed. A null connection or stream, or an
        // IOException, gives false with a log.
        boolean result=false;
        try
        {
            if(mUSBConnection!=null)
            {
                if(mUSBConnection.getOutputStream()!=null)
                {
                    mUSBConnection.getOutputStream().write(sendBuffer);
                    // Extra byte written after buffers of 64, 128 or 192 bytes
                    if(sendBuffer.length==64||sendBuffer.length==128||sendBuffer.length==192)
                    {
                        // Example: a 128-byte buffer results in 129 bytes written.
                        mUSBConnection.getOutputStream().write(0);
                    }
                    result=true;
                }
                else
                {
                    Utils.sendMessgUI(mContext, "sendRawData() mUSBConnection.getOutputStream() == null", LogItem.MesgType.ERR_MESG);
                }
            }
            else
            {
                Utils.sendMessgUI(mContext, "sendRawData() mUSBConnection == null", LogItem.MesgType.ERR_MESG);
            }
        }
        catch (IOException e)
        {
            Utils.sendMessgUI(mContext, "sendRawData() IOException: "+e, LogItem.MesgType.ERR_MESG);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Created in init() and shut down in release().
     */
    private ExecutorService mExecutorService=null;
    /**
     * A read submitted by an earlier call that has not returned yet, or null when there is none.
     */
    private Future<Integer> mPendingRead=null;
    /**
     * The buffer that the pending read fills. It stays set after the read returns so its bytes can
     * be added to the queue below.
     */
    private byte[] mPendingBuffer=null;
    @Override
    public int readFromConnection(byte[] rcvBuffer, int presentLength, int byteCount) {

        // A read happens only when the queue cannot satisfy byteCount, and each call does at most
        // one read of up to mMaxPayloadSize bytes.
        if((mReceivingBuffer.length()==0)||(mReceivingBuffer.length()<byteCount)) {

            int result = 0;
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            int timeOut = 2000;
            try {

                // The read runs on the single-thread executor so the caller waits at most 2000 ms.
                // A read that timed out is still waiting on the stream, so the next call waits on
                // that same read instead of queueing a new one behind it.
                if(mPendingRead==null)
                {
                    final byte[] buffer = new byte[mMaxPayloadSize];
                    Callable<Integer> task = new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return mUSBConnection.getInputStream().read(buffer, 0, buffer.length);
                        }
                    };
                    mPendingBuffer = buffer;
                    mPendingRead = mExecutorService.submit(task);
                }
                result = mPendingRead.get(timeOut, timeUnit);
                mPendingRead = null;
            } catch (TimeoutException ex) {
                // After a timeout, result stays 0, so the call returns 0 even if some bytes are
                // already queued.
                Utils.sendMessgUI(Utils.context, "readFromConnection() Timeout", LogItem.MesgType.ERR_MESG);
            } catch (Exception ex) {
                Utils.sendMessgUI(Utils.context, "readFromConnection() Error="+ex.getMessage(), LogItem.MesgType.ERR_MESG);
                // RET_CODE_ERR_IOREAD covers both an exception and a negative read (end of stream).
                return RET_CODE_ERR_IOREAD;
            }

            if(result>0)
                mReceivingBuffer.add(mPendingBuffer, 0, result);
            else if(result==0)
            {
                return 0;
            }
            else if(result<0)
                return RET_CODE_ERR_IOREAD;
        }

        int receivedSize = 0;
        // Copies into rcvBuffer starting at presentLength. Example: byteCount 10, 4 bytes queued,
        // and a read of 20 leaves 24; 10 are copied and 14 kept. If the read gave 3 instead, all 7
        // are copied and 7 is returned, so callers must handle short counts.
        if(byteCount<=mReceivingBuffer.length())
        {
            mReceivingBuffer.remove(rcvBuffer, presentLength, byteCount);
            receivedSize=byteCount;
        }
        else if(byteCount>mReceivingBuffer.length())
        {
            receivedSize=mReceivingBuffer.length();
            mReceivingBuffer.remove(rcvBuffer, presentLength, receivedSize);
        }
        return receivedSize;
    }

    @Override
    public int waitReply(byte CHId, int seqNo) {
        // Return codes: 1 when a permit is taken within 500 ms, -3 on timeout, -2 at once when
        // another thread is already queued on the semaphore, and -1 if interrupted.
        int result=0;
        try {
            if(!mWaitLock.hasQueuedThreads())
            {
                boolean isWaiting = mWaitLock.tryAcquire(500L, TimeUnit.MILLISECONDS);
                if (!isWaiting)
                {
                    result= -3;
                }
                else
                {
                    result= 1;
                }
            }
            else
            {
                result= -2;
            }
        } catch (InterruptedException e)
        {
            result= -1;
            e.printStackTrace();
        }
        return result;
    }

    private boolean startDebugSeqTimer()
    {
        // Returns true after sending the first test packet when the sequence test preference is
        // on. run() then skips the handshake.
        boolean result=false;
        boolean prefSeqNoMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("Pref_SeqNo_key", false);
        if(prefSeqNoMode)
        {
            sendDebugSeqCommand();
            result=true;
        }
        return result;
    }
}
