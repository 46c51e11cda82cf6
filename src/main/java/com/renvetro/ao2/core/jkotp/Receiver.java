/*
 * Runs a background thread that reads packets from the Link byte stream, acknowledges or matches
 * acknowledgements through the Sender, and hands packets to consumers through receiver_queue plus
 * a semaphore holding one permit per queued packet. Start resets the queue and permits and
 * launches the thread; Close clears them, interrupts the thread and waits briefly. The loop ends
 * on a read timeout, I/O error or end of stream, on a disconnect command on channel 0, or when the
 * final awaited ACK arrives, and then reports ConnectionLost to the Link.
 */
package com.renvetro.ao2.core.jkotp;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Reads and Parses protocol packet from Stream 
 *
 */
public class Receiver implements Runnable {
 
	private Thread mThread = null;
	private boolean isReceiving = true;
	private Sender mSender = null;
	private Link mLink = null;
	/**
	 * Consumers acquire a permit from sph_receiver_queue and then poll this queue; both are
	 * cleared together so the permit count matches the queued packets.
	 */
	public ConcurrentLinkedQueue<JKOTPPacket> receiver_queue;
	public Semaphore sph_receiver_queue;
	private ReceiverStatus mReceiverStatus = ReceiverStatus.STOP;
	
	public enum ReceiverStatus { RUNNING, STOP};
	
	
	public Receiver(Link aLink, Sender aSender) {
		
	    Utils.sendMessgUI(Utils.context, "Receiver->Receiver()", LogItem.MesgType.DBG_MESG);
	    mLink = aLink;
		mSender = aSender;
		
		receiver_queue = new ConcurrentLinkedQueue<JKOTPPacket>();
		receiver_queue.clear();
		sph_receiver_queue = new Semaphore(0, true);

	}
	
	@Override
	public void run() {

		// Each pass reads one packet; a wrong start byte gives a format error and the next pass
		// tries the following byte, which resynchronizes on 0x7E.
		while( !Thread.currentThread().isInterrupted() ) {
			JKOTPPacket JKOTPCmd = null;
			int ret = 0;
			
			setStatus(ReceiverStatus.RUNNING);
			ret = searchJKOTPStartCode(); 
			if(ret == mLink.RET_CODE_OK) {
				byte[] header = new byte[100];
				ret = searchJKOTPHeader(header);
				if (ret == mLink.RET_CODE_OK) {
					JKOTPCmd = new JKOTPPacket(header);
					ret = searchJKOTPPayload(JKOTPCmd);
					if (ret >= mLink.RET_CODE_OK && JKOTPCmd != null) {
						// Get End code
						ret = searchJKOTPEndCode(JKOTPCmd);
						if (ret == mLink.RET_CODE_OK && JKOTPCmd != null) {
							// Type 0 packets are acknowledged and then queued; types other than 0
							// and 2 are queued without an ACK.
							if(JKOTPCmd.getPayloadType() == 0) { // acknowledge the received packet
								sendACKCommand(JKOTPCmd);
							}
							else if( JKOTPCmd.getPayloadType() == 2) { // ACK packet, check if it answers the last sent msg
								// ACK packets are never queued; only a matching final ACK returns
								// true and ends the loop.
								if( checkReceivedACKPacket(JKOTPCmd) == true){  // received
									break;  // close connection
								}
								
								continue;
							}
							
							// When the Sender flags a duplicate, this packet is dropped and the
							// flag is cleared for the next one.
							if(!mSender.isDuplicateMsg() ) {
								if(isReceiving) {
									// Queued before the disconnect test, so consumers also receive
									// that command; a match on channel 0 then ends the loop.
									addToReceiverQueue(JKOTPCmd);
									//test the disconnection command
									if(JKOTPLink.checkDisconnectCmd(JKOTPCmd.getPayload(), JKOTPCmd.getPacketSize())) {
										if(JKOTPCmd.getChannelID() == 0) {
											break;
										}
									}
								}else {
									Utils.sendMessgUI(Utils.context, "Receiver received message in Closing stat "+JKOTPCmd.getPayloadType(), LogItem.MesgType.ERR_MESG);
									Utils.sendMessgUI(Utils.context, "Payload Size="+JKOTPCmd.getPacketSize(), LogItem.MesgType.ERR_MESG);
								}
							} else {
								mSender.clearDuplicateMsgStatus();
							}

						} else {
							Utils.sendMessgUI(Utils.context, "searchJKOTPEndCode ret Error=" + ret, LogItem.MesgType.ERR_MESG);
						}
					} else {
						Utils.sendMessgUI(Utils.context, "searchJKOTPPayload ret Error=" + ret, LogItem.MesgType.ERR_MESG);
					}
				} else {
					Utils.sendMessgUI(Utils.context, "searchJKOTPHeader ret Error=" + ret, LogItem.MesgType.ERR_MESG);
				}
			} 
			
			// Recoverable errors only log and loop again; read timeouts, I/O failures and end of
			// stream stop the thread.
			if(ret == mLink.RET_CODE_ERR_ZERO  || ret == mLink.RET_CODE_ERR_FROMAT ||  ret == mLink.RET_CODE_ERR_CRC) {
				Utils.sendMessgUI(Utils.context, "JKOTPPacket return err = " + ret, LogItem.MesgType.WARN_MESG);
			} else if(ret == mLink.RET_CODE_ERR_READ_TIMEOUT || ret == mLink.RET_CODE_ERR_IOREAD	 || ret == mLink.RET_CODE_ERR_EOS){
				Utils.sendMessgUI(Utils.context, "JKOTPPacket return err = " + ret, LogItem.MesgType.ERR_MESG);
				break;
			}
		}
		
		// Reached on each loop exit, including interruption from Close; the queue and permits are
		// then cleared so no consumer picks up stale packets.
		mLink.ConnectionLost();
		
		isReceiving = false;
		receiver_queue.clear();
		if(sph_receiver_queue != null) {
			sph_receiver_queue.drainPermits();
		}
		setStatus(ReceiverStatus.STOP);
		Utils.sendMessgUI(Utils.context, "Receiver Thread Stop", LogItem.MesgType.ERR_MESG);
	}
	
