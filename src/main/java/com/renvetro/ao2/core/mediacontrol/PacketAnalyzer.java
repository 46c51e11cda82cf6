/*
 * Builds and parses framed packets for a media-control accessory link. Incoming bytes go through
 * analyzerPacket, which unscrambles the header in place and wraps the bytes. The Ret…, Set… and
 * PlayStatusChangeNotification_ methods turn playback, database and accessory state into payloads
 * and pass them to generatePacketFrame. That method lays out header, length, category, command id,
 * sequence number, payload and checksum, logs the plain frame, then XORs the header through
 * encrypt. The payload readers take big-endian fields at fixed offsets of a command's payload. The
 * class keeps no instance fields: every method works only on its arguments, the static constants
 * and SECRET_KEY.
 */
package com.renvetro.ao2.core.mediacontrol;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.http.util.ByteArrayBuffer;

public class PacketAnalyzer {

	/**
	 * Caps the combined offset-plus-name payload of RetCategorizedDatabaseRecord_Record, so at
	 * most 36 bytes of name follow the 4-byte offset.
	 */
	private static final int MAX_PACKET_SIZE = 40;
	public static final short COMID_UNKOWNN = 0;
	public static final int COMID_RetAccessoryStatusNotification = 71;
	public static final int COMID_SetAccessoryStatusNotification = 70;


	public static final int COMID_GetEventNotification = 77;
	public static final int COMID_SetEventNotification = 73;
	public static final int COMID_GetSupportedEventNotification = 79;
	public static final int COMID_AccessoryStatusNotification = 72;


	public static final int COMID_ContexButtonStatus = 0x00020000;

	public static final byte ACK_STATUS_OK = (byte) 0x00;
	public static final byte ACK_STATUS_CMDFAIL = (byte) 0x02;
	public static final byte ACK_STATUS_BADPARA = (byte) 0x04;

	public static final int COMID_GetUIMode = 0x35;
	public static final int COMID_SetUIMode = 0x37;

	public static final int COMID_GetCurrentEQProfileIndex = 0x00030001;

	// XOR key applied to the packet header
	private static final byte[] SECRET_KEY = {0x00, 0x00};


	public static final int COMID_SetRemoteEventNotification = 0x00030008;

	/**
	 * The 0x0004… ids carry 4 in their upper 16 bits, which matches the catID their replies are
	 * framed with, and carry the command in the low byte. Several replies use that low byte plus
	 * one; for example COMID_GetRepeat (0x2F) is answered by RetRepeat with 48.
	 */
	public static final int COMID_SelectDB = 0x00040017;
	public static final int COMID_ResetDBSelection = 0x00040016;
	public static final int COMID_SetRepeat = 0x00040031;
	
	public static final int COMID_GetAudiobookSpeed = 0x00040009;
	
	public static final int COMID_GetIndexedPlayingTrackInfo = 0x0004000C;
	
	public static final int COMID_GetPlayStatus = 0x0004001C;
	public static final int COMID_GetCurrentPlayingTrackIndex = 0x0004001E;
	public static final int COMID_GetIndexedPlayingTrackTitle = 0x00040020;
	public static final int COMID_GetIndexedPlayingTrackArtistName = 0x00040022;
	public static final int COMID_GetIndexedPlayingTrackAlbumName = 0x00040024;
	public static final int COMID_PlayCurrentSelection = 0x00040028;
	public static final int COMID_PlayControl = 0x00040029;
	public static final int COMID_SetShuffle = 0x0004002E;
	public static final int COMID_GetShuffle = 0x0004002C;
	public static final int COMID_SetPlayStatusChangeNotification = 0x00040026;
	public static final int COMID_GetRepeat = 0x0004002F;
	public static final int COMID_SetCurrentPlayingTrack = 0x00040037;
	public static final int COMID_GetNowPlayingApplicationBundleName = 0x65;
	
