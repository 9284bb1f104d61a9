/*
 * Holds per-run counters for a PersistentConnection: connection attempts, successful answers and
 * the start time, all cleared together by reset.
 */
package android.taobao.persistconnection;

class ConnectionStats {
    long lastStartTime;
    final PersistentConnection owner;
    int connectCount;
    int successCount;

    ConnectionStats(PersistentConnection connection) {
        owner = connection;
    }

    void reset() {
        this.connectCount = 0;
        this.successCount = 0;
        this.lastStartTime = 0L;
    }
}
