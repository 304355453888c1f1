/*
 * A process-wide singleton feeds stream data to native players from one worker thread. Callers
 * register PlayGroup pairs, and notifySendData queues at most one pending request per player. The
 * worker takes each request, finds the player's group and calls native sendData with its data
 * source's indexer. It then asks the source for input when data runs out, or drops the player's
 * queued requests when the list is full. stop posts an exit message, joins the thread, destroys
 * the engine and clears the groups.
 */
package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EngineModel {
	enum MSG_TYPE {
		MSG_TYPE_SEND_DATA,
		MSG_TYPE_EXIT
	}
	
	// 发送数据最小门限值
	public static int SEND_DATA_MIN_THRESHOLD = 500;
	
	class EngineMessage {
		AVPlayer playerFrom = null;
		MSG_TYPE eMsgType = MSG_TYPE.MSG_TYPE_EXIT;
	}
	
	private static byte[] m_engineLock = new byte[0];
	/**
	 * Volatile so the double-checked creation in instance publishes a fully built object.
	 */
	private static volatile EngineModel m_engineModel = null;
	
	private long m_nativeEngine = 0;
	/**
	 * Set by stop and read by the worker before each take; the exit message is what wakes a worker
	 * blocked in take.
	 */
	private boolean m_bStop = false;
	private Thread m_engineThread = null;
	private BlockingQueue<EngineMessage> m_msgBlockQueue = null;

	private LinkedList<PlayGroup> m_listPlayGroup = null;

	/**
	 * Guarded by m_initLock; it is set only once the engine and thread exist and is cleared by
	 * stop after the thread has ended.
	 */
	private boolean m_bInitilize = false;
	private byte[] m_initLock = new byte[0];

	private EngineModel() {
		m_msgBlockQueue = new LinkedBlockingQueue<EngineMessage>();
		m_listPlayGroup = new LinkedList<PlayGroup>();
	}
	
	public static EngineModel instance() {
		if (m_engineModel == null) {
			synchronized(m_engineLock)
			{
				if (m_engineModel == null) {
					m_engineModel = new EngineModel();
				}
			}
				
		}
		
		return m_engineModel;
	}
	
	/**
	 * Repeated calls return true without creating a second native engine or thread, also when
	 * made at once; after stop it starts again.
	 */
	public synchronized boolean start(long nMinThreshold) {
		synchronized (m_initLock) {
			if (m_bInitilize) {
				return true;
			}
		}
		// 根据最小门限值创建引擎
		m_nativeEngine = DHPlayer.createEngine(nMinThreshold);
		if (0L == m_nativeEngine) {
			return false;
		}
		
		m_bStop = false;
		m_engineThread = new Thread(new EngineThread());
		m_engineThread.start();

		synchronized (m_initLock) {
			m_bInitilize = true;
		}

		return true;
	}
	
	public boolean stop() {
		if (m_bStop || null == m_engineThread) {
			return false;
		}
		
		m_bStop = true;
		
		// 发送通知消息
		notifyStop();
		try {
			// Waiting for the worker first means no sendData is still running when the native
			// engine is destroyed.
			m_engineThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (m_initLock) {
			m_bInitilize = false;
		}
		
		boolean bRetValue = DHPlayer.destroyEngine(m_nativeEngine);
		// On failure, the handle and group list are kept even though the worker has already ended.
		if (!bRetValue) {
			return false;
		}
		
		m_nativeEngine = 0;
		removeAllPlayGroup();
		
		return true;
	}
	
	public void addPlayGroup(PlayGroup playGroup) {
		synchronized (m_listPlayGroup) {
			m_listPlayGroup.add(playGroup);
		}
	}
	
	public void removePlayGroup(PlayGroup playGroup) {
		synchronized (m_listPlayGroup) {
			m_listPlayGroup.remove(playGroup);
		}
	}

	private void removeAllPlayGroup() {
		synchronized (m_listPlayGroup) {
			m_listPlayGroup.clear();
		}
	}

	public void notifySendData(AVPlayer player) {
		// 为了防止同一个通道的消息连续到达,获取锁
		synchronized(m_msgBlockQueue) {
			// 判断消息中是否已经包含了该player
			boolean bAlreadyExist = false;
			Iterator<EngineMessage> iter = m_msgBlockQueue.iterator();
			while (iter.hasNext()) {
				EngineMessage engineMsg = iter.next();
				if (engineMsg.playerFrom == player) {
					bAlreadyExist = true;
					break;
				}
			}
			
			// Matching is by identity, so three calls for one player before the worker takes any
			// leave a single queued message.
			if (!bAlreadyExist) {
				EngineMessage engineMsg = new EngineMessage();
				engineMsg.playerFrom = player;
				engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_SEND_DATA;
				m_msgBlockQueue.add(engineMsg);
			}
		}
	}
	
	private void notifyStop() {
		synchronized(m_msgBlockQueue) {
			EngineMessage engineMsg = new EngineMessage();
			engineMsg.playerFrom = null;
			engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_EXIT;
			m_msgBlockQueue.add(engineMsg);
		}
	}
	
	class EngineThread implements Runnable {
		public void run() {
			while (!m_bStop) {
				EngineMessage engineMsg = null;
				try {
					engineMsg = m_msgBlockQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The exit message ends the loop even if the write to m_bStop is not yet seen.
				if (engineMsg.eMsgType == MSG_TYPE.MSG_TYPE_EXIT) {
					break;
				}
				
				// 从队列中取出了player,取得player对应的datasource
				PlayGroup playGroup = getPlayGroup(engineMsg.playerFrom);
				// A player whose group was removed after its request was queued is skipped.
				if (playGroup == null) {
					continue;
				}
				
				// 调用本地代码喂数据
				int nRetValue = DHPlayer.sendData(m_nativeEngine, 
					playGroup.getDataSource().getIndexer().getIndexer(), 
					playGroup.getPlayer().getNativePlayer(), 
					SEND_DATA_MIN_THRESHOLD);
				if (DHPlayer.SEND_DATA_NO_MORE_DATA == nRetValue) {
					// 向datasource发送需要数据的消息
					playGroup.getDataSource().notifyInputData();
				}
				// After this the full player is served again only once a new notifySendData call
				// queues a request.
				if (DHPlayer.SEND_DATA_LIST_FULL == nRetValue) {
					// 将player已有的消息清除
					removeEngineMsg(playGroup.getPlayer());
				}
			}
		}
		
		/**
		 * Identity match under the list lock; it returns the first registered group or null.
		 */
		private PlayGroup getPlayGroup(AVPlayer player) {
			synchronized (m_listPlayGroup) {
				Iterator<PlayGroup> iter = m_listPlayGroup.iterator();
				while (iter.hasNext()) {
					PlayGroup playGroup = iter.next();
					if (playGroup.getPlayer() == player) {
						return playGroup;
					}
				}
			}
			return null;
		}
		
		private void removeEngineMsg(AVPlayer player) {
			synchronized (m_msgBlockQueue) {
				Iterator<EngineMessage> iter = m_msgBlockQueue.iterator();
				while (iter.hasNext()) {
					EngineMessage engineMsg = iter.next();
					if (engineMsg.playerFrom == player) {
						// LinkedBlockingQueue iterators are weakly consistent, so removing through
						// the queue inside the loop does not throw
						// ConcurrentModificationException.
						m_msgBlockQueue.remove(engineMsg);
					}
				}
			}
		}
	}
}
