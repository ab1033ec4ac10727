/*
 * Reads one partition of one topic from whichever broker leads it, and passes each new message to
 * a KafkaMessageListener in offset order. run() checks the settings, asks the seed brokers for the
 * partition's metadata, connects to the leader and resolves the start offset. It then fetches in a
 * loop until shutdown() sets the shared flag from another thread. Every broker queried during a
 * lookup, plus the partition's replicas, is collected in replicaBrokers, and findNewLeader
 * searches these after a failed fetch. Setters must be called before run(), and close() runs when
 * run() ends.
 */
package com.zenvitra.kafka;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kafka.api.FetchRequest;
import kafka.api.FetchRequestBuilder;
import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.Broker;
import kafka.common.ErrorMapping;
import kafka.common.TopicAndPartition;
import kafka.javaapi.FetchResponse;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumer implements Runnable {
	private Logger logger = LoggerFactory.getLogger(getClass());

	// List of Kafka brokers to connect to initially
	private List<String> seedBrokerList = Lists.newArrayList();
	// Partition to listen on
	private int partition = 0;
	// Milliseconds to wait before reattempting on no data fetched from the
	// broker
	private long msBetweenPoll = 500L;
	// Topic to listen on
	private String topic;
	// The client name
	private String clientName;
	// Listener for messages
	private KafkaMessageListener messageListener;
	// Where to start reading
	private long startOffset = OffsetRequest.LatestTime();

	// Flag to stop polling if a shutdown has been issued
	private AtomicBoolean shutdown = new AtomicBoolean();

	/**
	 * Brokers to search for a new leader. findLeader adds every broker it was asked to query and
	 * the replicas of the partition it found, and nothing removes entries, so the set only grows.
	 */
	private Set<HostAndPort> replicaBrokers = Sets.newHashSet();

	/**
	 * Connection to the current leader. run() sets it to null after a failed fetch and opens a new
	 * one at the top of the next loop pass; getLastOffset needs it to be non-null.
	 */
	private SimpleConsumer consumer;

	/**
	 * Parses "host" or "host:port" strings; findLeader fills a missing port with 9092.
	 */
	private static final Function<String, HostAndPort> STRING_TO_HOST_AND_PORT = new Function<String, HostAndPort>() {
		public HostAndPort apply(String hostandport) {
			return HostAndPort.fromString(hostandport);
		}
	};

	// Some interesting values to tweak if needed for performance
	private int soTimeout = 3000;

	// =====================================================================

	public void checkIfAllPropertiesSet() {
		// Fails with IllegalArgumentException on the first bad setting. startOffset may be -1 or
		// -2, Kafka's latest and earliest time sentinels, or any absolute offset.
		Preconditions.checkArgument((seedBrokerList != null) && !seedBrokerList.isEmpty(), "seedBrokers is mandatory");
		Preconditions.checkArgument(partition >= 0, "partition must be >= 0");
		Preconditions.checkArgument(soTimeout > 0, "soTimeout must be > 0");
		Preconditions.checkArgument(msBetweenPoll > 0, "msBetweenPoll must be > 0");
		Preconditions.checkArgument(startOffset >= -2, "Invalid start Offset");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(topic), "Topic is mandatory");

		// The default client id joins topic and partition with an underscore, e.g. topic "events"
		// and partition 3 give "events_3".
		if (Strings.isNullOrEmpty(clientName)) {
			clientName = String.format("%s_%d", topic, partition);
		}
		// A missing listener only warns: messages are still fetched, then logged and skipped.
		if (messageListener == null) {
			logger.warn("No message listener registered.");
		}
	}

	@Override
	public void run() {
		checkIfAllPropertiesSet();

		try {
			// findLeader parses the seed strings lazily as it iterates and records them in
			// replicaBrokers; a null result means no seed broker reported this partition.
			PartitionMetadata metadata = findLeader(convertStringListBroker(seedBrokerList));
			if (metadata == null) {
				logger.info("Can't find metadata for Topic and Partition. Exiting");
				return;
			}
			if (metadata.leader() == null) {
				logger.info("Can't find Leader for Topic and Partition. Exiting");
				return;
			}
			String leadBroker = metadata.leader().host();
			int leadPort = metadata.leader().port();

			// keep it here in case user forgot to set.
			if (clientName == null) {
				clientName = String.format("%s_%d", topic, partition);
			}

			consumer = createSimpleConsumer(leadBroker, leadPort);

			// Turns a start sentinel into a concrete offset, 0 on a broker error; an absolute start
			// offset is read as given.
			long readOffset = (startOffset < 0) ? getLastOffset(startOffset) : startOffset;

			// Both values persist across loop passes. numErrors counts consecutive failed fetches
			// and is cleared only by a successful one.
			boolean fetchException = false;
			int numErrors = 0;
			while (!shutdown.get()) {
				if (consumer == null) {
					consumer = createSimpleConsumer(leadBroker, leadPort);
				}
				// Asks for up to 100000 bytes starting at readOffset, which is the loop's only
				// progress state.
				FetchRequest req = new FetchRequestBuilder().clientId(clientName)
						.addFetch(topic, partition, readOffset, 100000).build();
				FetchResponse fetchResponse = null;

				try {
					fetchResponse = consumer.fetch(req);

				} catch (Exception e) {
					logger.warn("Problem fetching request {}", e);
					fetchException = true;
				}
				// When the fetch threw, fetchResponse is null and the || short-circuits before
				// hasError() is called.
				if ((fetchException) || (fetchResponse.hasError())) {
					numErrors++;
					// Something went wrong!
					if (fetchResponse != null) {
						short code = fetchResponse.errorCode(topic, partition);
						logger.info("Error fetching data from the Broker:" + leadBroker + " Reason: " + code);
						// An out-of-range offset jumps to the current end of the partition and
						// skips anything in between. The continue leaves numErrors incremented, so
						// repeated resets still count toward the limit.
						if (code == ErrorMapping.OffsetOutOfRangeCode()) {
							// We asked for an invalid offset. For simple case
							// ask for the last element to reset
							readOffset = getLastOffset(kafka.api.OffsetRequest.LatestTime());
							continue;
						}
					}
					// Six failures in a row stop the consumer by setting the flag and leaving the
					// loop, after which close() releases the connection.
					if (numErrors > 5) {
						shutdown.set(true);
						break;
					}

					fetchException = false;
					// Drops the broken connection and asks the known brokers who leads now. If
					// findNewLeader finds none it throws RuntimeException, which ends run();
					// otherwise the loop top reconnects because consumer is null.
					consumer.close();
					consumer = null;
					Broker newLeader = findNewLeader(leadBroker);
					leadBroker = newLeader.host();
					leadPort = newLeader.port();
					continue;
				}

				numErrors = 0;
				fetchException = false;
				long numRead = 0;

				for (MessageAndOffset messageAndOffset : fetchResponse.messageSet(topic, partition)) {
					long currentOffset = messageAndOffset.offset();
					// Messages below readOffset were already delivered, so they are skipped
					// without moving readOffset.
					if (currentOffset < readOffset) {
						logger.info("Found an old offset: " + currentOffset + " Expecting: " + readOffset);
						continue;
					}
					// readOffset moves past this message before the listener is called, so the
					// next fetch request begins after it.
					readOffset = messageAndOffset.nextOffset();

					if (messageListener != null) {
						messageListener.onMessage(messageAndOffset);
					} else {
						logger.info("No message listener registered, skipping offset {}", readOffset);
					}
					numRead++;
				}

				// An empty fetch backs off for msBetweenPoll ms. An interrupt only cuts the sleep
				// short, because the loop tests just the shutdown flag.
				if (numRead == 0) {
					try {
						Thread.sleep(msBetweenPoll);
					} catch (InterruptedException ie) {
						// do nothing
					}
				}
			}
		} finally {
			close();
		}
	}

	/**
	 * Each connection uses soTimeout and a 64 KiB buffer; the method is protected, so a subclass
	 * can override it.
	 */
	protected SimpleConsumer createSimpleConsumer(String leadBroker, int leadPort) {
		SimpleConsumer sc = new SimpleConsumer(leadBroker, leadPort, soTimeout, 64 * 1024, clientName);
		logger.info("Kafka consumer {} ready, connected to broker {} ", clientName, leadBroker);
		return sc;
	}

	private List<HostAndPort> convertStringListBroker(List<String> brokerList) {
		// Lists.transform returns a live view, so each string is parsed again every time the list
		// is iterated.
		return Lists.transform(brokerList, STRING_TO_HOST_AND_PORT);
	}

	/**
	 * Only sets the flag. run() sees it at the start of its next pass, which may come after an
	 * in-flight fetch or poll sleep.
	 */
	public void shutdown() {
		shutdown.set(true);
	}

	/**
	 * Closes the current leader connection if there is one; consumer itself is left as it is.
	 */
	public void close() {
		if (consumer != null) {
			consumer.close();
		}

	}

	/**
	 * Asks the current leader for one offset before whichTime. LatestTime() gives the offset the
	 * next produced message will get, and EarliestTime() gives the oldest one retained. A broker
	 * error yields 0.
	 */
	private long getLastOffset(long whichTime) {
		TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition);
		Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<TopicAndPartition, PartitionOffsetRequestInfo>();
		requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(whichTime, 1));
		kafka.javaapi.OffsetRequest request = new kafka.javaapi.OffsetRequest(requestInfo,
				kafka.api.OffsetRequest.CurrentVersion(), clientName);
		OffsetResponse response = consumer.getOffsetsBefore(request);

		if (response.hasError()) {
			logger.info("Error fetching data Offset Data the Broker. Reason: " + response.errorCode(topic, partition));
			return 0;
		}
		long[] offsets = response.offsets(topic, partition);
		return offsets[0];
	}

	/**
	 * Makes up to three lookups over replicaBrokers, pausing 1 s after each miss, so about 3 s in
	 * the worst case. Returns the leader's host and port, and throws RuntimeException when all three
	 * miss.
	 */
	private Broker findNewLeader(String oldLeader) {
		for (int i = 0; i < 3; i++) {
			boolean goToSleep = false;
			// replicaBrokers holds the seed brokers and the replicas seen by earlier lookups, and
			// this call adds to it again.
			PartitionMetadata metadata = findLeader(replicaBrokers);
			if (metadata == null) {
				goToSleep = true;
			} else if (metadata.leader() == null) {
				goToSleep = true;
			} else if (oldLeader.equalsIgnoreCase(metadata.leader().host()) && i == 0) {
				// first time through, if the leader hasn't changed, wait a
				// second before looking again; afterwards accept the same
				// leader
				goToSleep = true;
			} else {
				return metadata.leader();
			}
			if (goToSleep) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
		logger.info("Unable to find new leader after Broker failure. Exiting");
		throw new RuntimeException("Unable to find new leader after Broker failure. Exiting");
	}

	private PartitionMetadata findLeader(Collection<HostAndPort> brokers) {
		PartitionMetadata returnMetaData = null;
		// Brokers are tried one by one, in the collection's order (arbitrary for a HashSet). The
		// labeled break leaves all three loops at the first entry for the wanted partition, and a
		// broker error just moves on to the next broker.
		loop: for (HostAndPort brokerHostAndPort : brokers) {
			SimpleConsumer leaderConsumer = null;
			try {
				logger.info("Looking for Kafka broker on {}", brokerHostAndPort);
				// A short-lived lookup connection under client id "leaderLookup", using 9092 when
				// the entry has no port; it is closed whether or not the lookup succeeded.
				leaderConsumer = new SimpleConsumer(brokerHostAndPort.getHostText(),
						brokerHostAndPort.getPortOrDefault(9092), soTimeout, 64 * 1024, "leaderLookup");
				List<String> topics = Collections.singletonList(topic);
				TopicMetadataRequest req = new TopicMetadataRequest(topics);
				TopicMetadataResponse resp = leaderConsumer.send(req);

				List<TopicMetadata> metaData = resp.topicsMetadata();
				for (TopicMetadata item : metaData) {
					for (PartitionMetadata part : item.partitionsMetadata()) {
						if (part.partitionId() == partition) {
							returnMetaData = part;
							break loop;
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Error communicating with Broker [" + brokerHostAndPort + "] to find Leader for [" + topic
						+ ", " + partition + "] Reason: ", e);
			} finally {
				if (leaderConsumer != null) {
					leaderConsumer.close();
				}
			}
		}
		// Every broker passed in is remembered, reached or not, along with the found partition's
		// replicas, so findNewLeader has candidates if the leader later fails.
		replicaBrokers.addAll(brokers);
		if (returnMetaData != null) {
			List<Broker> replicas = returnMetaData.replicas();
			for (Broker replica : replicas) {
				HostAndPort brokerHostAddress = HostAndPort.fromParts(replica.host(), replica.port());
				logger.info("Broker found : {}", brokerHostAddress);
				replicaBrokers.add(brokerHostAddress);
			}
		}
		return returnMetaData;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setMsBetweenPoll(long msBetweenPoll) {
		this.msBetweenPoll = msBetweenPoll;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setPartition(int partition) {
		this.partition = partition;
	}

	public void setSeedBrokers(String seedBrokers) {
		// Splits a comma-separated list such as "h1:9092,h2" without trimming the items.
		this.seedBrokerList = Lists.newArrayList(Splitter.on(",").split(seedBrokers));
	}

	public void setSeedBrokerList(List<String> seedBrokers) {
		this.seedBrokerList = seedBrokers;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public void setMessageListener(KafkaMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
}
