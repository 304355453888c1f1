/*
 * Plays stream files made by PlayEvents into a real view and checks what the listener hears:
 * picture size, start and end times, every position in order, seeks, pause, speed changes, an
 * engine restart, and decoding with drawing off. tearDown stops and closes whatever handle a test
 * left in m_handle before releasing the view.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.standin.StreamWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePlayTest {
	private final PlayEvents m_events = new PlayEvents();
	private final BasicGLSurfaceView m_view = PlayEvents.view();
	private IPlayHandle m_handle = null;

	@After
	public void tearDown() {
		if (m_handle != null) {
			AVPlaySDK.stop(m_handle);
			AVPlaySDK.closeFile(m_handle);
		}
		m_view.uninit();
	}

	private void play(int nFrames, int nWidth, int nHeight) throws Exception {
		// Writes the stream to a temporary file and keeps its handle in m_handle so tearDown
		// closes it.
		m_handle = AVPlaySDK.openFile(PlayEvents.file(PlayEvents.video(new StreamWriter(), nFrames, nWidth, nHeight).toByteArray()), false);
		assertTrue(AVPlaySDK.play(m_handle, m_view, m_events));
	}

	/** Frames of 64x48 (6 KB): the file is larger than what the player buffers at once. */
	@Test
	public void playsAFileInAView() throws Exception {
		play(30, 64, 48);
		m_events.awaitPositions(30);

		assertEquals(64, m_events.nWidth);
		assertEquals(48, m_events.nHeight);
		assertEquals(PlayEvents.time(0), m_events.nStartTime);
		// The reported end time is that of frame 20, the last key frame among 30 frames with key
		// frames at 0, 10 and 20, not that of frame 29.
		assertEquals(PlayEvents.time(20), m_events.nEndTime);
		List<Integer> expected = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			expected.add(PlayEvents.time(i));
		}
		assertEquals(expected, m_events.positions.subList(0, 30));
	}

	@Test
	public void aMissingFileLeavesAFileError() throws Exception {
		IPlayHandle hPlayHandle = AVPlaySDK.openFile("/no/such/file.sp", false);
		// Whatever openFile returned for the missing path goes through play, stop and closeFile
		// like a good handle, and only the error code is checked.
		AVPlaySDK.play(hPlayHandle, null, m_events);
		assertEquals(AVPlaySDK.AVPLAY_FILE_ERROR, AVPlaySDK.getLastError());
		AVPlaySDK.stop(hPlayHandle);
		AVPlaySDK.closeFile(hPlayHandle);
	}

	@Test
	public void playsAgainAfterTheEngineRestarts() throws Exception {
		play(30, 8, 6);
		m_events.awaitPositions(3);
		AVPlaySDK.stop(m_handle);
		AVPlaySDK.closeFile(m_handle);
		// Cleared so tearDown does not stop or close it a second time.
		m_handle = null;
		// Stopping the shared engine by hand checks that the next play brings it back.
		EngineModel.instance().stop();

		m_events.positions.clear();
		play(30, 8, 6);
		m_events.awaitPositions(3);
	}

	/** The first three positions heard after a seek, made while paused. */
	private List<Integer> positionsAfterSeek(int nPlayTime) throws Exception {
		assertTrue(AVPlaySDK.pause(m_handle, true));
		// Gives positions already on their way time to arrive, so nHeard counts only those heard
		// before the seek.
		Thread.sleep(200);
		int nHeard = m_events.positions.size();
		assertTrue(AVPlaySDK.setPlayPos(m_handle, nPlayTime));
		assertTrue(AVPlaySDK.pause(m_handle, false));
		m_events.awaitPositions(nHeard + 3);
		return m_events.positions.subList(nHeard, nHeard + 3);
	}

	@Test
	public void seeksToTheKeyFrameAtOrBeforeTheTime() throws Exception {
		play(100, 64, 48);
		m_events.awaitPositions(5);

		assertEquals(Arrays.asList(PlayEvents.time(50), PlayEvents.time(51), PlayEvents.time(52)),
				positionsAfterSeek(PlayEvents.time(55)));
		assertEquals(Arrays.asList(PlayEvents.time(10), PlayEvents.time(11), PlayEvents.time(12)),
				positionsAfterSeek(PlayEvents.time(12)));
	}

	@Test
	public void pausesResumesAndChangesSpeed() throws Exception {
		play(250, 8, 6);
		m_events.awaitPositions(3);

		assertTrue(AVPlaySDK.pause(m_handle, true));
		Thread.sleep(100);
		assertEquals(0, m_events.positionsIn(300));
		assertTrue(AVPlaySDK.pause(m_handle, false));
		int nNormal = m_events.positionsIn(600);
		assertTrue(AVPlaySDK.setPlaySpeed(m_handle, 1));
		int nFast = m_events.positionsIn(600);
		assertTrue(AVPlaySDK.setPlaySpeed(m_handle, 0));
		assertTrue(AVPlaySDK.setPlaySpeed(m_handle, -1));
		int nSlow = m_events.positionsIn(600);
		// Speed +1 must give more than 1.5 times the normal count, and -1 less than two thirds of
		// it. Speed 0 is set between them so the slow step starts from normal.
		assertTrue(nNormal + " at 0, " + nFast + " at +1", 2 * nFast > 3 * nNormal);
		assertTrue(nNormal + " at 0, " + nSlow + " at -1", 3 * nSlow < 2 * nNormal);

		assertFalse(AVPlaySDK.setPlaySpeed(m_handle, 2));
		assertEquals(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, AVPlaySDK.getLastError());
	}

	@Test
	public void slowingOneFrameASecondGoesOnPlaying() throws Exception {
		StreamWriter writer = new StreamWriter();
		for (int i = 0; i < 5; i++) {
			// Five key frames one second apart at 1 fps, so at speed -1 the second position must
			// still arrive within the roughly ten-second limit of awaitPositions.
			writer.video('I', 1, 8, 6, 1000 + 1000 * i, (short)0xF800);
		}
		m_handle = AVPlaySDK.openFile(PlayEvents.file(writer.toByteArray()), false);
		assertTrue(AVPlaySDK.play(m_handle, m_view, m_events));
		m_events.awaitPositions(1);

		assertTrue(AVPlaySDK.setPlaySpeed(m_handle, -1));
		m_events.awaitPositions(2);
	}

	@Test
	public void drawingOffStillDecodes() throws Exception {
		play(100, 8, 6);
		m_events.awaitPositions(3);

		AVPlaySDK.enableRender(m_handle, false);
		// More than 3 positions in 300 ms while drawing is off shows that frames are still being
		// decoded.
		assertTrue(m_events.positionsIn(300) > 3);
		AVPlaySDK.enableRender(m_handle, true);
		assertTrue(m_events.positionsIn(300) > 3);
	}
}