	public static final int COMID_GetNumberCategorizedDBRecords = 0x00040018;
	public static final int COMID_RetrieveCategorizedDatabaseRecord = 0x0004001A;
	public static final int COMID_SelectSortDB = 0x00040038;
	public static final int COMID_GetNumPlayingTracks = 0x00040035;

public enum DatabaseCategoryType {
TOP_LEVEL((byte) 0x00),
PLAYLIST((byte) 0x01),
ARTIST((byte) 0x02),
ALBUM((byte) 0x03),
GENRE((byte) 0x04),
TRACK((byte) 0x05),
COMPOSER((byte) 0x06),
AUDIOBOOK((byte) 0x07),
PODCAST((byte) 0x08),
NESTED_PLAYLIST((byte) 0x09),
GENIUS((byte) 0x0A),
RESERVED((byte) 0xFF),;

private DatabaseCategoryType(int id) {
	this.id = (byte) id;
}
private final byte id;
public byte getId() {
	return id;
}
/**
 * Indexes values() by the raw byte, so it returns the constant at that declaration position. A
 * byte of 0x80 or above is negative in Java, and any position of 12 or more is out of range; both
 * throw ArrayIndexOutOfBoundsException.
 */
public static DatabaseCategoryType convert(byte id) {
	return values()[id];
}
}

/**
 * Decrypts the caller's array in place before logging and wrapping it. Calling this twice on the
 * same array would XOR the header back to its received form.
 */
public Packet analyzerPacket(byte[] packet, int packetSize) {
decrypt(packet, packetSize);
Utils.sendByteMessgUI(Utils.context, "RCV[Decrypted]:", packet,
		  packetSize, LogItem.MesgType.REV_MESG);
return new Packet(packet, packetSize);
}

/**
 * Replies with catID 3 and comID 2, carrying a 4-byte big-endian value that convertLongToByte
 * takes from the low 32 bits of EQIndex; for example, 7 gives 00 00 00 07.
 */
public byte[] RetCurrentEQProfileIndex(long EQIndex, int seqNo) {
byte[] parameters = new byte[4];

convertLongToByte(EQIndex, parameters, 0, parameters.length);

byte[] data = generatePacketFrame((byte) 3,
		  (byte) 2, seqNo, parameters,
		  parameters.length);

return data;
}


/**
 * One-byte reply framed with catID 0 and comID 54 (0x36). With seqNo 1 and mode 1 the sent frame
 * before header scrambling is 55 05 00 36 00 01 01 C3, where C3 is the checksum.
 */
public byte[] RetUIMode(byte UIMode, int seqNo) {
byte[] parameters = { UIMode };

byte[] data = generatePacketFrame((byte) 0, (byte) 54,
		  seqNo, parameters, parameters.length);

return data;
}

/**
 * True only when payload byte 1 equals 0x01; any other value, including 0, gives false. A payload
 * shorter than 2 bytes throws.
 */
public boolean SetUIMode(byte[] payload) {
return ((payload[1] != 0) && (payload[1] == 0x01));
}
/**
 * Decodes bytes 1-4 big-endian and skips byte 0; for example, 00 00 01 02 in bytes 1-4 gives 258.
 */
public long selectDatabase_Index(byte[] payload) {
	long thisDBIndex = 0;
	thisDBIndex = (payload[1] & 0xFF) << 24 & 0xFF000000;
	thisDBIndex += ((payload[2] & 0xFF) << 16 & 0xFF0000);
	thisDBIndex += ((payload[3] & 0xFF) << 8 & 0xFF00);			
	thisDBIndex += (payload[4] & 0xFF & 0xFF);
	return thisDBIndex;
}

/**
 * Same decoding as selectDatabase_Index, but from bytes 0-3 and returned as an int.
 */
public int PlayCurrentSelection_Index(byte[] payload) {
	int thisPCSIndex = 0;
	thisPCSIndex = (payload[0] & 0xFF) << 24 & 0xFF000000;
	thisPCSIndex += ((payload[1] & 0xFF) << 16 & 0xFF0000);
	thisPCSIndex += ((payload[2] & 0xFF) << 8 & 0xFF00);			
	thisPCSIndex += (payload[3] & 0xFF & 0xFF);
	return thisPCSIndex;
}
/**
 * Returns null for a null payload or one under 10 bytes. Otherwise byte 0 values 0x00-0x05 map
 * directly, and every other byte falls back to TOP_LEVEL, not to the wider set
 * getDBCategorizedType handles.
 */
public DatabaseCategoryType selectDatabase_CatType(byte[] payload) {
	if (payload == null || payload.length < 10)
        return null;
	DatabaseCategoryType cat_type = null;
	

	if(payload[0] == 0x00){
		cat_type=DatabaseCategoryType.TOP_LEVEL;
	} else if(payload[0] == 0x01){
		cat_type=DatabaseCategoryType.PLAYLIST;
	} else if(payload[0] == 0x02){
		cat_type=DatabaseCategoryType.ARTIST;
	} else if(payload[0] == 0x03){
		cat_type=DatabaseCategoryType.ALBUM;
	} else if(payload[0] == 0x04){
		cat_type=DatabaseCategoryType.GENRE;
	}else if(payload[0] == 0x05){
		cat_type=DatabaseCategoryType.TRACK;
	}else{
		cat_type=DatabaseCategoryType.TOP_LEVEL;
	}
	
	return cat_type; 
}

// CatDataRecord Index Functions
public byte[] RetNumberCategorizedDBRecord(long recordCount, int seqNo) {
// Sends the low 32 bits of recordCount big-endian with catID 4 and comID 25 (0x19), one above the
// 0x18 low byte of COMID_GetNumberCategorizedDBRecords.
byte[] parameters = { (byte)((recordCount>>24) & 0xFF), 
		 (byte)((recordCount>>16) & 0xFF),
		 (byte)((recordCount>>8) & 0xFF),
		 (byte)(recordCount & 0xFF) };
byte[] thisData = generatePacketFrame((byte) 4,
		  (byte) 25, seqNo, parameters,
		  parameters.length);

return thisData;
}

/**
 * The three RetCategorizedDatabaseRecord_ readers split one request of at least 9 bytes. Byte 0
 * holds the category read by _ListType, bytes 1-4 this start index, and bytes 5-8 the count.
 */
public long RetCategorizedDatabaseRecord_StartIndex(byte[] payload) {
	long thisFromIndex = 0;
	thisFromIndex = (payload[1] & 0xFF) << 24 & 0xFF000000;
	thisFromIndex += ((payload[2] & 0xFF) << 16 & 0xFF0000);
	thisFromIndex += ((payload[3] & 0xFF) << 8 & 0xFF00);			
	thisFromIndex += (payload[4] & 0xFF & 0xFF);
	return thisFromIndex;
}

/**
 * Needs at least 9 bytes; for example, 00 00 00 0A in bytes 5-8 gives a count of 10.
 */
public long RetCategorizedDatabaseRecord_Count(byte[] payload) {
	long thisCount = 0;
	thisCount = (payload[5] & 0xFF) << 24 & 0xFF000000;
	thisCount += ((payload[6] & 0xFF) << 16 & 0xFF0000);
	thisCount += ((payload[7] & 0xFF) << 8 & 0xFF00);			
	thisCount += (payload[8] & 0xFF & 0xFF);
	return thisCount;
}

/**
 * Maps 0x00-0x0A one-to-one onto the enum and every other byte, negative ones included, to
 * RESERVED, so unlike convert it never throws.
 */
private DatabaseCategoryType getDBCategorizedType(byte incomingType){
	DatabaseCategoryType cat_type;
	

	if(incomingType == 0x00){
		cat_type=DatabaseCategoryType.TOP_LEVEL;
	} else if(incomingType == 0x01){
		cat_type=DatabaseCategoryType.PLAYLIST;
	} else if(incomingType == 0x02){
		cat_type=DatabaseCategoryType.ARTIST;
	} else if(incomingType == 0x03){
		cat_type=DatabaseCategoryType.ALBUM;
	} else if(incomingType == 0x04){
		cat_type=DatabaseCategoryType.GENRE;
	}else if(incomingType == 0x05){
		cat_type=DatabaseCategoryType.TRACK;
	}else if(incomingType == 0x06){
		cat_type=DatabaseCategoryType.COMPOSER;
	}else if(incomingType == 0x07){
		cat_type=DatabaseCategoryType.AUDIOBOOK;
	}else if(incomingType == 0x08){
		cat_type=DatabaseCategoryType.PODCAST;
	}else if(incomingType == 0x09){
		cat_type=DatabaseCategoryType.NESTED_PLAYLIST;
	}else if(incomingType == 0x0A){
		cat_type=DatabaseCategoryType.GENIUS;
	}else{
		cat_type=DatabaseCategoryType.RESERVED;
	}
	return cat_type;
}



/**
 * Classifies byte 0 through getDBCategorizedType, so unknown bytes come back as RESERVED and the
 * result is never null.
 */
public  DatabaseCategoryType RetCategorizedDatabaseRecord_ListType(byte[] payload) {
	DatabaseCategoryType thisCategoryType = getDBCategorizedType(payload[0]);
	return thisCategoryType;
}
/**
 * The payload is a 4-byte big-endian offset followed by the UTF-8 name, sent with catID 4 and
 * comID 27. If the combined bytes exceed MAX_PACKET_SIZE, only the first 40 are framed, so a
 * 50-byte name keeps its first 36 bytes. Returns null if UTF-8 encoding is unavailable.
 */
public byte[] RetCategorizedDatabaseRecord_Record(long offset, String dbName, int seqNo){
	ByteArrayBuffer mByteArrayBuilder = new ByteArrayBuffer(512);
	byte[] temp;
	byte[] data;
	byte[] parameters = { (byte)((offset>>24) & 0xFF),
							 (byte)((offset>>16) & 0xFF),
							 (byte)((offset>>8) & 0xFF),
							 (byte)(offset & 0xFF) };
	mByteArrayBuilder.append(parameters, 0, parameters.length);
	try {
		mByteArrayBuilder.append(dbName.getBytes("UTF-8"), 0, dbName.getBytes("UTF-8").length);
		
	} catch (UnsupportedEncodingException e) {
		
		e.printStackTrace();
		return null;
	}
	
	// index and name are cut to the first MAX_PACKET_SIZE bytes
	if (mByteArrayBuilder.length() > MAX_PACKET_SIZE) {
		temp = new byte[MAX_PACKET_SIZE];
		System.arraycopy(mByteArrayBuilder.toByteArray(), 0, temp, 0, MAX_PACKET_SIZE);
		data = generatePacketFrame((byte) 4, (byte) 27, seqNo, temp, temp.length);
	} else {
		data = generatePacketFrame((byte) 4, (byte) 27, seqNo, mByteArrayBuilder.toByteArray(), mByteArrayBuilder.toByteArray().length);
	}
	return data;
	
}


// AudiobookSpeed
public byte[] RetAudiobookSpeed(byte speedSetting, int seqNo) {
	
	// Single-byte reply with catID 4 and comID 10, one above the 0x09 low byte of
	// COMID_GetAudiobookSpeed.
	byte[] parameters = { speedSetting };
	
	byte[] data = generatePacketFrame((byte) 4, (byte) 10,
			  seqNo, parameters, 1);
	
	return data;
}

/**
 * The fourth payload byte is a bit set: 2 flags BTDevice and 4 flags faultCondition, so both give
 * 6 and neither gives 0. The first three bytes stay zero, and the frame goes out under catID 0 and
 * comID 70.
 */
public byte[] SetAccessoryStatusNotification(boolean BTDevice, boolean faultCondition, int seqNo) {
	
	byte[] parameters = new byte[4];
	parameters[0] = 0;
	parameters[1] = 0;
	parameters[2] = 0;
	
	if ((faultCondition==true) && (BTDevice==true))
		parameters[3] = 6;
	else if (faultCondition==true)
		parameters[3] = 4;
	else if (BTDevice==true)
		parameters[3] = 2;
	else
		parameters[3] = 0;
	
	byte[] data = generatePacketFrame((byte) 0,
			  (byte) COMID_SetAccessoryStatusNotification, seqNo, parameters,
			  parameters.length);

	return data;
	}


/**
 * Returns null unless byte 0 is 0x01 and the payload holds at least 37 bytes; in that case it
 * copies the 6 bytes at offsets 31-36.
 */
public byte[] AccessoryStatusNotification_MacAddr(byte[] payload) {
	byte[] mac = null;
	if(payload[0] == 0x01 && payload.length >= 37){
		mac = new byte[6];
		System.arraycopy(payload, 31, mac, 0, 6);
	}
	return mac;
}

