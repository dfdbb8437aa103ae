package kd.scmc.im.mservice.api.inv;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Converts entries' base-unit quantities into their own units, keyed by entryId.
 */
public interface InvNCMigrateService {

    Map<String, BigDecimal> batchBaseQtyCalQty(List<Map<String, Object>> paramList);
}
