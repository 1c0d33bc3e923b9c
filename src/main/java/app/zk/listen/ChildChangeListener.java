/*
 * Drains a topic each time its child list changes. Under the topic's distributed lock it drops its
 * own subscription, rereads the children, then reads and deletes each message node in sequence
 * order and passes the bodies to the owner's listener. Once the lock is released, the owner
 * subscribes a fresh watcher.
 */
package app.zk.listen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;

final class ChildChangeListener implements IZkChildListener {
	private ListeningConsumer owner;
	ChildChangeListener(ListeningConsumer owner){
		this.owner = owner;
	}
	public final void handleChildChange(String parentPath,
			List<String> children) throws Exception {
		owner.lock.lock();
		try {
			owner.zk.unsubscribeChildChanges("/" + owner.root
					+ "/"
					+ owner.topic,this);
			// Read again under the lock: another consumer may have drained the list this event carries.
			children = owner.zk.getChildren("/" + owner.root
					+ "/"
					+ owner.topic);
			List<String> m = new ArrayList<>();
			Collections.sort(children);
			for(String child:children) {
				byte[] body= owner.zk.readData("/" + owner.root
						+ "/"
						+ owner.topic
						+"/"
						+child
						);
				m.add(new String(body));
				owner.zk.delete("/" + owner.root
						+ "/"
						+ owner.topic
						+"/"
						+child
						);
			}
			if(owner.listener!=null) {
				owner.listener.onMessages(m);
			}
		} finally {
			owner.lock.unlock();
			// register runs only after unlock because it takes the same lock itself, and
			// DistributedLock.lock throws while its locked flag is still true.
			owner.register();
		}
	}
}
