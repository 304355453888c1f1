/*
 * Maps each sample to a µ-law byte: the magnitude is clipped, biased, placed in a segment and cut
 * to four bits, then inverted by the mask.
 */
package com.mm.android.audiorecord;

/**
 * G.711 µ-law: each 16-bit sample becomes one byte.
 */
public class G711UEncode extends AudioEncode {
	private static final int[] SEGMENT_ENDS = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	private static final int BIAS = 0x84;
	private static final int CLIP = 8159;
	
	@Override
	protected byte encodeSample(int nSample) {
		// µ-law works on 14 bits, biased so that every segment starts at a power of two
		int nValue = nSample >> 2;
		int nMask = 0xFF;
		if(nValue < 0) {
			nMask = 0x7F;
			nValue = -nValue;
		}
		if(nValue > CLIP) {
			nValue = CLIP;
		}
		nValue += BIAS >> 2;
		
		int nSegment = segment(nValue, SEGMENT_ENDS);
		if(nSegment >= SEGMENT_ENDS.length) {
			// Clipping makes this branch reachable. 32767 shifts to 8191, is clipped to 8159 and
			// becomes 8192 after the bias, which is past the last end, so it yields 0x7F ^ 0xFF =
			// 0x80.
			return (byte)(0x7F ^ nMask);
		}
		
		int nCode = (nSegment << 4) | ((nValue >> (nSegment + 1)) & 0x0F);
		return (byte)(nCode ^ nMask);
	}
}
