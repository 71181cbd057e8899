package app.heartbeat;

/**
 * Marks a component that takes part in heartbeats.
 */
public interface HeartBeatConsumer {
}
