/*
 * Abstract transport beneath channels: implementations read and write the connection, register
 * channels and report connection loss, handshake completion and registration results to a
 * LinkListener. The RET_CODE values are instance constants that the Receiver compares against
 * readFromConnection results through its Link reference.
 */
package com.renvetro.ao2.core.jkotp;

import android.content.Context;

import com.renvetro.ao2.core.Connection;

abstract public class Link {
	abstract public void setLinkListener(LinkListener aLinkListener);
	
	public interface LinkListener {
		void onConnectionLost();
		void onCompletedChannelReg(Channel aChannel, RegChannelResultStatus aResultStatus);
		void onCompletedHandShaking();
		
	}
	
	public enum RegChannelResultStatus {
		Succuss,		    // OK
		NoChannel,
		Duplicate,
		Unknown,
		NotSupport,
		ChannelIDNotFound,
	}
	
	public enum LinkStatus {
		IDLE,
		INITIALED, 
		STARTED,
		CONNECTING,
		CONNECTED,
		STOPPING,
	}
	
	/**
	 * Only RET_CODE_OK is positive, matching Receiver's treatment of any positive read count as
	 * success; ERR_ZERO, FROMAT and CRC make it keep reading, while READ_TIMEOUT, EOS and IOREAD
	 * end its loop.
	 */
	final public int RET_CODE_OK                 = 1;
	final public int RET_CODE_ERR_ZERO           = 0;
	final public int RET_CODE_ERR_READ_TIMEOUT   = -1;
	final public int RET_CODE_ERR_EOS            = -2;
	final public int RET_CODE_ERR_IOREAD         = -3;
	final public int RET_CODE_ERR_FROMAT         = -4;
	final public int RET_CODE_ERR_CRC            = -5;
	
	abstract public boolean init(Context aContext, Connection aConnection);
	abstract public boolean registerChannel(Channel aChannel);
	abstract public int     readFromConnection(byte[] arrayBuffer, int offset, int arrayLen);
	abstract public boolean sendRawData(byte[] aData);
	abstract public int sendCommand(byte aControlID, byte[] aData, int aLen, boolean withAck);
	abstract public void    ConnectionLost();
	abstract public LinkStatus getLinkStatus();
	abstract public void    release();
	abstract public int     waitReply(byte channelID, int timeOut);
	
}
