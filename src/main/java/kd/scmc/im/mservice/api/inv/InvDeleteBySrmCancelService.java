/*
 * A single call with a parameter map in and a result map out.
 */
package kd.scmc.im.mservice.api.inv;

import java.util.Map;

/**
 * 删除组件下游的采购收货单及采购入库单
 */
public interface InvDeleteBySrmCancelService {

    Map<String, Object> deleteSrmDownInvBill(Map<String, Object> param);
}
