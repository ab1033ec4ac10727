/*
 * Callback the consumer invokes with each newly fetched message and its offset.
 */
package com.zenvitra.kafka;

import kafka.message.MessageAndOffset;

public interface KafkaMessageListener {

	void onMessage(MessageAndOffset messageAndOffset);

}
