package kd.bos.kdtx.common.invoke;

/** Stand-in of the host platform's answer of a transaction step. */
public interface DtxResponse {
}
