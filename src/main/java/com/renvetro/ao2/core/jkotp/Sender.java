package com.renvetro.ao2.core.jkotp;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.LogItem.MesgType;
import com.renvetro.ao2.core.Utils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sender 類.
 * 傳送Queue中的封包.
 * 接收ACK封包.
 */
public class Sender  implements Runnable
{
	/** JKOTP::Sender 狀態 */
	public enum SenderStatus
	{
		/** 執行中 */
		RUNNING,
		/** 停止中 */
		STOP
	}

	/** Link物件*/
	private Link mLink = null;	

	/** 重送次數上限*/
	private final static int MAX_RESEND_CNT = 20;        //極限遞數之次數

	/** 最後一個服務封包*/
	private boolean isLastPacket = false;  

	/** 時間間隔*/
	private int mIntervalTime = 20;

	/** Thread Object*/
	private Thread mThread = null;

	/** 傳送用的序號*/
	private byte mSenderSeqNo = 0;    
	/** 接收封包中的序號( for 重複接收), 0 to 255; -1 until the first packet of a session*/
	private int mReceivedSeqNo = -1;    

	/** 送出的封包(for ACK)*/
	private byte[] mSentItem = new byte[2];     
	/** 最後一個封包的序號*/
	private byte[] mSentLastItem = new byte[2]; 

	/** queue物件*/
	private ConcurrentLinkedQueue<SenderQueueItem> queue;         
	/** ACK queue物件*/
	private ConcurrentLinkedQueue<SenderQueueItem> ack_queue;     
	/** resend queue物件*/
	private ConcurrentLinkedQueue<SenderQueueItem> resend_queue;  

	/** 等候ACK封包的旗標*/
	private boolean isWaitingACK = false;    
	/** 等候ACK封包的旗標(for Last Packet)*/
	private boolean isWaitingLastACK = false;    
    
	/** 連線中斷的判斷*/
	private Timer mACKTimer = null;
	/** Timer resend count*/
	private int mResentCount = 0;    
    
	/** 封包狀態旗標(for 重複接收)*/
	private boolean isDuplicateMsg = false;        

	// Thread 狀態
	private SenderStatus mSenderStatus = SenderStatus.STOP;

	/**
	 * sph_queue gets one permit per enqueued item, but run() waits on it only up to 100 ms and
	 * then checks the queues either way.
	 */
	private Semaphore sph_queue;
	/**
	 * One permit means no data packet is awaiting an ACK. The run loop takes it before each data
	 * send, and setACKReceived() or the 0x0C channel-0 case gives it back.
	 */
	private Semaphore sph_wait_ack;
	/**
	 * One permit guards sendRawData(), which the run loop and the ACKCountDown timer thread both
	 * call.
	 */
	private Semaphore sph_send_data;    

	/**
	 * 建構子.
	 * @param link Linkクラス
	 */
	public Sender(Link link) {
		mLink = link;

		queue = new ConcurrentLinkedQueue<SenderQueueItem>();
		queue.clear();

		ack_queue = new ConcurrentLinkedQueue<SenderQueueItem>();
		ack_queue.clear();

		resend_queue = new ConcurrentLinkedQueue<SenderQueueItem>();
		resend_queue.clear();

		sph_queue = new Semaphore(0, true);
		sph_wait_ack = new Semaphore(0, true);
		sph_send_data = new Semaphore(0, true);
	}
	
	/**
	 * 設定發送間隔時間.
	 * @param IntervalTime 時間
	 */
	public void setSendIntervalTime(int IntervalTime) {
		mIntervalTime = IntervalTime;
	}

