/*
 * Runs after a close succeeds. Draft or submitted stock bills whose check box was not ticked get
 * their book date moved past the close date. Each close record's warehouse setup is stamped with
 * its close date, and the setups are added to the records so they are saved together.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账后处理：调整未审核单据的业务日期，更新仓库设置的最后一次关账日期
 */
public class CloseAcctHandler {

    /**
     * 关账界面；服务端调用时为空
     */
    private final Object view;

    public CloseAcctHandler(Object view) {
        this.view = view;
    }

    /**
     * 关账成功的行：未勾选检查的暂存/提交状态单据，记账日期不晚于关账日期的，改为关账日期次日
     */
    public void changeBillBookDate(List<Integer> successRows, DynamicObjectCollection rows, Map<String, Boolean> checkMap) {
        List<String> billStatus = new ArrayList<>(2);
        // This is the inverse of the close checks: a ticked status would have blocked the close,
        // so only unticked statuses are moved.
        if (!Boolean.TRUE.equals(checkMap.get("checkboxsave"))) {
            billStatus.add("A");
        }
        if (!Boolean.TRUE.equals(checkMap.get("checkboxsubmit"))) {
            billStatus.add("B");
        }
        // With both boxes ticked there is nothing to adjust.
        if (billStatus.isEmpty()) {
            return;
        }
        for (Integer rowIndex : successRows) {
            DynamicObject row = rows.get(rowIndex);
            // The start of the day after the close; bills booked before it, including on the close
            // day, are moved to it.
            Date dayAfterClose = DateUtils.getDayStartTime(DateUtils.addOneDay(row.getDate("closedate")));
            QFilter filter = new QFilter("org", "=", row.get("org_id"))
                    .and("billentry.warehouse", "=", row.get("warehouse_id"))
                    .and("billstatus", "in", billStatus)
                    .and("bookdate", "<", dayAfterClose);
            for (String billForm : CloseAcctHelper.INV_BILLS) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(billForm, "id,bookdate", filter.toArray());
                for (DynamicObject bill : bills) {
                    bill.set("bookdate", dayAfterClose);
                }
                // Saves once per bill type for each row, even when nothing was loaded.
                SaveServiceHelper.save(bills);
            }
        }
    }

    /**
     * 关账记录的仓库设置更新最后一次关账日期，并加入待保存的数据
     */
    public void updateWhSetup(List<DynamicObject> records) {
        List<DynamicObject> warehouseSetups = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            DynamicObject warehouseSetup = record.getDynamicObject("warehousesetup");
            // Mutates the setup object the record references.
            warehouseSetup.set("lastclosedate", record.getDate("closedate"));
            warehouseSetups.add(warehouseSetup);
        }
        // Appends the setups to the caller's list, so a single save of that list stores both the
        // records and the setups.
        records.addAll(warehouseSetups);
    }
}
