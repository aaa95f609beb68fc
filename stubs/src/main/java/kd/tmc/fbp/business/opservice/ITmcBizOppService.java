// Stand-in for the foundation library's operation service: the work of an operation, run by
// TmcOperationServicePlugIn inside the operation's transaction.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public interface ITmcBizOppService {

    /** Fields the service reads from the data entities. */
    default List<String> getSelector() {
        return new ArrayList<>();
    }

    /** Called with the operation's result and its option variables before the work. */
    default void setOperationResult(OperationResult operationResult) {
    }

    default void setOperationVariable(Map<String, String> operationVariable) {
    }

    void process(DynamicObject[] dataEntitys) throws KDException;

    /** Runs after the operation's transaction has committed. */
    default void afterProcess(DynamicObject[] dataEntitys) throws KDException {
    }
}
