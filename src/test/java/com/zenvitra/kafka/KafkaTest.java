/*
 * Exercises the producer, the consumer and LoggingMessageListener against brokers started by
 * LocalKafka. Most tests share one single-broker class rule, and one test starts its own
 * two-broker cluster so that it can stop brokers. Each consumer runs on its own thread via start.
 * Tests poll synchronized lists or the captured log until the expected data arrives, and the
 * timeout rule bounds that wait. The producer and consumer helpers build configured instances, and
 * each test shuts down and joins its consumer threads before it ends.
 */
package com.zenvitra.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.api.OffsetRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.Message;
import kafka.message.MessageAndOffset;
import kafka.serializer.StringDecoder;
import kafka.serializer.StringEncoder;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The producer, the consumer and the logging listener against a real broker.
 */
public class KafkaTest {

	/**
	 * One broker is started once for the whole class, and each test keeps its data apart by using
	 * its own topic name.
	 */
	@ClassRule
	public static LocalKafka kafka = new LocalKafka(1);

	/**
	 * Bounds every test, including the polling loops that would otherwise spin forever if a
	 * message never arrived.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	// What LoggingMessageListener logs during one test
	private StringWriter log = new StringWriter();
	/**
	 * With SimpleLayout each event becomes a line of the form level, " - ", message, for example
	 * "INFO - offset: 0 | payload: a".
	 */
	private WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

	@Before
	public void captureLog() {
		// JUnit 4 creates a new instance per test, so each test gets a fresh writer, and attaching
		// here and removing after keeps each log to that test's own lines.
		Logger.getLogger(LoggingMessageListener.class).addAppender(appender);
	}

	@After
	public void releaseLog() {
		Logger.getLogger(LoggingMessageListener.class).removeAppender(appender);
	}

	@Test
	public void roundTripLogsEachMessageInOffsetOrder() throws Exception {
		// topic returns only once partition 0 has a leader, so the sends below do not race topic
		// creation.
		String topic = kafka.topic("roundTrip");
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>();
		producer.setEncoder(StringEncoder.class);
		producer.setTopic(topic);
		producer.setSeedBrokers(kafka.brokers());
		producer.send("k0", "a");
		producer.send("k1", "b");
		producer.send("k2", "c");
		producer.close();

		LoggingMessageListener<String> listener = new LoggingMessageListener<String>();
		listener.setMessageDecoder(new StringDecoder(null));
		KafkaConsumer consumer = consumer(kafka.brokers(), topic, OffsetRequest.EarliestTime(), listener);
		Thread thread = start(consumer);
		// Polls for the last payload instead of sleeping a fixed time. EarliestTime starts at
		// offset 0, so the three sends appear as offsets 0, 1 and 2.
		while (!log.toString().contains("payload: c")) {
			Thread.sleep(50);
		}
		assertEquals("INFO - offset: 0 | payload: a\nINFO - offset: 1 | payload: b\nINFO - offset: 2 | payload: c\n",
				log.toString());

		consumer.shutdown();
		thread.join();
	}

	@Test
	public void startOffsetIsAbsoluteOrResetToLatestWhenOutOfRange() throws Exception {
		String topic = kafka.topic("startOffsets");
		KafkaProducer<String, String> producer = producer(kafka, topic);
		producer.send(null, "a");
		producer.send(null, "b");
		producer.send(null, "c");

		List<Long> fromOne = Collections.synchronizedList(new ArrayList<Long>());
		// A start offset of 1 is used as an absolute offset: with messages at 0, 1 and 2, the
		// listener sees only 1 and 2.
		KafkaConsumer consumerFromOne = consumer(kafka.brokers(), topic, 1, m -> fromOne.add(m.offset()));
		Thread threadFromOne = start(consumerFromOne);
		while (fromOne.size() < 2) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(1L, 2L), fromOne);

		// The broker answers OffsetOutOfRange for 999, and only what is sent afterwards arrives.
		List<Long> pastEnd = Collections.synchronizedList(new ArrayList<Long>());
		KafkaConsumer consumerPastEnd = consumer(kafka.brokers(), topic, 999, m -> pastEnd.add(m.offset()));
		Thread threadPastEnd = start(consumerPastEnd);
		// Keeps sending because anything sent before the consumer jumps to latest is skipped. The
		// first delivered offset must therefore be at least 3, past a, b and c.
		while (pastEnd.isEmpty()) {
			producer.send(null, "d");
			Thread.sleep(200);
		}
		assertTrue("delivered " + pastEnd, pastEnd.get(0) >= 3);

