/*
 * Pairs register and remove calls with notifyPersistConnDone, whose three arguments match an
 * observer's onGetPersistentMsgDone.
 */
package android.taobao.persistconnection;

/**
 * Hands each push to the registered observers.
 */
public interface PersistentConnectionNotifier {
	void notifyPersistConnDone(int returnCode, String info, Object response);

	void registerPersistConnObserver(PersistentConnectionObserver observer);

	void removePersistConnObserver(PersistentConnectionObserver observer);
}
