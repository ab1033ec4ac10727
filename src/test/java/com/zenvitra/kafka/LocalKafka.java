package com.zenvitra.kafka;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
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
 * Test harness: a real ZooKeeper and a real Kafka 0.8.2.2 broker in this JVM, each on a free port of
 * localhost and in a temporary folder.
 */
public class LocalKafka extends ExternalResource {

	private TemporaryFolder folder = new TemporaryFolder();
	private NIOServerCnxnFactory zookeeper;
	private KafkaServerStartable broker;
	private int port;

	@Override
	protected void before() throws Throwable {
		folder.create();
		zookeeper = new NIOServerCnxnFactory();
		zookeeper.configure(new InetSocketAddress("localhost", 0), 10);
		zookeeper.startup(new ZooKeeperServer(folder.newFolder(), folder.newFolder(), 500));

		port = freePort();
		Properties props = new Properties();
		props.setProperty("broker.id", "0");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("host.name", "localhost");
		props.setProperty("log.dirs", folder.newFolder().getPath());
		props.setProperty("zookeeper.connect", "localhost:" + zookeeper.getLocalPort());
		// The only broker has no one to hand its partitions to, so a controlled shutdown only waits.
		props.setProperty("controlled.shutdown.enable", "false");
		broker = new KafkaServerStartable(new KafkaConfig(props));
		broker.startup();
	}

	@Override
	protected void after() {
		stopBroker();
		zookeeper.shutdown();
		folder.delete();
	}

	public void stopBroker() {
		broker.shutdown();
		broker.awaitShutdown();
	}

	public String brokers() {
		return "localhost:" + port;
	}

	/**
	 * Asks the broker for the topic, which creates it, until it lists a leader for partition 0.
	 */
	public String topic(String topic) throws InterruptedException {
		SimpleConsumer lookup = new SimpleConsumer("localhost", port, 3000, 64 * 1024, "topicLookup");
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
