/*
 * Drives AVPlaySDK's audio intercom against a Robolectric microphone that returns fixed samples.
 * It checks the 8-byte header and payload of the first packet for each encoding, the refusal of a
 * null listener, and the two G.711 encoders on known samples.
 */
package com.mm.android.audiorecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.AVPlaySDK;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceIntercomTest {
	// little-endian samples 0, 1000, -1000, 32767, -32768
	private static final byte[] PCM16 = {0, 0, (byte)0xE8, 0x03, 0x18, (byte)0xFC, (byte)0xFF, 0x7F, 0x00, (byte)0x80};

	/**
	 * Each entry holds a copy of just one packet's bytes, added from the recording thread and
	 * taken by record.
	 */
	private final BlockingQueue<byte[]> m_packets = new ArrayBlockingQueue<>(1000);

	@After
	public void tearDown() {
		// Closes any recording a failed test left open, so the next test can open one. The static
		// shadow source is cleared too.
		AVPlaySDK.closeAudioRecord();
		ShadowAudioRecord.clearSource();
	}

	/** The microphone: each read gives the same 320 bytes, PCM16 repeated, once every 20 ms. */
	private void feedMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int nOffset, int nSize, boolean bBlocking) {
				for (int i = 0; i < nSize; i++) {
					audioData[nOffset + i] = PCM16[i % PCM16.length];
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread still sees it.
					Thread.currentThread().interrupt();
				}
				return nSize;
			}
		});
	}

	private byte[] record(AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) throws InterruptedException {
		feedMicrophone();
		assertTrue(AVPlaySDK.openAudioRecord((voiceData, nOffset, nLength) ->
				m_packets.add(Arrays.copyOfRange(voiceData, nOffset, nOffset + nLength)),
				AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000, AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16,
				AVPlaySDK.CHANNEL.CHANNEL_MONO, eAudioEncType));
		// Waits up to five seconds for the first packet. A timeout gives null, which makes the
		// length checks fail.
		byte[] packet = m_packets.poll(5, TimeUnit.SECONDS);
		assertTrue(AVPlaySDK.closeAudioRecord());
		return packet;
	}

	@Test
	public void intercomHandsOnEachChunkBehindItsHeader() throws InterruptedException {
		byte[] packet = record(AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16);
		// 8 header bytes plus one 320-byte chunk. Bytes 6 and 7 hold the payload length, low byte
		// first: 0x40 + 0x01 * 256 = 320.
		assertEquals(328, packet.length);
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xF0, 0x0C, 2, 0x40, 0x01}, Arrays.copyOf(packet, 8));
		assertArrayEquals(PCM16, Arrays.copyOfRange(packet, 8, 18));

		m_packets.clear();
		packet = record(AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8);
		// PCM8 keeps the same payload and length; only byte 4 differs, 0x07 instead of 0x0C.
		assertEquals(328, packet.length);
		assertEquals(0x07, packet[4]);
		assertArrayEquals(PCM16, Arrays.copyOfRange(packet, 8, 18));

		m_packets.clear();
		packet = record(AVPlaySDK.AUDIO_ENC_TYPE.AET_G711U);
		// G.711 halves the payload, turning 160 samples into 160 bytes, so the length bytes read
		// 160, 0 and the packet is 168 bytes. The first five payload bytes match the µ-law results
		// below.
		assertEquals(168, packet.length);
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xF0, 0x0A, 2, (byte)160, 0}, Arrays.copyOf(packet, 8));
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xCE, 0x4E, (byte)0x80, 0x00}, Arrays.copyOfRange(packet, 8, 13));
	}

	@Test
	public void intercomRefusesANullListenerAndCloseWithoutRecording() {
		assertFalse(AVPlaySDK.openAudioRecord(null, AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000,
				AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16, AVPlaySDK.CHANNEL.CHANNEL_MONO, AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16));
		assertEquals(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, AVPlaySDK.getLastError());
		assertFalse(AVPlaySDK.closeAudioRecord());
	}

	@Test
	public void g711EncodesKnownSamples() {
		byte[] out = new byte[7];
		// Output starts at offset 2, so the first two bytes stay zero. The return value counts
		// samples, so 10 input bytes give 5.
		assertEquals(5, new G711AEncode().encode(PCM16, 0, PCM16.length, out, 2));
		assertArrayEquals(new byte[] {0, 0, (byte)0xD5, (byte)0xFA, 0x7A, (byte)0xAA, 0x2A}, out);
		assertEquals(5, new G711UEncode().encode(PCM16, 0, PCM16.length, out, 2));
		assertArrayEquals(new byte[] {0, 0, (byte)0xFF, (byte)0xCE, 0x4E, (byte)0x80, 0x00}, out);
	}
}
