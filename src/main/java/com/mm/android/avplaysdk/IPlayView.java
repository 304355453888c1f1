/*
 * Display contract: AVPlayer gives the view itself through setPlayer, calls start and stop, and
 * its timer calls render.
 */
package com.mm.android.avplaysdk;

public interface IPlayView {
	// 初始化视频显示控件
	public boolean init(IViewListener viewListener);

	// 销毁视频显示控件
	public void uninit();
	
	// 设置Player
	public void setPlayer(AVPlayer player);

	// 启动解码显示画面
	public boolean start();

	public void render();

	// 关闭解码显示画面
	public boolean stop();
	
	public boolean snapPicture(String strFileName, int nQuality);

	public void enableRender(boolean bRender);
}
