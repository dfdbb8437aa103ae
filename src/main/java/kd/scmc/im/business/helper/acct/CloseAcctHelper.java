/*
 * Supports closing and reopening inventory accounts per organisation and warehouse. Selected rows
 * are locked per organisation-warehouse pair and checked against the current month and the last
 * close date. They are then checked for open-period stock bills that are draft or submitted, have
 * charges without payables, or are unsettled, and passing rows yield new close records. Reopening
 * marks each row's latest close record for deletion, found by scanning all records of the setups
 * and keeping the latest close date per key.
 */
package kd.scmc.im.business.helper.acct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账/反关账：仓库设置、关账记录、锁与关账检查
 */
public class CloseAcctHelper {

    /**
     * 关账检查与业务日期调整读取的库存单据
     */
    public static final String[] INV_BILLS = {"im_purinbill", "im_saloutbill", "im_otherinbill", "im_otheroutbill",
            "im_productinbill", "im_materialreqoutbill", "im_transdirbill"};

    private static final String CLOSE_RECORD = "im_closeaccountrecord";

    private static final String RECORD_FIELDS = "id,org,warehouse,warehousesetup,closedate";

    /**
     * The warehouse sits on bill entries, so bill filters and the grouping keys use this entry
     * path.
     */
    private static final String BILL_WAREHOUSE = "billentry.warehouse";

