/*
 * Starts a consumer on one topic partition from three arguments: topic, partition number and a
 * comma-separated seed broker list. All settings are applied before run(), with a string-decoding
 * listener attached.
 */
package com.zenvitra.kafka.example;

import com.zenvitra.kafka.KafkaConsumer;
import com.zenvitra.kafka.LoggingMessageListener;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import kafka.serializer.StringDecoder;

public class KafkaConsumerExample {

	public static void main(String[] args) throws Exception {

		KafkaConsumer consumer = new KafkaConsumer();

		final String topic = args[0];
		// A non-numeric partition makes parseInt throw NumberFormatException.
		final int partition = Integer.parseInt(args[1]);
		final String kafkaServer = args[2];
		// No trimming: "h1:9092, h2:9092" yields " h2:9092" with a leading space.
		List<String>seeds = Lists.newArrayList(Splitter.on(",").split(kafkaServer));
		consumer.setTopic(topic);
		consumer.setSeedBrokerList(seeds);
		consumer.setPartition(partition);

		LoggingMessageListener<String> lml = new LoggingMessageListener <String>();
		lml.setMessageDecoder(new StringDecoder(null));
		consumer.setMessageListener(lml);
		consumer.run();
	}
}
