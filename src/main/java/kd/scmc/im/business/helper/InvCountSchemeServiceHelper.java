/*
 * Builds stock-count bills for a count scheme from real-time balances that have a positive base
 * quantity in the scheme's organisation. The balances are limited to the scheme's warehouse
 * entries when there are any. Balances are grouped by warehouse into one new bill each, with every
 * balance becoming one entry, and all bills are saved in one call.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 盘点方案：按即时库存生成盘点表
 */
public class InvCountSchemeServiceHelper {
    /**
     * The class has no instance fields, so the single shared instance carries no state between
     * calls.
     */
    private static final InvCountSchemeServiceHelper INSTANCE = new InvCountSchemeServiceHelper();

    public static InvCountSchemeServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 盘点范围内每个仓库一张盘点表（未指定仓库时为方案库存组织下有库存的所有仓库），每行即时库存一条分录，账存数量为其基本数量
     */
    public void handleLogic(DynamicObject scheme) {
        QFilter filter = new QFilter("org", "=", scheme.get("org_id")).and("baseqty", ">", 0);
        List<Object> warehouseIds = new ArrayList<>(16);
        for (DynamicObject range : scheme.getDynamicObjectCollection("warehouseentry")) {
            warehouseIds.add(range.get("warehouse_id"));
        }
        // An empty warehouse range adds no warehouse filter, so every warehouse of the
        // organisation that holds stock is counted.
        if (!warehouseIds.isEmpty()) {
            filter.and("warehouse", "in", warehouseIds);
        }
        DynamicObject[] balances = BusinessDataServiceHelper.load("im_inv_realbalance",
                "org,warehouse,material,lot,baseunit,baseqty", filter.toArray());
        // With nothing to count it throws before any bill is built, so no empty bill is saved.
        if (balances.length == 0) {
            throw new KDBizException(ResManager.loadKDString("盘点方案{0}没有需要盘点的库存。", "InvCountSchemeServiceHelper_0",
                    "scmc-im-business", scheme.getString("billno")));
        }
        // LinkedHashMap keeps the bills in the order their warehouses first appear among the
        // balances, and that order is kept for the save.
        Map<Object, DynamicObject> countBills = new LinkedHashMap<>(16);
        for (DynamicObject balance : balances) {
            DynamicObject countBill = countBills.computeIfAbsent(balance.get("warehouse_id"), warehouseId -> {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
                bill.set("org", scheme.get("org"));
                bill.set("warehouse", balance.get("warehouse"));
                bill.set("invcountscheme", scheme);
                bill.set("billstatus", "A");
                return bill;
            });
            DynamicObject entry = countBill.getDynamicObjectCollection("billentry").addNew();
            entry.set("material", balance.get("material"));
            entry.set("lot", balance.get("lot"));
            entry.set("baseunit", balance.get("baseunit"));
            entry.set("bookbaseqty", balance.getBigDecimal("baseqty"));
        }
        SaveServiceHelper.save(countBills.values().toArray(new DynamicObject[0]));
    }
}
