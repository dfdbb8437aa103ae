package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** Stand-in of the host platform's distributed-transaction step. */
public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastreturn) throws Exception;
}
