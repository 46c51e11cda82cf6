/*
 * Builds packets in the same layout as JKOTPPacket.generateJKOTPPacket but with a fixed flags
 * byte, and encodes a debug sequence number.
 */
package com.renvetro.ao2.core.jkotp;

public class PacketUtils {
	private static byte STARTCODDE = 0x7E;
	
	public static byte[] contructJKOPPacket(int aPayloadSize, byte aChannle, byte aSeqNo, byte[] aPayload){
		byte[] aJKOPPacket = null;

		if( aPayloadSize < 0 || aPayload.length < aPayloadSize) { // check
			return null;
		}
		
		// 7 header bytes, the payload and 3 trailer bytes; the two bytes before the end code stay
		// zero.
		aJKOPPacket = new byte[10 + aPayloadSize];

		//JKOTP packet
		aJKOPPacket[0] = STARTCODDE;
		aJKOPPacket[1] = 0x06;
		aJKOPPacket[2] = aChannle;
		aJKOPPacket[3] = aSeqNo;
		aJKOPPacket[4] = (byte) 0x11;
		aJKOPPacket[5] = (byte) (aPayloadSize & 0xFF);
		aJKOPPacket[6] = (byte) ((aPayloadSize >> 8) & 0xFF);
		aJKOPPacket[aJKOPPacket.length - 1] = JKOTPPacket.ENDCODDE;
		System.arraycopy(aPayload, 0, aJKOPPacket, 7, aPayloadSize);
		return aJKOPPacket;
		
	}
	
	static public byte[] JKOTP_Debug_SeqCommand(int seq){
		byte[] debug_cmd = new byte[2];
		
		// Big-endian, unlike the packet length: 300 gives {0x01, 0x2C}.
		debug_cmd[0] = (byte)((seq >> 8) & 0x00FF);
		debug_cmd[1] = (byte)((seq)& 0x00FF);
		
		return debug_cmd;
	}
	
}
