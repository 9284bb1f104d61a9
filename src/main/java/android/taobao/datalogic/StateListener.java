/*
 * Callback interface for list loading state: load finished, receiving started, data received,
 * errors coded ERROR_WRONGDATA or LOAD_TIMEOUT, and selection changes.
 */
package android.taobao.datalogic;

public interface StateListener {
	// 错误标记
	public static final int	ERROR_WRONGDATA	= -1;
	public static final int	LOAD_TIMEOUT	= -2;

	// 状态监听接口,该线程不要做过多消耗cpu和内存的方法操作，会影响UI线程的响应
	// 一般用于简单的UI更新，通常是显示和隐藏一个状态图标。如果做一些复杂的更新操作，可以通过发一个自定义的handler message

	public void loadFinish();

	public void startReceive();

	public void dataReceived();

	public void error(int type, String message);

	/**
	 * 该回调通知需要更新选择的
	 * @param oldSelectItem：原有的选择列
	 * @param nowSelectItem：现有的选择列，如果：-1的时候为删除阶段
	 */
	public void needUpdateSelection(int oldSelectItem, int nowSelectItem,int operateAction);
}
