/*
 * Runs the library end to end against the ZooKeeper server named in args[0]: it pushes four
 * messages to topic demo and pulls twice, attaches a listener that prints each batch and pushes
 * two more, then has two lock instances on one name probe each other.
 */
import java.util.List;

import app.zk.listen.ListeningConsumer;
import app.zk.produce.TopicProducer;
import unnamed.DistributedLock;
import unnamed.PullConsumer;

/**
 * A caller of the library; its one argument is the ZooKeeper connect string.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		TopicProducer producer = new TopicProducer("demo", args[0]);
		producer.push("hello");
		producer.pushAll(List.of("one", "two", "three"));
		PullConsumer consumer = new PullConsumer("demo", args[0]);
		System.out.println("pulled: " + consumer.pull());
		System.out.println("pulled again: " + consumer.pull());

		new ListeningConsumer("demo", args[0], m -> System.out.println("listener got: " + m));
		producer.pushAll(List.of("four", "five"));
		// Gives the listener time to print its batches before the lock demo starts.
		Thread.sleep(1000);

		DistributedLock lock = new DistributedLock("demolock", "demo", args[0]);
		DistributedLock other = new DistributedLock("demolock", "demo", args[0]);
		lock.lock();
		System.out.println("tryLock while held: " + other.tryLock());
		lock.unlock();
		System.out.println("tryLock after unlock: " + other.tryLock());
	}
}