    /**
     * 符合条件且已完成初始化的仓库设置，按主键
     */
    public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
        // initstatus B marks a finished initialisation; the result is keyed by setup primary key
        // and read through the platform cache.
        return BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "id,org,warehouse,lastclosedate",
                new QFilter[]{filter, new QFilter("initstatus", "=", "B")});
    }

    /**
     * 仓库设置的最后一次关账记录，key：库存组织id,仓库id
     */
    public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] warehouseSetups) {
        Set<Object> setupIds = Arrays.stream(warehouseSetups).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        return getLastCloseRecords(setupIds, false);
    }

    /**
     * 行的最后一次关账记录，key：库存组织id,仓库id
     *
     * @param queryRows true 时返回查询行（引用字段为主键），否则返回关账记录对象
     */
    public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection dataEntity, List<Integer> rows, boolean queryRows) {
        // Every listed row must have a warehouse setup, otherwise getPkValue is called on null.
        Set<Object> setupIds = rows.stream()
                .map(row -> dataEntity.get(row).getDynamicObject("warehousesetup").getPkValue()).collect(Collectors.toSet());
        return getLastCloseRecords(setupIds, queryRows);
    }

    private static Map<String, DynamicObject> getLastCloseRecords(Set<Object> setupIds, boolean queryRows) {
        QFilter[] filters = new QFilter("warehousesetup", "in", setupIds).toArray();
        // queryRows chooses flat query rows, whose org and warehouse hold keys, over loaded
        // objects, whose org and warehouse hold referenced objects; pkOf reads both.
        Collection<DynamicObject> records = queryRows ? QueryServiceHelper.query(CLOSE_RECORD, RECORD_FIELDS, filters)
                : Arrays.asList(BusinessDataServiceHelper.load(CLOSE_RECORD, RECORD_FIELDS, filters));
        Map<String, DynamicObject> lastRecords = new HashMap<>(16);
        for (DynamicObject record : records) {
            // Keys here are orgId,warehouseId joined by a comma, unlike the underscore used by
            // getOrgWarehouseKey.
            String key = pkOf(record.get("org")) + "," + pkOf(record.get("warehouse"));
            DynamicObject last = lastRecords.get(key);
            // Keeps the record with the later close date; on a tie the first record read stays.
            if (last == null || record.getDate("closedate").after(last.getDate("closedate"))) {
                lastRecords.put(key, record);
            }
        }
        return lastRecords;
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * 为选中行的库存组织+仓库加锁，取得的锁放入 locks；唯一的 key 表示是否全部加锁成功
     */
    public static Map<Boolean, String> isAllowOp(DynamicObjectCollection dataEntity, int[] selectRows, List<DLock> locks) {
        // The map ends with exactly one entry: FALSE with a message, or TRUE with an empty string.
        Map<Boolean, String> result = new HashMap<>(1);
        for (int row : selectRows) {
            DynamicObject entry = dataEntity.get(row);
            // One lock name per organisation and warehouse pair, so a close and a reopen on the
            // same pair contend for it.
            DLock lock = DLock.create("scmc/im/closeaccount/" + entry.get("org_id") + "_" + entry.get("warehouse_id"));
            // It returns on the first lock it cannot take; locks already acquired remain in locks,
            // so the caller must release them either way.
            if (!lock.tryLock()) {
                result.put(Boolean.FALSE, ResManager.loadKDString("正在执行关账/反关账，请稍候。", "imCloseaccount_7",
                        "scmc-im-formplugin", new Object[0]));
                return result;
            }
            locks.add(lock);
        }
        result.put(Boolean.TRUE, "");
        return result;
    }

    /**
     * 校验关账日期：早于最后一次关账日期的行失败（放入 checkDateFailRows），与最后一次关账日期同一天的行放入
     * dateEqualLastDateRows，未通过当月校验（不在 successRows 中）的行给出原因
     */
    public static Map<Integer, String> checkCloseDate(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows,
                                                      List<Integer> dateEqualLastDateRows, List<Integer> checkDateFailRows) {
        Map<Integer, String> failInfos = new HashMap<>(16);
        for (int row : selectRows) {
            // Rows absent from successRows failed the current-month check upstream and get only
            // that message.
            if (!successRows.contains(row)) {
                failInfos.put(row, ResManager.loadKDString("关账日期必须早于当前月。", "CloseAcctHelper_0",
                        "scmc-im-business", new Object[0]));
                continue;
            }
            DynamicObject entry = dataEntity.get(row);
            // Without a previous close there is nothing to compare, so the row passes.
            Date lastCloseDate = entry.getDate("lastclosedate");
            if (lastCloseDate == null) {
                continue;
            }
            // Both sides are cut to day start, so only calendar days count; e.g. a last close at
            // 18:00 and a close at 09:00 on the same day are equal, not earlier.
            Date closeDay = DateUtils.getDayStartTime(entry.getDate("closedate"));
            Date lastCloseDay = DateUtils.getDayStartTime(lastCloseDate);
            if (closeDay.before(lastCloseDay)) {
                failInfos.put(row, ResManager.loadKDString("关账日期不能早于最后一次关账日期{0}。", "CloseAcctHelper_1",
                        "scmc-im-business", DateUtils.getDateString(lastCloseDate)));
                checkDateFailRows.add(row);
            } else if (closeDay.equals(lastCloseDay)) {
                // Same-day rows pass, but updateCloseRecord later skips them, so no second record
                // is written for that day.
                dateEqualLastDateRows.add(row);
            }
        }
        return failInfos;
    }

    /**
     * Matches the keys mergeBills builds from bill rows, so callers can look bills up by row.
     */
    public static String getOrgWarehouseKey(String orgId, String warehouseId) {
        return orgId + "_" + warehouseId;
    }

    public static Map<String, Map<String, String>> checkUnAuditBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgCloseDateMap,
                                                                         Map<String, Boolean> checkMap) {
        return checkByOrg(orgIds, orgCloseDateMap, unAuditFilter(checkMap));
    }

    public static Map<String, Map<String, String>> checkOmcToAPBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgCloseDateMap,
                                                                         Map<String, Boolean> checkMap) {
        return checkByOrg(orgIds, orgCloseDateMap, omcToAPFilter(checkMap));
    }

    public static Map<String, Map<String, String>> checkUnSettleBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgCloseDateMap,
                                                                          Map<String, Boolean> checkMap) {
        return checkByOrg(orgIds, orgCloseDateMap, unSettleFilter(checkMap));
    }

    public static Map<String, Map<String, String>> checkUnAuditBill(DynamicObjectCollection dataEntity, List<Integer> rows,
                                                                    Map<String, Boolean> checkMap) {
        return checkByRow(dataEntity, rows, unAuditFilter(checkMap));
    }

    public static Map<String, Map<String, String>> checkOmcToAPBill(DynamicObjectCollection dataEntity, List<Integer> rows,
                                                                    Map<String, Boolean> checkMap) {
        return checkByRow(dataEntity, rows, omcToAPFilter(checkMap));
    }

    public static Map<String, Map<String, String>> checkUnSettleBill(DynamicObjectCollection dataEntity, List<Integer> rows,
                                                                     Map<String, Boolean> checkMap) {
        return checkByRow(dataEntity, rows, unSettleFilter(checkMap));
    }

    /**
     * 暂存、提交状态的单据，对应开关未勾选时不检查
     */
    private static QFilter unAuditFilter(Map<String, Boolean> checkMap) {
        List<String> billStatus = new ArrayList<>(2);
        if (Boolean.TRUE.equals(checkMap.get("checkboxsave"))) {
            billStatus.add("A");
        }
        if (Boolean.TRUE.equals(checkMap.get("checkboxsubmit"))) {
            billStatus.add("B");
        }
        // A null filter switches the check off; checkByOrg and checkByRow then return an empty map
        // without querying.
        return billStatus.isEmpty() ? null : new QFilter("billstatus", "in", billStatus);
    }

    /**
     * 已审核、费用未生成应付单的单据
     */
    private static QFilter omcToAPFilter(Map<String, Boolean> checkMap) {
        return Boolean.TRUE.equals(checkMap.get("checkomctoap"))
                ? new QFilter("billstatus", "=", "C").and("omctoap", "=", false) : null;
    }

    /**
     * 已审核、未结算的单据
     */
    private static QFilter unSettleFilter(Map<String, Boolean> checkMap) {
        return Boolean.TRUE.equals(checkMap.get("checksettlestatus"))
                ? new QFilter("billstatus", "=", "C").and("settlestatus", "=", "A") : null;
    }

    private static Map<String, Map<String, String>> checkByOrg(Set<Long> orgIds, Map<Long, Date[]> orgCloseDateMap, QFilter billFilter) {
        Map<String, Map<String, String>> bills = new HashMap<>(16);
        if (billFilter == null) {
            return bills;
        }
        for (Long orgId : orgIds) {
            // The array holds the last close date at index 0, which may be null, and the exclusive
            // upper bound at index 1; an organisation missing from the map throws
            // NullPointerException.
            Date[] dates = orgCloseDateMap.get(orgId);
            mergeBills(bills, periodFilter(orgId, dates[0], dates[1]).and(billFilter));
        }
        return bills;
    }

    private static Map<String, Map<String, String>> checkByRow(DynamicObjectCollection dataEntity, List<Integer> rows, QFilter billFilter) {
        Map<String, Map<String, String>> bills = new HashMap<>(16);
        if (billFilter == null) {
            return bills;
        }
        for (Integer row : rows) {
            DynamicObject entry = dataEntity.get(row);
            // The bound is the start of the day after the close date, so bills booked at any time
            // on the close day fall inside the period.
            Date dayAfterClose = DateUtils.getDayStartTime(DateUtils.addOneDay(entry.getDate("closedate")));
            // A null last close date leaves the period without a lower bound.
            QFilter filter = periodFilter(entry.get("org_id"), entry.getDate("lastclosedate"), dayAfterClose)
                    .and(BILL_WAREHOUSE, "=", entry.get("warehouse_id"));
            mergeBills(bills, filter.and(billFilter));
        }
        return bills;
    }

    /**
     * 库存组织在最后一次关账日期之后、关账日期次日之前的单据
     */
    private static QFilter periodFilter(Object orgId, Date lastCloseDate, Date dayAfterClose) {
        QFilter filter = new QFilter("org", "=", orgId).and("bookdate", "<", dayAfterClose);
        if (lastCloseDate != null) {
            // The lower bound is the day after the last close, so bills on the last close day
            // belong to the already closed period.
            filter.and("bookdate", ">=", DateUtils.getDayStartTime(DateUtils.addOneDay(lastCloseDate)));
        }
        return filter;
    }

    /**
     * 查出的单据按 库存组织+仓库 -> 单据标识 -> 单据编号（逗号分隔）归集
     */
    private static void mergeBills(Map<String, Map<String, String>> bills, QFilter filter) {
        // Each stock bill type is queried with the same filter, and their results are merged into
        // one map.
        for (String form : INV_BILLS) {
            for (DynamicObject bill : QueryServiceHelper.query(form, "billno,org," + BILL_WAREHOUSE, filter.toArray())) {
                // Keys are built from the query row's org and entry warehouse values read as text.
                String key = getOrgWarehouseKey(bill.getString("org"), bill.getString(BILL_WAREHOUSE));
                // Bill numbers are joined with commas, and a number already present is not added
                // again because the same bill can come back on several rows; e.g. rows P1, P1, P2
                // give P1,P2.
                bills.computeIfAbsent(key, k -> new HashMap<>(8)).merge(form, bill.getString("billno"),
                        (old, billNo) -> Arrays.asList(old.split(",")).contains(billNo) ? old : old + "," + billNo);
            }
        }
    }

    /**
     * 从 successRows 中去掉失败行，为其余关账成功且关账日期不等于最后一次关账日期的行生成关账记录
     */
    public static void updateCloseRecord(DynamicObjectCollection dataEntity, List<Integer> successRows, List<DynamicObject> updateDycs,
                                         List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
        // Mutates the caller's successRows, so later steps see only passing rows.
        successRows.removeAll(failRows);
        for (Integer row : successRows) {
            // A close on the same day as the last close keeps the existing record instead of
            // adding a duplicate.
            if (dateEqualLastDateRows.contains(row)) {
                continue;
            }
            DynamicObject entry = dataEntity.get(row);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(CLOSE_RECORD);
            record.set("org", entry.get("org"));
            record.set("warehouse", entry.get("warehouse"));
            record.set("warehousesetup", entry.get("warehousesetup"));
            record.set("closedate", entry.get("closedate"));
            // Records are only collected here; the caller saves updateDycs.
            updateDycs.add(record);
        }
    }

    /**
     * 反关账校验：有关账记录的行放入 successRows，其最后一次关账记录放入 deleteIds；没有记录的行给出原因
     */
    public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection dataEntity, int[] selectRows,
                                                          List<Integer> successRows, List<Object> deleteIds) {
        Map<Integer, String> failInfos = new HashMap<>(16);
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // Only the latest record per pair is marked for deletion, so each reopen steps back
        // exactly one close.
        Map<String, DynamicObject> lastRecords = batchGetCloseDateMap(dataEntity, rows, true);
        for (int row : selectRows) {
            DynamicObject entry = dataEntity.get(row);
            // Uses the same comma key as getLastCloseRecords.
            DynamicObject record = lastRecords.get(entry.get("org_id") + "," + entry.get("warehouse_id"));
            if (record == null) {
                failInfos.put(row, ResManager.loadKDString("没有关账记录，不能反关账。", "CloseAcctHelper_2",
                        "scmc-im-business", new Object[0]));
                continue;
            }
            successRows.add(row);
            deleteIds.add(record.getPkValue());
        }
        return failInfos;
    }

    /**
     * 升级：没有最后一次关账日期的仓库设置取其最后一次关账记录的关账日期
     */
    public static void upgradleCloseDate() {
        DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "id,org,warehouse,lastclosedate",
                new QFilter("lastclosedate", "=", null).toArray());
        if (setups.length == 0) {
            return;
        }
        // Matches each setup's org_id and warehouse_id against the close record keys.
        Map<String, DynamicObject> lastRecords = getCloseDateMap(setups);
        List<DynamicObject> changed = new ArrayList<>(setups.length);
        for (DynamicObject setup : setups) {
            DynamicObject record = lastRecords.get(setup.get("org_id") + "," + setup.get("warehouse_id"));
            // Setups without any close record stay unchanged and are left out of the save.
            if (record != null) {
                setup.set("lastclosedate", record.getDate("closedate"));
                changed.add(setup);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
