/*
 * Assigns lots and locations to outbound entry rows from real-time balances, ordered by a
 * configured balance field and direction. A row is split across several balances when one balance
 * is short, and the whole bill is saved once at the end.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * 单据匹配规则出库：按单据与操作的匹配规则，从即时库存中为出库分录匹配批次
 */
public class MatchingRuleOutNewHelper {

    /**
     * 按匹配规则（单据、操作、取库存的字段与方向）匹配：每行取第一条可用库存的批次与仓位；一条库存不足时按规则顺序拆行，
     * 每条库存一行，直到数量足够；库存不足的数量留在最后一行。同一单据前面的行已取的数量不再提供给后面的行；
     * 拆出的行带原行除 id 外的全部值。没有规则时单据不变。
     */
    @SuppressWarnings("unchecked")
    public static void matchRuleOutForDynamicObj(String formId, String entry, String operateKey, DynamicObject bill) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("im_matchingrule", "balancefield,direction",
                new QFilter("formid", "=", formId).and("operatekey", "=", operateKey).toArray());
        if (rule == null) {
            return;
        }
        String balanceField = rule.getString("balancefield");
        // Sorts ascending by the configured field with nulls last; desc reverses the whole
        // comparator, so nulls then come first.
        Comparator<DynamicObject> order = Comparator.comparing(balance -> (Comparable<Object>) balance.get(balanceField),
                Comparator.nullsLast(Comparator.naturalOrder()));
        if ("desc".equalsIgnoreCase(rule.getString("direction"))) {
            order = order.reversed();
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        // Base quantity already given to earlier rows, by balance id, shared across all rows of
        // this bill.
        Map<Object, BigDecimal> taken = new HashMap<>();
        // Iterates over a copy because split rows are inserted into the live collection during the
        // loop.
        for (DynamicObject row : new ArrayList<>(rows)) {
            List<DynamicObject> balances = new ArrayList<>();
            for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance",
                    "lot,location,baseqty," + balanceField,
                    new QFilter("org", "=", bill.get("org_id")).and("warehouse", "=", row.get("warehouse_id"))
                            .and("material", "=", row.get("material_id")).and("baseqty", ">", 0).toArray())) {
                BigDecimal left = balance.getBigDecimal("baseqty")
                        .subtract(taken.getOrDefault(balance.getPkValue(), BigDecimal.ZERO));
                if (left.signum() > 0) {
                    // The balance's baseqty is overwritten with what is left, so the sort and min
                    // below use the available amount; balances themselves are never saved.
                    balance.set("baseqty", left);
                    balances.add(balance);
                }
            }
            balances.sort(order);
            BigDecimal remaining = row.getBigDecimal("baseqty");
            // With no usable balance the row is left untouched.
            for (int i = 0; i < balances.size() && remaining.signum() > 0; i++) {
                DynamicObject balance = balances.get(i);
                // The i-th split goes at the row's current position plus i, so splits follow the
                // original row in balance order.
                DynamicObject target = i == 0 ? row : splitRow(rows, row, rows.indexOf(row) + i);
                boolean last = i == balances.size() - 1;
                // The last balance absorbs everything that remains, even beyond its stock; e.g.
                // needing 10 with balances 4 and 3 gives rows of 4 and 6.
                BigDecimal baseQty = last ? remaining : remaining.min(balance.getBigDecimal("baseqty"));
                taken.merge(balance.getPkValue(), baseQty, BigDecimal::add);
                target.set("lot", balance.get("lot"));
                target.set("location", balance.get("location"));
                target.set("baseqty", baseQty);
                // qty is converted from base to entry unit with the original row's material and
                // units, which split copies share.
                target.set("qty", BillUnitAndQtytHelper.getDesQtyConv(row.getDynamicObject("material"),
                        row.getDynamicObject("baseunit"), baseQty, row.getDynamicObject("unit")));
                remaining = remaining.subtract(baseQty);
            }
        }
        SaveServiceHelper.save(bill);
    }

    private static DynamicObject splitRow(DynamicObjectCollection rows, DynamicObject row, int index) {
        DynamicObject split = row.copy();
        // id is cleared so the copy does not carry the original row's id.
        split.set("id", null);
        rows.add(index, split);
        return split;
    }
}
