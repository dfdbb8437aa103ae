package kd.scmc.im.mservice.api.kit;

import java.util.List;
import java.util.Map;

/**
 * Largest base quantity per sales-out entry from the kit expansion of its source entry.
 */
public interface InvKitService {

    Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> parameters);
}
