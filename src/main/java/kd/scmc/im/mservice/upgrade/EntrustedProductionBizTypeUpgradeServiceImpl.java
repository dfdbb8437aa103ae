/*
 * Adds the preset business types numbered 405 and 4053 to the stored business type entry list of
 * two preset inventory bill types, at most once per database. A flag in t_im_invdbparam gates the
 * work: checkUpgrade returns early once it reads 1. Otherwise the matching t_bd_biztype rows are
 * read and getBillTypeBizMapping groups them by bill type number. For each matching
 * t_bas_billtypeparameter row, the fdata JSON is parsed and its entry rows are reordered around
 * new rows built by getNewBizTypeEntryList. All rewritten rows are batch-updated, and then the
 * flag is set to 1.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 委托生产单据业务实体默认值升级
 */
public class EntrustedProductionBizTypeUpgradeServiceImpl implements IUpgradeService {

    /**
     * Form ids used to pick rows from t_bas_billtypeparameter; the rows are then narrowed further
     * by billTypeNumSet on the joined bill type number.
     */
    private static String[] billFormIds = new String[]{"im_otherinbill", "im_saloutbill"};
    /**
     * 单据To-单据ID需要升级预设业务类型集合
     */
    private static Set<Object> billTypeNumSet;

    /**
     * 需要升级的【预设】的业务类型编码集合
     */
    private static Set<String> bizNumSet;

    /**
     * 单据编码与对应的默认【业务类型编码】映射
     */
    private static Map<String, String> defaultBillNumBizNumMapping;

    /**
     * 升级条件标识key
     */
    private static String IM_INVDBPARAM_KEY = "OemBillTypeParam";

    private static Log logger;

