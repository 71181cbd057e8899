package app.heartbeat;

/**
 * Tells which heartbeats are due: this SDK's, the global one, both or none.
 */
public interface HeartBeatInfo {
    HeartBeatCode getHeartBeatCode(String heartBeatTag);

    enum HeartBeatCode {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }
}
