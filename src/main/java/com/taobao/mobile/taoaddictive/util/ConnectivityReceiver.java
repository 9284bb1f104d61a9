package com.taobao.mobile.taoaddictive.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.taobao.mobile.taoaddictive.R;

public class ConnectivityReceiver extends BroadcastReceiver
{
    /**
     * Lazily created shared instance, so callback and mode settings persist across every
     * registration of this receiver.
     */
    private static ConnectivityReceiver instance;
    
    private ConnectivityReceiver() {}
    
    public static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }
        return instance;
    }

    private ConnectionDisconnectCallback callback;
    private boolean useCallback;
    
    /**
     * A null callback is ignored, leaving the previous callback and mode unchanged.
     */
    public void setConnectionDisconnectCallback(ConnectionDisconnectCallback c) {
        if (c != null) {
            this.callback = c;
            this.useCallback = true;
        }
    }
    
    /**
     * Switches to toast notification. The stored callback is kept but no longer called.
     */
    public void setNotifyWithoutCallback() {
        this.useCallback = false;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Other network types are not checked, so they do not count as connected.
		NetworkInfo apn = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Acts only when both mobile and wifi are down. A device without a mobile radio, or
		// without wifi, has no info of that type.
		if ((apn == null || !apn.isConnected()) && (wifi == null || !wifi.isConnected()))
		{
		    if (this.useCallback) {
		        if (this.callback != null) {
		            this.callback.onDisconnect();
		        }
		    } else {
		        Toast.makeText(context, R.string.message_disconnect_network, Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	public interface ConnectionDisconnectCallback {
	    abstract void onDisconnect();
	}
}