	/**
	 * execute.
	 */
	@Override
	public void run() {
		// The status is set to RUNNING on every pass, so isRunning() reports true while the loop
		// lives.
		while (!Thread.currentThread().isInterrupted()) {
			setStatus(SenderStatus.RUNNING);

			try {
				sph_queue.tryAcquire(1, 100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				Utils.sendMessgUI(Utils.context, "sph_queue exception!", MesgType.ERR_MESG);
				e1.printStackTrace();
				break;
			} catch (NullPointerException npe) {
				// Close() sets the semaphores to null, so this exception is one of the ways the
				// loop ends after a close.
				Utils.sendMessgUI(Utils.context, "sph_queue-NullPointerException!", MesgType.ERR_MESG);
				npe.printStackTrace();
				break;
			}

			// Pending ACKs go out before any queued data packet.
			if (!ack_queue.isEmpty()) { 
				SenderQueueItem item = ack_queue.poll();

				if (item != null) {

					byte[] data = JKOTPPacket.generateJKOTPPacket(item.mChannelID,item.mSeqNo, item.mData, item.mDataSize, item.mPayloadType);
                    
					try
					{
						while (!sph_send_data.tryAcquire(1, 100, TimeUnit.MILLISECONDS))
						{}
					} catch (InterruptedException e) {
						Utils.sendMessgUI(Utils.context, "sph_send_data exception!", MesgType.ERR_MESG);
						e.printStackTrace();
						break;
					} catch (NullPointerException npe) {
						Utils.sendMessgUI(Utils.context, "sph_send_data-NullPointerException!", MesgType.ERR_MESG);
						npe.printStackTrace();
						break;
					}					
					

					Utils.sendByteMessgUI(Utils.context, "ACK SND[CH=" + item.mChannelID + " SZ=" + item.mDataSize + " Sq=" + item.mSeqNo + "]:",
						item.mData, item.mDataSize, LogItem.MesgType.SND_MESG);

					// クラス Link に送る
					if (!mLink.sendRawData(data)) 
					{
						// A failed link write ends the loop, and the cleanup below then reports
						// connectionLost().
						break;
					}
					
					if (sph_send_data != null)
						sph_send_data.release();
				}
			}
			else if (!queue.isEmpty()) 
			{ // 從queue 拿出 SenderQueueItem 物件(SenderQueueItem 是 JKOTPP物件)並且
				// 修改為data形式 進行傳送
				SenderQueueItem item = queue.poll();

				if (item != null) {
					byte[] data = JKOTPPacket.generateJKOTPPacket(item.mChannelID,
							item.mSeqNo, item.mData, item.mDataSize,
							item.mPayloadType);
					
				    // The wait-for-ACK permit is taken before the send lock, so the resend timer
				    // can still take the send lock while this thread waits here.
				    try
					{
						while (!sph_wait_ack.tryAcquire(1, 100, TimeUnit.MILLISECONDS))
						{}
					} catch (InterruptedException e) {
						Utils.sendMessgUI(Utils.context, "sph_wait_ack exception!", MesgType.ERR_MESG);
						e.printStackTrace();
						break;						
					} catch (NullPointerException npe) {
						Utils.sendMessgUI(Utils.context, "sph_wait_ack-NullPointerException!", MesgType.ERR_MESG);
						npe.printStackTrace();
						break;							
					}						
					
					try
					{
						while (!sph_send_data.tryAcquire(1, 100, TimeUnit.MILLISECONDS))
						{}
					} catch (InterruptedException e) {
						Utils.sendMessgUI(Utils.context, "sph_send_data exception!", MesgType.ERR_MESG);
						e.printStackTrace();
						break;
					} catch (NullPointerException npe) {
						Utils.sendMessgUI(Utils.context, "sph_send_data-NullPointerException!", MesgType.ERR_MESG);
						npe.printStackTrace();
						break;
					}						

					// ch=0 and data[0]=0x0C, or ch=1 and data[2]=0x04, data[4]=0x27 -> CON_MESG
					if((item.mChannelID == 0 && item.mData[0] == 0x0C) ||
					   (item.mChannelID == 1 && item.mData[2] == 4 && item.mData[4] == 0x27))
					{
						Utils.sendByteMessgUI(Utils.context, "SND[CH=" + item.mChannelID + " SZ=" + item.mDataSize + " Sq=" + item.mSeqNo + "]:",
							item.mData, item.mDataSize, LogItem.MesgType.CON_MESG);
					}
					else
					{
						// Payloads over 512 bytes are sent but not logged.
						if (item.mDataSize <= 512) {
							Utils.sendByteMessgUI(Utils.context,
								"SND[CH=" + item.mChannelID + " SZ=" + item.mDataSize + " Sq=" + item.mSeqNo + "]:",
									item.mData,
									item.mDataSize,
									LogItem.MesgType.SND_MESG);
							}
					}
					// ch=0 and data[0]=0x0C 不等候ACK
					if(item.mChannelID == 0 && item.mData[0] == 0x0C)
					{
						if (sph_wait_ack != null)
							sph_wait_ack.release();
					}
					else
					{					
					    // A last packet sets isWaitingLastACK instead of isWaitingACK, so
					    // ACKCountDown does not resend it.
					    if (item.mLastPacket)
					    {
					    	mSentLastItem[0] = item.mChannelID;
					    	mSentLastItem[1] = item.mSeqNo;
					    	isWaitingLastACK = true;
					    }
					    else
					    {
								mSentItem[0] = item.mChannelID;
								mSentItem[1] = item.mSeqNo;     // 目前的object seq
				    		isWaitingACK = true;
					    } 

					    //in case resend
					    resend_queue.add(item);
					    mResentCount = 0;
					    startACKCountDown();						
					}

					if (!mLink.sendRawData(data)) 
					{
						break;
					}
					
					if (sph_send_data != null)
						sph_send_data.release();
				}
			}
			
			try {
				Thread.sleep(mIntervalTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Sender One Thread , when close , clear
		connectionLost();  // ->ConnectionLost

		isDuplicateMsg = false;

		queue.clear();
		ack_queue.clear();
		resend_queue.clear();

		if (sph_queue != null)
			sph_queue.drainPermits();  //值為0	

		if (sph_wait_ack != null)
			sph_wait_ack.drainPermits();  //值為0	
		
		if (sph_send_data != null)
			sph_send_data.drainPermits();  //值為0			

		setStatus(SenderStatus.STOP);

		 Utils.sendMessgUI(Utils.context, "Sender Thread Stop", MesgType.ERR_MESG);
	}


	/** 
	 * start
	 */
	public void Start() {
	  queue.clear();
	  ack_queue.clear();
	  resend_queue.clear();
	  // Close() drops the semaphores, so a session started after it gets new ones.
	  if (sph_queue == null) {
		  sph_queue = new Semaphore(0, true);
		  sph_wait_ack = new Semaphore(0, true);
		  sph_send_data = new Semaphore(0, true);
	  }
	  // Both lock-style semaphores start with exactly one permit, so the first data packet and the
	  // first send can go ahead.
	  sph_queue.drainPermits();

	  sph_wait_ack.drainPermits();
	  sph_wait_ack.release(1);  //值為1 ->請求

	  sph_send_data.drainPermits();
	  sph_send_data.release(1);  //值為1 ->請求
				
		//隨機亂數
		Random mRandom = new Random(); 
	  // The starting sequence number is random across sessions.
	  mSenderSeqNo = (byte) mRandom.nextInt();

	  // Clearing this lets sendPacket() accept packets again after an earlier last packet, and
	  // the new session waits for no last ACK and has received no packet yet.
	  isLastPacket = false;
	  isWaitingLastACK = false;
	  mReceivedSeqNo = -1;
			
		mThread = new Thread(null,this, "JKOTP Sender Thread");
		mThread.start();
	}

	/** 
	 * closing
	 */
	private void Closing() {
		// Each semaphore is reset to exactly one permit whatever its count was, so a later Start()
		// begins from the same state.
		isWaitingACK = false;
		isDuplicateMsg = false;
	    
	  if (queue != null)
		  queue.clear();
	  if (ack_queue != null)
		  ack_queue.clear();
	  if (resend_queue != null)
		  resend_queue.clear();
	    
	  if (sph_queue != null)
		  sph_queue.drainPermits();		//還原至0
	  if (sph_wait_ack != null)
		  sph_wait_ack.drainPermits();		//還原至0
	  if (sph_send_data != null)
		  sph_send_data.drainPermits();		//還原至0
	  
	  if (sph_wait_ack != null)
		  sph_wait_ack.release(1);  //值為1 ->請求
	  if (sph_send_data != null)
		  sph_send_data.release(1);  //值為1 ->請求	  
	}	

	/**
	 * closeing Sender thread.
	 */
	public void Close() {
	    Closing();
	    cancelACKTimer();
			
	    // A thread still inside run() hits the NullPointerException paths and leaves its loop.
	    sph_queue = null;
	    sph_wait_ack = null;
	    sph_send_data = null;
	    
		if (mThread != null)
		{
			mThread.interrupt();
			try {
			  mThread.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
		    }
		}
	}

	/**
	 * 傳送JKOTP
	 * @param packet 封包資料
	 * @param IsLastObj 是否最後封包
	 * @return true:傳送成功,false:傳送失敗
	 */
	public boolean sendPacket(JKOTPPacket packet , boolean IsLastObj) {
		// 將資料存到 queue佇列內 就會通知Sender進行訊息發送
		boolean success = false;

		// 1->(if) 還沒遇到 LAST PACKET
		// 2->(if) packet 不是 null
		if (isLastPacket == false && packet != null) 
		{
		  // Once a last packet is accepted, every later call returns false until Start().
		  if (IsLastObj)
		  {
			  	isLastPacket = true;
				Utils.sendMessgUI(Utils.context, "sendPacket() Last Packet..", MesgType.DBG_MESG);
		  }		
		  
			// mSenderSeqNo + 1 is an int of at most 128, so the increment always runs. The byte
			// then wraps, e.g. 127 (0x7F) becomes -128 (0x80).
			if ((mSenderSeqNo + 1) <= 255)
			  mSenderSeqNo++;
			else
			  mSenderSeqNo = 0;
			
			// Queue object
			SenderQueueItem item = new SenderQueueItem();
			item.mChannelID = packet.getChannelID();
			item.mSeqNo = mSenderSeqNo;
			item.mPayloadType = packet.getPayloadType();
			item.mData = packet.getPayload();
			item.mDataSize = item.mData.length;
			item.mLastPacket = IsLastObj;

			// add to queue
			queue.add(item);
			if (sph_queue != null)
				sph_queue.release();
			success = true;
		}

		return success;
	}

	/**
	 * 傳送ACK封包.
	 * @param packet JKOTP封包資料
	 * @return true:成功傳送,false:失敗
	 */
	public boolean sendACKPacket(JKOTPPacket packet) {
	// 將資料存到 queue佇列內 就會通知Sender進行訊息發送
		boolean success = false;

		if (packet != null) {

			byte[] payload = new byte[1];

			// A repeat of the previous sequence number is answered with payload 2 and a new one
			// with 0. No sequence number matches the -1 held before the first packet.
			if (this.mReceivedSeqNo == (packet.getSeqNo() & 0xFF)) {
				isDuplicateMsg = true;
				payload[0] = 2;
			} else {
				isDuplicateMsg = false;
				mReceivedSeqNo = packet.getSeqNo() & 0xFF;
				payload[0] = 0;
			}

			SenderQueueItem item = new SenderQueueItem();
			item.mChannelID = packet.getChannelID();
			item.mSeqNo = packet.getSeqNo();
			// An ACK item has payload type 2 and a one-byte payload, and it echoes the received
			// channel and sequence number.
			item.mPayloadType = 2;
			item.mData = payload;
			item.mDataSize = 1;

			// add to queue
			ack_queue.add(item);
			if (sph_queue != null)
				sph_queue.release();
			success = true;
		}

		return success;
	}

	/** 
	 * 取得重複接收狀態
	 * @return true:重複,false:沒有重複
	 */
	public boolean isDuplicateMsg() {
		return isDuplicateMsg;
	}

	/** isDuplicateMsg=false */
	public void clearDuplicateMsgStatus() {
		this.isDuplicateMsg = false;
	}

	/**
	 * 取得最後封包資訊中的通道ID.
	 * @return 通道ID
	 */
	public byte getSentLastItemChannelID() {
	  return mSentLastItem[0];
	}
	
	/**
	 * 取得最後封包資訊中的序號.
	 * @return 序號
	 */
	public byte getSentLastItemSeqNo() {
		Utils.sendMessgUI(Utils.context, "getSentLastItemSeqNo() mSentLastItem[1]="+ mSentLastItem[1], MesgType.DBG_MESG);
	  return mSentLastItem[1];
	}
	
	/**
	 * 取得封包資訊中的通道ID.
	 * @return 通道ID
	 */
	public byte getSentItemChannelID()
	{
	  return mSentItem[0];
	}	

	/**
	 * 取得等候ACK封包的序號.
	 * @return 序號
	 */
	public byte getSentItemSeqNo()
	{
	  return mSentItem[1];
	}

	/**
	 * 等候ACK.
	 * @return true:正等候ACK封包,false:沒有等候
	 */
	public boolean isWaitingACK() {
		return isWaitingACK;
	}

	/**
	 * 最後Packet,.
	 * @return true:正等候最後ACK封包,false:沒有等候
	 */
	public boolean isWaitingLastACK() {
		Utils.sendMessgUI(Utils.context, "isWaitingLastACK() isWaitingLastACK="+ isWaitingLastACK, MesgType.DBG_MESG);
		return isWaitingLastACK; 
	}	
	
	/**
	 * 設定最後ACK來了.
	 */
	public void setLastACKReceived() {
		// Close() runs right after, which stops the sender thread once the final ACK arrives.
		setACKReceived();	
		Close();
	}		
	
	/**
	 * 設定回應ACK來了.
	 */
	public void setACKReceived() {
		isWaitingACK = false;
		mResentCount = 0;	
		// Emptying the resend queue leaves a running timer task nothing to resend.
		resend_queue.clear();
		
		// This frees the run loop to send the next data packet.
		sph_wait_ack.release(1);  //值為1 ->請求
	}

	/**
	 * ACK提示時間.
	 */
	private synchronized void startACKCountDown() {
		// The previous timer's thread ends here, so each send or resend leaves one timer.
		cancelACKTimer();
		mACKTimer = new Timer();

		if (mACKTimer != null) {
			synchronized (mACKTimer)
			{
				// One-shot check 100 ms after a send; ACKCountDown re-arms it for each resend.
				mACKTimer.schedule(new ACKCountDown(), 100);
			}			
		}
	}

	/**
	 * 取得取消ACK提示時間.
	 */	
	public synchronized void cancelACKTimer() {
		// Synchronized with startACKCountDown: the sender, timer, receiver and link threads all
		// reach this, and none may find mACKTimer nulled between the check and its use.
		if (mACKTimer != null) {
			synchronized (mACKTimer)
			{
				mACKTimer.cancel();
				mACKTimer.purge();
				mACKTimer = null;
			}
		}
	}

	/**
	 * 連接中斷.
	 */	
	private void connectionLost() {
		isWaitingACK = false;
		cancelACKTimer();

		mLink.ConnectionLost();
	}

	/**
	 * 設定狀態.
	 * @param state 狀態
	 */		
	private void setStatus(SenderStatus state) {
		mSenderStatus = state;
	}
	
	/**
	 * Sender->Running狀態.
	 * @return true:有執行,false:沒有執行status(stop or close)
	 */	
	public boolean isRunning()
	{
		return (mSenderStatus == SenderStatus.RUNNING);
	}
	
	//開始提示
	class ACKCountDown extends TimerTask {
		public void run() {
			// Only isWaitingACK is checked, so the timer does nothing once an ordinary ACK has
			// arrived.
			if (isWaitingACK) {
				mResentCount++;

				Utils.sendMessgUI(Utils.context, "ACKCountDown->run() mResentCount:"+ mResentCount, MesgType.DBG_MESG);

				// With a 100 ms interval, 20 tries is about 2 s without an ACK before the
				// connection is reported lost.
				if (mResentCount >= MAX_RESEND_CNT) {
					Utils.sendMessgUI(Utils.context, "Resend 20 times! STOP!", MesgType.ERR_MESG );
					//Send ConnectionLost Event to external
					connectionLost();
				} else {

					if (!resend_queue.isEmpty()) {
						SenderQueueItem item = resend_queue.poll();

						if (item != null) {
							byte[] data = JKOTPPacket.generateJKOTPPacket(item.mChannelID,item.mSeqNo, item.mData, item.mDataSize, item.mPayloadType);

							try
							{
								while (!sph_send_data.tryAcquire(1, 100, TimeUnit.MILLISECONDS))
								{}							
							}  catch (InterruptedException e) {
								e.printStackTrace();
								return;
							} catch (NullPointerException npe) {
								Utils.sendMessgUI(Utils.context, "ACKCountDown-NullPointerException!", MesgType.ERR_MESG);
								npe.printStackTrace();
								return;
							}								
							

							// ch=0 and data[0]=0x0C, or ch=1 and data[2]=0x04, data[4]=0x27 -> CON_MESG
							if((item.mChannelID == 0 && item.mData[0] == 0x0C) ||
							   (item.mChannelID == 1 && item.mData[2] == 4 && item.mData[4] == 0x27))
							{
							  Utils.sendByteMessgUI(Utils.context, "R-SND[CH=" + item.mChannelID + " SZ=" + item.mDataSize + " Sq=" + item.mSeqNo + "]:",
							     item.mData, item.mDataSize, LogItem.MesgType.CON_MESG);
							}
							else
							{
							  Utils.sendByteMessgUI(Utils.context, "R-SND[CH=" + item.mChannelID + " SZ=" + item.mDataSize + " Sq=" + item.mSeqNo + "]:",
								 item.mData, item.mDataSize, LogItem.MesgType.SND_MESG);
							}

							// The item goes back on the queue so the next timeout can resend it
							// again.
							resend_queue.add(item);

							startACKCountDown();

							// The send permit is given back on failure too; the next timeout resends
							// again until MAX_RESEND_CNT reports the connection lost.
							if (!mLink.sendRawData(data)) 
							{
							  Utils.sendMessgUI(Utils.context, "ACKCountDown->run() resend error!", MesgType.ERR_MESG);
							} 
							if (sph_send_data != null)
								sph_send_data.release();
						}
					}
				}
			}
		}
	}
}
