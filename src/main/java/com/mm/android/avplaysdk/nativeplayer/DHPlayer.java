/*
 * Java bindings for the native SimplePlayer library. Player, index-builder and engine handles come
 * back as longs and are passed to the other calls. The int constants name the arguments and
 * results that the callers use.
 */
package com.mm.android.avplaysdk.nativeplayer;

import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.render.IRenderListener;

public class DHPlayer {

	/**
	 * PARSE_MODE_* values go to createPlayer's nParseMode, INDEX_TYPE_* values to createIndexBuilder's
	 * nIndexType.
	 */
	public final static int PARSE_MODE_STREAM = 0;
	public final static int PARSE_MODE_FILE = 1;
	
	public final static int INDEX_TYPE_PLAYBACK = 0;
	public final static int INDEX_TYPE_PLAYFILE = 1;
	
	public final static int SEND_DATA_NO_ERROR = 0;
	public final static int SEND_DATA_NO_MORE_DATA = 1;
	public final static int SEND_DATA_LIST_FULL = 2;
	
	public final static int INIT_ERR_OK = 0;
	public final static int INIT_ERR_DECODER = -1;
	public final static int INIT_ERR_PLAYBACK = -2;
	
    static{
        // The library loads once, when the class is first initialized and before any native method
        // can run. If it cannot be found, initialization throws UnsatisfiedLinkError, and every
        // later use of the class fails too.
        System.loadLibrary("SimplePlayer");
    }
    
    public native static int startup(String strErrLogPath);
    public native static boolean cleanup();
    /**
     * The long that comes back is a player handle that the lPlayHandle parameters take. It is
     * freed with destroyPlayer.
     */
    public native static long createPlayer(int nParseMode, int nDelayTime, boolean bPureAudio);
    public native static boolean destroyPlayer(long lPlayHandle);
    
    public native static boolean play(long lPlayHandle, long lViewListener);
    
    public native static int inputData(long lPlayHandle, byte[] byData, int nOffset, int nLength);
    public native static boolean stop(long lPlayHandle);
    public native static boolean setRenderListener(long lPlayHandle, IRenderListener renderListener);
    
    public native static boolean renderOneFrame(long lPlayHandle, boolean bRawFrame);
    public native static void surfaceCreated(long lPlayHandle);
    public native static void surfaceChanged(long lPlayHandle, int nWidth, int nHeight);
    
    public native static boolean playSound(long lPlayHandle);
    public native static boolean stopSound(long lPlayHandle);
    public native static int decodeOneVideoFrame(long lPlayer, byte[] byFrame, int[] nInfo, boolean bDecode);
    
    public native static boolean getFileInfo(long lIndexHandle, String strFilePath, int[] nInfo);
    public native static int getFrameListSize(long lPlayHandle);
    public native static int resetPlayer(long lPlayHandle);
    
    /**
     * The long that comes back is an index handle, freed with destroyIndexBuilder. FileDataSource
     * passes an indexer's getIndexer value where lIndexHandle is asked for.
     */
    public native static long createIndexBuilder(int nIndexType, String strFilePath);
    public native static boolean destroyIndexBuilder(long lIndexHandle);
    
    public native static long createEngine(long lMinThreshold);
    public native static boolean destroyEngine(long lHandle);
    
    /**
     * False means the data was not taken; FileDataSource sends it again, while indexing after 10 ms
     * and while playing after notifyInputData.
     */
    public native static boolean inputStream(long lIndexHandle, byte[] byData ,int nOffset, int nLength);
    public native static int sendData(long lEngineHandle, long lIndexHandle, long lPlayHandle, long lMinThreshold);
    /**
     * PlayFileIndex registers itself here with its own index handle. Entries produced while data
     * is fed through inputStream then arrive at its onAddOneIndex, which appends them to its list.
     */
    public native static boolean setIndexListener(long lIndexHandle, IIndexListener listener);
    
    public native static boolean clearPlayList(long lHandle);
    public native static boolean clearIndexList(long lHandle);
}
