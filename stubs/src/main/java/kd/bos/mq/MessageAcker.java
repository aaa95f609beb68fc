// Stand-in for the platform's message queue: the consumer's answer to one message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
