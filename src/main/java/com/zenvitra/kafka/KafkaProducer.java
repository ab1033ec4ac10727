/*
 * Publishes keyed messages to one topic through Kafka's Producer, which is built lazily from the
 * setters' values. init() checks the settings, maps them to ProducerConfig properties and creates
 * the producer once, guarded by the ready flag. send() calls init() on first use, so a setter only
 * takes effect if it is called before the first send or init. close() releases the producer if one
 * was built.
 */
package com.zenvitra.kafka;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import kafka.javaapi.producer.Producer;
import kafka.producer.DefaultPartitioner;
import kafka.producer.KeyedMessage;
import kafka.producer.Partitioner;
import kafka.producer.ProducerConfig;
import kafka.serializer.Encoder;

public class KafkaProducer<K, V> implements Closeable {

	// List of Kafka brokers to connect to initially
	private List<String> seedBrokerList = Lists.newArrayList();
	// The partitionner to use, defaults to Kafka's DefaultPartitioner
	private Class<? extends Partitioner> partitionnerClass = DefaultPartitioner.class;
	// The encoder to use.
	private Class<? extends Encoder<V>> encoder;
	// Topic to publish to
	private String topic;
	// The kafka producer.
	private Producer<K, V> producer;

	/**
	 * Set once the producer exists; after that init() does nothing, so later setter calls are not
	 * applied.
	 */
	private AtomicBoolean ready = new AtomicBoolean();

	// By default wait for all in-sync replicas to acknowledge
	private int numberOfAck = -1;
	/**
	 * One retry after a failed send, made after waiting retryBackoffMs (2000 ms by default).
	 */
	private int numberOfRetries = 1;
	private int retryBackoffMs = 2 * 1000;

	/**
	 * False by default, which gives async mode, where messages are queued and sent in batches of
	 * up to msgPerBatch.
	 */
	private boolean sync;
	private int msgPerBatch = 1000;

	public void init() {
		if (!ready.get()) {
			// Each check throws before any property is built: IllegalArgumentException for the
			// brokers or topic, NullPointerException for a missing class.
			Preconditions.checkArgument((seedBrokerList != null) && !seedBrokerList.isEmpty(), "seedBrokers is mandatory");
			Preconditions.checkNotNull(partitionnerClass, "partitionner class is mandatory");
			Preconditions.checkNotNull(encoder, "Encoder is mandatory");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(topic), "Topic is mandatory");

			Properties props = new Properties();
			// The seed list is joined back into one string, e.g. ["h1:9092","h2:9092"] gives
			// "h1:9092,h2:9092".
			props.setProperty("metadata.broker.list", Joiner.on(",").join(seedBrokerList));
			props.setProperty("producer.type", (sync) ? "sync" : "async");
			props.setProperty("batch.num.messages", String.valueOf(msgPerBatch));
			// Encoder and partitioner are passed by class name, so the Kafka producer creates the
			// instances itself.
			props.setProperty("serializer.class", encoder.getName());
			props.setProperty("partitioner.class", partitionnerClass.getName());
			props.setProperty("request.required.acks", String.valueOf(numberOfAck));
			props.setProperty("message.send.max.retries", String.valueOf(numberOfRetries));
			props.setProperty("retry.backoff.ms", String.valueOf(retryBackoffMs));

			ProducerConfig config = new ProducerConfig(props);
			producer = new Producer<K, V>(config);

			ready.set(true);
		}
	}

	public void send(K key, V value) {
		if (!ready.get()) {
			this.init();
		}
		// Every message goes to the configured topic, and the partitioner uses the key to pick the
		// partition.
		KeyedMessage<K, V> data = new KeyedMessage<K, V>(topic, key, value);
		producer.send(data);
	}

	@Override
	public void close() {
		// Does nothing if init() never ran.
		if (producer != null) {
			producer.close();
		}
	}

	public void setSeedBrokers(String seedBrokers) {
		this.seedBrokerList = Lists.newArrayList(Splitter.on(",").split(seedBrokers));
	}

	public void setSeedBrokerList(List<String> seedBrokers) {
		this.seedBrokerList = seedBrokers;
	}

	public void setPartitionnerClass(Class<? extends Partitioner> partitionnerClass) {
		this.partitionnerClass = partitionnerClass;
	}

	public void setEncoder(Class<? extends Encoder<V>> encoder) {
		this.encoder = encoder;
	}

	public void setRequiredAcks(int numberOfAck) {
		this.numberOfAck = numberOfAck;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}

	public void setRetryBackoffMs(int retryBackoffMs) {
		this.retryBackoffMs = retryBackoffMs;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

}
