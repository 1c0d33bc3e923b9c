/*
 * Push-style consumer of /mq/<topic>. At construction it drains any messages already queued, then
 * subscribes to child changes so that later pushes reach the MessageListener in batches. It shares
 * its client, lock, root, topic and listener fields with ChildChangeListener, which drains on each
 * event and then calls register again. Draining and subscribing both happen under a
 * DistributedLock on /mqlock/<topic>, the same lock that TopicProducer and PullConsumer take.
 */
package app.zk.listen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;

import unnamed.DistributedLock;

public final class ListeningConsumer 
implements QueueClient {
	ZkClient zk;
	String topic;
	DistributedLock lock;
	String root = "mq";
	MessageListener listener;
	private List<String> pending;
	public ListeningConsumer(String topic, 
			String connectString,
			MessageListener listener ) throws Exception {
			pending = new ArrayList<>();
			this.topic = topic;
			this.listener= listener;
			this.zk = new ZkClient(connectString);
			zk.setZkSerializer(new BytesPushThroughSerializer());
			lock = new DistributedLock(root+"lock",topic,connectString);
			if (!zk.exists("/" + root)) {
				zk.create("/" + root, "".getBytes(),
						Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
			if (!zk.exists("/" + root
					+ "/"
					+ topic
					)) {
				zk.create("/" + root
								+ "/"
								+ topic
								, "".getBytes(),
						Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
			// init has to come before register. The subscription returns the current children, and
			// a non-empty result sends register back into init.
			init();
			register();
	}
	private  void init() throws Exception {
		lock.lock();
		try {
			List<String> existing = zk.getChildren("/" + root
					+ "/"
					+ topic
					);
			Collections.sort(existing);
			List<String> m = new ArrayList<>();
			for(String child:existing) {
				byte[] body= zk.readData("/" + root
						+ "/"
						+ topic
						+"/"
						+child
						);
				m.add(new String(body));
				zk.delete("/" + root
						+ "/"
						+ topic
						+"/"
						+child
						);
			}
			if(listener!=null) {
				// The listener is called even with an empty list, for example at startup on an
				// empty topic.
				listener.onMessages(m);
			}
		} finally {
			lock.unlock();
		}
	}
	final void register() throws Exception {
		lock.lock();
		List<String> missed = zk.subscribeChildChanges("/" + root
				+ "/"
				+ topic, new ChildChangeListener(this));
		lock.unlock();
		// Messages pushed since the last drain fired no watch, as nothing was subscribed.
		if (missed != null && missed.size() != 0) {
			init();
		}
	}
	public void close() throws InterruptedException {
		zk.close();
		lock.close();
	}
}
