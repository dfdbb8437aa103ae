package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

/** Stand-in of the host platform's answer of a transaction step: named values. */
public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
}
