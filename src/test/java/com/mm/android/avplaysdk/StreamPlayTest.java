/*
 * Plays streams pushed through inputData in two modes. In play-back mode the player asks for data
 * through the listener given to openStream; in live mode the test pushes it. Also checks lost and
 * unsupported frames, a snapshot of the picture on show, audio at a set volume, and audio-only
 * file play.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.standin.StreamWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayTest {
	private final PlayEvents m_events = new PlayEvents();
	private final BasicGLSurfaceView m_view = PlayEvents.view();
	/**
	 * The inner-class syntax needs an AVPlaySDK instance; the header is left at its defaults for
	 * every stream.
	 */
	private final AVPlaySDK.AV_FILE_HEADER m_fileHead = new AVPlaySDK().new AV_FILE_HEADER();
	private final AtomicInteger m_audioBytes = new AtomicInteger();
	private final AtomicReference<AudioTrack> m_audioTrack = new AtomicReference<>();
	/**
	 * Counts the audio bytes written to any AudioTrack and keeps the last track, whose left volume
	 * the volume test reads.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener m_audioListener = (audioTrack, audioData, format) -> {
		m_audioTrack.set(audioTrack);
		m_audioBytes.addAndGet(audioData.length);
	};
	private IPlayHandle m_handle = null;

	@After
	public void tearDown() {
		if (m_handle != null) {
			AVPlaySDK.stop(m_handle);
			AVPlaySDK.closeStream(m_handle);
		}
		m_view.uninit();
		// The shadow's listener list is static, so the listener must be removed or it would keep
		// counting in later tests.
		ShadowAudioTrack.removeAudioDataListener(m_audioListener);
	}

	private void playLive() {
		m_handle = AVPlaySDK.openStream(m_fileHead, 0, AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
		assertTrue(AVPlaySDK.play(m_handle, m_view, m_events));
	}

	private boolean push(StreamWriter writer) {
		byte[] stream = writer.toByteArray();
		return AVPlaySDK.inputData(m_handle, stream, 0, stream.length);
	}

	/** A video frame, then 40 ms of 8000 Hz PCM16, mono, nPairs times. */
	private static StreamWriter videoAndAudio(int nPairs) {
		StreamWriter writer = new StreamWriter();
		for (int i = 0; i < nPairs; i++) {
			writer.video(i % 10 == 0 ? 'I' : 'P', 25, 8, 6, PlayEvents.time(i), (short)0x07E0);
			// 640 bytes is 40 ms at 8000 Hz, 16-bit mono: 8000 * 0.04 = 320 samples of 2 bytes
			// each, matching one video frame's time.
			writer.audio(1, 16, 8000, PlayEvents.time(i), new byte[640]);
		}
		return writer;
	}

	private void awaitAudio(int nBytes) throws InterruptedException {
		for (int i = 0; i < 1000 && m_audioBytes.get() < nBytes; i++) {
			Thread.sleep(10);
		}
		assertTrue(m_audioBytes.get() + " bytes of audio", m_audioBytes.get() >= nBytes);
	}

	@Test
	public void playsAPlayBackStreamPushedWhenAsked() throws Exception {
		// Play-back mode without a listener has nobody to ask for data, so openStream returns
		// null.
		assertNull(AVPlaySDK.openStream(m_fileHead, 0, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, false, null));
		assertEquals(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, AVPlaySDK.getLastError());

		byte[] stream = PlayEvents.video(new StreamWriter(), 40, 64, 48).toByteArray();
		AtomicInteger sent = new AtomicInteger();
		AtomicInteger asked = new AtomicInteger();
		m_handle = AVPlaySDK.openStream(m_fileHead, 0, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, false, () -> {
			asked.incrementAndGet();
			// Each ask sends at most 16 KB. sent moves on only when inputData accepts, so a
			// refused slice is sent again at the next ask.
			int nLength = Math.min(16 * 1024, stream.length - sent.get());
			if (nLength > 0 && AVPlaySDK.inputData(m_handle, stream, sent.get(), nLength)) {
				sent.addAndGet(nLength);
			}
		});
		assertTrue(AVPlaySDK.play(m_handle, m_view, m_events));
		m_events.awaitPositions(40);

		assertTrue(asked.get() > 0);
		for (int i = 0; i < 40; i++) {
			assertEquals(PlayEvents.time(i), (int)m_events.positions.get(i));
		}
	}

	@Test
	public void playsALiveStream() throws Exception {
		playLive();
		assertTrue(push(PlayEvents.video(new StreamWriter(), 3, 8, 6)));
		m_events.awaitPositions(3);
		assertEquals(8, m_events.nWidth);

		assertTrue(push(PlayEvents.video(new StreamWriter(), 40, 8, 6)));
		assertTrue(m_events.lostFrames.get() > 0);
		// A frame of type 'X' is one the player cannot play, and it is reported through
		// onNotSupportStream exactly once.
		assertTrue(push(new StreamWriter().frame('X', 25, 8, 6, 0, new byte[96])));
		assertEquals(1, m_events.notSupported.get());

		// 7 is not one of the stream modes, so openStream fails with a system error rather than an
		// illegal-argument one.
		assertNull(AVPlaySDK.openStream(m_fileHead, 0, 7, false, null));
		assertEquals(AVPlaySDK.AVPLAY_SYSTEM_ERROR, AVPlaySDK.getLastError());
	}

	@Test
	public void snapsThePictureOnShow() throws Exception {
		playLive();
		File snapFile = File.createTempFile("snap", ".jpg");
		snapFile.deleteOnExit();
		// Nothing has been shown yet, so the snapshot fails.
		assertFalse(AVPlaySDK.snapPicture(m_handle, snapFile.getPath(), 80));
		assertEquals(AVPlaySDK.AVPLAY_SNAP_FAILED, AVPlaySDK.getLastError());

		push(PlayEvents.video(new StreamWriter(), 1, 16, 8));
		m_events.awaitPositions(1);
		assertTrue(AVPlaySDK.snapPicture(m_handle, snapFile.getPath(), 80));
		BufferedImage image = ImageIO.read(snapFile);
		assertEquals(16, image.getWidth());
		assertEquals(8, image.getHeight());
		int nColor = image.getRGB(8, 4);
		// The centre pixel must stay strongly red after JPEG loss: red above 200, green below 50.
		assertTrue(Integer.toHexString(nColor), (nColor >> 16 & 0xFF) > 200 && (nColor >> 8 & 0xFF) < 50);
	}

	@Test
	public void playsAudioAtTheVolumeSet() throws Exception {
		ShadowAudioTrack.addAudioDataListener(m_audioListener);
		playLive();
		assertTrue(AVPlaySDK.openAudio(m_handle));
		push(videoAndAudio(10));
		// 4096 bytes is a little over six of the 640-byte audio blocks, enough to show the track
		// is playing.
		awaitAudio(4096);

		assertEquals(100, AVPlaySDK.getAudioVolume(m_handle));
		assertTrue(AVPlaySDK.setAudioVolume(m_handle, (short)40));
		assertEquals(40, AVPlaySDK.getAudioVolume(m_handle));
		// A volume of 40 shows up as a gain of 0.4 on the track.
		assertEquals(0.4f, (float)ReflectionHelpers.getField(m_audioTrack.get(), "mLeftVolume"), 0.001f);

		assertTrue(AVPlaySDK.closeAudio(m_handle));
		int nAudioBytes = m_audioBytes.get();
		m_events.awaitPositions(10);
		push(videoAndAudio(10));
		m_events.awaitPositions(20);
		// After closeAudio, ten more pairs play as video while no audio byte reaches the track.
		assertEquals(nAudioBytes, m_audioBytes.get());
	}

	@Test
	public void playsPureAudioWithoutAView() throws Exception {
		ShadowAudioTrack.addAudioDataListener(m_audioListener);
		// Audio-only play: the flag passed to openFile, audio opened before play, and no view.
		IPlayHandle hPlayHandle = AVPlaySDK.openFile(PlayEvents.file(videoAndAudio(20).toByteArray()), true);
		assertTrue(AVPlaySDK.openAudio(hPlayHandle));
		assertTrue(AVPlaySDK.play(hPlayHandle, null, m_events));
		m_events.awaitPositions(20);
		awaitAudio(4096);
		AVPlaySDK.stop(hPlayHandle);
		AVPlaySDK.closeFile(hPlayHandle);
	}
}
