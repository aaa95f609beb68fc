// Stand-in for the platform's transactions: a stack of handles per thread; commit listeners run,
// in order, when their handle closes (at once when no transaction is open).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        return handle;
    }

    public static void addCommitListener(CommitListener listener) {
        Deque<TXHandle> stack = STACK.get();
        if (stack.isEmpty()) {
            listener.onCommitted();
        } else {
            stack.getFirst().listeners.add(listener);
        }
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
