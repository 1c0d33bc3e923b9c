package app.zk.listen;

/**
 * The type shared by the queue's consumers.
 */
public interface QueueClient {
}
