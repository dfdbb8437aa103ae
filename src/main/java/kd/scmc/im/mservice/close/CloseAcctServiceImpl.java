/*
 * Closes and reopens inventory accounting for organisation-plus-warehouse pairs, and answers for
 * each input row. closeDate and unCloseDate resolve each row to a warehouse setup and build entry
 * rows through getData, where row i matches input row i. They lock those rows through getLocks,
 * run handleClose or handleUnclose in a new transaction, and then unlock. handleClose checks
 * dates, runs bill checks per organisation in bulk where it can and per row otherwise, then
 * records, saves and logs; handleUnclose deletes close records and rewrites each setup's last
 * close date. Row results carry status A (closed), B (close failed), C (reopened) or D (reopen
 * failed).
 */
package kd.scmc.im.mservice.close;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.formplugin.acc.close.CloseAcctHandler;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class CloseAcctServiceImpl implements CloseAcctService {
    private static Log log = LogFactory.getLog(CloseAcctServiceImpl.class);
    /**
     * Check keys that the close checks always find in checkMap; any of them left out of the
     * caller's checkKeys is entered as false.
     */
    private static final String[] closeCheckFields = new String[]{"checkboxsave",
            "checkboxsubmit",
            "checkomctoap",
            "checksettlestatus"
    };

    /**
     * Returns a map whose "returndata" entry maps row index to that row's result, plus an
     * "exceptMsg" entry on an input error; a null list yields an empty map with neither.
     * Validation is all-or-nothing: the first row lacking org, warehouse, a matching setup or a
     * close date ends the call before any lock or write. With checkCurrentMon set, only rows whose
     * close date falls before the first day of the current month start out as close candidates.
     */
    @Override
    public Map<String, Object> closeDate(List<Map<String, Object>> params, Set<String> checkKeys, boolean checkCurrentMon) {
        Map<String, Object> returnData = new HashMap<>(4);
        if (params == null) {
            return returnData;
        }
        Map<Integer, Map<String, Object>> result = new HashMap<>(params.size());
        // Entered before validation, so an early return from here on still carries an empty
        // "returndata" map.
        returnData.put("returndata", result);
        List<Integer> successRows = new ArrayList<>(params.size());
        Map<Integer, Object> rowIdxToDate = new HashMap<>(params.size());
        List<Integer> selRows = new ArrayList<>(params.size());
        // Ids go into two sets so the setups can be fetched in one query; the in/in filter can
        // also return pairs nobody asked for, and the exact key lookup below ignores those.
        Set<Object> orgIds = new HashSet<>(params.size());
        Set<Object> warehouseIds = new HashSet<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object orgId = param.get("org");
            Object warehouseId = param.get("warehouse");
            // Message row numbers are 1-based: a gap at list index 2 is reported as row 3.
            if (orgId == null || warehouseId == null) {
                returnData.put("exceptMsg", ResManager.loadKDString("第{0}行：库存组织和仓库不能为空，请检查。"
                                , "IM-B-301258"
                                , "scmc-im-mservice"
                                ,new Object[]{i + 1}));
                return returnData;
            }
            orgIds.add(orgId);
            warehouseIds.add(warehouseId);
        }
        Map<Object, DynamicObject> warehouseSetups
                = CloseAcctHelper.getInitWarehouses(new QFilter("org", "in", orgIds).and("warehouse", "in", warehouseIds));
        //筛选条件字段有值的，且合法的行集合
        Map<String, Object> wareHSetIds = new HashMap<>(warehouseSetups.size());
        // Keys join org id and warehouse id with an underscore, e.g. org 100 and warehouse 200
        // give "100_200"; the input values are joined the same way at the lookup, so they must
        // render as the same text as the setup's ids.
        warehouseSetups.forEach((k, v) -> wareHSetIds.put(v.get("org_id") + "_" + v.get("warehouse_id"), v.getPkValue()));
        List<Object> whPks = new ArrayList<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object orgId = param.get("org");
            Object warehouseId = param.get("warehouse");
            Object whId = wareHSetIds.get(orgId + "_" + warehouseId);
            if (whId == null) {
                returnData.put("exceptMsg", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                                , "IM-B-670050"
                                , "scmc-im-mservice"
                                ,new Object[]{i + 1}));
                result.clear();
                return returnData;
            }
            // Every row is either added here or ends the call, so whPks, selRows and the input
            // list stay index-aligned, and selRows ends up as 0 to n-1.
            whPks.add(whId);
            selRows.add(i);
            Date closeDate = (Date) param.get("closedate");
            // A missing close date fails the whole call, even when every earlier row was valid.
            if (closeDate == null) {
                returnData.put("exceptMsg", ResManager.loadKDString("第{0}行：关账日期不能为空，请检查。"
                                , "IM-B-363221"
                                , "scmc-im-mservice"
                                ,new Object[]{i + 1}));
                result.clear();
                return returnData;
            }
            rowIdxToDate.put(i, closeDate);
            // The month boundary comes from the current time. With today in mid-month, a close
            // date on the last day of the previous month becomes a candidate. A close date in the
            // current month stays selected but is left out of successRows here.
            if (checkCurrentMon) {
                Date thisMonthFirstDay = DateUtils.getFirstDayOfMonthByDate(new Date());
                if (closeDate.before(thisMonthFirstDay)) {
                    successRows.add(i);
                }
            } else {
                successRows.add(i);
            }
        }
        // This list is empty only when the input list is empty, since every row was either added
        // or ended the call.
        if (selRows.isEmpty()) {
            return returnData;
        }
        int[] selectRows = selRows.stream().mapToInt(Integer::intValue).toArray();
        // Row i of the loaded data is params entry i, so its close date and result stay with it.
        DynamicObjectCollection dataEntities = getData(whPks, rowIdxToDate);
        // getLocks returns a one-entry map: the key says whether every lock was obtained, and the
        // value holds the locks actually taken.
        Map<Boolean, List<DLock>> locksMap = getLocks(dataEntities, selectRows);
        Boolean allLocks = locksMap.keySet().toArray(new Boolean[0])[0];
        // On a partial lock, the locks already held are released and every selected row gets the
        // busy message with close-failed status; nothing is checked or written.
        if (!allLocks) {
            unLocks(locksMap.get(allLocks));
            result.putAll(getLockFailMsg(selectRows, true));
            returnData.put("returndata", result);
            return returnData;
        }
        //标记调用方勾选的关账检查项，未勾选的默认不检查
        Map<String, Boolean> checkMap = new HashMap<>(16);
        checkKeys.forEach(v -> checkMap.put(v, true));
        for (String checkfield : closeCheckFields) {
            checkMap.putIfAbsent(checkfield, Boolean.FALSE);
        }
        // requiresNew runs the close in its own transaction; an exception marks it for rollback
        // and is rethrown to the caller. The inner finally unlocks before the outer
        // try-with-resources closes the handle.
        try (TXHandle h = TX.requiresNew("kd.scmc.im.mservice.close.CloseAcctServiceImpl.closeDate")) {
            try {
                result.putAll(handleClose(dataEntities, selectRows, successRows, checkMap));
                returnData.put("returndata", result);
            } catch (Exception e) {
                h.markRollback();
                log.error("执行出错，,选中行=" + Arrays.toString(selectRows) + ",exception={}", e);
                throw e;
            } finally {
                unLocks(locksMap.get(allLocks));
            }
        }
        return returnData;
    }

    /**
     * Closes the candidate rows and returns a result for each row that needs one; rows are
     * referred to by their index into dataEntity throughout. The order of steps matters. Date
     * checks can end the batch before anything else runs. Bill checks then decide failures, and
     * updateCloseRecord writes records. Only rows left in successRows get their business dates
     * changed, their setups saved and status A. Every selected row is logged as closed or failed
     * at the end.
     */
    private Map<Integer, Map<String, Object>> handleClose(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows, Map<String, Boolean> checkMap) {
        //初始化校验结果最后返回的对象
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);
        //初始化待更新的数据
        List<DynamicObject> updateDycs = new ArrayList<>(16);
        //================================校验关账日期=============================================================
        //校验关账日期有效性，校验结果写入失败信息
        List<Integer> checkDateFailRows = new ArrayList<>(16);
        //关账日期等于最后一次关账日期业务日期
        List<Integer> dateEqualLastDateRows = new ArrayList<>(16);
        //初始化关账日期有效的行数据
        Map<Integer, String> closeDateCheckInfo = CloseAcctHelper.checkCloseDate(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkDateFailRows);
        // checkCloseDate fills checkDateFailRows and dateEqualLastDateRows as side effects and
        // returns per-row messages, which become close-failed entries.
        failIndexToReasonMap.putAll(closeDateErrorInfo(EnumBillStatus.B.toString(), closeDateCheckInfo));
        //关账日期校验不通过 返回校验结果
        if (!checkDateFailRows.isEmpty()) {
            return failIndexToReasonMap;
        }
        // Per-organisation grouping: orgCloseDateMap holds the earliest last close date and the
        // shared cut-off, orgWarehouseSetupMap the setups in the bulk group, orgBatchRows the rows
        // checked in bulk, and orgSelectRows the rows that fall back to per-row checks.
        Map<Long, Date[]> orgCloseDateMap = new HashMap<>(16);
        Map<Long, Set<Long>> orgWarehouseSetupMap = new HashMap<>(16);
        Map<Long, List<Integer>> orgSelectRows = new HashMap<>(16);
        Map<Long, List<Integer>> orgBatchRows = new HashMap<>(16);
        //进行批量校验
        for (int index : successRows) {
            //过滤库存组织或仓库设置为空的情况
            DynamicObject org = dataEntity.get(index).getDynamicObject("org");
            DynamicObject warehousesetup = dataEntity.get(index).getDynamicObject("warehousesetup");
            // Rows without an organisation or setup join neither group, so none of the bill checks
            // below sees them.
            if (org == null || warehousesetup == null) {
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            Long warehouseSetupId = (Long) warehousesetup.getPkValue();
            //已处理过的行直接塞入筛选行中
            List<Integer> selRows = orgSelectRows.get(orgId);
            // Once an organisation has fallen back to per-row checks, its later rows go straight
            // to that list.
            if (selRows != null) {
                selRows.add(index);
                continue;
            }
            Date lastDate = dataEntity.get(index).getDate("lastclosedate");
            Date date = dataEntity.get(index).getDate("closedate");
            // A close on day D gives a cut-off at the start of D+1; rows of one organisation share
            // a bulk check only while these cut-offs are equal.
            Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
            Date[] dates = orgCloseDateMap.get(orgId);
            if (dates == null) {
                dates = new Date[2];
                dates[0] = lastDate;
                dates[1] = closeDate;
                orgCloseDateMap.put(orgId, dates);
                List<Integer> batchRowList = new ArrayList<>(16);
                batchRowList.add(index);
                orgBatchRows.put(orgId, batchRowList);
                orgWarehouseSetupMap.put(orgId, new HashSet<>(16));
            } else {
                Date oldLastDate = dates[0];
                Date oldCloseDate = dates[1];
                List<Integer> rowList = orgBatchRows.getOrDefault(orgId, new ArrayList<>(16));
                rowList.add(index);
                // Example: two rows of one organisation closing on different days both move to the
                // per-row list, and the organisation's bulk group is dropped.
                if (!closeDate.equals(oldCloseDate)) {
                    orgSelectRows.put(orgId, rowList);
                    orgBatchRows.remove(orgId);
                    orgCloseDateMap.remove(orgId);
                    orgWarehouseSetupMap.remove(orgId);
                    continue;
                }
                // Once any row of the group has no last close date, the group value becomes null
                // and stays null, since each later row then meets a null old value.
                if (lastDate != null && oldLastDate != null) {
                    //records最后一次关账日期取records中最早的一次关账日期
                    dates[0] = lastDate.before(oldLastDate) ? lastDate : oldLastDate;

                } else {
                    dates[0] = null;
                }
            }
            // Setup ids are kept only for bulk rows; a fallback removes the whole set.
            orgWarehouseSetupMap.get(orgId).add(warehouseSetupId);


        }
        // Reloads every qualifying setup of the bulk organisations: enabled, started and
        // initialised, with an enabled warehouse. The bulk checks receive only organisation ids
        // and dates, so an organisation stays in bulk only while this call covers each of its
        // qualifying setups.
        if (!orgWarehouseSetupMap.isEmpty()) {
            Map<Object, DynamicObject> wareSetups = BusinessDataServiceHelper.loadFromCache("im_warehousesetup"
                    , "id,org", new QFilter[]{
                            new QFilter("org", "in", orgWarehouseSetupMap.keySet())
                            , new QFilter("enable", "=", true)
                            , new QFilter("startstatus", "=", "B")
                            , new QFilter("initstatus", "=", "B")
                            , new QFilter("warehouse.enable", "=", true)});
            for (DynamicObject whSetup : wareSetups.values()) {
                Long whId = (Long) whSetup.getPkValue();
                DynamicObject org = whSetup.getDynamicObject("org");
                if (org == null) {
                    continue;
                }
                Long orgId = (Long) org.getPkValue();
                Set<Long> whIdSet = orgWarehouseSetupMap.get(orgId);
                // A null set means the organisation has already left the bulk group.
                if (whIdSet == null || whIdSet.contains(whId)) {
                    continue;
                }
                orgWarehouseSetupMap.remove(orgId);
                List<Integer> rowList = orgBatchRows.remove(orgId);
                if (rowList != null) {
                    // The former bulk rows move to the per-row list, so they are still checked.
                    orgSelectRows.put(orgId, rowList);
                }
            }
        }
        // Each map goes from an organisation-warehouse key to bill entries, as getFailRows and
        // getFailReason read them; the bulk and per-row checks merge into the same maps.
        Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> unAuditCheckMsgMap = new HashMap<>(16);
        Map<String, Map<String/*单据类型*/, String/*business key*/>> omcToAPBillCheckMsgMap = new HashMap<>(16);
        Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> settleBillCheckMsgMap = new HashMap<>(16);
        if (!orgWarehouseSetupMap.isEmpty()) {
            Set<Long> batchOrgIds = orgWarehouseSetupMap.keySet();
            // The bulk checks receive the organisation ids still in the group, together with
            // orgCloseDateMap for their dates.
            unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBillByOrg(batchOrgIds,orgCloseDateMap, checkMap));
            omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBillByOrg(batchOrgIds, orgCloseDateMap,checkMap));
            settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBillByOrg(batchOrgIds, orgCloseDateMap,checkMap));
        }
        // Rows of every organisation that fell back, merged in no fixed organisation order.
        List<Integer> selRowList = orgSelectRows.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        ///==========================进行校验===================================================================================================
        //校验未审核的业务单据
        unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBill(dataEntity, selRowList, checkMap));
        //校验费用单据到应付单
        omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBill(dataEntity, selRowList, checkMap));
        //校验未结算的单据
        settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBill(dataEntity, selRowList, checkMap));
        //==========处理校验结果(部分成功部分失败)==============================
        List<Integer> failRows = getFailRows(dataEntity, successRows, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap);
        //把相关信息记录到im_closeaccountrecord中
        CloseAcctHelper.updateCloseRecord(dataEntity, successRows, updateDycs, dateEqualLastDateRows, failRows);
        //获取选中行中没有成功记录的行
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // Rows still in successRows after updateCloseRecord count as closed; every other selected
        // row gets a close-failed entry from getFailReason.
        rows.removeAll(successRows);
        // getFailReason writes into failIndexToReasonMap in place, so its return value is not
        // needed here.
        getFailReason(dataEntity, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap, rows, failIndexToReasonMap);
        //同时，需要变更业务日期
        if (!successRows.isEmpty()) {
            // Runs only when some row closed. Business dates change first, then the setups in
            // updateDycs are updated and saved. Only after that are the closed rows marked A, with
            // their close date as the new last close date.
            CloseAcctHandler closeAcctHandler = new CloseAcctHandler(null);
            //修改业务日期
            closeAcctHandler.changeBillBookDate(successRows,dataEntity,checkMap);
            //更新仓库设置
            closeAcctHandler.updateWhSetup(updateDycs);
            //保存
            SaveServiceHelper.save(updateDycs.toArray(new DynamicObject[0]));
            //赋值最大一次关账日期
            getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, null);
        }
        //记录日志
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        // One log entry per selected row, success or failure, all sent in a single batch call.
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            Date closeDate = dynamicObject.getDate("closedate");
            String description;
            // The log wording follows successRows as it stands after the steps above.
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”关账成功，关账日期%3$s。", "imCloseaccount_2"
                        , "scmc-im-formplugin", new Object[]{})
                        ,name.toString()
                        ,warehouseName.toString()
                        ,DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”关账失败，关账日期%3$s。", "imCloseaccount_3"
                        , "scmc-im-formplugin", new Object[]{})
                        ,name.toString()
                        ,warehouseName.toString()
                        ,DateUtils.getDateString(closeDate));
            }
            appLogInfoList.add(getAppLogInfo(description));
        }
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);
        return failIndexToReasonMap;
    }

    /**
     * 反关账处理
     */
    private Map<Integer, Map<String, Object>> handleUnclose(DynamicObjectCollection dataEntity
            , int[] selectRows
            , Map<String, Boolean> checkMap) {
        //初始化校验结果最后返回的对象
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);
        List<Object> deleteIds = new ArrayList<>();
        List<Integer> successRows = new ArrayList<>();
        // checkLastCloseDate fills successRows and deleteIds and returns per-row messages, which
        // become reopen-failed entries.
        Map<Integer, String> execInfos = CloseAcctHelper.checkLastCloseDate(dataEntity, selectRows, successRows, deleteIds);
        failIndexToReasonMap.putAll(closeDateErrorInfo(EnumBillStatus.D.toString(), execInfos));
        //成功的数据 执行删除
        if (deleteIds.isEmpty()) {
            return failIndexToReasonMap;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_closeaccountrecord");
        // Deletion comes first so that the lookup below reads the close records that remain for
        // each reopened pair.
        DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[0]));
        //查出最后一次关账明细更新到 仓库设置上 可能有null
        Map<String, DynamicObject> lastCloseDateMap = CloseAcctHelper.batchGetCloseDateMap(dataEntity, successRows,true);
        // The set merges rows that share a setup, so each setup is updated once.
        Set<Long> whSetupIds = successRows.stream().map(rowIndex -> {
            DynamicObject dycItem = dataEntity.get(rowIndex);
            return dycItem.getDynamicObject("warehousesetup").getLong("id");
        }).collect(Collectors.toSet());
        //最后一次关账日期更新到仓库设置上
        updWhSetupLastCloseDate(lastCloseDateMap,whSetupIds);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        //保存完成之后执行
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            // lastclosedate was read in getData before the deletion, so the log names the date
            // that was just reopened.
            Date closeDate = dynamicObject.getDate("lastclosedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账成功，关账日期%3$s。", "imCloseaccount_5"
                        , "scmc-im-formplugin", new Object[]{})
                        ,name.toString()
                        ,warehouseName.toString()
                        ,DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账失败。", "imCloseaccount_6"
                        , "scmc-im-formplugin", new Object[]{})
                        ,name.toString()
                        ,warehouseName.toString());
            }
            appLogInfoList.add(getAppLogInfo(description));
        }
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);
        // Marks each reopened row C, with the looked-up record's date as its last close date and
        // today's start as its close date.
        getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, lastCloseDateMap);
        return failIndexToReasonMap;
    }

    /**
     * Turns per-row messages into result entries carrying the given status and the message, with
     * all three bill tags null; an empty input gives an empty map.
     */
    private Map<Integer, Map<String, Object>> closeDateErrorInfo(String result, Map<Integer, String> execInfoMap) {
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(execInfoMap.size());
        if (execInfoMap.isEmpty()) {
            return failIndexToReasonMap;
        }
        for (Map.Entry<Integer, String> item : execInfoMap.entrySet()) {
            Integer rowIndex = item.getKey();
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(rowIndex, key -> new HashMap<>(8));
            propKeyToReasonMap.put("result", result);
            propKeyToReasonMap.put("failreason", item.getValue());
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
        }
        return failIndexToReasonMap;
    }

    /**
     * Same input rules and return shape as closeDate, minus the close date. Rows go to getData
     * with no dates, so each row's close date defaults to today's start, and handleUnclose gets an
     * empty check map.
     */
    @Override
    public Map<String, Object> unCloseDate(List<Map<String, Object>> params) {
        Map<String, Object> returnData = new HashMap<>(4);
        if (params == null) {
            return returnData;
        }
        Map<Integer, Map<String, Object>> result = new HashMap<>(params.size());
        returnData.put("returndata", result);
        List<Integer> selRows = new ArrayList<>(params.size());
        Set<Object> orgIds = new HashSet<>(params.size());
        Set<Object> warehouseIds = new HashSet<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object orgId = param.get("org");
            Object warehouseId = param.get("warehouse");
            if (orgId == null || warehouseId == null) {
                returnData.put("exceptMsg", ResManager.loadKDString("第{0}行：库存组织和仓库不能为空，请检查。"
                                , "IM-B-301258"
                                , "scmc-im-mservice"
                                ,new Object[]{i + 1}));
                return returnData;
            }
            orgIds.add(orgId);
            warehouseIds.add(warehouseId);
        }
        Map<Object, DynamicObject> warehouseSetups
                = CloseAcctHelper.getInitWarehouses(new QFilter("org", "in", orgIds).and("warehouse", "in", warehouseIds));
        //筛选条件字段有值的，且合法的行集合
        Map<String, Object> wareHSetIds = new HashMap<>(warehouseSetups.size());
        warehouseSetups.forEach((k, v) -> wareHSetIds.put(v.get("org_id") + "_" + v.get("warehouse_id"), v.getPkValue()));
        List<Object> whPks = new ArrayList<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object orgId = param.get("org");
            Object warehouseId = param.get("warehouse");
            Object whId = wareHSetIds.get(orgId + "_" + warehouseId);
            if (whId == null) {
                returnData.put("exceptMsg", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                                , "IM-B-670050"
                                , "scmc-im-mservice"
                                ,new Object[]{i + 1}));
                result.clear();
                return returnData;
            }
            whPks.add(whId);
            selRows.add(i);
        }
        if (selRows.isEmpty()) {
            return returnData;
        }
        int[] selectRows = selRows.stream().mapToInt(Integer::intValue).toArray();
        DynamicObjectCollection dataEntities = getData(whPks, new HashMap<>(0));
        Map<Boolean, List<DLock>> locksMap = getLocks(dataEntities, selectRows);
        Boolean allLocks = locksMap.keySet().toArray(new Boolean[0])[0];
        // A partial lock answers every selected row with the busy message and reopen-failed
        // status, and nothing is deleted.
        if (!allLocks) {
            unLocks(locksMap.get(allLocks));
            result.putAll(getLockFailMsg(selectRows, false));
            returnData.put("returndata", result);
            return returnData;
        }
        try (TXHandle h = TX.requiresNew("kd.scmc.im.mservice.close.CloseAcctServiceImpl.closeDate")) {
            try {
                result.putAll(handleUnclose(dataEntities, selectRows, new HashMap<>(0)));
                returnData.put("returndata", result);
            } catch (Exception e) {
                h.markRollback();
                log.error("执行出错，选中行=" + Arrays.toString(selectRows) + ",exception={}", e);
                throw e;
            } finally {
                unLocks(locksMap.get(allLocks));
            }
        }
        return returnData;
    }

    /**
     * Builds one im_closeaccount entry row per setup key, in key order, holding organisation,
     * setup, warehouse, last close date and close date. Callers rely on row i matching key i, as
     * closeDate does for rowIdxToDate and for its results. A key listed twice yields two rows
     * sharing one setup object.
     */
    private DynamicObjectCollection getData(List<Object> pks, Map<Integer, Object> rowIdxToDate) {
        //查询得到仓库设置
        Map<Object, DynamicObject> orgWarehouseMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(), "im_warehousesetup");
        // One row per given key, in the order of the keys, whatever order the cache returns.
        DynamicObject[] orgWarehouses = pks.stream().map(orgWarehouseMap::get).toArray(DynamicObject[]::new);
        // Returns null when no setup keys are given.
        if (CommonUtils.isNull(orgWarehouses)) {
            return null;
        }
        //分批查询关账记录
        int size = orgWarehouses.length;
        // Close records are fetched in batches of 128 setups when there are at least 128, so 300
        // setups go out as 128, 128 and 44. The set holds objects, so a repeated setup object
        // counts once toward a batch.
        int MaxNum = 128;
        Map<String, DynamicObject> closeDateMap = new HashMap<>(16);
        Set<DynamicObject> orgWareHouseSet = new HashSet<>(16);
        if (size >= MaxNum) {
            for (DynamicObject orgWarehouse : orgWarehouses) {
                orgWareHouseSet.add(orgWarehouse);
                if (orgWareHouseSet.size() == MaxNum) {
                    closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
                    orgWareHouseSet.clear();
                }
            }
            if (!orgWareHouseSet.isEmpty()) {
                closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
            }
        } else {
            closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWarehouses));
        }
        //封装关账单DynamicObject
        DynamicObject closeAccountDy = BusinessDataServiceHelper.newDynamicObject("im_closeaccount");
        DynamicObjectCollection dataEntities = closeAccountDy.getDynamicObjectCollection("billentry");
        for (int i = 0; i < orgWarehouses.length; i++) {
            DynamicObject orgDyc = orgWarehouses[i].getDynamicObject("org");
            DynamicObject warehouseDyc = orgWarehouses[i].getDynamicObject("warehouse");
            DynamicObject row = dataEntities.addNew();
            row.set("org", orgDyc);
            row.set("warehousesetup", orgWarehouses[i]);
            row.set("warehouse", warehouseDyc);
            if (orgDyc != null && warehouseDyc != null) {
                // Records are keyed as "orgPk,warehousePk", e.g. "100,200", with a comma rather
                // than the underscore used in closeDate.
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                //取出对象
                DynamicObject record = closeDateMap.get(closeDateKey);
                // A pair without a matching record keeps lastclosedate null.
                row.set("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
            }
            //关账日期默认取当天，有传入日期时取传入日期
            row.set("closedate", DateUtils.getDayStartTime(new Date()));
            if (rowIdxToDate.get(i) != null) {
                row.set("closedate", rowIdxToDate.get(i));
            }
        }
        return dataEntities;
    }

    /**
     * 获取锁
     */
    private Map<Boolean, List<DLock>> getLocks(DynamicObjectCollection dataEntity, int[] selectRows) {
        Map<Boolean, List<DLock>> result = new HashMap<>();
        List<DLock> locks = new ArrayList<>();
        //校验锁
        Map<Boolean, String> allowOp = CloseAcctHelper.isAllowOp(dataEntity, selectRows, locks);
        Boolean allow = allowOp.keySet().toArray(new Boolean[0])[0];
        result.put(allow, locks);
        return result;
    }

    /**
     * 加锁失败返回信息
     */
    private Map<Integer, Map<String, Object>> getLockFailMsg(int[] selectRows, boolean isCloseData) {
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(selectRows.length * 2);
        for (int selectRow : selectRows) {
            //初始化校验结果最后返回的对象
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(selectRow, key -> new HashMap<>(8));
            propKeyToReasonMap.put("failreason", ResManager.loadKDString("正在执行关账/反关账，请稍候。"
                    , "imCloseaccount_7"
                    , "scmc-im-formplugin", new Object[]{}));
            if (isCloseData) {
                propKeyToReasonMap.put("result", EnumBillStatus.B);
            } else {
                propKeyToReasonMap.put("result", EnumBillStatus.D);
            }
        }
        return failIndexToReasonMap;
    }

    /**
     * 释放锁
     */
    private void unLocks(List<DLock> locks) {
        //释放锁
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * Builds one application log entry for the close bill, stamped with the current user and time;
     * the operation name is the close label for reopen entries too.
     */
    private AppLogInfo getAppLogInfo(String opDescription) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizObjID("im_closeaccount");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(ResManager.loadKDString("关账", "imCloseaccount_1", "scmc-im-formplugin", new Object[0]));
        appLogInfo.setOpDescription(opDescription);
        return appLogInfo;
    }


    /**
     * Only rows in successRows are checked. A row fails when its organisation-warehouse key
     * appears in any check map; the key is built from the two primary keys as text.
     */
    private List<Integer> getFailRows(DynamicObjectCollection dataEntity
            , List<Integer> successRows
            , Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> unAuditCheckMsgMap
            , Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> omcToAPBillCheckMsgMap
            , Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> settleBillCheckMsgMap
    ) {
        List<Integer> failRows = new ArrayList<>();
        for (Integer rowIndex : successRows) {
            DynamicObject org = dataEntity.get(rowIndex).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(rowIndex).getDynamicObject("warehouse");
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(org.getPkValue().toString(), warehouse.getPkValue().toString());
            if (unAuditCheckMsgMap.containsKey(orgWarehouseKey)
                    || omcToAPBillCheckMsgMap.containsKey(orgWarehouseKey)
                    || settleBillCheckMsgMap.containsKey(orgWarehouseKey)) {
                failRows.add(rowIndex);
            }
        }
        return failRows;
    }

    /**
     * For each listed row, sets close-failed status. When any check reported bills for its pair,
     * it also sets a combined reason and the three tags as JSON. A row whose pair has no entries
     * keeps whatever failure reason it already had.
     */
    private Map<Integer, Map<String, Object>> getFailReason(DynamicObjectCollection dataEntity
            , Map<String/*key*/, Map<String/*单据类型*/, String/*business key*/>> unAuditBillInfo
            , Map<String, Map<String/*单据类型*/, String/*business key*/>> omcToAPBillInfo
            , Map<String, Map<String/*单据类型*/, String/*business key*/>> settleBillInfo
            , List<Integer> failRows
            , Map<Integer, Map<String, Object>> failIndexToReasonMap) {
        for (Integer failRow : failRows) {
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(failRow, key -> new HashMap<>(8));
            DynamicObject org = dataEntity.get(failRow).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(failRow).getDynamicObject("warehouse");
            if (org != null && warehouse != null) {
                Long orgId = org.getLong("id");
                Long warehouseId = warehouse.getLong("id");
                String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(orgId.toString(), warehouseId.toString());
                Map<String, String> unAuditInfos = unAuditBillInfo
                        .getOrDefault(orgWarehouseKey, new HashMap<>());
                Map<String, String> omcApInfos = omcToAPBillInfo
                        .getOrDefault(orgWarehouseKey, new HashMap<>());
                Map<String, String> settleInfos = settleBillInfo
                        .getOrDefault(orgWarehouseKey, new HashMap<>());
                propKeyToReasonMap.put("result", EnumBillStatus.B.toString());
                if (unAuditInfos.isEmpty() && omcApInfos.isEmpty() && settleInfos.isEmpty()) {
                    continue;
                }
                // Reasons are appended in a fixed order, each only when its map is non-empty: the
                // unaudit reason, then the cost-to-payable reason, then the unsettled reason.
                StringBuilder failReason = new StringBuilder();
                if (!unAuditInfos.isEmpty()) {
                    if (!omcApInfos.isEmpty() && !settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                                .append(CloseAccountConst.getOmcBill())
                                .append(CloseAccountConst.getSettleBill());
                    } else if (!omcApInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                                .append(CloseAccountConst.getOmcBill());
                    } else if (!settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                                .append(CloseAccountConst.getSettleBill());
                    } else {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill());
                    }
                } else if (!omcApInfos.isEmpty()) {
                    if (!settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getOmcBill())
                                .append(CloseAccountConst.getSettleBill());
                    } else {
                        failReason.append(CloseAccountConst.getOmcBill());
                    }
                } else if (!settleInfos.isEmpty()) {
                    failReason.append(CloseAccountConst.getSettleBill());
                }
                // Only the last semicolon is removed: "a;b;" becomes "a;b".
                if (failReason.lastIndexOf(";") != -1) {
                    failReason.deleteCharAt(failReason.lastIndexOf(";"));
                }
                // The reason is stored as a StringBuilder, not a String.
                propKeyToReasonMap.put("failreason", failReason);
                // Empty maps are serialised too, so a row that failed on one check still carries
                // JSON for the other two.
                propKeyToReasonMap.put("unauditbill_tag", SerializationUtils.toJsonString(unAuditInfos));
                propKeyToReasonMap.put("unomcbill_tag", SerializationUtils.toJsonString(omcApInfos));
                propKeyToReasonMap.put("unsettlebill_tag", SerializationUtils.toJsonString(settleInfos));
            }
        }
        return failIndexToReasonMap;
    }

    /**
     * Marks each row in successRows as done. A null map means a close: status A, with the row's
     * own close date as its new last close date. A non-null map means a reopen: status C, the date
     * of the row's record in the map (null if absent), and today's start as the close date.
     */
    private void getDataAfterClose(DynamicObjectCollection dataEntity
            , List<Integer> successRows
            , Map<Integer, Map<String, Object>> failIndexToReasonMap
            , Map<String, DynamicObject> lastCloseDateMap) {
        for (Integer rowIndex : successRows) {
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(rowIndex, key -> new HashMap<>(8));
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
            propKeyToReasonMap.put("failreason", null);
            if (lastCloseDateMap == null) {
                propKeyToReasonMap.put("lastclosedate", dataEntity.get(rowIndex).get("closedate"));
                propKeyToReasonMap.put("result", EnumBillStatus.A);
            } else {
                DynamicObject orgDyc = dataEntity.get(rowIndex).getDynamicObject("org");
                DynamicObject warehouseDyc = dataEntity.get(rowIndex).getDynamicObject("warehouse");
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                //取出对象
                DynamicObject record = lastCloseDateMap.get(closeDateKey);
                propKeyToReasonMap.put("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
                propKeyToReasonMap.put("result", EnumBillStatus.C);
                propKeyToReasonMap.put("closedate", DateUtils.getDayStartTime(new Date()));
            }
        }
    }

    /**
     * Answers with status E and a message, or with E and "data" listing each row whose result is
     * not A; S comes only when every returned row closed. bizOrg is an organisation number,
     * "warehouses" an optional list of warehouse numbers and "closeAccCfg" the check keys to turn
     * on. A blank endDate passes a null close date, which closeDate rejects as missing for row 1.
     */
    @Override
    public Map<String, Object> closeDateByOrg(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(3);
        result.put("status", "E");
        Map<String, Object> bizData = (Map<String, Object>) params.get("bizData");
        if (bizData == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        String dateStr = (String) bizData.get("endDate");
        Date closeDate = null;
        // A date that fails to parse is logged and answered with its own message.
        if (StringUtils.isNoneBlank(dateStr)) {
            // SimpleDateFormat is lenient by default, so out-of-range parts such as a thirteenth
            // month roll over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                closeDate = sdf.parse(dateStr);
            } catch (ParseException e) {
                log.error("SimpleDateFormat ParseException", e);
                result.put("message", ResManager.loadKDString("关账日期格式不正确，应为yyyy-MM-dd。", "CloseAcctServiceImpl_0", "scmc-im-mservice", new Object[0]));
                return result;
            }
        }
        // bizOrg is matched against the organisation number, not its id.
        Object orgNum = bizData.get("bizOrg");
        if (orgNum == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter("number", "=", orgNum).toArray());
        if (org == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        // Only enabled setups of this organisation are considered.
        QFilter whFilter = new QFilter("org", "=", org.getPkValue());
        whFilter.and("enable", "=", true);
        List<Object> warehouses = (List<Object>) params.get("warehouses");
        // Given warehouse numbers narrow the filter; if none of them match, nothing is closed.
        if (warehouses != null && !warehouses.isEmpty()) {
            // Numbers that match no warehouse are dropped silently, as long as at least one
            // matches.
            Map<Object, DynamicObject> wareHDatas = BusinessDataServiceHelper.loadFromCache("bd_warehouse", "id", new QFilter("number", "in", warehouses).toArray());
            if (!wareHDatas.isEmpty()) {
                whFilter.and("warehouse", "in", wareHDatas.keySet());
            } else {
                result.put("message", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                        , "IM-B-670050"
                        , "scmc-im-mservice"
                        , new Object[]{1}));
                return result;
            }
        }
        Map<Object, DynamicObject> warehouseSetups = CloseAcctHelper.getInitWarehouses(whFilter);
        if (warehouseSetups.isEmpty()) {
            result.put("message", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                    , "IM-B-670050"
                    , "scmc-im-mservice"
                    , new Object[]{1}));
            return result;
        }
        // A missing list turns every close check off, since closeDate then defaults all
        // closeCheckFields to false.
        List<String> closeAccCfg = (List<String>) params.getOrDefault("closeAccCfg", new ArrayList<>(0));
        List<Map<String,Object>> closeParams = new ArrayList<>(warehouseSetups.size());
        // Every setup becomes one row with the same close date, and this entry point always
        // applies the current-month restriction.
        for (DynamicObject warehouseSetup : warehouseSetups.values()) {
            Map<String,Object> closeMap = new HashMap<>(3);
            Object whId = warehouseSetup.get("warehouse_id");
            closeMap.put("org",org.getPkValue());
            closeMap.put("warehouse",whId);
            closeMap.put("closedate",closeDate);
            closeParams.add(closeMap);
        }
        Map<String, Object> res = closeDate(closeParams, new HashSet<>(closeAccCfg), true);
        String msg = (String) res.get("exceptMsg");
        if(StringUtils.isNotBlank(msg)){
            result.put("message", msg);
            return result;
        }
        Map<Integer, Map<String, Object>> returnData = (Map<Integer, Map<String, Object>>) res.get("returndata");
        List<Map<String, Object>> errDatas = new ArrayList<>(returnData.size());
        for (Map<String, Object> reData : returnData.values()) {
            // Any entry whose status renders as something other than A counts as an error,
            // including date-check and lock-busy entries.
            if(!"A".equals(reData.get("result").toString())){
                errDatas.add(reData);
            }
        }
        if(!errDatas.isEmpty()){
            result.put("data",errDatas);
            return result;
        }
        result.put("status", "S");
        return result;
    }

    /**
     * Same flow as closeDateByOrg but with no date or check keys: the rows are reopened through
     * unCloseDate, and only a result of C counts as success.
     */
    @Override
    public Map<String, Object> unCloseDateByOrg(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(3);
        result.put("status", "E");
        Map<String, Object> bizData = (Map<String, Object>) params.get("bizData");
        if (bizData == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        Object orgNum = bizData.get("bizOrg");
        if (orgNum == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter("number", "=", orgNum).toArray());
        if (org == null) {
            result.put("message", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            return result;
        }
        QFilter whFilter = new QFilter("org", "=", org.getPkValue());
        whFilter.and("enable", "=", true);
        List<Object> warehouses = (List<Object>) params.get("warehouses");
        if (warehouses != null && !warehouses.isEmpty()) {
            Map<Object, DynamicObject> wareHDatas = BusinessDataServiceHelper.loadFromCache("bd_warehouse", "id", new QFilter("number", "in", warehouses).toArray());
            if (!wareHDatas.isEmpty()) {
                whFilter.and("warehouse", "in", wareHDatas.keySet());
            } else {
                result.put("message", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                        , "IM-B-670050"
                        , "scmc-im-mservice"
                        , new Object[]{1}));
                return result;
            }
        }
        Map<Object, DynamicObject> warehouseSetups = CloseAcctHelper.getInitWarehouses(whFilter);
        if (warehouseSetups.isEmpty()) {
            result.put("message", ResManager.loadKDString("第{0}行：没有可用的仓库设置，请检查。"
                    , "IM-B-670050"
                    , "scmc-im-mservice"
                    , new Object[]{1}));
            return result;
        }
        List<Map<String,Object>> unCloseParams = new ArrayList<>(warehouseSetups.size());
        for (DynamicObject warehouseSetup : warehouseSetups.values()) {
            Map<String,Object> closeMap = new HashMap<>(3);
            Object whId = warehouseSetup.get("warehouse_id");
            closeMap.put("org",org.getPkValue());
            closeMap.put("warehouse",whId);
            unCloseParams.add(closeMap);
        }
        Map<String, Object> res = unCloseDate(unCloseParams);
        String msg = (String) res.get("exceptMsg");
        if(StringUtils.isNotBlank(msg)){
            result.put("message", msg);
            return result;
        }
        Map<Integer, Map<String, Object>> returnData = (Map<Integer, Map<String, Object>>) res.get("returndata");
        List<Map<String, Object>> errDatas = new ArrayList<>(returnData.size());
        for (Map<String, Object> reData : returnData.values()) {
            // Reopen failures from checkLastCloseDate or a busy lock carry D and count as errors.
            if(!"C".equals(reData.get("result").toString())){
                errDatas.add(reData);
            }
        }
        if(!errDatas.isEmpty()){
            result.put("data",errDatas);
            return result;
        }
        result.put("status", "S");
        return result;
    }

    /**
     * 最后一次关账记录更新到仓库设置的 最后一次关账日期字段
     * @param lastCloseDateMap 最后一次关账记录
     * @param whSetupIds 成功反关账的 仓库设置pk
     */
    private void updWhSetupLastCloseDate(Map<String, DynamicObject> lastCloseDateMap, Set<Long> whSetupIds) {
        // Maps each remaining record's setup id to its close date.
        Map<Long,Date> lastCloseDate = new HashMap<>(lastCloseDateMap.size());
        for (DynamicObject closeRecord : lastCloseDateMap.values()) {
            lastCloseDate.put(closeRecord.getLong("warehousesetup"),closeRecord.getDate("closedate"));
        }
        DynamicObject[] whSetups = BusinessDataServiceHelper.load(whSetupIds.toArray(), MetadataServiceHelper.getDataEntityType("im_warehousesetup"));
        for (DynamicObject whSetup : whSetups) {
            // A setup with no remaining record gets null, since the map lookup finds nothing.
            whSetup.set("lastclosedate",lastCloseDate.get(whSetup.getLong("id")));
        }
        OperationResult operationResult = SaveServiceHelper.saveOperate("im_warehousesetup", whSetups);
        // A failed save throws KDBizException, which unCloseDate catches to mark its transaction
        // for rollback before rethrowing.
        if(!operationResult.isSuccess()){
            throw new KDBizException(operationResult.getMessage());
        }
    }
}