	public void Start(){
		Utils.sendMessgUI(Utils.context, "Receiver->Start()", LogItem.MesgType.DBG_MESG);
		receiver_queue.clear();
		// Close() drops the semaphore, so a receiver started after it gets a new one.
		if(sph_receiver_queue == null) {
			sph_receiver_queue = new Semaphore(0, true);
		}
		sph_receiver_queue.drainPermits();
		isReceiving = true;
		
		mThread = new Thread(null, Receiver.this,"JKOTP Receiver Thread");
		mThread.start();
	}

	public void Close(){
		Utils.sendMessgUI(Utils.context, "Receiver->Close()", LogItem.MesgType.DBG_MESG);

		receiver_queue.clear();
		if(sph_receiver_queue != null) {
			sph_receiver_queue.drainPermits();
			sph_receiver_queue = null;
		}
		
		Utils.sendMessgUI(Utils.context, "Receiver->Close() 1", LogItem.MesgType.DBG_MESG);
		if(mThread != null) {
			
			// join waits at most 100 ms, and the field is cleared even if the thread has not ended
			// yet.
			mThread.interrupt();
			try {
				mThread.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Utils.sendMessgUI(Utils.context, "Receiver->Close() 2", LogItem.MesgType.DBG_MESG);
			mThread = null;
		}

		System.gc();

	}

	// Start code search
	private int searchJKOTPStartCode() {
		byte[] buffer = new byte[1];
		int ret = mLink.RET_CODE_OK;

		// A non-positive read result is returned unchanged so the run loop can match it against
		// the Link's error codes.
		ret = mLink.readFromConnection(buffer, 0, 1);
		if (ret > 0) {
			if( buffer[0] == JKOTPPacket.STARTCODDE) {
				ret = mLink.RET_CODE_OK;
			} else {
				ret = mLink.RET_CODE_ERR_FROMAT;
			}
		} 
		
		return ret;
	}
	
	private int searchJKOTPEndCode(JKOTPPacket aPacket) {
		byte[] buffer = new byte[3];
        int ret = mLink.RET_CODE_OK;
		
		ret = mLink.readFromConnection(buffer, 0, buffer.length);
		if( ret > 0) {
			// The third trailer byte must be the end code; the whole trailer goes to checkCRC.
			if( buffer[2] == JKOTPPacket.ENDCODDE ) {
				if( aPacket.checkCRC(buffer)) {
					ret = mLink.RET_CODE_OK;
				}
				else {
					Utils.sendMessgUI(Utils.context, "Invalid CRC", LogItem.MesgType.ERR_MESG);		
					ret = mLink.RET_CODE_ERR_CRC;
				}
			} else {
				Utils.sendMessgUI(Utils.context, "Invalid end code("+buffer[2]+")", LogItem.MesgType.ERR_MESG);
				ret = mLink.RET_CODE_ERR_FROMAT;
			}
		}
		
		return ret;
	}

	// Header ( Header_size(1bytes) + Header(Header_size)  )
	private int searchJKOTPHeader(byte[] aBuffer) {
		int ret = mLink.RET_CODE_OK;
         
		ret = mLink.readFromConnection(aBuffer, 0, 1);
        if(ret > 0 ) {
        	// The size byte counts itself, so 6 means five more bytes are read into aBuffer[1..5];
        	// the range 6..100 fits the 100-byte buffer.
        	if( (aBuffer[0] >= 6) && (aBuffer[0] <= 100) ) {
        		ret = mLink.readFromConnection(aBuffer, 1, aBuffer[0] - 1);
        		if(ret > 0) {
        			ret = mLink.RET_CODE_OK;
        		}
        	} else {
        		Utils.sendMessgUI(Utils.context, "JKOTPPacket header Size Error("+aBuffer[0]+")", LogItem.MesgType.ERR_MESG);
        		ret = mLink.RET_CODE_ERR_FROMAT;
        	}
        }
        return ret;
	}
	

	private int searchJKOTPPayload(JKOTPPacket aPacket) {
		// Returns the raw read count; passing it as the size makes setPayload reject a count that
		// differs from the header length, while the run loop accepts any count of 1 or more.
		byte[] Payload = new byte[aPacket.getPacketSize()];
		int ret = mLink.readFromConnection(Payload, 0, aPacket.getPacketSize());

		if(ret > 0) {
			aPacket.setPayload(0, ret, Payload);
		}

		return ret;
	}

	
	private int sendACKCommand(JKOTPPacket aCmd)
	{
		boolean ret = false;
		
		// No ACK is sent while the Link is stopping; the run loop ignores the returned code.
		if(mLink.getLinkStatus() != Link.LinkStatus.STOPPING && mSender.sendACKPacket(aCmd)) {
				ret = true;
		}
		
		if(ret == true) {
			return mLink.RET_CODE_OK;
		}else {
			return mLink.RET_CODE_ERR_ZERO;
		}
	}
	
    private void addToReceiverQueue(JKOTPPacket aCmd) {
    	if(receiver_queue != null) {
    		receiver_queue.add(aCmd);
    	}

    	// Read once: Close() on another thread may set the field to null meanwhile.
    	Semaphore sph = sph_receiver_queue;
    	if(sph != null) {
    		sph.release();
    	}
    }
     
    
    // check if the packet we are received is matched with the previous message awaiting for response
    private boolean checkReceivedACKPacket(JKOTPPacket aCmd)
    {
    	boolean ret = false;
    	byte[] payload = null;
    
    	
    	// This branch returns true on a sequence match alone, whatever the payload; the timer is
    	// cancelled and state updated only when the first payload byte is 0x00 or 0x02 and the
    	// Link is not stopping.
    	if(mSender.isWaitingLastACK()) { // awaiting the last ACK

    		//check SeqNO
    		if(aCmd.getSeqNo() == mSender.getSentLastItemSeqNo()) {
    			
    			ret = true;
    			payload = aCmd.getPayload();
    			if( payload != null && payload.length > 0 && (payload[0] == 0x00 ||  payload[0] == 0x02)){
    				if(mLink.getLinkStatus() != Link.LinkStatus.STOPPING) {
    					mSender.cancelACKTimer();
    					mSender.setLastACKReceived();
    				    				
    				}
    				Utils.sendMessgUI(Utils.context, "Last ACK received - SQ: " + aCmd.getSeqNo(), LogItem.MesgType.REV_MESG);
    			}
    		}
    	} else if( mSender.isWaitingACK() ) {  // awaiting ACK of last packet
			//check SeqNO
    		if(aCmd.getSeqNo() == mSender.getSentItemSeqNo()) {
    			// An ordinary ACK leaves ret false, so it never ends the receive loop.
    			payload = aCmd.getPayload();
    			if( payload != null && payload.length > 0 && (payload[0] == 0x00 ||  payload[0] == 0x02)){
    				if(mLink.getLinkStatus() != Link.LinkStatus.STOPPING) {
    					mSender.cancelACKTimer();
    					mSender.setACKReceived();
    				}
    				Utils.sendMessgUI(Utils.context, "ACK received - SQ: " + aCmd.getSeqNo(), LogItem.MesgType.REV_MESG);
    			}
    		}
    	} else {
    		Utils.sendMessgUI(Utils.context, "Not expecting ACK!", LogItem.MesgType.ERR_MESG);
    	}
    	
    	return ret;
    }
    
  
    
    private  void setStatus(ReceiverStatus aStatus) {
    	mReceiverStatus = aStatus;
    }
    
    /**
     * RUNNING is set on each loop pass and STOP once the thread leaves the loop; before the first
     * Start it is STOP.
     */
    public boolean isRunning() {
    	return (mReceiverStatus == ReceiverStatus.RUNNING);
    }


}
