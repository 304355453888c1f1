/*
 * Keeps players, index builders and engines in static maps, keyed by handles from one counter
 * shared by all three, so no two handles are ever equal. Incoming bytes go into a Buffer that
 * skips to the next "SPFR" and parses only whole frames. A file index reports each 'I' frame's
 * offset and time to its listener. A play-back index only holds bytes until sendData moves whole
 * frames into a player's list, stopping with SEND_DATA_LIST_FULL at 25. inputData instead parses
 * straight into the list, dropping the oldest frame and calling onLostFrame. A video frame whose
 * payload is not width × height × 2 bytes is reported through onVideoInfo(2, …) and never queued.
 * renderOneFrame and decodeOneVideoFrame take frames until a video one becomes the picture,
 * passing audio to the listener only while the sound is on. A pure-audio player drains its list on
 * a thread that play starts and stop interrupts and joins, sleeping for as long as each frame's
 * samples last.
 */
package com.mm.android.standin;

import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.indexer.IndexInfo;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library SimplePlayer behind DHPlayer, which can't be had here: a
 * Robolectric shadow that decodes no codec and draws nothing. It reads its own plain frame format
 * (big-endian): "SPFR", a type byte ('I', 'P' video, 'A' audio), a byte (video: frame rate; audio:
 * channels), two shorts (video: width, height; audio: bits per sample, samples per second), an int
 * time and an int payload length n, then n bytes (video: RGB565; audio: PCM). Bytes before "SPFR"
 * are skipped.
 */
@Implements(DHPlayer.class)
public class ShadowDHPlayer {
	private static final int HEADER_LEN = 18;
	private static final int MAX_LIST_SIZE = 25;
	private static final int MAX_BUFFERED = 64 * 1024;

	private static final AtomicLong s_nextHandle = new AtomicLong(1);
	private static final Map<Long, Player> s_players = new ConcurrentHashMap<>();
	private static final Map<Long, Index> s_indexes = new ConcurrentHashMap<>();
	private static final Map<Long, Boolean> s_engines = new ConcurrentHashMap<>();

	/** One parsed frame. */
	static class Frame {
		char type;
		int b5;
		int n6;
		int n8;
		int time;
		long pos;
		byte[] payload;

		boolean isVideo() {
			return type == 'I' || type == 'P';
		}

		boolean isPlayable() {
			return type == 'A' || (isVideo() && payload.length == n6 * n8 * 2);
		}
	}

	/** Bytes waiting to be parsed; pos of a frame is its offset from the first byte ever added. */
	static class Buffer {
		private byte[] m_data = new byte[0];
		private int m_len = 0;
		private long m_base = 0;

		synchronized void add(byte[] data, int nOffset, int nLength) {
			if (m_len + nLength > m_data.length) {
				m_data = Arrays.copyOf(m_data, Math.max(2 * m_data.length, m_len + nLength));
			}
			System.arraycopy(data, nOffset, m_data, m_len, nLength);
			m_len += nLength;
		}

		synchronized int size() {
			return m_len;
		}

		synchronized void clear() {
			m_base += m_len;
			m_len = 0;
		}

		/** The next whole frame, or null when none is buffered yet; it stays buffered unless taken. */
		synchronized Frame next(boolean bTake) {
			int nStart = 0;
			while (nStart + 4 <= m_len && !(m_data[nStart] == 'S' && m_data[nStart + 1] == 'P'
					&& m_data[nStart + 2] == 'F' && m_data[nStart + 3] == 'R')) {
				nStart++;
			}
			drop(Math.min(nStart, Math.max(0, m_len - 3)));
			if (m_len < HEADER_LEN) {
				return null;
			}
			int nPayload = readInt(14);
			if (nPayload < 0 || m_len < HEADER_LEN + nPayload) {
				return null;
			}
			Frame frame = new Frame();
			frame.type = (char)m_data[4];
			frame.b5 = m_data[5] & 0xFF;
			frame.n6 = ((m_data[6] & 0xFF) << 8) | (m_data[7] & 0xFF);
			frame.n8 = ((m_data[8] & 0xFF) << 8) | (m_data[9] & 0xFF);
			frame.time = readInt(10);
			frame.pos = m_base;
			frame.payload = Arrays.copyOfRange(m_data, HEADER_LEN, HEADER_LEN + nPayload);
			if (bTake) {
				drop(HEADER_LEN + nPayload);
			}
			return frame;
		}

		private int readInt(int nAt) {
			return ((m_data[nAt] & 0xFF) << 24) | ((m_data[nAt + 1] & 0xFF) << 16)
					| ((m_data[nAt + 2] & 0xFF) << 8) | (m_data[nAt + 3] & 0xFF);
		}

		private void drop(int nCount) {
			System.arraycopy(m_data, nCount, m_data, 0, m_len - nCount);
			m_len -= nCount;
			m_base += nCount;
		}
	}

