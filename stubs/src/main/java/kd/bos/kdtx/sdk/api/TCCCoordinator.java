// Stand-in for the distributed-transaction coordinator: Try on each participant in order; when one
// fails, cancel on every participant tried (the failed one too, newest first) and throw; else
// confirm on each, in order, in one transaction: commit listeners run after the last confirm.
package kd.bos.kdtx.sdk.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TCCCoordinator {

    private static final Log LOGGER = LogFactory.getLog(TCCCoordinator.class);

    public static void execute(Object param, List<? extends TCCAdapterService> participants) {
        List<TCCAdapterService> tried = new ArrayList<>();
        for (TCCAdapterService participant : participants) {
            tried.add(0, participant);
            try {
                participant.Try(param);
            } catch (Exception e) {
                for (TCCAdapterService done : tried) {
                    try {
                        done.cancel(param);
                    } catch (Exception ce) {
                        LOGGER.error("cancel failed: " + ce);
                    }
                }
                throw e instanceof KDBizException ? (KDBizException) e : new KDBizException(String.valueOf(e.getMessage()));
            }
        }
        try (TXHandle tx = TX.requiresNew()) {
            for (TCCAdapterService participant : participants) {
                try {
                    participant.confirm(param, null);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e instanceof RuntimeException ? (RuntimeException) e : new KDBizException(String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
