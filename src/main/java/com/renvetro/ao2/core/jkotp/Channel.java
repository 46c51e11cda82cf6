/*
 * Base class for one logical channel over a Link: subclasses implement the lifecycle and
 * processingData, while sendData and sendArtwork pass payloads to the Link's sendCommand, tagged
 * with a channel byte and without an ACK request.
 */
package com.renvetro.ao2.core.jkotp;

public abstract class Channel {
	public final static  int RETURN_OK		          = 0;
	public final static  int RETURN_ERR_INVALID_FROMAT = -1;
	public final static  int RETURN_ERR_NOT_READY 	  = -2;
	
	private int  		mChannelID = -1;
	private Link  		mLink = null;
	private String	    mChannelName;
	
	public Channel(Link aLink, String channelName) {
		mChannelName = channelName;
		mLink  = aLink;
	}

	public abstract void init();
	public abstract void start();
	public abstract void close();
	public abstract void release();

	public abstract int processingData(byte[] aData, int aLen);
	/**
	 * send data to server
	 * @param aData  the data to be sent to link channel
	 * @return result of the link's sendCommand
	 */
	
	public synchronized int sendData(byte[] aData, int aLen){
		// Only the low byte of the ID is sent; until setChannelID is called the ID is -1, which
		// goes out as 0xFF.
		return mLink.sendCommand((byte)(mChannelID & 0x00FF), aData, aLen, false);
	}
	
	public synchronized int sendArtwork(byte[] aData, int aLen){
		// Uses channel byte 0 whatever this channel's ID is.
		return mLink.sendCommand((byte)0, aData, aLen, false);
	}
	
	public void setChannelID(int id) {
		mChannelID = id;
	}
	
	public int getChannelID() {
		return mChannelID;
	}
	
	public String getChannelName() {
		return mChannelName;
	}
	
}
