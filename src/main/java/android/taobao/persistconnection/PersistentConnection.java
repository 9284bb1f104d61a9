/*
 * Keeps a long-lived HTTP request open to a push URL, reads its answer body in chunks and hands
 * each message to registered observers. startPersistentConn runs this loop on the calling thread
 * until disconnPersistence clears isPersistentConn or the server answers 502. While the loop runs,
 * a NetworkStateReceiver keeps networkAvailable and the Wi-Fi and mobile flags current. After an
 * exception the loop uses those flags to choose its wait: a fixed sleep on Wi-Fi, a doubling
 * back-off on mobile, or a wait-for-network loop when no network is available.
 */
package android.taobao.persistconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.taobao.apirequest.ApiConnector;
import android.taobao.apirequest.ApiProperty;
import android.taobao.util.TaoLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class PersistentConnection extends ApiConnector implements PersistentConnectionNotifier {

	/**
	 * Cleared by disconnPersistence. The loop checks it on each pass and after each chunk read, so
	 * clearing it ends startPersistentConn.
	 */
	public boolean isPersistentConn = true;
	/**
	 * Created on the first registration; while it is null, notifications go nowhere.
	 */
	private Vector observers;
	/**
	 * Codes passed to observers: OK carries a message body, ERROR marks a failing HTTP code,
	 * BADGATEWAY marks a 502 that ends the loop, and RETRYFAIL is sent while retryCount is above
	 * MAX_RETRY_TIME.
	 */
	public static final int PERSISTENT_ERROR = 0;
	public static final int PERSISTENT_OK = 1;
	public static final int PERSISTENT_RETRYFAIL = 2;
	public static final int PERSISTENT_BADGATEWAY = 3;
	
	public static final int MAX_RETRY_TIME = 10;
	public static final int DEFAULT_2G_CONNECT_TIMEOUT = 2000;
	/**
	 * Written by NetworkStateReceiver and by the exception path; while it is false, each pass only
	 * sleeps networkWaitTime and checks again.
	 */
	boolean networkAvailable = true;
	Context context;
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;
	/**
	 * Mobile back-off in milliseconds. It is doubled before each sleep, capped at maxRetryDelay,
	 * and set back to 2000 after a 200 or 203 answer. Starting from 2000, the sleeps are 4000,
	 * 8000, 16000, 32000, 64000, then 80000 each time after that.
	 */
	private long retryDelay = 2000;
	private long maxRetryDelay = 80000;
	private int wifiSleepTime = DEFAULT_2G_CONNECT_TIMEOUT;
	private int networkWaitTime = DEFAULT_2G_CONNECT_TIMEOUT;
	
	/**
	 * Counts failed attempts since the last delivered message; it is zeroed on start and on each
	 * delivery.
	 */
	private int retryCount = 0;
	
	public void confirmNetworkType(Context context) {
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// A device without a mobile radio, or without Wi-Fi, has no info of that type.
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifiState = wifi == null ? null : wifi.getState(); 
		NetworkInfo.State mobileState = mobile == null ? null : mobile.getState(); 
		  
		// Wi-Fi wins when both report CONNECTED, so the exception path uses the fixed Wi-Fi wait
		// instead of the mobile back-off.
		if(NetworkInfo.State.CONNECTED == wifiState) { 
			mobileConnected = false;
			wifiConnected = true;
		}else if(NetworkInfo.State.CONNECTED == mobileState) { 
			mobileConnected = true;
			wifiConnected = false;
		}else{
			// With neither connected but a network still available, the exception path sleeps
			// nothing and retries at once.
			mobileConnected = false;
			wifiConnected = false;
			TaoLog.Logd("push", "none network!");
		}
	}

	public boolean isNetworkAvailable(Context context) { 
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return null != info ? info.isAvailable() : false;
	}
	
	ConnectionStats stats = new ConnectionStats(this);

	public PersistentConnection(String url, ApiProperty property) {
		super(url, property);
	}

	/**
	 * Registered for connectivity changes at each start and unregistered once the loop ends.
	 */
	private BroadcastReceiver networkReceiver = new NetworkStateReceiver(this);

	public void notifyPersistConnDone(int returnCode, String info, Object response) {
		TaoLog.Logd("push", "notifyPersistConnDone:" + returnCode);
		if (observers == null) return;
		Object temp[];
		// The list is copied under its lock so observers can register or remove themselves during
		// callbacks, and an exception thrown by one observer does not stop the rest.
		synchronized (observers) {
			temp = new Object[observers.size()];
			observers.copyInto(temp);
		}
		for (int i = 0, n = temp.length; i < n; i++) {
			try {
				((PersistentConnectionObserver) temp[i]).onGetPersistentMsgDone(returnCode, info, response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
	}

	public void registerPersistConnObserver(PersistentConnectionObserver observer) {
		if (observer != null) {
			if (observers == null) {
				observers = new Vector();
			}
			// Duplicate and null registrations are ignored, so each observer gets each
			// notification once.
			if (!observers.contains(observer))
				observers.addElement(observer);
		}
	}

	public void removePersistConnObserver(PersistentConnectionObserver observer) {
		if (observers != null) {
			observers.removeElement(observer);
		}
	}

	public void disconnPersistence(){
		isPersistentConn = false;
		TaoLog.Logd("push", "persistent disconnPersistence:" + isPersistentConn );
	}

	/**
	 * Blocks the calling thread for the whole life of the connection, and needs a Context that can
	 * register receivers.
	 */
	public void startPersistentConn(String url, Context context) {
		TaoLog.Logd("push", "startPersistentConn :" + url );
		// Counters and retries start fresh on each run; the stored context is used by the receiver
		// for its availability check.
		stats.reset();
		stats.lastStartTime = System.currentTimeMillis();
		
		retryCount = 0;
		
		this.context = context;

		confirmNetworkType(context);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(networkReceiver, iFilter);

		isPersistentConn = true;
		HttpURLConnection conn = null;
		DataInputStream dis = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		GZIPInputStream inGzipStream = null;

		// Each pass opens one request and reads its body to the end; the loop is left only when
		// isPersistentConn is cleared or on a 502.
		while (isPersistentConn) {
			if(retryCount > MAX_RETRY_TIME){
				TaoLog.Logd("push", "persistent conn:retry failed");
				notifyPersistConnDone(PERSISTENT_RETRYFAIL, "fail", null);
			} 
			try {
				// With no network, no request is made: the pass sleeps, starts over, and leaves
				// retryCount unchanged.
				if (!networkAvailable) {
					TaoLog.Logd("push", "sleep wait for network!");
					Thread.sleep(networkWaitTime);
					continue;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {

				URL httpUrl;
				httpUrl = new URL(url);

				TaoLog.Logd("push", "persistent url:" + httpUrl);

				long start = System.currentTimeMillis();
				conn = (HttpURLConnection) httpUrl.openConnection();
				// Asks the server to keep the connection open so it can stream pushes over it.
				conn.setRequestProperty("Connection", "Keep-Alive");

				stats.connectCount++;
				conn.connect();
				int responseCode = conn.getResponseCode();
				TaoLog.Logd("push","persist response time:" + (System.currentTimeMillis() - start));

				TaoLog.Logd("push", "persistent HttpURLConnection.responseCode :" + responseCode);

				// Only 200 and 203 count as success. Any other code is an error, and a 502 also
				// ends the loop.
				boolean success = HttpURLConnection.HTTP_OK == responseCode
						|| HttpURLConnection.HTTP_NOT_AUTHORITATIVE == responseCode;

				if (success) {
					stats.successCount++;
					// A good answer resets the mobile back-off, so the next failure waits 4000 ms
					// again.
					retryDelay = 2000;
					int read = 0;
					byte[] b = new byte[2048];

					baos = new ByteArrayOutputStream();
					is = conn.getInputStream();

					// A body marked gzip is decompressed before reading; any other encoding is
					// read as is.
					if (conn.getContentEncoding() != null
							&& "gzip".compareTo(conn.getContentEncoding()) == 0) {
						inGzipStream = new GZIPInputStream(is);
						dis = new DataInputStream(inGzipStream);
					} else {
						dis = new DataInputStream(is);
					}

					// Each read appends up to 2048 bytes, and the buffer grows until a keep-alive
					// or the end of the answer delivers it.
					while ((read = dis.read(b, 0, 2048)) != -1) {
						// Stopping mid-body drops the buffered bytes without a notification,
						// because the check after the loop skips them too.
						if (!isPersistentConn) {
							break;
						}
						TaoLog.Logd("push", "read:" + read );
						baos.write(b, 0, read);
						byte[] res = baos.toByteArray();

						TaoLog.Logd("push", "persistent result:"
								+ new String(res));

						// A lone space is a keep-alive; it ends the message buffered before it, however
						// many reads that message took.
						if(1 == read && ' ' == b[0]){
							TaoLog.Logd("push", "receive a empty push");
							if (res.length > 1) {
								// The trailing space is cut off. If "hello" is buffered and a lone
								// space follows, res is 6 bytes and observers get the first 5. A
								// lone space with nothing before it gives a 1-byte res and no
								// notification.
								notifyPersistConnDone(PERSISTENT_OK, "success", Arrays.copyOf(res, res.length - 1));
							}
							baos.reset();
							retryCount = 0;
							
							continue;
						}
					}
					// The end of the answer ends the message buffered before it too.
					if (isPersistentConn && baos.size() > 0) {
						notifyPersistConnDone(PERSISTENT_OK, "success", baos.toByteArray());
						retryCount = 0;
					}
				} else {
					
					// A 502 is reported and ends the loop without retrying, which then unregisters
					// the receiver.
					if(HttpURLConnection.HTTP_BAD_GATEWAY == responseCode){
						TaoLog.Logd("push", "persistent PERSISTENT_BADGATEWAY");
						notifyPersistConnDone(PERSISTENT_BADGATEWAY, "fail", null);
						break;
					}
					
					TaoLog.Logd("push", "persistent HttpURLConnection.responseCode fail:" + responseCode);
					notifyPersistConnDone(PERSISTENT_ERROR, "fail", null);
					// Other failing codes retry at once, with no sleep.
					retryCount++;
				}

			} catch (Exception e) {
				e.printStackTrace();
				TaoLog.Logd("push", "persistentException:" + e.getMessage());
				// After an exception, the wait depends on the network. With none, later passes
				// sleep until the receiver sees a network again; on Wi-Fi the loop sleeps
				// wifiSleepTime, and on mobile it sleeps the doubling retryDelay.
				if(!isNetworkAvailable(context)){
					networkAvailable = false;
					TaoLog.Logd("push", "network error into sleep loop!");
				}else if(wifiConnected){
					try {
						TaoLog.Logd("push", "sleep :" + wifiSleepTime);
						Thread.sleep(wifiSleepTime);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					} 
				}else if(mobileConnected){
					retryDelay *= 2;
					if(retryDelay >= maxRetryDelay){
						retryDelay = maxRetryDelay;
					}
					try {
						TaoLog.Logd("push", "sleep :" + retryDelay);
						Thread.sleep(retryDelay);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
				retryCount++;
			} finally {
				// Streams are closed innermost first and the connection is dropped on each pass,
				// so every attempt opens a fresh request; errors while closing are ignored.
				try {
					if (dis != null) {
						dis.close();
					}
					if (inGzipStream != null) {
						inGzipStream.close();
					}
					if (is != null) {
						is.close();
					}
					if (baos != null) {
						baos.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
				}
			}
		}

		try {
			TaoLog.Logd("push", "persistent context.unregisterReceiver(networkStateReceiver)");
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; any failure here is only logged.
			context.unregisterReceiver(networkReceiver);
		}catch (Exception e){
			TaoLog.Logd("push", "persistentException 2:" + e.getMessage());
		}

		System.gc();
	}




}
