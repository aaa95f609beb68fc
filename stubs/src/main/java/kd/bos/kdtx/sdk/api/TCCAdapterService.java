// Stand-in for the base of a distributed-transaction (try/confirm/cancel) participant; the
// coordinator stand-in TCCCoordinator calls these phases.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {

    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object tryResult) throws Exception;

    public abstract void cancel(Object param) throws Exception;
}