	/**
	 * Requires byte 0 to be 0x01 and at least 36 bytes. The type at offset 12 is checked against
	 * the enum size before convert, so an unknown or negative type yields null rather than an
	 * exception.
	 */
	public PairingType AccessoryStatusNotification_PairingType(byte[] payload) {
		PairingType pairingType = null;
		if (payload[0] == 0x01 && payload.length >= 36) {
			byte type = payload[12];
			if (type >= 0 && type < PairingType.values().length) {
				pairingType = PairingType.convert(type);
			}
		}
		return pairingType;
	}
	/**
	 * The ids equal the declaration positions, so convert's positional lookup returns the constant
	 * whose id matches.
	 */
	public enum PairingType {
		PAIRTYPE_NONE((byte) 0x00),
		PAIRTYPE_PIN((byte) 0x01),
		PAIRTYPE_SSP((byte) 0x02),;

	private PairingType(int id) {
		this.id = (byte) id;
	}
	private final byte id;
	public byte getId() { return id; }
	public static PairingType convert(byte id) { return values()[id]; }
	}
	
/**
 * The PIN is the 16 bytes at offsets 14-29. The result stays "0" when byte 0 is not 0x01, the
 * payload is too short, all 16 bytes are zero, or decoding fails. Otherwise all 16 bytes are
 * decoded, so trailing zero bytes remain in the string as U+0000 characters.
 */
public String AccessoryStatusNotification_PairingPin(byte[] payload) {
	String pin = "0";
	if (payload[0] == 0x01 && payload.length >= 36) {
		byte[] pinByte = new byte[16];
		System.arraycopy(payload, 14, pinByte, 0, 16);
		
		// The loop only checks whether any byte is nonzero: the first such byte triggers one
		// decode of the whole array, and break ends the scan.
		for (byte data : pinByte) {
			if (data != 0) {
				try {
					pin = new String(pinByte, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	return pin;
}



/**
 * Sends the same byte twice as a 2-byte payload under catID 0 and comID 72.
 */
public byte[] AccessoryStatusNotification_FaultCondition(byte faultCondition, int seqNo) {
	
	byte[] parameters = { faultCondition, faultCondition };
	
	byte[] data = generatePacketFrame((byte) 0, (byte) COMID_AccessoryStatusNotification,
					seqNo, parameters, parameters.length);

	return data;
}


/**
 * Sends a fixed 8-byte payload under catID 0 and comID 81; RetEventNotification sends the
 * identical payload with comID 78.
 */
public byte[] RetSupportEventNotification(int seqNo) {
	
	byte[] parameters = { 0x00, 0x00, 0x00, 0x00, (byte)0x00, 0x02,0x22,0x04 };
	
	byte[] data = generatePacketFrame((byte) 0, (byte) 81, seqNo, parameters, parameters.length);
	
	return data;
}


public byte[] RetEventNotification(int seqNo) {
	
	byte[] parameters = { 0x00, 0x00, 0x00, 0x00, (byte)0x00, 0x02,0x22,0x04 };
	
	byte[] data = generatePacketFrame((byte) 0, (byte) 78, seqNo, parameters, parameters.length);
	
	return data;
}

/**
 * A non-negative index goes out as its low 32 bits, big-endian, while any negative index becomes
 * FF FF FF FF. The reply uses catID 4 and comID 31.
 */
public byte[] RetCurrentPlayingTrackIndex(long index, int seqNo) {
	
	byte[] parameter = new byte[4];

	if (index >= 0) {
		parameter[0] = (byte) ((index >> 24) & 0xFF);
		parameter[1] = (byte) ((index >> 16) & 0xFF);
		parameter[2] = (byte) ((index >> 8) & 0xFF);
		parameter[3] = (byte) (index & 0xFF);
	} else {		// a negative index is sent as 0xFFFFFFFF
		parameter[0] = (byte) 0xFF;
		parameter[1] = (byte) 0xFF;
		parameter[2] = (byte) 0xFF;
		parameter[3] = (byte) 0xFF;
	}
	
	byte[] data = generatePacketFrame((byte) 4, (byte) 31, seqNo, parameter, parameter.length);
	
	return data;
}

/**
 * Sent under catID 4 and comID 54; for example, 300 tracks gives 00 00 01 2C.
 */
public byte[] RetNumPlayingTracks(long recordCount, int seqNo) {
	byte[] parameter = { (byte)((recordCount>>24) & 0xFF),
				 (byte)((recordCount>>16) & 0xFF),
				 (byte)((recordCount>>8) & 0xFF),
				 (byte)(recordCount & 0xFF) };
	byte[] thisData = generatePacketFrame((byte) 4,
			  (byte) 54, seqNo, parameter,
			  parameter.length);

	return thisData;
}


/**
 * Builds the type byte plus a value, framed with catID 4 and comID 13. Type 0x00 adds 4 zero
 * bytes, the 32-bit track length and 2 zero bytes, for 11 bytes in all. Types 0x05 and 0x06 add
 * the UTF-8 bytes of fixed strings. Any other type, or an encoding failure, returns null.
 */
public byte[] RetIndexedPlayingTrackInfo(byte infoType, long trackLength, int seqNo) {
	
	ByteArrayBuffer mByteArrayBuilder = new ByteArrayBuffer(256);
	byte[] data;
	byte[] parameters;
	byte[] thisInfoType = { infoType };
	if(infoType == 0x00){ // SongLength
		byte[] infoValue = { 0x00, 0x00, 0x00, 0x00, (byte)((trackLength>>24) & 0xFF),
				 (byte)((trackLength>>16) & 0xFF),
				 (byte)((trackLength>>8) & 0xFF),
				 (byte)(trackLength & 0xFF), 0x00, 0x00 };
		mByteArrayBuilder.append(thisInfoType, 0, 1);
		mByteArrayBuilder.append(infoValue, 0, infoValue.length);
	}
	else if(infoType == 0x05){//Genre Name
		String  Genre_Name = new String("Jazz");
		byte[] strGenreName = null; 
		try {
			strGenreName = Genre_Name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		mByteArrayBuilder.append(thisInfoType, 0, 1);
		mByteArrayBuilder.append(strGenreName, 0, strGenreName.length);

	}else if(infoType == 0x06){//Composer Name
		String  Composer_Name = new String("ACME");
		byte[] strComposerName = null; 
		try {
			strComposerName = Composer_Name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		mByteArrayBuilder.append(thisInfoType, 0, 1);
		mByteArrayBuilder.append(strComposerName, 0, strComposerName.length);
	}
	else{
		return null;
	}
	
	parameters = mByteArrayBuilder.toByteArray();
	data = generatePacketFrame((byte) 4, (byte) 13, seqNo, parameters, parameters.length);
	
	return data;
}

/**
 * UTF-8 text longer than 36 bytes is cut to its first 36, then framed as catID 4, comID 37. A null
 * string throws NullPointerException before any frame is made.
 */
public byte[] RetIndexedPlayingTrackAlbumName(String thisString, int seqNo) {
	
	byte[] parameters = null;
	byte[] data;
	try {
		parameters = thisString.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		return null;
	}
	// send at most the first 36 bytes
	if (parameters.length > 36) {
		byte[] temp = new byte[36];
		System.arraycopy(parameters, 0, temp, 0, 36);
		data = generatePacketFrame((byte) 4, (byte) 37, seqNo, temp, temp.length);
	} else {
		data = generatePacketFrame((byte) 4, (byte) 37, seqNo, parameters, parameters.length);
	}
	return data;
}


/**
 * Same truncation as RetIndexedPlayingTrackAlbumName, framed with comID 35.
 */
public byte[] RetIndexedPlayingTrackArtistName(String thisString, int seqNo) {
	byte[] parameters = null;
	byte[] data;
	
	try {
		parameters = thisString.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		return null;
	}
	// send at most the first 36 bytes
	if (parameters.length > 36) {
		byte[] temp = new byte[36];
		System.arraycopy(parameters, 0, temp, 0, 36);
		data = generatePacketFrame((byte) 4, (byte) 35, seqNo, temp, temp.length);
	} else {
		data = generatePacketFrame((byte) 4, (byte) 35, seqNo, parameters, parameters.length);
	}

	return data;
}


/**
 * Same truncation as RetIndexedPlayingTrackAlbumName, framed with comID 33.
 */
public byte[] RetIndexedPlayingTrackTitle(String thisString, int seqNo) {
	byte[] parameters = null;
	byte[] data;
	try {
		parameters = thisString.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		return null;
	}
	// send at most the first 36 bytes
	if (parameters.length > 36) {
		byte[] temp = new byte[36];
		System.arraycopy(parameters, 0, temp, 0, 36);
		data = generatePacketFrame((byte) 4, (byte) 33, seqNo, temp, temp.length);
	} else {
		data = generatePacketFrame((byte) 4, (byte) 33, seqNo, parameters, parameters.length);
	}
	return data;
}


/**
 * The ids match declaration positions 0-2, so convert(id) returns the matching status; any other
 * byte throws.
 */
public enum ShuffleStatus {
	SHUFFLE_OFF((byte) 0x00),
	SHUFFLE_TRACK((byte) 0x01),
	SHUFFLE_ALBUM((byte) 0x02), ;

	private ShuffleStatus(int id) {
	this.id = (byte) id;
	}

	private final byte id;

	public byte getId() {
	return id;
	}

	public static ShuffleStatus convert(byte id) {
	return values()[id];
	}
}

/**
 * The ids match declaration positions 0-2, so convert(id) returns the matching mode; any other
 * byte throws.
 */
public enum RepeatStatus {
	REPEAT_OFF((byte) 0x00),
	REPEAT_ONE_TRACK((byte) 0x01),
	REPEAT_ALL_TRACKS((byte) 0x02), ;

	private RepeatStatus(int id) {
	this.id = (byte) id;
	}

	private final byte id;

	public byte getId() {
	return id;
	}

	public static RepeatStatus convert(byte id) {
	return values()[id];
	}
}


/**
 * Reads the enum's private id directly, which the enclosing class is allowed to do; a null status
 * throws NullPointerException. Framed with catID 4 and comID 45.
 */
public byte[] RetShuffle(ShuffleStatus Input, int seqNo) {
	
	byte[] parameter = { Input.id };
	
	byte[] data = generatePacketFrame((byte) 4, (byte) 45, seqNo, parameter, parameter.length);
	
	return data;
}

/**
 * Same shape as RetShuffle, framed with comID 48.
 */
public byte[] RetRepeat(RepeatStatus input, int seqNo) {
	
	byte[] parameter = { input.id };
	
	byte[] data = generatePacketFrame((byte) 4, (byte) 48, seqNo, parameter, parameter.length);
	
	return data;
}

// UTIL
private void convertLongToByte(long input, byte[] output, int startIndex, int length) {
	
	// Writes the low 32 bits of input big-endian to output[startIndex..startIndex+3]. The mask
	// clears the upper half, so putLong leaves those bits in buffer bytes 4-7; -1 becomes FF FF FF
	// FF and 0x100000005 becomes 00 00 00 05.
	ByteBuffer byteBufferLong = ByteBuffer.allocate(8);
	byteBufferLong.putLong(0x00000000FFFFFFFFL & input);
	output[startIndex+0] = byteBufferLong.get(4);
	output[startIndex+1] = byteBufferLong.get(5);
	output[startIndex+2] = byteBufferLong.get(6);
	output[startIndex+3] = byteBufferLong.get(7);
}


  // -------------------- Playback device statuses --------------------
public enum PlayStatus {
	STOPPED,
	PLAYING,    
	PAUSED,
	FFW_START,
	REW_START,
	FFW_REW_END,
	ERROR
}

/**
 * The payload is 0x06 followed by a status code. ERROR and null both reach the final branch and
 * send 0x02, the same as STOPPED.
 */
public byte[] PlayStatusChangeNotification_PlayStatusExtended(PlayStatus playstatus, int seqNo) {
	byte playstatus_tmp;
	
	byte[] parameters = new byte[2];
	parameters[0] = 0x06;
	
	if (playstatus == PlayStatus.STOPPED) {
		playstatus_tmp = 0x02;
	}
	else if (playstatus == PlayStatus.PLAYING) {
		playstatus_tmp = 0x0A;
	}
	else if (playstatus == PlayStatus.PAUSED) {
		playstatus_tmp = 0x0B;
	}
	else if (playstatus == PlayStatus.REW_START) {
		playstatus_tmp = 0x06; 
	}
	else if (playstatus == PlayStatus.FFW_START) {
		playstatus_tmp = 0x05; 
	}
	else if (playstatus == PlayStatus.FFW_REW_END) {
		playstatus_tmp = 0x07;
	}
	else
		playstatus_tmp = 0x02;
	
	parameters[1] = playstatus_tmp;
	
	byte[] data = generatePacketFrame((byte) 4, (byte) 39, seqNo, parameters, parameters.length);
	
	return data;
}

/**
 * All four PlayStatusChangeNotification_ methods use catID 4 and comID 39 and differ by the first
 * payload byte: 0x01 for this track index, 0x06 for extended status, 0x07 for seconds and 0x08 for
 * milliseconds.
 */
public byte[] PlayStatusChangeNotification_TrackIndex(long trackIndex, int seqNo) {
	
	byte[] parameters = new byte[5];
	parameters[0] = 0x01;
	if (trackIndex >= 0) {
		parameters[1] = (byte) ((trackIndex >> 24) & 0xFF);		// TIndex
		parameters[2] = (byte) ((trackIndex >> 16) & 0xFF);
		parameters[3] = (byte) ((trackIndex >> 8) & 0xFF);
		parameters[4] = (byte) (trackIndex & 0xFF);
	} else {		// a negative index is sent as 0xFFFFFFFF
		parameters[1] = (byte) 0xFF;
		parameters[2] = (byte) 0xFF;
		parameters[3] = (byte) 0xFF;
		parameters[4] = (byte) 0xFF;
	}
	byte[] data = generatePacketFrame((byte) 4, (byte) 39, seqNo, parameters, parameters.length);
	
	return data;
}

/**
 * Sends the low 32 bits of interval big-endian after tag 0x07; with no sign check, -1 goes out as
 * FF FF FF FF.
 */
public byte[] PlayStatusChangeNotification_TrackTimeSec(long interval, int seqNo) {

byte[] parameters;
parameters = new byte[5];

parameters[0] = 0x07;
parameters[1] = (byte) ((interval >> 24) & 0xFF);		// interval
parameters[2] = (byte) ((interval >> 16) & 0xFF);
parameters[3] = (byte) ((interval >> 8) & 0xFF);
parameters[4] = (byte) (interval & 0xFF);

byte[] data = generatePacketFrame((byte) 4, (byte) 39, seqNo, parameters, parameters.length);

return data;
}

/**
 * Same layout as PlayStatusChangeNotification_TrackTimeSec, with tag 0x08.
 */
public byte[] PlayStatusChangeNotification_TrackTimeMs(long intervalMs, int seqNo) {

byte[] parameters;
parameters = new byte[5];

parameters[0] = 0x08;
parameters[1] = (byte) ((intervalMs >> 24) & 0xFF);		// interval
parameters[2] = (byte) ((intervalMs >> 16) & 0xFF);
parameters[3] = (byte) ((intervalMs >> 8) & 0xFF);
parameters[4] = (byte) (intervalMs & 0xFF);

byte[] data = generatePacketFrame((byte) 4, (byte) 39, seqNo, parameters, parameters.length);

return data;
}

/**
 * Returns null when either length or position is negative. The payload is 4 bytes of length, 4
 * bytes of position and 1 state byte, framed with catID 4 and comID 29. States without a branch,
 * such as FFW_START, leave byte 8 at its default 0, the same as STOPPED.
 */
public byte[] RetPlayStatus(long curTrackLength, long curTrackPos, PlayStatus state, int seqNo) {
	
	byte[] data = null;
	
	if (curTrackLength < 0 || curTrackPos < 0) {
		return data;
	}
	byte[] parameters = new byte[9];
	convertLongToByte(curTrackLength, parameters, 0, 4);
	convertLongToByte(curTrackPos, parameters, 4, 4);

	if(state == PlayStatus.STOPPED){
		parameters[8] = 0x00;// stopped
	}else if(state == PlayStatus.PLAYING){
		parameters[8] = 0x01;
	}else if(state == PlayStatus.PAUSED){
		parameters[8] = 0x02;
	}else if(state == PlayStatus.ERROR){
		parameters[8] = (byte) 0xFF;
	}
	data = generatePacketFrame((byte) 4, (byte) 29, seqNo, parameters, parameters.length);
	return data;

}

	/**
	 * getPlayControlOpt maps incoming bytes to these constants by id with its own switch.
	 */
	public static enum PlayControl {
		PLAYPAUSE((byte) 0x01),
		STOP((byte) 0x02),
		NEXTTRACK((byte) 0x03),
		PREVTRACK((byte) 0x04),
		STARTFF((byte) 0x05),
		STARTREW((byte) 0x06),
		ENDFFREW((byte) 0x07),
		NEXT((byte) 0x08),
		PREV((byte) 0x09),
		PLAY((byte) 0x0A),
		PAUSE((byte) 0x0B),
		NEXTCHAP((byte) 0x0C),
		PREVCHAP((byte) 0x0D),
		NOSUPPORT((byte) 0xFF),
		;

		private PlayControl(int id) {
			this.id = (byte) id;
		}

		private final byte id;

		public byte getId() {
			return id;
		}

		public static PlayControl convert(byte id) {
			return values()[id];
		}
	}

	
/**
 * Bytes 1-13 map to the constant with that id; anything else, including 0 and negative bytes,
 * becomes NOSUPPORT. An empty payload throws.
 */
public PlayControl getPlayControlOpt(byte[] payload) {
	PlayControl mPlayControl;
	
	switch (payload[0]) {
	case 1:  mPlayControl = PlayControl.PLAYPAUSE; break;
	case 2:  mPlayControl = PlayControl.STOP; break;
	case 3:  mPlayControl = PlayControl.NEXTTRACK; break;
	case 4:  mPlayControl = PlayControl.PREVTRACK; break;
	case 5:  mPlayControl = PlayControl.STARTFF; break;
	case 6:  mPlayControl = PlayControl.STARTREW; break;
	case 7:  mPlayControl = PlayControl.ENDFFREW; break;
	case 8:  mPlayControl = PlayControl.NEXT; break;
	case 9:  mPlayControl = PlayControl.PREV; break;
	case 10: mPlayControl = PlayControl.PLAY; break;
	case 11: mPlayControl = PlayControl.PAUSE; break;
	case 12: mPlayControl = PlayControl.NEXTCHAP; break;
	case 13: mPlayControl = PlayControl.PREVCHAP; break;
	default: mPlayControl = PlayControl.NOSUPPORT; break;
	}
	return mPlayControl;
}

/**
 * Returns 0 unless pSize is exactly 4. The long masks keep the result unsigned, so FF FF FF FF
 * gives 4294967295.
 */
public long SetCurrentPlayingTrackOpt(byte[] payload, int pSize) {
	long Index = 0;
	
if (pSize == 4) {
	Index = (payload[0] & 0xFF) << 24 & 0xFF000000L;
	Index += ((payload[1] & 0xFF) << 16 & 0xFF0000L);
	Index += ((payload[2] & 0xFF) << 8 & 0xFF00L);
	Index += (payload[3] & 0xFF & 0xFFL);
}
return Index;
}


/**
 * Builds a fixed 9-byte frame by hand: 55, length 6, byte 2 left 0 by the array allocation (catID
 * 0), command 0x02, seqNo big-endian, status, the low byte of CatID_ComID, then the checksum. The
 * checksum is set before encrypt scrambles the header, and unlike generatePacketFrame nothing is
 * logged.
 */
public byte[] RetiPodAck(int CatID_ComID, byte status, int seqNo) {
	byte[] thisPacket;
	
	byte commID = getComIDFromCommandID(CatID_ComID);

	thisPacket = new byte[9];
	thisPacket[0] = (byte) 0x55;
	thisPacket[1] = (byte) 0x06; // packet_length
	thisPacket[3] = (byte) 0x02;
	thisPacket[4] = (byte) ((seqNo>>8) & 0xFF); // seqNo[0]
	thisPacket[5] = (byte) (seqNo & 0xFF);      // seqNo[1]
	thisPacket[6] = status;
	thisPacket[7] = commID;
	setChecksum(thisPacket);
	encrypt(thisPacket, thisPacket.length); // encrypt packet
	return thisPacket;
}

/**
 * The payload is status, 0 and the low command byte, framed as catID 4, comID 1; for example,
 * acking 0x0004001C with status 0 gives payload 00 00 1C.
 */
public byte[] RetExtendedAck(int CatID_ComID, byte status, int seqNo) {
	byte[] payload = new byte[3];
	
	byte commID = getComIDFromCommandID(CatID_ComID);
	payload[0] = status;
	payload[1] = 0;
payload[2] = commID;

byte[] thisPacket = generatePacketFrame((byte) 4,
		  (byte) 1, seqNo, payload,
		  payload.length);

return thisPacket;
}

//**** FUNCTIONS
private byte getComIDFromCommandID(int CatID_ComID) {
	// Keeps only the low 8 bits, so 0x00040037 gives 0x37 and anything in the upper bits is
	// dropped.
	return ((byte) (CatID_ComID & 0xFF)); // ComID
}

/**
 * Returns null for a null payload. The length field counts everything between itself and the
 * checksum: catID 1, command 1 or 2, seqNo 2, plus the payload. A payload over 255 bytes switches
 * to a 0x00 marker followed by a 2-byte length. For example, a 4-byte payload under catID 4 gives
 * length 9 and a 12-byte frame.
 */
private byte[] generatePacketFrame(byte catID, byte comID, int seqNo, byte[] payload, int payloadSize) {
	ByteArrayBuffer mByteArrayBuilder = new ByteArrayBuffer(512);
	byte[] thisPacket; // packet: begin_header + Pack-Len + CatID + Command_ID + seqNo + payload + checksum
	
	// One scratch array is reused for every header piece; each append copies only the prefix just
	// written.
	byte[] temp = new byte[10];
	
	if (payload == null) {
		return null;
	} else {
		int packetLength = payloadSize + 2;
           if (catID == 0x04) {
              packetLength += 3;
           } else {
              packetLength += 2;
           }

		
		// packet: begin_header + Pack-Len + CatID + Command_ID + seqNo + payload + checksum
        // begin_header: 1 bytes
        // Pack_Len: 1 or 3 bytes
        // CatID: 1 bytes
        // Command_ID: 2 bytes for CatID 0x04, otherwise 1 byte
        // seqNo: 2 bytes
        // payload: payloadSize bytes
        // checksum: 1 bytes

		temp[0] = (byte) 0x55;	//begin_header
		mByteArrayBuilder.append(temp, 0, 1);
		// PackLength
		if (payloadSize > 255) {
			temp[0] = (byte) 0x00;
			temp[1] = (byte) ((packetLength>>8) & 0xFF);
			temp[2] = (byte) (packetLength & 0xFF);
			mByteArrayBuilder.append(temp, 0, 3);
		} else {
               temp[0] = (byte) (packetLength & 0xFF);
			mByteArrayBuilder.append(temp, 0, 1);
		}
		
		//CatID
		temp[0] = catID;
		mByteArrayBuilder.append(temp, 0, 1);
		
		// Command_ID
		if (catID == 0x04) {
               temp[0] = (byte) 0x00;
               temp[1] = comID;
               mByteArrayBuilder.append(temp, 0, 2);
		} else {
			temp[0] = comID; //CommandID
			mByteArrayBuilder.append(temp, 0, 1);
		}
		
		temp[0] = (byte) ((seqNo >> 8) & 0xFF); // seqNo
		temp[1] = (byte) (seqNo & 0xFF); // seqNo
		mByteArrayBuilder.append(temp, 0, 2);
		
		mByteArrayBuilder.append(payload, 0, payloadSize);
		
		//CRC8 (8-bit checksum)
		temp[0] = (byte) (0x0);
		// Reserves the last slot, which setChecksum overwrites once the array is complete.
		mByteArrayBuilder.append(temp, 0, 1);
		thisPacket = mByteArrayBuilder.toByteArray();
		
		// The checksum and the log both see the plain frame. encrypt runs last, so the checksum
		// covers unscrambled header bytes and a receiver must decrypt before checking it.
		setChecksum(thisPacket);
		Utils.sendByteMessgUI(Utils.context, "SND data:", thisPacket, thisPacket.length, LogItem.MesgType.SND_MESG);
		encrypt(thisPacket, thisPacket.length); // encrypt packet
		return thisPacket;
	}
}

/**
 * Writes crc8 of every byte except the last into the last byte, and always returns true.
 */
private boolean setChecksum(byte[] packet) {
	byte mCheckByte;
	
	mCheckByte = crc8(packet, packet.length-1);
	packet[packet.length-1] = mCheckByte;
	return true;
}

// Reads the 2-byte sequence number; its position depends on the size of
// the length field and on whether the packet is an extended (CatID 0x04) one.
public int getSeqNo(byte[] payload) {
	// Offsets follow generatePacketFrame's layout. With a 1-byte length, seqNo starts at 4, or at
	// 5 when catID is 4 because the command takes 2 bytes; a 3-byte length shifts both by two. For
	// example, 55 05 00 36 00 01 reads 00 01 at offset 4, giving 1.
	int seqNo = 0;
	int pSeqNo = 0; 
	
	if (payload[1] == 0x00) { // Three-Byte Packet Len
		if (payload[4] == 0x04) { // Extended Packet
			pSeqNo = 7;
		} else {
			pSeqNo = 6;
		}
	} else { // One-Byte Packet Len
		if (payload[2] == 0x04) { // Extended Packet
			pSeqNo = 5;
		} else {
			pSeqNo = 4;
		}
	}
	
	for (int i=0; i<2; i++) { // SeqNo is 2-BYTE long
		// The first byte is shifted left by 8 and the second by 0, so bytes 01 2C give 300.
		seqNo += (payload[pSeqNo+i]&0xFF) << 8*(1-i); // seqNo=[0] << 8 + [1]
	}
	return seqNo;
}


/**
 * Calculate checksum at end of the data. The checksum value of the sum of a
 * range of bytes.
 * 
 * @param buf
 *        byte array
 * @param len
 *        byte array size
 * @return byte
 */
public static byte crc8(byte buf[], int len) {
	// Sums bytes 1 to len-1 modulo 256 and returns the two's complement, so adding the result to
	// that sum gives 0 mod 256. For example, bytes 05 00 36 00 01 01 sum to 0x3D and the result is
	// 0xC3. A zero sum yields 0, because 0x100 truncates to 0 as a byte.
	byte sum = 0;
	// offset = 1 skips begin_header (0x55)
	for (int i = 1; i < len; i++) {
		sum = (byte) ((byte) (0xFF & sum) + (byte) (0xFF & buf[i]));
	}
	sum = (byte) (0x100 - (byte) (0xFF & sum));
	return sum;
}

/**
 * XORs header bytes 0-5 in place: byte 0 with key byte 0, bytes 1-4 with both key bytes, and byte
 * 5 with key byte 1. encrypt applies the same combined mask, so each undoes the other. Arrays
 * under 6 bytes are left untouched.
 */
public void decrypt(byte[] pPacket, int pSize) {
	if (pPacket.length < 6) { // skip the packet less than 6-byte
		return;
	}
	for (int i=0; i<5; i++) {
		pPacket[4-i] = (byte) (pPacket[4-i] & 0xFF ^ SECRET_KEY[0]);
		pPacket[5-i] = (byte) (pPacket[5-i] & 0xFF ^ SECRET_KEY[1]);
	}
}
/**
 * This loop runs forward where decrypt runs backward, but every byte ends up XORed with the same
 * key bytes, so the order makes no difference to the result.
 */
public void encrypt(byte[] pPacket, int pSize) {
	if (pPacket.length < 6) { // skip the packet less than 6-byte
		return;
	}
	for (int i=0; i<5; i++) {
		pPacket[i] = (byte) (pPacket[i] & 0xFF ^ SECRET_KEY[0]);
		pPacket[i+1] = (byte) (pPacket[i+1] & 0xFF ^ SECRET_KEY[1]);
	}
}


}
