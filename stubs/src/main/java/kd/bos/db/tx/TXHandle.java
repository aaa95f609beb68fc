// Stand-in for the platform's transaction handle. The store writes at once; the handle keeps a deep
// copy of the store from when it began, and on a rollback mark puts it back when it closes (so the
// work of transactions begun inside it goes too, as if they had joined it) and does not run its
// commit listeners.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    final List<CommitListener> listeners = new ArrayList<>();
    private final Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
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
        if (rollback) {
            Store.restore(snapshot);
        } else {
            listeners.forEach(CommitListener::onCommitted);
        }
    }
}
