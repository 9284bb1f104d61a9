/*
 * Callback receiving the same three values that notifyPersistConnDone is given.
 */
package android.taobao.persistconnection;

/**
 * Told of each push: returnCode is one of PersistentConnection's PERSISTENT_* codes, response the
 * message bytes when there is one.
 */
public interface PersistentConnectionObserver {
	void onGetPersistentMsgDone(int returnCode, String info, Object response);
}
