/*
 * Connectivity broadcast receiver that refreshes a PersistentConnection's availability flag and
 * its Wi-Fi or mobile state on each network change, so the retry loop can leave its
 * wait-for-network sleep.
 */
package android.taobao.persistconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.util.TaoLog;

class NetworkStateReceiver extends BroadcastReceiver {
    final PersistentConnection connection;

    NetworkStateReceiver(PersistentConnection connection) {
        this.connection = connection;
    }

    public void onReceive(Context context, Intent intent) {
        TaoLog.Logd("push", "onReceive");
        connection.networkAvailable = connection.isNetworkAvailable(connection.context);
        connection.confirmNetworkType(context);
    }
}
