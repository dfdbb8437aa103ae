package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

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
     * 拆分出的新分录从原分录复制的字段
     */
    private static final String[] SPLIT_COPY_FIELDS = {"material", "warehouse", "unit", "baseunit"};

    /**
     * 按匹配规则（单据、操作、取库存的字段与方向）匹配：每行取第一条可用库存的批次；一条库存不足时按规则顺序拆行，
     * 每条库存一行，直到数量足够；库存不足的数量留在最后一行。没有规则时单据不变。
     */
    @SuppressWarnings("unchecked")
    public static void matchRuleOutForDynamicObj(String formId, String entry, String operateKey, DynamicObject bill) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("im_matchingrule", "balancefield,direction",
                new QFilter("formid", "=", formId).and("operatekey", "=", operateKey).toArray());
        if (rule == null) {
            return;
        }
        String balanceField = rule.getString("balancefield");
        Comparator<DynamicObject> order = Comparator.comparing(balance -> (Comparable<Object>) balance.get(balanceField),
                Comparator.nullsLast(Comparator.naturalOrder()));
        if ("desc".equalsIgnoreCase(rule.getString("direction"))) {
            order = order.reversed();
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        for (DynamicObject row : new ArrayList<>(rows)) {
            DynamicObject[] balances = BusinessDataServiceHelper.load("im_inv_realbalance", "lot,baseqty," + balanceField,
                    new QFilter("org", "=", bill.get("org_id")).and("warehouse", "=", row.get("warehouse_id"))
                            .and("material", "=", row.get("material_id")).and("baseqty", ">", 0).toArray());
            Arrays.sort(balances, order);
            BigDecimal remaining = row.getBigDecimal("baseqty");
            for (int i = 0; i < balances.length && remaining.signum() > 0; i++) {
                DynamicObject target = i == 0 ? row : splitRow(rows, row, rows.indexOf(row) + i);
                boolean last = i == balances.length - 1;
                BigDecimal baseQty = last ? remaining : remaining.min(balances[i].getBigDecimal("baseqty"));
                target.set("lot", balances[i].get("lot"));
                target.set("baseqty", baseQty);
                target.set("qty", BillUnitAndQtytHelper.getDesQtyConv(row.getDynamicObject("material"),
                        row.getDynamicObject("baseunit"), baseQty, row.getDynamicObject("unit")));
                remaining = remaining.subtract(baseQty);
            }
        }
        SaveServiceHelper.save(bill);
    }

    private static DynamicObject splitRow(DynamicObjectCollection rows, DynamicObject row, int index) {
        DynamicObject split = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, split);
        for (String field : SPLIT_COPY_FIELDS) {
            split.set(field, row.get(field));
        }
        return split;
    }
}
