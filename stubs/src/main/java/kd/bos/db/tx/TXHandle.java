// Stand-in for the platform's transaction handle. The store writes at once, so a rollback mark
// discards no data: it only makes the commit listeners of this transaction not run.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!rollback) {
            listeners.forEach(CommitListener::onCommitted);
        }
    }
}