	static class Player {
		final boolean pureAudio;
		final LinkedList<Frame> list = new LinkedList<>();
		final Buffer input = new Buffer();
		volatile IRenderListener listener;
		volatile boolean sound;
		volatile Frame picture;
		int[] audioFormat;
		Thread audioThread;

		Player(boolean bPureAudio) {
			pureAudio = bPureAudio;
		}
	}

	static class Index {
		final int type;
		final Buffer buffer = new Buffer();
		volatile IIndexListener listener;

		Index(int nType) {
			type = nType;
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int startup(String strErrLogPath) {
		return DHPlayer.INIT_ERR_OK;
	}

	@Implementation
	protected static boolean cleanup() {
		return true;
	}

	@Implementation
	protected static long createPlayer(int nParseMode, int nDelayTime, boolean bPureAudio) {
		long handle = s_nextHandle.getAndIncrement();
		s_players.put(handle, new Player(bPureAudio));
		return handle;
	}

	@Implementation
	protected static boolean destroyPlayer(long lPlayHandle) {
		stop(lPlayHandle);
		return s_players.remove(lPlayHandle) != null;
	}

	@Implementation
	protected static boolean setRenderListener(long lPlayHandle, IRenderListener renderListener) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return false;
		}
		player.listener = renderListener;
		return true;
	}

