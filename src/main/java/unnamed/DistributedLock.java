/*
 * Mutual exclusion across processes through ZooKeeper. Each lock call creates an ephemeral
 * sequential child under /<root>/<topic> and polls every 100 ms until that child is the lowest,
 * and unlock deletes it. lockNode keeps the created path, and the locked flag rejects a second
 * lock call on the same instance before unlock. tryLock only reports whether the directory has no
 * children at all. Ephemeral nodes disappear when the session ends.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

import app.zk.produce.TopicProducer;

public  class DistributedLock {
	public String root;
	public String topic;
	public ZooKeeper zk;
	public String lockNode;
	public boolean locked = false;
	private static void pushTestMessages() throws Exception {
		TopicProducer p = new TopicProducer("sss","127.0.0.1:2181" );
		p.push("hahha");
		p.push("hahah");
	} 
	public DistributedLock(){}
	public DistributedLock(String root,String topic, String connectString)
			throws IOException, KeeperException, InterruptedException {
		zk = new ZooKeeper(connectString, 5000, null);
		this.root = root;
		this.topic = topic;
		if (zk.exists("/" + root, null) == null) {
			zk.create("/" + root, "".getBytes(),
					Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT);
		}
		if (zk.exists("/" + root
				+ "/"
				+ topic
				, null) == null) {
			zk.create("/" + root
					+ "/"
					+ topic
					, ("this is the node for topic " + topic).getBytes(),
					Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT);
		}
	}

	public boolean tryLock() throws KeeperException, InterruptedException {
		List<String> s = zk.getChildren("/" + root
				+ "/"
				+ topic
				, null);

		if (s != null && s.size() != 0)
			return false;
		else
			return true;
	}

	public void lock() throws Exception {
		try {
			if(locked) {
				throw new Exception("the lock has been used without been unlocked");
			}
			String lk = zk.create("/" + root
							+ "/"
							+ topic
							+ "/"
							+ "sub",
					"lock".getBytes(), Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL_SEQUENTIAL);
			if (lk == null || lk.equals(""))
				lk = zk.create("/" + root
								+ "/"
								+ topic
								+ "/"
								+ "sub", "lock".getBytes(),
						Ids.OPEN_ACL_UNSAFE,
						CreateMode.EPHEMERAL_SEQUENTIAL);
			// wait until our sequential node is the lowest one
			while (!lk.endsWith(Collections.min(zk.getChildren("/" + root
					+ "/"
					+ topic
					, null)))) {
				// lk is a full path such as /mqlock/t/sub0000000007, while getChildren returns
				// bare names, so endsWith compares it against the lowest name. String order
				// matches sequence order because the counters are zero-padded.
				Thread.sleep(100);
			}
			lockNode = lk;
			locked= true;
		} catch (Throwable e) {
			throw e;
		}
	}

	public void unlock() throws InterruptedException, KeeperException {
		// Version -1 deletes the node whatever its current version.
		zk.delete(lockNode, -1);
		locked = false;
	}

	public void close() throws InterruptedException {
		zk.close();
	}
}
