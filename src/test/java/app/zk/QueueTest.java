/*
 * Checks producers, pull and listening consumers, and the lock against one in-process ZooKeeper
 * server shared by every test, started before the first and closed after the last. Each test works
 * on its own topic, so queued messages from one test cannot show up in another's assertions, and
 * results are checked through the lists and exceptions the library returns.
 */
package app.zk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import app.zk.listen.ListeningConsumer;
import app.zk.listen.MessageListener;
import app.zk.produce.TopicProducer;
import unnamed.DistributedLock;
import unnamed.PullConsumer;

// A stalled lock makes the next push or pull spin; the timeout turns that into a failure.
@Timeout(60)
class QueueTest {
	static TestingServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestingServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void pullReturnsPushedMessagesInOrderAndDeletesThem() throws Exception {
		TopicProducer producer = new TopicProducer("orders", server.getConnectString());
		producer.push("one");
		producer.pushAll(List.of("two", "three", "four"));
		PullConsumer consumer = new PullConsumer("orders", server.getConnectString());
		assertEquals(List.of("one", "two", "three", "four"), consumer.pull());
		assertEquals(List.of(), consumer.pull());
		// A rejected null push must leave the topic usable: the next push is the only message the
		// following pull sees.
		assertThrows(NullPointerException.class, () -> producer.push(null));
		producer.push("five");
		assertEquals(List.of("five"), consumer.pull());
	}

	@Test
	void listenerGetsQueuedThenLaterMessagesInOrder() throws Exception {
		TopicProducer producer = new TopicProducer("events", server.getConnectString());
		producer.pushAll(List.of("a", "b", "c"));
		LinkedBlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
		new ListeningConsumer("events", server.getConnectString(), batches::add);
		assertEquals(List.of("a", "b", "c"), batches.poll(10, TimeUnit.SECONDS));
		// A second consumer on the same topic gets the same child events.
		new ListeningConsumer("events", server.getConnectString(), batches::add);
		// With two consumers on the topic, batches are concatenated until four messages arrive,
		// and the exact match shows each message reached the listeners once and in push order.
		producer.pushAll(List.of("d", "e", "f", "g"));
		List<String> later = new ArrayList<>();
		while (later.size() < 4) {
			List<String> batch = batches.poll(10, TimeUnit.SECONDS);
			assertNotNull(batch, "no batch after " + later);
			later.addAll(batch);
		}
		assertEquals(List.of("d", "e", "f", "g"), later);
		// Listener deliveries also remove messages, so nothing is left for a pull.
		assertEquals(List.of(), new PullConsumer("events", server.getConnectString()).pull());
	}

	@Test
	void listenerGetsMissedMessagesAndOutlivesItsOwnFailure() throws Exception {
		TopicProducer producer = new TopicProducer("faults", server.getConnectString());
		ZooKeeper raw = new PullConsumer("faults", server.getConnectString()).zk;
		LinkedBlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
		MessageListener listener = m -> {
			batches.add(m);
			try {
				// The second consumer's first drain: a message lands after it read the topic, before the subscribe.
				if (batches.size() == 2)
					raw.create("/mq/faults/sub", "late".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (m.contains("boom"))
				throw new IllegalStateException("listener failed");
		};
		producer.push("boom");
		// The constructor hands the queued batch to the listener itself, so the listener's
		// exception surfaces here.
		assertThrows(IllegalStateException.class,
				() -> new ListeningConsumer("faults", server.getConnectString(), listener));
		new ListeningConsumer("faults", server.getConnectString(), listener);
		// The batch from the failed constructor comes first, then late, which was written during
		// the second consumer's first drain and must still be delivered.
		assertEquals(List.of("boom"), nonEmpty(batches));
		assertEquals(List.of("late"), nonEmpty(batches));
		// The same listener throws again on this push, yet the following push still arrives.
		producer.push("boom");
		assertEquals(List.of("boom"), nonEmpty(batches));
		producer.push("after");
		assertEquals(List.of("after"), nonEmpty(batches));
	}

	/**
	 * Polls up to ten seconds per batch and skips empty batches; it returns null on a timeout,
	 * which then fails the caller's assertEquals.
	 */
	static List<String> nonEmpty(LinkedBlockingQueue<List<String>> batches) throws InterruptedException {
		List<String> batch;
		do
			batch = batches.poll(10, TimeUnit.SECONDS);
		while (batch != null && batch.isEmpty());
		return batch;
	}

	@Test
	void lockExcludesOtherInstancesAndRejectsNesting() throws Exception {
		DistributedLock a = new DistributedLock("locks", "t", server.getConnectString());
		DistributedLock b = new DistributedLock("locks", "t", server.getConnectString());
		assertTrue(b.tryLock());
		a.lock();
		assertFalse(b.tryLock());
		Thread waiter = new Thread(() -> {
			try {
				b.lock();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waiter.start();
		// Half a second with b.lock() still blocked shows that it waits while a holds the lock;
		// after a.unlock() it must return within five seconds.
		waiter.join(500);
		assertTrue(waiter.isAlive(), "b.lock() returned while a held the lock");
		a.unlock();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		assertTrue(b.locked);
		assertFalse(a.tryLock());
		// Locking again without an unlock is rejected with this exact message.
		Exception nested = assertThrows(Exception.class, b::lock);
		assertEquals("the lock has been used without been unlocked", nested.getMessage());
		b.unlock();
		assertTrue(a.tryLock());
		b.lock();
		// Closing b must release the lock for a.
		b.close();
		assertTrue(a.tryLock());
	}
}
