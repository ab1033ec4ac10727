package com.zenvitra.kafka;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test harness: a real ZooKeeper and real Kafka 0.8.2.2 brokers in this JVM, each on a free port of
 * localhost and in a temporary folder. Each topic has a replica on every broker.
 */
public class LocalKafka extends ExternalResource {

	private TemporaryFolder folder = new TemporaryFolder();
	private NIOServerCnxnFactory zookeeper;
	private Map<Integer, KafkaServerStartable> brokers = new LinkedHashMap<Integer, KafkaServerStartable>();
	private int brokerCount;

	public LocalKafka(int brokerCount) {
		this.brokerCount = brokerCount;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		zookeeper = new NIOServerCnxnFactory();
		zookeeper.configure(new InetSocketAddress("localhost", 0), 10);
		zookeeper.startup(new ZooKeeperServer(folder.newFolder(), folder.newFolder(), 500));

		for (int id = 0; id < brokerCount; id++) {
			int port = freePort();
			Properties props = new Properties();
			props.setProperty("broker.id", String.valueOf(id));
			props.setProperty("port", String.valueOf(port));
			props.setProperty("host.name", "localhost");
			props.setProperty("log.dirs", folder.newFolder().getPath());
			props.setProperty("zookeeper.connect", "localhost:" + zookeeper.getLocalPort());
			props.setProperty("default.replication.factor", String.valueOf(brokerCount));
			// A stopped broker drops its partitions at once; the last one has no one to hand them to,
			// so a controlled shutdown would only wait.
			props.setProperty("controlled.shutdown.enable", "false");
			KafkaServerStartable broker = new KafkaServerStartable(new KafkaConfig(props));
			broker.startup();
			brokers.put(port, broker);
		}
	}

	@Override
	protected void after() {
		for (int port : brokers.keySet()) {
			stopBroker(port);
		}
		zookeeper.shutdown();
		folder.delete();
	}

	public void stopBroker(int port) {
		KafkaServerStartable broker = brokers.get(port);
		broker.shutdown();
		broker.awaitShutdown();
	}

	public String brokers() {
		return "localhost:" + Joiner.on(",localhost:").join(brokers.keySet());
	}

	/**
	 * Asks the first broker for the topic, which creates it, until it lists a leader for partition 0.
	 */
	public String topic(String topic) throws InterruptedException {
		SimpleConsumer lookup = new SimpleConsumer("localhost", brokers.keySet().iterator().next(), 3000, 64 * 1024,
				"topicLookup");
		try {
			while (true) {
				List<PartitionMetadata> partitions = lookup.send(new TopicMetadataRequest(Collections.singletonList(topic)))
						.topicsMetadata().get(0).partitionsMetadata();
				if (!partitions.isEmpty() && (partitions.get(0).leader() != null)) {
					return topic;
				}
				Thread.sleep(100);
			}
		} finally {
			lookup.close();
		}
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

}
