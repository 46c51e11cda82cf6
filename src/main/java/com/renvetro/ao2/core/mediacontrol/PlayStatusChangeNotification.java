/*
 * Turns a notification-setting payload into thirteen on/off flags. A single byte of 0 clears every
 * flag. A single byte of 1 enables the basic play status and the track and chapter index and
 * offset flags, and clears the others. Four or more bytes are read as a bit mask. Any other single
 * byte, or a length of 0, 2 or 3, leaves the flags as they were and returns an error code.
 */
package com.renvetro.ao2.core.mediacontrol;

/**
 *  GetPlayStatusChangeNotification command define and process class
 */
public class PlayStatusChangeNotification {
	/**
	 *  Set data error return value.
	 */
	public final static int RETURN_ERROR_DATASIZE = -1;
	
	/**
	 *  Set data error return value. 
	 */
	public final static int RETURN_ERROR_UNKOWN_PARA = -2;
	
	/**
	 *  Set data success return value.
	 */
	public final static int RETURN_OK = 0;
	
	// notification data
	boolean mBasicPlayStatusChange = false;
	boolean mEstendedPlayStatusChange = false;
	boolean mTrackIndex = false;
	boolean mTrackTimeOffsetMs = false;
	boolean mTrackTimeOffsetSec = false;
	boolean mChapIndex = false;
	boolean mChapTimeOffsetMs = false;
	boolean mChapTimeOffsetSec = false;
	boolean mTrackUniqueID = false;
	boolean mTrackMediaType = false;
	/**
	 * Cleared by both single-byte modes but never read from the bit mask, so after a mask it keeps
	 * its previous value.
	 */
	boolean mTrackLyricsReady = false;
	boolean mCapabilitiesChanged = false;
	boolean mPlayEngineContentChange = false;
	
	/**
	 *  Set notification command data.
	 *  
	 *  @param bData notification setting payload
	 *  @return RETURN_OK, RETURN_ERROR_UNKOWN_PARA or RETURN_ERROR_DATASIZE
	 */
	public int setPlayStatusChangeNotification(byte[] bData){
		int result = RETURN_OK;
		
		if(bData.length == 1){
			if((0xFF & bData[0]) == 0) {
				//Reset all to Non-Asyncronity mode
				mBasicPlayStatusChange = false;
				mEstendedPlayStatusChange = false;
				mTrackIndex = false;
				mTrackTimeOffsetMs = false;
				mTrackTimeOffsetSec = false;
				mChapIndex = false;
				mChapTimeOffsetMs = false;
				mChapTimeOffsetSec = false;
				mTrackUniqueID = false;
				mTrackMediaType = false;
				mTrackLyricsReady = false;
				mCapabilitiesChanged = false;
				mPlayEngineContentChange = false;
			}
			else if((0xFF & bData[0]) == 1) {
				//Set basic and non extended element
				mBasicPlayStatusChange = true;
				mTrackIndex = true;
				mTrackTimeOffsetMs = true;
				mTrackTimeOffsetSec = true;
				mChapIndex = true;
				mChapTimeOffsetMs = true;
				mChapTimeOffsetSec = true;
				mEstendedPlayStatusChange = false;
				mTrackUniqueID = false;
				mTrackMediaType = false;
				mTrackLyricsReady = false;
				mCapabilitiesChanged = false;
				mPlayEngineContentChange = false;
			}
			else
				result = RETURN_ERROR_UNKOWN_PARA;
			
		}
		else if (bData.length >= 4){
			//check basic element
			if(((bData[0] >> 7) & 0x01) == 1)
				mBasicPlayStatusChange = true;
			else
				mBasicPlayStatusChange = false;
			// Byte 0 is read from its top bit down: basic, extended, track index, track ms offset,
			// track s offset, chapter index, chapter ms offset, chapter s offset. Shifting a
			// signed byte extends its sign, but & 0x01 keeps only the tested bit.
			if(((bData[0] >> 6) & 0x01) == 1)
				mEstendedPlayStatusChange = true;
			else
				mEstendedPlayStatusChange = false;
			if(((bData[0] >> 5) & 0x01) == 1)
				mTrackIndex = true;
			else
				mTrackIndex = false;
			if(((bData[0] >> 4) & 0x01) == 1)
				mTrackTimeOffsetMs = true;
			else
				mTrackTimeOffsetMs = false;
			if(((bData[0] >> 3) & 0x01) == 1)
				mTrackTimeOffsetSec = true;
			else
				mTrackTimeOffsetSec = false;
			if(((bData[0] >> 2) & 0x01) == 1)
				mChapIndex = true;
			else
				mChapIndex = false;
			if(((bData[0] >> 1) & 0x01) == 1)
				mChapTimeOffsetMs = true;
			else
				mChapTimeOffsetMs = false;
			if(((bData[0]) & 0x01) == 1)
				mChapTimeOffsetSec = true;
			else
				mChapTimeOffsetSec = false;
			
			// Only the top four bits of byte 1 are used (unique ID, media type, capabilities
			// changed, play engine content); its low bits and bytes 2 and 3 are not read. Example:
			// {0xA0, 0x80, 0, 0} sets basic, track index and unique ID, and clears the other
			// masked flags.
			if(((bData[1] >> 7) & 0x01) == 1)
				mTrackUniqueID = true;
			else
				mTrackUniqueID = false;
			if(((bData[1] >> 6) & 0x01) == 1)
				mTrackMediaType = true;
			else
				mTrackMediaType = false;
			if(((bData[1] >> 5) & 0x01) == 1)
				mCapabilitiesChanged = true;
			else
				mCapabilitiesChanged = false;
			if(((bData[1] >> 4) & 0x01) == 1)
				mPlayEngineContentChange = true;
			else
				mPlayEngineContentChange = false;
		}
		else
			result = RETURN_ERROR_DATASIZE;
		
		return result;
	}
	
	
}
