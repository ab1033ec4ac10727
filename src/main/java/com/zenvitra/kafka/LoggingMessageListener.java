/*
 * Logs each consumed message's offset and payload as text. A Decoder turns the payload bytes into
 * an object, and that object's toString() is logged; without a decoder the listener logs an error
 * and drops the message.
 */
package com.zenvitra.kafka;

import java.nio.ByteBuffer;

import kafka.message.MessageAndOffset;
import kafka.serializer.Decoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingMessageListener<T> implements KafkaMessageListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	protected Decoder<T> messageDecoder;

	@Override
	public void onMessage(MessageAndOffset messageAndOffset) {
		if (messageDecoder == null) {
			logger.error("No decoder configured, unable to convert payload");
		} else {
			String message = mesasgeAndOffsetToString(messageAndOffset);
			logger.info(String.format("offset: %d | payload: %s", messageAndOffset.offset(), message));
		}

	}

	protected String mesasgeAndOffsetToString(MessageAndOffset messageAndOffset) {
		ByteBuffer payload = messageAndOffset.message().payload();
		// Copies the payload into an array sized by its limit before decoding.
		byte[] bytes = new byte[payload.limit()];
		payload.get(bytes);

		return messageDecoder.fromBytes(bytes).toString();
	}

	public void setMessageDecoder(Decoder<T> messageDecoder) {
		this.messageDecoder = messageDecoder;
	}

}
