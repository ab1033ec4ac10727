/*
 * Sends ten million string messages to one topic, then closes the producer and prints DONE.
 */
package com.zenvitra.kafka.example;

import com.zenvitra.kafka.KafkaProducer;
import com.google.common.collect.Lists;

import java.util.List;

import kafka.serializer.StringEncoder;

public class KafkaProducerExample {

	public static void main(String[] args) {
		final String topic = args[0];
		final String kafkaServer = args[1];
		// The broker argument is not split, so a comma-separated value stays one list entry.
		List<String>seeds = Lists.newArrayList(kafkaServer);

		KafkaProducer<String,String> kafkaProducer = new KafkaProducer<String,String>();

		kafkaProducer.setEncoder(StringEncoder.class);
		kafkaProducer.setTopic(topic);
		kafkaProducer.setSeedBrokerList(seeds);
		// Values run from "0" to "9999999", each sent with a null key.
		for (int i=0; i<10000000; i++) {
			kafkaProducer.send(null, String.format("%d",i));
		}		
		kafkaProducer.close();
		
		System.out.println("DONE");
	}	
}
