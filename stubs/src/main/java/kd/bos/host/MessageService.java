// Host stand-in for the platform's message center: keeps every message it is sent, in order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public class MessageService {

    /** The messages sent in this run. */
    public static final List<Message> SENT = new ArrayList<>();

    /** One message to one receiver: a user, user group, org or role, by type and id. */
    public static class Message {
        public final String type;
        public final String receiverType;
        public final Object receiverId;
        public final String title;
        public final String content;

        public Message(String type, String receiverType, Object receiverId, String title, String content) {
            this.type = type;
            this.receiverType = receiverType;
            this.receiverId = receiverId;
            this.title = title;
            this.content = content;
        }

        @Override
        public String toString() {
            return type + " to " + receiverType + " " + receiverId + ": " + title;
        }
    }

    public static synchronized void send(Message message) {
        SENT.add(message);
    }
}
