/*
 * Parses one framed message from a byte array into public fields, and sets mValidFormat to true
 * only after every check passes. The frame starts with 0x55, then a length in short form (one
 * nonzero byte) or long form (a zero byte, then two big-endian bytes), then the CAT-ID. The CMD-ID
 * follows as two bytes for CAT-ID 0x04 and one byte otherwise, then a two-byte big-endian sequence
 * number and the payload. The length counts the ID, sequence and payload bytes, so the constructor
 * subtracts them to leave the payload size. getCommandID then folds the two IDs into one number.
 */
package com.renvetro.ao2.core.mediacontrol;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Utils;

/**
 * Packet analysis class.
 */
public class Packet {
	public boolean mValidFormat = false;
	public byte mCatID = 0;
	public int mCmdID = 0;
	public int mSeqNo = 0;
	public int mPayloadSize = 0;
	/**
	 * The array is reused when it is large enough: the constructor allocates a bigger one only for
	 * payloads over 512 bytes, so readers must take the length from mPayloadSize, not
	 * mPayload.length.
	 */
	public byte[] mPayload = new byte[512];
	
	public Packet (byte[] bData, int iLength){
		int index = 0;
		
		//Juge start code
		if(bData[index] != 0x55){
			mValidFormat = false;
			return;
		}
		
		index++;
		//decode Payload Size
		if(bData[index] == 0){
			//long format
			mPayloadSize = (0xFF & bData[index+1]) << 8;
			mPayloadSize += 0x00FF & bData[index+2];
			index += 3;
			// iLength must be at least one byte more than the four header bytes plus the declared
			// length; an early return leaves mValidFormat false.
			if(mPayloadSize + 5 > iLength){
				mValidFormat = false;
				return;
			}
		}
		else{
			//short format
			mPayloadSize = 0x00FF &  bData[index];
			index += 1;
			// The short form uses the same rule with its two header bytes, so a length byte of
			// 0x06 needs an iLength of at least 9.
			if(mPayloadSize + 3 > iLength){
	                       Utils.sendMessgUI(Utils.context,"processingData() mPayloadSize=" + mPayloadSize + " dataSize=" + iLength,  LogItem.MesgType.DBG_MESG);
				mValidFormat = false;
				return;
			}
		}
		//decode CAT-ID
		mCatID = bData[index];
		index += 1;
		
		//decode CMD-ID
		if(mCatID == 0x04){
			mCmdID = (0xFF & bData[index]) << 8;
			mCmdID += 0x00FF & bData[index+1];
			index += 2;
			// Example: a short length of 0x08 with CAT-ID 0x04 leaves 8 - 3 - 2 = 3 payload bytes
			// after the sequence number.
			mPayloadSize -= 3;
		}
		else{
			mCmdID = 0xFF & bData[index];
			index += 1;
			mPayloadSize -= 2;
		}
		
		//decode SequenceNo
		mSeqNo = 0;
		// Big-endian: for i=0 the first byte is shifted left by 8, and for i=1 the second byte is
		// added unshifted.
		for(int i=0;i<2;i++){
			mSeqNo += (0xFF & bData[index+i]) << (8 * (1 - i));
		}
		// If the declared length is smaller than the ID and sequence bytes, mPayloadSize ends at
		// zero or below; nothing is copied and the packet is still marked valid.
		mPayloadSize -= 2;
		index += 2;
		
		//decode Payload
		if(mPayloadSize > 0){
			if(index + mPayloadSize > bData.length){
				mValidFormat = false;
				return;
			}
			if(mPayloadSize > mPayload.length)
				mPayload = new byte[mPayloadSize];
			System.arraycopy(bData, index, mPayload, 0, mPayloadSize);
		}
		
		//if passed, set true
		mValidFormat = true;
	}
	
	public boolean isValidPacket(){
		return mValidFormat;
	}
	
	public int getCommandID(){
		// known commands map to (CAT-ID << 16) | CMD-ID, others to 0
		int commandID = 0;
		switch(mCatID){
		case 0x00:
			switch(mCmdID){
			case 0x35:
				commandID = 0x35;
				break;
			case 0x37:
				commandID = 0x37;
				break;
			case 0x46:
				commandID = 0x46;
				break;
			case 0x47:
				commandID = 0x47;
				break;
			case 0x48:
				commandID = 0x48;
				break;
			case 0x49:
				commandID = 0x49;
				break;
			case 0x4D:
				commandID = 0x4D;
				break;
			case 0x4F:
				commandID = 0x4F;
				break;
			case 0x65:
				commandID = 0x65;
				break;
			}
			break;
		case 0x02:
			switch(mCmdID){
			case 0x00:
				commandID = 0x20000;
				break;
			}
			break;
		case 0x03:
			switch(mCmdID){
			case 0x01:
				commandID = 0x30001;
				break;
			case 0x08:
				commandID = 0x30008;
				break;
			}
			break;
		case 0x04:
			switch(mCmdID){
			case 0x09:
				commandID = 0x40009;
				break;
			case 0x0C:
				commandID = 0x4000C;
				break;
			case 0x16:
				commandID = 0x40016;
				break;
			case 0x17:
				commandID = 0x40017;
				break;
			case 0x18:
				commandID = 0x40018;
				break;
			case 0x1A:
				commandID = 0x4001A;
				break;
			case 0x1C:
				commandID = 0x4001C;
				break;
			case 0x1E:
				commandID = 0x4001E;
				break;
			case 0x20:
				commandID = 0x40020;
				break;
			case 0x22:
				commandID = 0x40022;
				break;
			case 0x24:
				commandID = 0x40024;
				break;
			case 0x26:
				commandID = 0x40026;
				break;
			case 0x28:
				commandID = 0x40028;
				break;
			case 0x29:
				commandID = 0x40029;
				break;
			case 0x2C:
				commandID = 0x4002C;
				break;
			case 0x2E:
				commandID = 0x4002E;
				break;
			case 0x2F:
				commandID = 0x4002F;
				break;
			case 0x31:
				commandID = 0x40031;
				break;
			case 0x35:
				commandID = 0x40035;
				break;
			case 0x37:
				commandID = 0x40037;
				break;
			case 0x38:
				commandID = 0x40038;
				break;
			}
			break;
		}
		return commandID;
	}
}
