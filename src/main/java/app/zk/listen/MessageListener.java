package app.zk.listen;

import java.util.List;

/**
 * Receives each drained batch of message bodies from a ListeningConsumer.
 */
public interface MessageListener {
	void onMessages(List<String> messages);
}