		producer.close();
		consumerFromOne.shutdown();
		consumerPastEnd.shutdown();
		threadFromOne.join();
		threadPastEnd.join();
	}

	@Test
	public void consumerWithoutBrokerReturns() throws Exception {
		List<Long> offsets = new ArrayList<Long>();
		// No broker listens on a port from freePort, so the seed broker cannot be reached. run is
		// called on this thread, so the test also checks that it returns.
		KafkaConsumer consumer = consumer("localhost:" + LocalKafka.freePort(), "noBroker", OffsetRequest.EarliestTime(),
				m -> offsets.add(m.offset()));
		consumer.run();
		assertTrue(offsets.isEmpty());
	}

	@Test
	public void missingSettingsAreRefused() throws Exception {
		KafkaConsumer consumer = new KafkaConsumer();
		consumer.setSeedBrokers(kafka.brokers());
		// Checks run in order (topic, then a non-empty seed broker list, then start offset), so
		// each fix exposes the next error.
		assertEquals("Topic is mandatory",
				assertThrows(IllegalArgumentException.class, consumer::checkIfAllPropertiesSet).getMessage());
		consumer.setTopic("settings");
		consumer.setSeedBrokerList(new ArrayList<String>());
		assertEquals("seedBrokers is mandatory",
				assertThrows(IllegalArgumentException.class, consumer::checkIfAllPropertiesSet).getMessage());
		consumer.setSeedBrokers(kafka.brokers());
		consumer.setStartOffset(-3);
		assertEquals("Invalid start Offset",
				assertThrows(IllegalArgumentException.class, consumer::checkIfAllPropertiesSet).getMessage());

		// A failed init leaves the producer unready, so it is built once the setting is given.
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>();
		producer.setSeedBrokers(kafka.brokers());
		producer.setSync(true);
		// A missing encoder surfaces as a NullPointerException, while a missing topic is an
		// IllegalArgumentException.
		assertEquals("Encoder is mandatory", assertThrows(NullPointerException.class, producer::init).getMessage());
		producer.setEncoder(StringEncoder.class);
		assertEquals("Topic is mandatory", assertThrows(IllegalArgumentException.class, producer::init).getMessage());
		producer.setTopic(kafka.topic("settings"));
		producer.send(null, "sent");
		producer.close();
	}

	@Test
	public void listenerWithoutDecoderLogsAnError() {
		// No decoder is set, so onMessage writes one error line and no payload line.
		new LoggingMessageListener<String>().onMessage(new MessageAndOffset(new Message("a".getBytes()), 0));
		assertEquals("ERROR - No decoder configured, unable to convert payload\n", log.toString());
	}

	@Test
	public void consumerFollowsTheLeaderThenGivesUpAndClosesWhenBrokersStop() throws Throwable {
		// This cluster is managed by hand with before and after, since stopping brokers would
		// break the shared class rule.
		LocalKafka own = new LocalKafka(2);
		own.before();
		try {
			String topic = own.topic("brokerStops");
			final AtomicInteger openConnections = new AtomicInteger();
			List<Integer> leaderPorts = Collections.synchronizedList(new ArrayList<Integer>());
			List<Long> offsets = Collections.synchronizedList(new ArrayList<Long>());
			// The override counts connections opened and closed and records each leader port, so
			// the test can see leader changes and any connection left open.
			KafkaConsumer consumer = new KafkaConsumer() {
				@Override
				protected SimpleConsumer createSimpleConsumer(String leadBroker, int leadPort) {
					openConnections.incrementAndGet();
					leaderPorts.add(leadPort);
					return new SimpleConsumer(leadBroker, leadPort, 3000, 64 * 1024, "brokerStops") {
						@Override
						public void close() {
							openConnections.decrementAndGet();
							super.close();
						}
					};
				}
			};
			consumer.setSeedBrokers(own.brokers());
			consumer.setTopic(topic);
			consumer.setMessageListener(m -> offsets.add(m.offset()));
			Thread thread = start(consumer);
			KafkaProducer<String, String> producer = producer(own, topic);
			// Keeps sending until one message is consumed, which proves a leader connection
			// exists, so leaderPorts.get(0) is set.
			while (offsets.isEmpty()) {
				producer.send(null, "a");
				Thread.sleep(200);
			}

			// The leader stops, and the other broker, on another port, takes the partition over.
			int firstLeader = leaderPorts.get(0);
			own.stopBroker(firstLeader);
			// LocalKafka keys brokers by port, so a new port in the last entry means a different
			// leader. The loop also ends if the consumer thread dies.
			while (thread.isAlive() && (leaderPorts.get(leaderPorts.size() - 1) == firstLeader)) {
				Thread.sleep(50);
			}
			int newLeader = leaderPorts.get(leaderPorts.size() - 1);
			assertNotEquals(firstLeader, newLeader);
			int received = offsets.size();
			producer.send(null, "b");
			// A message sent after the switch must arrive, showing that consumption went on
			// through the new leader.
			while (offsets.size() == received) {
				Thread.sleep(50);
			}
			producer.close();

			// With both brokers stopped, the consumer's run ends, so join returns. A count of zero
			// means every SimpleConsumer it created was closed.
			own.stopBroker(newLeader);
			thread.join();
			assertEquals(0, openConnections.get());
		} finally {
			// after calls stopBroker for every port, including both already stopped here, then
			// stops ZooKeeper and deletes the folder.
			own.after();
		}
	}

	private static KafkaProducer<String, String> producer(LocalKafka broker, String topic) {
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>();
		producer.setEncoder(StringEncoder.class);
		producer.setTopic(topic);
		producer.setSeedBrokers(broker.brokers());
		producer.setSync(true);
		return producer;
	}

	private static KafkaConsumer consumer(String seedBrokers, String topic, long startOffset,
			KafkaMessageListener listener) {
		KafkaConsumer consumer = new KafkaConsumer();
		consumer.setTopic(topic);
		consumer.setSeedBrokers(seedBrokers);
		consumer.setStartOffset(startOffset);
		consumer.setMessageListener(listener);
		return consumer;
	}

	private static Thread start(KafkaConsumer consumer) {
		// KafkaConsumer is run as a Runnable, and shutdown ends the loop in its run.
		Thread thread = new Thread(consumer);
		thread.start();
		return thread;
	}

}
