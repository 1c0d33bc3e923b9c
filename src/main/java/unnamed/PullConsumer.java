/*
 * On-demand consumer. Each pull takes the topic's distributed lock, reads every message queued
 * under /mq/<topic> and deletes it. The lock on /mqlock/<topic> is shared with TopicProducer and
 * ListeningConsumer, so a pull runs exclusively of pushes and other drains.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

import app.zk.listen.QueueClient;

public class PullConsumer implements QueueClient {
	public ZooKeeper zk;
	public String topic;
	public DistributedLock lock;
	public String root;

	public PullConsumer() {}

	private static void clearState() {
		
	}
	public PullConsumer(String topic,
			String connectString) throws IOException, KeeperException, InterruptedException {
			root = "mq";
			this.topic = topic;
			zk = new ZooKeeper(connectString, 5000, null);
			lock = new DistributedLock(root+"lock",topic,connectString);
			if (zk.exists("/" + root, null) == null) {
				zk.create("/" + root, "".getBytes(),
						Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
			if (zk.exists("/" + root
					+ "/"
					+ topic, null) == null) {
				zk.create("/" + root
						+ "/"
						+ topic
						, "".getBytes(),
						Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
	}

	public List<String> pull() throws Exception {
		while (!lock.tryLock())
			;
		lock.lock();
		try {
			List<String> data = new ArrayList<>();
			// The children are sorted, so messages come back in sequence (push) order. An
			// empty topic yields an empty list.
			List<String> children = zk.getChildren("/" + root
					+ "/"
					+ topic
					, null);
			Collections.sort(children);
			for (String child : children) {
				
				// Bodies are decoded with the platform default charset, matching the getBytes()
				// call in TopicProducer.
				data.add(new String(zk.getData("/" + root
						+ "/"
						+ topic
						+ "/"
						+ child
						, null, null)));
				// Each node is deleted right after it is read, while the lock is held, so no other
				// locking consumer can read it again; version -1 skips the version check.
				zk.delete("/" + root
						+ "/"
						+ topic
						+ "/"
						+ child
						, -1);
			}
			return data;
		} finally {
			lock.unlock();
		}
	}

	public void close() throws InterruptedException {
		zk.close();
		lock.close();
	}

}
