/*
 * Maps each sample to an A-law byte: a segment number from SEGMENT_ENDS, four bits of the value
 * within that segment, then the sign mask.
 */
package com.mm.android.audiorecord;

/**
 * G.711 A-law: each 16-bit sample becomes one byte.
 */
public class G711AEncode extends AudioEncode {
	private static final int[] SEGMENT_ENDS = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
	
	@Override
	protected byte encodeSample(int nSample) {
		// A-law works on 13 bits; the sign goes into the mask, with even bits inverted
		int nValue = nSample >> 3;
		int nMask = 0xD5;
		if(nValue < 0) {
			nMask = 0x55;
			nValue = -nValue - 1;
		}
		
		int nSegment = segment(nValue, SEGMENT_ENDS);
		if(nSegment >= SEGMENT_ENDS.length) {
			return (byte)(0x7F ^ nMask);
		}
		
		int nCode = nSegment << 4;
		if(nSegment < 2) {
			nCode |= (nValue >> 1) & 0x0F;
		} else {
			// Worked case: 1000 shifts to 125 and falls in segment 2 (ends 31, 63, 127). That
			// gives 0x20 | (125 >> 2 & 0x0F) = 0x2F, and 0x2F ^ 0xD5 = 0xFA.
			nCode |= (nValue >> nSegment) & 0x0F;
		}
		
		return (byte)(nCode ^ nMask);
	}
}
