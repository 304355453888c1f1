/*
 * Plays a local file by pairing this player with a file data source in a PlayGroup that is
 * registered with the shared EngineModel. play registers the group and starts the source and the
 * engine. stop reverses this and destroys the source, and seeking clears the native frame and
 * index queues before moving the source.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.FileDataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVFilePlayer extends AVPlayer {	
	private FileDataSource m_fileDataSource = null;	
	private PlayGroup m_playGroup = null;

	public AVFilePlayer(String strFileName) {
		m_fileDataSource = new FileDataSource(strFileName);
		m_playGroup = new PlayGroup();
	}
	
	@Override
	public void onListInfo(int nListSize) {
		/// 当元素不超过3个时，发送通知让上层继续送数据
		if(nListSize <= 3) {
			EngineModel.instance().notifySendData(this);
		}
	}
	
	@Override
	public boolean play(IPlayView playView, IPlayListener playListener) {
		m_playGroup.setPlayer(this);
		m_playGroup.setDataSource(m_fileDataSource);
		// The group is registered and the source started before the engine starts, so the engine
		// finds a running source when it begins.
		EngineModel.instance().addPlayGroup(m_playGroup);
		
		m_fileDataSource.start();
		
		EngineModel.instance().start(ENGINE_MIN_THRESHOLD);
		
		return super.play(playView, playListener);
	}
	
	@Override
	public boolean stop() {
		// The source is stopped before its group is unregistered and destroyed, so the engine does
		// not drive a source that is being torn down.
		m_fileDataSource.stop();	
		EngineModel.instance().removePlayGroup(m_playGroup);
		m_fileDataSource.destroy();
		
		return super.stop();
	}
	
	@Override
	public void onPlayPosition(int nCurTime) {
		// Reports the current time together with the file's start and end times taken from the
		// data source.
		m_playListener.onPlayPosition(this, m_fileDataSource.getStartTime(), m_fileDataSource.getEndTime(), nCurTime);
	}

	@Override
	public boolean setPlayPos(int nPlayTime) {
		// Queued frames and index entries are cleared before the source is moved, so playback does
		// not resume with data from the old position.
		DHPlayer.clearPlayList(m_nativePlayer);
		/// 清除索引和帧缓存
		DHPlayer.clearIndexList(m_fileDataSource.getIndexer().getIndexer());
		m_fileDataSource.setPlayPos(nPlayTime);
		
		return super.setPlayPos(nPlayTime);
	}
}
