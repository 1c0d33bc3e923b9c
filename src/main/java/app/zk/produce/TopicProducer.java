/*
 * Writes messages to a topic as persistent sequential children named sub<seq> under /mq/<topic>,
 * creating the root and topic nodes if they are absent. Each push or pushAll holds the topic's
 * lock on /mqlock/<topic>, so writes never interleave with a consumer draining the same topic.
 */
package app.zk.produce;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

import unnamed.DistributedLock;

public class TopicProducer {
	DistributedLock lock;
	String topic;
	String root = "mq";
	ZooKeeper zk;

	public TopicProducer(String topic, String connectString)
			throws IOException, KeeperException, InterruptedException {
		this.topic = topic;
		this.zk = new ZooKeeper(connectString, 5000, null);
		if (this.zk.exists("/" + root, null) == null) {
			this.zk.create("/" + root, "".getBytes(),
					Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT);
		}
		if (this.zk.exists("/" + root
				+ "/"
				+ topic
				, null) == null) {
			this.zk.create("/" + root
							+ "/"
							+ topic
							, "".getBytes(),
					Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT);
		}
		lock = new DistributedLock(root+"lock",topic,connectString);
	}

	public void push(String data) throws Exception {
		while (!lock.tryLock())
			;
		lock.lock();
		try {
			// ZooKeeper appends a ten-digit zero-padded counter to "sub", as in sub0000000003, so
			// names sort in creation order; consumers depend on this when they sort children.
			zk.create("/" + root
							+ "/"
							+ topic
							+ "/"
							+ "sub",
					data.getBytes(), Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT_SEQUENTIAL);
		} finally {
			lock.unlock();
		}
	}

	public void pushAll(List<String> data) throws Exception {
		while (!lock.tryLock())
			;
		lock.lock();
		try {
			// The whole batch is written during one hold of the lock, so a consumer sees either
			// none of it or all of it.
			for (int i = 0; i < data.size(); i++) {
				zk.create("/" + root
						+ "/"
						+ topic
						+ "/"
						+ "sub", data.get(i).getBytes(), Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT_SEQUENTIAL);
			}
		} finally {
			lock.unlock();
		}
	}

	public void close() throws InterruptedException {
		zk.close();
		lock.close();
	}
}
