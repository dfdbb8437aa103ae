package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/** Stand-in of the host platform's base transaction step: execute runs doExecute. */
public abstract class BaseECService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastreturn) throws Exception {
        return doExecute(param, lastreturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastreturn);
}
