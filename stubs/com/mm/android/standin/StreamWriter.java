/*
 * Builds, in memory, a stream of frames, each an 18-byte big-endian header and then its payload;
 * calls chain, and toByteArray returns all that has been written so far.
 */
package com.mm.android.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the camera or recorder that sends a stream: writes frames in the SimplePlayer
 * stand-in's own format (see ShadowDHPlayer), for the example and the tests.
 */
public class StreamWriter {
	private final ByteArrayOutputStream m_stream = new ByteArrayOutputStream();

	/** A video frame ('I' key frame or 'P'), its picture filled with one RGB565 colour. */
	public StreamWriter video(char type, int nFrameRate, int nWidth, int nHeight, int nTime, short color) {
		ByteBuffer picture = ByteBuffer.allocate(nWidth * nHeight * 2).order(ByteOrder.LITTLE_ENDIAN);
		while (picture.hasRemaining()) {
			picture.putShort(color);
		}
		return frame(type, nFrameRate, nWidth, nHeight, nTime, picture.array());
	}

	/** An audio frame of PCM. */
	public StreamWriter audio(int nChannels, int nBits, int nRate, int nTime, byte[] pcm) {
		return frame('A', nChannels, nBits, nRate, nTime, pcm);
	}

	/** Any frame: the 18-byte header, then the payload. b5, n6 and n8 go to bytes 5, 6 and 8. */
	public StreamWriter frame(char type, int b5, int n6, int n8, int nTime, byte[] payload) {
		ByteBuffer header = ByteBuffer.allocate(18);
		header.put("SPFR".getBytes()).put((byte)type).put((byte)b5).putShort((short)n6).putShort((short)n8);
		header.putInt(nTime).putInt(payload.length);
		m_stream.write(header.array(), 0, 18);
		m_stream.write(payload, 0, payload.length);
		return this;
	}

	public byte[] toByteArray() {
		return m_stream.toByteArray();
	}
}
