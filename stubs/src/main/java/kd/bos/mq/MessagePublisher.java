// Stand-in for the platform's message queue: publishing hands the message at once to the consumers
// registered for the queue ("mq.<queue>=consumer class" in kd-plugins.properties). Each message is
// an mq_message record (messageid, queue, state): "published", then "ack" or "discard" as the
// consumer's acker answers; a consumer that fails leaves it published and the publisher goes on.
package kd.bos.mq;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MessagePublisher {

    private final String queue;

    public MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        String messageId = String.valueOf(Store.nextId());
        DynamicObject record = new DynamicObject(new MainEntityType("mq_message"));
        record.set("messageid", messageId);
        record.set("queue", queue);
        record.set("state", "published");
        Store.save(new DynamicObject[]{record});
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                setState(id, "ack");
            }

            @Override
            public void discard(String id) {
                setState(id, "discard");
            }
        };
        List<MessageConsumer> consumers = Registry.create("mq." + queue);
        for (MessageConsumer consumer : consumers) {
            try {
                consumer.onMessage(message, messageId, false, acker);
            } catch (RuntimeException e) {
                System.err.println("consumer of " + queue + " failed: " + e.getMessage());
            }
        }
    }

    private static void setState(String messageId, String state) {
        for (DynamicObject record : Store.load("mq_message", new QFilter("messageid", "=", messageId).toArray())) {
            record.set("state", state);
            Store.save(new DynamicObject[]{record});
        }
    }
}
