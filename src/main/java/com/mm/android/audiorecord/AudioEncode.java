/*
 * Base of the one-byte-per-sample encoders: encode walks the PCM byte pairs, and a subclass's
 * encodeSample maps each sample, using segment to find its range in a table of ascending ends.
 */
package com.mm.android.audiorecord;

/**
 * Encodes 16-bit little-endian PCM; VoiceIntercom writes the result behind its packet header.
 */
public abstract class AudioEncode {
	/**
	 * Each pair of input bytes is one sample, which becomes one output byte. Returns the number of
	 * bytes written to outBuf from nOutOffset on.
	 */
	public int encode(byte[] inBuf, int nInOffset, int nInLength, byte[] outBuf, int nOutOffset) {
		// An odd trailing byte is dropped.
		int nSamples = nInLength / 2;
		for(int i = 0; i < nSamples; i++) {
			// The low byte is masked, the high byte keeps its sign, and the short cast keeps 16
			// bits. For example, bytes 0x18, 0xFC give 0xFC18, which is -1000.
			int nSample = (short)((inBuf[nInOffset + 2 * i] & 0xFF) | (inBuf[nInOffset + 2 * i + 1] << 8));
			outBuf[nOutOffset + i] = encodeSample(nSample);
		}
		
		return nSamples;
	}
	
	protected abstract byte encodeSample(int nSample);
	
	/**
	 * The first segment whose end is not below the value, or the number of segments when none is.
	 */
	protected static int segment(int nValue, int[] segmentEnds) {
		int nSegment = 0;
		while(nSegment < segmentEnds.length && nValue > segmentEnds[nSegment]) {
			nSegment++;
		}
		
		return nSegment;
	}
}