	/** Real-time mode: the frames go straight into the list, the oldest dropped past its size. */
	@Implementation
	protected static int inputData(long lPlayHandle, byte[] byData, int nOffset, int nLength) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return -1;
		}
		player.input.add(byData, nOffset, nLength);
		for (Frame frame = player.input.next(true); frame != null; frame = player.input.next(true)) {
			if (addToList(player, frame)) {
				tell(player, l -> l.onLostFrame());
			}
		}
		return 0;
	}

	@Implementation
	protected static long createIndexBuilder(int nIndexType, String strFilePath) {
		long handle = s_nextHandle.getAndIncrement();
		s_indexes.put(handle, new Index(nIndexType));
		return handle;
	}

	@Implementation
	protected static boolean destroyIndexBuilder(long lIndexHandle) {
		return s_indexes.remove(lIndexHandle) != null;
	}

	@Implementation
	protected static boolean setIndexListener(long lIndexHandle, IIndexListener listener) {
		Index index = s_indexes.get(lIndexHandle);
		if (index == null) {
			return false;
		}
		index.listener = listener;
		return true;
	}

	/**
	 * A file index reports each key frame with its offset in the file; a play-back index keeps the
	 * bytes for sendData and takes none while 64 KB or more wait.
	 */
	@Implementation
	protected static boolean inputStream(long lIndexHandle, byte[] byData, int nOffset, int nLength) {
		Index index = s_indexes.get(lIndexHandle);
		if (index == null) {
			return false;
		}
		if (index.type == DHPlayer.INDEX_TYPE_PLAYBACK) {
			if (index.buffer.size() >= MAX_BUFFERED) {
				return false;
			}
			index.buffer.add(byData, nOffset, nLength);
			return true;
		}
		index.buffer.add(byData, nOffset, nLength);
		for (Frame frame = index.buffer.next(true); frame != null; frame = index.buffer.next(true)) {
			if (frame.type == 'I' && index.listener != null) {
				IndexInfo indexInfo = new IndexInfo();
				indexInfo.nFilePos = frame.pos;
				indexInfo.nDateTime = frame.time;
				index.listener.onAddOneIndex(indexInfo);
			}
		}
		return true;
	}

	@Implementation
	protected static long createEngine(long lMinThreshold) {
		long handle = s_nextHandle.getAndIncrement();
		s_engines.put(handle, Boolean.TRUE);
		return handle;
	}

	@Implementation
	protected static boolean destroyEngine(long lHandle) {
		return s_engines.remove(lHandle) != null;
	}

	/** Moves whole frames from the index's buffer into the player's list while it has room. */
	@Implementation
	protected static int sendData(long lEngine, long lIndex, long lPlayer, long lThreshold) {
		Index index = s_indexes.get(lIndex);
		Player player = s_players.get(lPlayer);
		if (index == null || player == null || !s_engines.containsKey(lEngine)) {
			return DHPlayer.SEND_DATA_NO_ERROR;
		}
		while (index.buffer.next(false) != null) {
			if (listSize(player) >= MAX_LIST_SIZE) {
				return DHPlayer.SEND_DATA_LIST_FULL;
			}
			addToList(player, index.buffer.next(true));
		}
		return DHPlayer.SEND_DATA_NO_MORE_DATA;
	}

	@Implementation
	protected static boolean clearPlayList(long lHandle) {
		Player player = s_players.get(lHandle);
		if (player == null) {
			return false;
		}
		synchronized (player) {
			player.list.clear();
		}
		return true;
	}

	@Implementation
	protected static boolean clearIndexList(long lHandle) {
		Index index = s_indexes.get(lHandle);
		if (index == null) {
			return false;
		}
		index.buffer.clear();
		return true;
	}

	/** A pure-audio player plays its audio frames in turn on a thread of its own. */
	@Implementation
	protected static boolean play(long lPlayHandle, long lViewListener) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return false;
		}
		if (player.pureAudio && player.audioThread == null) {
			player.audioThread = new Thread(() -> playAudio(player));
			player.audioThread.start();
		}
		return true;
	}

	@Implementation
	protected static boolean stop(long lPlayHandle) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return false;
		}
		Thread audioThread = player.audioThread;
		player.audioThread = null;
		if (audioThread != null) {
			audioThread.interrupt();
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	@Implementation
	protected static boolean playSound(long lPlayHandle) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return false;
		}
		synchronized (player) {
			player.audioFormat = null;
			player.sound = true;
		}
		return true;
	}

	@Implementation
	protected static boolean stopSound(long lPlayHandle) {
		Player player = s_players.get(lPlayHandle);
		if (player == null) {
			return false;
		}
		player.sound = false;
		return true;
	}

	@Implementation
	protected static void surfaceCreated(long lPlayHandle) {
	}

	@Implementation
	protected static void surfaceChanged(long lPlayHandle, int nWidth, int nHeight) {
	}

	@Implementation
	protected static boolean renderOneFrame(long lPlayHandle, boolean bRawFrame) {
		Player player = s_players.get(lPlayHandle);
		return player != null && step(player);
	}

	@Implementation
	protected static int decodeOneVideoFrame(long lPlayer, byte[] byFrame, int[] nInfo, boolean bDecode) {
		Player player = s_players.get(lPlayer);
		if (player == null) {
			return -1;
		}
		if (bDecode) {
			step(player);
		}
		Frame picture = player.picture;
		if (picture == null) {
			return -1;
		}
		if (nInfo != null) {
			nInfo[0] = picture.n6;
			nInfo[1] = picture.n8;
		}
		if (byFrame != null && byFrame.length >= picture.payload.length) {
			System.arraycopy(picture.payload, 0, byFrame, 0, picture.payload.length);
		}
		return picture.payload.length;
	}

	/**
	 * Takes frames until a video frame, which becomes the picture on show. Returns true when one
	 * was shown.
	 */
	private static boolean step(Player player) {
		while (true) {
			Frame frame;
			int nLeft;
			synchronized (player) {
				frame = player.list.poll();
				nLeft = player.list.size();
			}
			if (frame == null) {
				tell(player, l -> l.onListInfo(0));
				return false;
			}
			if (!frame.isVideo()) {
				playAudioFrame(player, frame);
				continue;
			}
			player.picture = frame;
			tell(player, l -> {
				l.onVideoInfo(0, frame.b5, frame.n6, frame.n8, frame.time);
				l.onPlayPosition(frame.time);
				l.onListInfo(nLeft);
			});
			return true;
		}
	}

	/** The pure-audio thread: each audio frame lasts as long as its samples; video is dropped. */
	private static void playAudio(Player player) {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Frame frame;
				synchronized (player) {
					frame = player.list.poll();
				}
				if (frame == null) {
					tell(player, l -> l.onListInfo(0));
					Thread.sleep(10);
				} else if (!frame.isVideo()) {
					playAudioFrame(player, frame);
					tell(player, l -> l.onPlayPosition(frame.time));
					int nBytesPerSecond = Math.max(1, frame.b5 * frame.n6 / 8 * frame.n8);
					Thread.sleep(frame.payload.length * 1000L / nBytesPerSecond);
				}
			}
		} catch (InterruptedException e) {
			// stop() ends the thread
		}
	}

	/** With the sound on, a new format is reported before the samples. */
	private static void playAudioFrame(Player player, Frame frame) {
		int[] format = {frame.b5, frame.n6, frame.n8};
		boolean bNewFormat;
		synchronized (player) {
			if (!player.sound) {
				return;
			}
			bNewFormat = !Arrays.equals(format, player.audioFormat);
			player.audioFormat = format;
		}
		tell(player, l -> {
			if (bNewFormat) {
				l.onAudioInfo(frame.b5, frame.n6, frame.n8);
			}
			l.onAudioData(frame.payload, 0, frame.payload.length);
		});
	}

	/** Adds a playable frame, reports any other; true when the oldest frame had to be dropped. */
	private static boolean addToList(Player player, Frame frame) {
		if (!frame.isPlayable()) {
			tell(player, l -> l.onVideoInfo(2, 0, 0, 0, 0));
			return false;
		}
		synchronized (player) {
			player.list.add(frame);
			if (player.list.size() <= MAX_LIST_SIZE) {
				return false;
			}
			player.list.poll();
			return true;
		}
	}

	private static int listSize(Player player) {
		synchronized (player) {
			return player.list.size();
		}
	}

	private interface Call {
		void on(IRenderListener listener);
	}

	private static void tell(Player player, Call call) {
		IRenderListener listener = player.listener;
		if (listener != null) {
			call.on(listener);
		}
	}
}
