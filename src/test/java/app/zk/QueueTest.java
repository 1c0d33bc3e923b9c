package app.zk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.zk.listen.ListeningConsumer;
import app.zk.produce.TopicProducer;
import unnamed.DistributedLock;
import unnamed.PullConsumer;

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
	}

	@Test
	void listenerGetsQueuedThenLaterMessagesInOrder() throws Exception {
		TopicProducer producer = new TopicProducer("events", server.getConnectString());
		producer.pushAll(List.of("a", "b", "c"));
		LinkedBlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
		new ListeningConsumer("events", server.getConnectString(), batches::add);
		assertEquals(List.of("a", "b", "c"), batches.poll(10, TimeUnit.SECONDS));
		producer.pushAll(List.of("d", "e", "f", "g"));
		List<String> later = new ArrayList<>();
		while (later.size() < 4) {
			List<String> batch = batches.poll(10, TimeUnit.SECONDS);
			assertNotNull(batch, "no batch after " + later);
			later.addAll(batch);
		}
		assertEquals(List.of("d", "e", "f", "g"), later);
		assertEquals(List.of(), new PullConsumer("events", server.getConnectString()).pull());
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
		waiter.join(500);
		assertTrue(waiter.isAlive(), "b.lock() returned while a held the lock");
		a.unlock();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		assertTrue(b.locked);
		assertFalse(a.tryLock());
		Exception nested = assertThrows(Exception.class, b::lock);
		assertEquals("the lock has been used without been unlocked", nested.getMessage());
		b.unlock();
		assertTrue(a.tryLock());
	}
}