    static {
        // Only parameter rows whose joined T_BAS_BILLTYPE number is in this set are rewritten;
        // these are also the two keys that getBillTypeBizMapping produces.
        billTypeNumSet = new HashSet<>(16);
        billTypeNumSet.addAll(Arrays.asList(
                "im_OtherInBill_STD_BT_S",
                "im_SalOutBill_STD_BT_S"));

        // Business type numbers fetched from t_bd_biztype; getBillTypeBizMapping groups exactly
        // these two numbers, so every fetched row gets grouped.
        bizNumSet = new HashSet<>(64);
        bizNumSet.addAll(
                Arrays.asList(
                "405",
                "4053"
                ));

        defaultBillNumBizNumMapping = new HashMap<>(32);

        logger = LogFactory.getLog(EntrustedProductionBizTypeUpgradeServiceImpl.class);
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute sysRoute = new DBRoute("sys");

        // 如果 t_im_invdbparam 表【IM_INVDBPARAM_KEY】数据fvalue=1 不需要升级。不是1才需要升级
        // True means the flag is already 1. Report success and leave the data unchanged.
        if (checkUpgrade()) {
            result.setSuccess(true);
            result.setLog("no need to update");
            return result;
        }

        logger.info("开始查询需要升级到系统预设单据类型中的新增业务类型。");
        // 定义SQL
        SqlBuilder bizTypeSqlBuilder = new SqlBuilder();
        bizTypeSqlBuilder.append(
                "select fid as id,fnumber as number,fname as name,fmasterid as masterid," +
                        "fstatus as status,fenable as enable,fispreset as ispreset from t_bd_biztype where ");
        // appendIn expands the set into an IN condition on fnumber, so only business types
        // numbered 405 or 4053 come back.
        bizTypeSqlBuilder.appendIn("fnumber", bizNumSet.toArray(new String[0]));

        // 查询新增的业务类型
        List<Map<String, Object>> bizTypeEntryList = new ArrayList<>(4);
        try (DataSet bizTypeSet = DB.queryDataSet(this.getClass().getName(),
                new DBRoute("sys"), bizTypeSqlBuilder)) {
            logger.info("查询需要升级到系统预设单据类型中的新增业务类型结束。");

            for(Row row : bizTypeSet) {
                // Each row is copied into a plain map because the DataSet closes at the end of the
                // try block, and later steps read these maps by the select's aliases.
                Map<String, Object> bizType = new HashMap<>(16);
                bizType.put("id", row.get("id"));
                bizType.put("number", row.get("number"));
                bizType.put("name", row.get("name"));
                bizType.put("masterid", row.get("masterid"));
                bizType.put("status", row.get("status"));
                bizType.put("enable", row.get("enable"));
                bizType.put("ispreset", row.get("ispreset"));
                bizTypeEntryList.add(bizType);
            }
        }

        // 所有的业务类型实体集合
        Map<String, Set<Map<String, Object>>> billTypeNumToBizType = new HashMap<>(64);
        logger.info("开始获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射");
        // Every business type lands in the sets of both preset bill type numbers, so rows 405 and
        // 4053 give each key a two-element set.
        for (Map<String, Object> bizEntity : bizTypeEntryList) {
            getBillTypeBizMapping(billTypeNumToBizType, bizEntity);
        }
        logger.info("获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射结束");

        // 定义SQL
        SqlBuilder billTypeSqlBuilder = new SqlBuilder();
        billTypeSqlBuilder.append(
                "select a.fformid,a.fbilltypeid,a.fdata,b.fnumber ");
        billTypeSqlBuilder.append(
                "from t_bas_billtypeparameter a left join T_BAS_BILLTYPE b on a.fbilltypeid = b.fid where ");
        // The left join supplies the bill type number; a parameter with no matching T_BAS_BILLTYPE
        // row has a null fnumber and is dropped by the billTypeNumSet check.
        billTypeSqlBuilder.appendIn("a.fformid", billFormIds);

        // 查询需要升级的数据
        logger.info("开始查询库存单据类型。");
        // 批量更新参数
        List<Object[]> paramList = new ArrayList<>(32);
        try (DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, billTypeSqlBuilder)) {
            logger.info("查询库存单据类型结束。");
            logger.info("开始处理批量更新的参数。");
            while (billTypeDataSet.hasNext()) {
                Row next = billTypeDataSet.next();
                Object billTypeId = next.get("fbilltypeid");
                String fdata = next.getString("fdata");
                // fdata holds the parameter JSON; its entryentity array is the business type row
                // list that gets rewritten.
                Map<String, Object> bizTypeMap = (Map<String, Object>) JSON.parse(fdata);
                Object number = next.get("fnumber");
                if (billTypeNumSet.contains(number)) {
                    List<Map<Object, Object>> entryList = ((List<Map<Object, Object>>) bizTypeMap.get("entryentity"));

                    List<Map<Object, Object>> preEntryList = new ArrayList<>(16);
                    Set<Object> bizNums = new HashSet<>(16);

                    // Preset rows are split off and their business type numbers recorded, so
                    // existing preset entries stay first and are not added a second time.
                    for (Map<Object, Object> entryEntity : entryList) {
                        Boolean isPreset = (Boolean) entryEntity.get("ispreset");
                        Map<Object, Object> biztypenumberMap =
                                (Map<Object, Object>) entryEntity.get("biztypenumber");
                        if (isPreset) {
                            Object bizNum = biztypenumberMap.get("number");
                            bizNums.add(bizNum);
                            preEntryList.add(entryEntity);
                        }
                    }
                    // After this, entryList holds only the non-preset rows, which are placed after
                    // all preset rows below.
                    entryList.removeAll(preEntryList);
                    // The preset row count sets where the seq numbers of the added rows start.
                    int preEntrySize = preEntryList.size();
                    // 根据单据编码获取对应的预设业务类型分录列表
                    Map<Object, List<Map<Object, Object>>> newBizTypeEntryList =
                            getNewBizTypeEntryList(billTypeNumToBizType, preEntrySize);
                    // The candidate rows are rebuilt for each parameter row from that row's own
                    // preset count, so each row gets new map objects and the seq changes below do
                    // not carry over to the next row.
                    List<Map<Object, Object>> newBizTypelist = newBizTypeEntryList.get(number);
                    // 当前单据类型没有需要追加的业务类型时跳过
                    if (newBizTypelist == null) {
                        continue;
                    }
                    List<Map<Object, Object>> newPreBizTypelist = new ArrayList<>(16);

                    // 获取需要添加到默认值的预设业务类型中
                    for (Map<Object, Object> newBizTypeMap : newBizTypelist) {
                        Map<Object, Object> newBizNumberMap =
                                (Map<Object, Object>) newBizTypeMap.get("biztypenumber");
                        Object bizNum = newBizNumberMap.get("number");
                        // A candidate is appended only when the row already has at least one
                        // preset entry and none of them has the same number; a row with no preset
                        // entries gets no new ones.
                        if (!bizNums.isEmpty() && !bizNums.contains(bizNum)) {
                            // seq continues after the preset rows: with 3 preset rows, the first
                            // added entry gets 4 and the second gets 5.
                            newBizTypeMap.put("seq", preEntrySize + newPreBizTypelist.size() + 1);
                            newPreBizTypelist.add(newBizTypeMap);
                        }
                    }
                    preEntryList.addAll(newPreBizTypelist);
                    preEntrySize = preEntryList.size();
                    // Non-preset rows are renumbered after all preset and added rows; continuing
                    // the example, 5 preset rows make the first non-preset row seq 6.
                    for (Map<Object, Object> noDefaultEntry : entryList) {
                        noDefaultEntry.put("seq", preEntrySize + 1);
                        preEntrySize = preEntrySize + 1;
                    }
                    preEntryList.addAll(entryList);
                    // The entry list is replaced in this order: original preset rows, added rows,
                    // non-preset rows.
                    bizTypeMap.put("entryentity", preEntryList);
                    JSONObject jsonObject = new JSONObject(bizTypeMap);
                    // Parameter order matches the update statement: new fdata first, then
                    // fbilltypeid.
                    paramList.add(new Object[]{jsonObject.toString(), billTypeId});
                }
            }
        }
        logger.info("处理批量更新的参数结束。");

