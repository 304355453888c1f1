/*
 * The callbacks may come from threads other than the test's, hence the copy-on-write list, the
 * atomic counters and the volatile sizes. The tests only poll these fields, waiting by sleeping in
 * 10 ms steps.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.standin.StreamWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/**
 * What a caller's IPlayListener hears, and the streams, files and views that the tests play.
 */
class PlayEvents implements IPlayListener {
	/**
	 * Positions in arrival order. Tests take sublists from an index counted earlier, so the list
	 * is cleared only between plays.
	 */
	final List<Integer> positions = new CopyOnWriteArrayList<>();
	final AtomicInteger lostFrames = new AtomicInteger();
	final AtomicInteger notSupported = new AtomicInteger();
	volatile int nWidth, nHeight, nStartTime, nEndTime;

	public int onNotSupportStream(IPlayHandle playHandle) {
		notSupported.incrementAndGet();
		return 0;
	}

	public int onLostFrame(IPlayHandle playHandle) {
		lostFrames.incrementAndGet();
		return 0;
	}

	public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight) {
		this.nWidth = nWidth;
		this.nHeight = nHeight;
		return 0;
	}

	/** The start and end times are kept as the first position tells them. */
	public int onPlayPosition(IPlayHandle playHandle, int nStartTime, int nEndTime, int nCurTime) {
		if (positions.isEmpty()) {
			this.nStartTime = nStartTime;
			this.nEndTime = nEndTime;
		}
		positions.add(nCurTime);
		return 0;
	}

	void awaitPositions(int nCount) throws InterruptedException {
		// At most 1000 waits of 10 ms, about ten seconds, before the assert fails and prints what
		// was heard.
		for (int i = 0; i < 1000 && positions.size() < nCount; i++) {
			Thread.sleep(10);
		}
		assertTrue("positions heard: " + positions, positions.size() >= nCount);
	}

	int positionsIn(long nMillis) throws InterruptedException {
		int nBefore = positions.size();
		Thread.sleep(nMillis);
		// The count of positions heard during the window, not the total.
		return positions.size() - nBefore;
	}

	/** Time of frame i: 1000 + 40 * i. */
	static int time(int i) {
		// 40 ms apart matches the 25 fps that video writes; frame 0 is at 1000.
		return 1000 + 40 * i;
	}

	/** nFrames of 25 fps video, a key frame every 10, a red picture. */
	static StreamWriter video(StreamWriter writer, int nFrames, int nWidth, int nHeight) {
		for (int i = 0; i < nFrames; i++) {
			// Every tenth frame, starting with frame 0, is a key frame.
			writer.video(i % 10 == 0 ? 'I' : 'P', 25, nWidth, nHeight, time(i), (short)0xF800);
		}
		return writer;
	}

	static String file(byte[] stream) throws IOException {
		File file = File.createTempFile("stream", ".sp");
		// Removed when the test JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), stream);
		return file.getPath();
	}

	static BasicGLSurfaceView view() {
		BasicGLSurfaceView playView = new BasicGLSurfaceView(RuntimeEnvironment.getApplication());
		playView.init(new IViewListener() {});
		return playView;
	}
}
