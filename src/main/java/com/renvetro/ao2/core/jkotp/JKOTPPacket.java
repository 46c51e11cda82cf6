/*
 * Holds one protocol packet and builds its wire form: start code 0x7E, header-size byte 6,
 * channel, sequence number, a flags byte with the payload type in bits 1–2, a 16-bit length low
 * byte first, the payload, two zero bytes and end code 0x7C. The Receiver parses the header with
 * the array constructor, fills the payload through setPayload and marks the packet valid with
 * checkCRC.
 */
package com.renvetro.ao2.core.jkotp;

import org.apache.http.util.ByteArrayBuffer;

public class JKOTPPacket {
	static public final byte STARTCODDE = 0x7E;
	static public final byte ENDCODDE = 0x7C;
	private byte      mChannelID = 0x00;
	private int       mPayloadSize = 0;
	private byte      mSeqNo = 0x00;
	private boolean   mIsValidFormat = false;
	private byte[]    mPayload = null;
	private byte 	  mPayloadType = 0;
	
	public JKOTPPacket(byte aChannelID,  int aPayloadOffset, int aPayloadLen, byte[] aPayload, byte aPayloadType) {
		mChannelID  = aChannelID;
		mSeqNo = 0x00;
		mPayloadSize = aPayloadLen;
		mPayloadType = aPayloadType;
		mPayload = new byte[mPayloadSize];
		System.arraycopy(aPayload, aPayloadOffset, mPayload, 0, mPayloadSize);

		mIsValidFormat = true;
	}
	
	/**
	 * Expects the header without the start code: [0] size, [1] channel, [2] sequence, [3] flags,
	 * [4..5] length low byte first; the packet stays invalid until checkCRC runs.
	 */
	public JKOTPPacket(byte aPacketHander[]) {
		if( aPacketHander[0] < 6 || aPacketHander.length < 6) {
			return;
		}
		
		mChannelID = aPacketHander[1];
		mSeqNo     = aPacketHander[2];
		mPayloadType = (byte)((aPacketHander[3] & 0x06) >> 1);
		 		
		// Example: bytes 0x2C, 0x01 give (0x01 << 8) + 0x2C = 300.
		mPayloadSize = ((aPacketHander[5] & 0xFF) << 8) + (aPacketHander[4] & 0xFF);
		if(mPayloadSize <= 2048) {
			mPayload     = new byte[mPayloadSize];  
		}
		mIsValidFormat = false;
	}
	
	public boolean setPayload(int aPayloadOffset, int aPayloadSize, byte[] aPayload) {
		boolean ret = false;
		
		// Rejects a size that differs from the header's length, or a source too short past the
		// offset, and marks the packet invalid.
		if(aPayload == null || mPayloadSize != aPayloadSize || (aPayload.length - aPayloadOffset) < mPayloadSize ) {
			mIsValidFormat = false;
			return ret;
		}

		mPayload = new byte[mPayloadSize];
		System.arraycopy(aPayload, aPayloadOffset, mPayload, 0, aPayloadSize);
		ret = true;
		return ret;
	}
	
	public boolean checkCRC(byte[] aCRC) {
		boolean ret = false;

		// The trailer bytes are not inspected; any call marks the packet valid and returns true.
		mIsValidFormat = true;
		
		ret = true;
		
		return ret;
	}
	
	public byte[] getPayload() {
		byte[] ret = null;
		
		if( mPayloadSize > 0 && mPayload != null) {
			ret = mPayload;
		}
		
		return ret;
	}
	
	public byte getChannelID()	{
		return mChannelID;
	}
	
	public byte getSeqNo() {
		return mSeqNo;
	}
	
	public int getPacketSize() {
		return mPayloadSize;
	}

	public boolean isValidFormat() {
		return mIsValidFormat;
	}

	public byte getPayloadType() {
		return mPayloadType;
	}
	
	public static byte[] updateJKOTPPacketSeqNo(byte[] mPacket, byte sendSeqNo) {
		// Index 3 is where generateJKOTPPacket puts the sequence number; the array is changed in
		// place.
		mPacket[3] = sendSeqNo;
		return mPacket;
	}

	public static byte[] generateJKOTPPacket(byte ChannelID, byte sendSeqNo, byte[] mPayload, int len, byte payload_type) {
		byte[] packet_header = new byte[7]; 
		byte[] Footer = new byte[3];
		ByteArrayBuffer mByteArrayBuilder = new ByteArrayBuffer(packet_header.length + Footer.length + len);
		
		packet_header[0] = JKOTPPacket.STARTCODDE;
		packet_header[1] = 0x06;
		packet_header[2] = ChannelID;
		packet_header[3] = sendSeqNo;
		// Example: payload type 2 gives (2 << 1) | 0xC0 = 0xC4, which the parsing constructor
		// reads back as (0xC4 & 0x06) >> 1 = 2.
		packet_header[4] = (byte) ((payload_type << 1) | 0xC0);
		packet_header[5] = (byte)((len & 0xFF));
		packet_header[6] = (byte)(((len >> 8) & 0xFF));
		
		Footer[0] = 0;
		Footer[1] = 0;
		Footer[2] = ENDCODDE;
		
		mByteArrayBuilder.clear();
		mByteArrayBuilder.append(packet_header, 0, packet_header.length);
		mByteArrayBuilder.append(mPayload, 0, len);
		mByteArrayBuilder.append(Footer, 0, 3);

		return mByteArrayBuilder.toByteArray();
	}
}