        // 开启事务执行更新
        try (TXHandle handle = TX.requiresNew()) {
            // The batch update runs in its own new transaction, separate from the later flag write
            // on the scm route.
            logger.info("开始执行更新，执行SQL语句为：【update t_bas_billtypeparameter set fdata = ? where "
                    + "fbilltypeid = ?】；更新参数是：【" + paramList.toString() + "】。");
            // 执行更新语句
            DB.executeBatch(sysRoute, "update t_bas_billtypeparameter set fdata = ? where fbilltypeid = ?", paramList);
            logger.info("执行更新成功。");
        }

        // 更新  t_im_invdbparam 表中的【IM_INVDBPARAM_KEY】为1，代表已执行升级
        DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = '1' where fkey = ?", new Object[]{IM_INVDBPARAM_KEY});

        // Once the update above has set fvalue to 1 for the key, checkUpgrade makes later runs
        // return early.
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * 检查当前库存数据是否升级过，升级过的不再重复升级
     *
     * @return false：未升级过；true：升级过
     */
    private boolean checkUpgrade() {
        // 定义SQL
        String upgradeFlagSql = "select fvalue as value from t_im_invdbparam where fkey = ?";

        // Any row for the key with value "1" marks the upgrade as done; no row, or only other
        // values, returns false and lets the upgrade run.
        try (DataSet upgradeFlagSet = DB.queryDataSet(this.getClass().getName(),
                new DBRoute("scm"), upgradeFlagSql, new Object[]{IM_INVDBPARAM_KEY})) {
            for (Row row : upgradeFlagSet) {
                String value = row.getString("value");
                if ("1".equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取新的业务类型实体列表集合
     *
     * @param billTypeNumToBizType 单据类型编码与业务类型实体集合映射
     * @param preEntrySize 单据中原本的预设业务类型分录行数
     * @return 根据单据编码与新的业务类型映射
     */
    private Map<Object, List<Map<Object, Object>>> getNewBizTypeEntryList(
            Map<String, Set<Map<String, Object>>> billTypeNumToBizType, int preEntrySize) {
        // For each bill type number, the business types are sorted by number, and each enabled or
        // status-C one becomes an entryentity row map in the parameter JSON shape, with seq
        // starting at preEntrySize + 1.
        Map<Object, List<Map<Object, Object>>> billTypeNumToJsonMapping = new HashMap<>(128);
        for (Map.Entry<String, Set<Map<String, Object>>> entry : billTypeNumToBizType.entrySet()) {
            Set<Map<String, Object>> objectList = entry.getValue();
            String[] sortStrings = new String[objectList.size()];
            List<String> list = new ArrayList<>(objectList.size());
            Map<String, Map<String, Object>> sortMap = new HashMap<>(objectList.size());
            for (Map<String, Object> object : objectList) {
                String number = (String) object.get("number");
                list.add(number);
                sortMap.put(number, object);
            }
            for (int i = 0; i < list.size(); i++) {
                sortStrings[i] = list.get(i);
            }
            // The string sort is lexicographic, so 405 comes before 4053 and the new rows get
            // their seq numbers in that order.
            Arrays.sort(sortStrings);
            List<Map<String, Object>> sortedList = new ArrayList<>(list.size());
            for (String num : sortStrings) {
                sortedList.add(sortMap.get(num));
            }
            List<Map<Object, Object>> entryList = new ArrayList<>(256);

            int seq = preEntrySize + 1;
            for (Map<String, Object> bizTypeEntity : sortedList) {
                Map<Object, Object> bizTypeSingleLineMap = new HashMap<>(16);

                Object status = bizTypeEntity.get("status");
                Object enable = bizTypeEntity.get("enable");
                Object ispreset = bizTypeEntity.get("ispreset");
                // A business type is added when enable is "1" or status is "C"; any other business
                // type is skipped and uses no seq.
                if("1".equals(enable) || "C".equals(status)) {
                    Map<Object, Object> map = new HashMap<>(16);
                    Object number = bizTypeEntity.get("number");
                    Object masterid = bizTypeEntity.get("masterid");
                    Object bizName = bizTypeEntity.get("name");
                    Object id = bizTypeEntity.get("id");
                    map.put("number", number);
                    map.put("masterid", masterid);

                    map.put("_Type_", "bd_biztype");
                    String sql = "select fid as id,fpkid as pkid,flocaleid as localeid,fname as name," +
                            "fdescription as description from t_bd_biztype_l where fid = ?";
                    // The multilingual rows from t_bd_biztype_l for this id become the
                    // multilanguagetext list of the business type reference.
                    try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("sys"), sql, new Object[]{id})) {
                        List<Map<Object, Object>> textList = new ArrayList<>(256);
                        for(Row row : dataSet) {
                            Map<Object, Object> text = new HashMap<>(8);
                            text.put("_Type_", "locale");
                            text.put("pkid", row.getString("pkid"));
                            text.put("name", row.getString("name"));
                            text.put("description", row.getString("description"));
                            text.put("localeid", row.getString("localeid"));
                            textList.add(text);
                        }
                        map.put("multilanguagetext", textList);
                        map.put("ispreset", ispreset);
                        map.put("name", bizName);
                        map.put("id", id);
                    }

                    bizTypeSingleLineMap.put("_Type_", "entryentity");
                    bizTypeSingleLineMap.put("biztypenumber", map);
                    bizTypeSingleLineMap.put("biztypenumber_id", bizTypeEntity.get("id"));
                    // Every generated entry row gets id 0.
                    bizTypeSingleLineMap.put("id", 0);
                    // isdefault is true only when the number equals the mapped default for this
                    // bill type key; the static block puts no entries in that mapping, so the
                    // lookup returns null here.
                    if (number.equals(defaultBillNumBizNumMapping.get(entry.getKey()))) {
                        bizTypeSingleLineMap.put("isdefault", true);
                    } else {
                        bizTypeSingleLineMap.put("isdefault", false);
                    }
                    bizTypeSingleLineMap.put("ispreset", true);
                    bizTypeSingleLineMap.put("seq", seq);
                    entryList.add(bizTypeSingleLineMap);

                    seq = seq + 1;
                }
            }
            billTypeNumToJsonMapping.put(entry.getKey(), entryList);
        }
        return billTypeNumToJsonMapping;
    }

    /**
     * 获取单据编码与对应的默认【业务类型】映射
     *
     * @param billTypeNumToBizType 映射Map
     * @param bizEntity 业务类型实体
     */
    private void getBillTypeBizMapping(
            Map<String, Set<Map<String, Object>>> billTypeNumToBizType, Map<String, Object> bizEntity) {
        String number = (String) bizEntity.get("number");
        // Only numbers 405 and 4053 are grouped, and each goes under both preset bill type
        // numbers; because the sets are HashSets, an equal map is kept only once.
        if ("405".equals(number) || "4053".equals(number)) {
            Set<Map<String, Object>> otherInMap = billTypeNumToBizType
                    .computeIfAbsent("im_OtherInBill_STD_BT_S", key -> new HashSet<>());
            otherInMap.add(bizEntity);
            Set<Map<String, Object>> salOutMap = billTypeNumToBizType
                    .computeIfAbsent("im_SalOutBill_STD_BT_S", key -> new HashSet<>());
            salOutMap.add(bizEntity);
        }
    }

}
