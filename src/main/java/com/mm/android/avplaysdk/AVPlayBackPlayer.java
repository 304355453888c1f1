/*
 * Plays a network playback stream. Bytes pushed through inputData go directly into the native
 * indexer of a NetDataSource, which is built with the caller's input listener. As with file
 * playback, a PlayGroup linking this player and the source is registered with the shared
 * EngineModel on play and removed on stop.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.NetDataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVPlayBackPlayer extends AVPlayer {

	private NetDataSource m_netDataSource = null;
	private PlayGroup m_playGroup = null;
		
	public AVPlayBackPlayer(AVPlaySDK.AV_FILE_HEADER fileHead, IInputDataListener inputDataListener) {
		m_netDataSource = new NetDataSource(inputDataListener);
		m_playGroup = new PlayGroup();
	}
	
	@Override
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
		// Stream bytes are passed unchanged to the native indexer behind the network data source.
		return DHPlayer.inputStream(m_netDataSource.getIndexer().getIndexer(), streamData, nOffset, nDataLen);		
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
		m_playGroup.setDataSource(m_netDataSource);
		// The group is registered before the engine starts, so the engine sees this player's
		// source.
		EngineModel.instance().addPlayGroup(m_playGroup);
		
		EngineModel.instance().start(ENGINE_MIN_THRESHOLD);
	
		return super.play(playView, playListener);
	}

	@Override
	public boolean stop() {
		EngineModel.instance().removePlayGroup(m_playGroup);
		// The group is unregistered before the source is destroyed.
		m_netDataSource.destroy();
		
		return super.stop();
	}
	
	@Override
	public boolean setPlayPos(int nPlayTime) {
		// Only the native play and index lists are cleared here; the data source itself is not
		// repositioned before the base class seeks.
		DHPlayer.clearPlayList(m_nativePlayer);
		/// 清除索引和帧缓存
		DHPlayer.clearIndexList(m_netDataSource.getIndexer().getIndexer());
	
		return super.setPlayPos(nPlayTime);
	}
}
