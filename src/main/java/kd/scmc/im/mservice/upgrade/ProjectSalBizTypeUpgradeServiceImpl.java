/*
 * Upgrade step that adds the preset business types 250, 2501, 324 and 3241 to the business type
 * parameter of the standard preset bill types of three inventory forms, then sets a flag in
 * t_im_invdbparam so later runs stop early. It loads those business types from bd_biztype and
 * groups them by target bill type number in getBillTypeBizMapping. It then reads every bill type
 * parameter of the three forms from the sys database. For each matching row it splits the stored
 * entries into preset and user rows and builds new preset rows with getNewBizTypeEntryList. It
 * saves the preset rows first, then the added rows, then the user rows, with seq renumbered.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目出库和生产领料单的描述：
 * 1.将新增的预设业务类型追加到原业务类型参数中系统预设行之后、非预设行之前。
 * 2.新增的预设业务类型按业务类型编码排序。
 */
public class ProjectSalBizTypeUpgradeServiceImpl implements IUpgradeService {
    /**
     * Form ids whose bill type parameters are read; of those rows, only ones whose bill type
     * number is in billTypeNumSet are rewritten.
     */
    private static String[] billFormIds = {"im_saloutbill","im_materialreqoutbill","im_materialreqbill"};
    /**
     * Typed as Set of Object so it can be matched directly against the raw fnumber value taken
     * from each result row.
     */
    private static Set<Object> billTypeNumSet = new HashSet<>(16);
    /**
     * Business type numbers loaded from bd_biztype; getBillTypeBizMapping decides which bill type
     * each of them is added to.
     */
    private static Set<String> bizNumSet = new HashSet<>(64);
    /**
     * Looked up by bill type number to flag a new row as default; a bill type with no entry here
     * gets isdefault false on every added row.
     */
    private static Map<String, String> defaultBillNumBizNumMapping = new HashMap<>(32);
    //升级完成标记参数，值为1时不再重复升级
    private static String IM_INVDBPARAM_KEY = "ProjectSalParam";
    static {
        // Filled once at class load, before any upgrade call reads these sets.
        billTypeNumSet.add("im_SalOutBill_STD_BT_S");
        billTypeNumSet.add("im_MaterialReqOutBill_STD_BT_S");
        billTypeNumSet.add("im_MaterialReqBill_STD_BT_S");
        String[] bizType = {"250","2501","324","3241"};
        bizNumSet.addAll(Arrays.asList(bizType));
    }
    private static Log logger = LogFactory.getLog(ProjectSalBizTypeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        // Clears the batch parameter cache of the bos app before the bill type parameters are read
        // and saved.
        ParameterWriter.removeBatchParameterCache(null, "bos");
        UpgradeResult result = new UpgradeResult();
        DBRoute sysRoute = new DBRoute("sys");
        // Returns success without changes once the flag row holds 1, so the upgrade runs at most
        // once per database.
        if(checkUpgrade()){
            result.setSuccess(true);
            result.setLog("no need to update");
            return result;
        }
        logger.info("开始查询需要升级到系统预设单据类型中的新增业务类型。");
        //查询需要升级到系统预设单据类型中的新增业务类型实体
        Map<Object, DynamicObject> bizTypeEntityMap = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                new QFilter("number","in",bizNumSet).toArray());
        logger.info("查询需要升级到系统预设单据类型中的新增业务类型结束。");
        //单据类型编码：需要关联的业务类型实体集合
        Map<String, Set<DynamicObject>> billTypeNumToBizType = new HashMap<>(64);
        logger.info("开始获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射");
        // Groups the loaded entities by the bill type number they must be added to; a number not
        // loaded from bd_biztype simply adds nothing.
        for (Map.Entry<Object, DynamicObject> entry : bizTypeEntityMap.entrySet()) {
            DynamicObject bizEntity = entry.getValue();
            getBillTypeBizMapping(billTypeNumToBizType , bizEntity);
        }
        logger.info("获取【系统预设单据类型编码 -- 需要关联的业务类型实体列表】映射结束");
        //查询库存单据的单据类型参数
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The left join keeps parameter rows without a matching bill type; their fnumber is null,
        // so they fail the billTypeNumSet check and are skipped.
        sqlBuilder.append("select a.fformid,a.fbilltypeid,a.fdata,b.fnumber ",new Object[]{})
                .append("from t_bas_billtypeparameter a left join T_BAS_BILLTYPE b on a.fbilltypeid = b.fid where ",new Object[]{})
                .appendIn("a.fformid",billFormIds);
        logger.info("开始查询库存单据类型。");
        try (DataSet billTypeDataSet =  DB.queryDataSet(this.getClass().getName(), sysRoute,sqlBuilder)) {
            logger.info("查询库存单据类型结束。");
            while (billTypeDataSet.hasNext()){
                Row next = billTypeDataSet.next();
                String formId = next.getString("fformid");
                Object billTypeId = next.get("fbilltypeid");
                String fdata = next.getString("fdata");
                // fdata is the stored parameter JSON; its entryentity list holds business type
                // rows, each with ispreset, seq and a nested biztypenumber object that carries
                // number.
                Map<String,Object> bizTypeMap = (Map<String,Object>)JSON.parse(fdata);
                Object number = next.get("fnumber");
                if(!billTypeNumSet.contains(number)){
                    continue;
                }
                //entryentity里面，ispreset为true的是系统预设业务类型，其余为用户自己加的
                List<Map<Object,Object>> entryList = (List<Map<Object,Object>>) bizTypeMap.get("entryentity");
                //需要优先保留的系统预设业务类型实体列表
                List<Map<Object,Object>> preEntryList = new ArrayList<>(16);
                //原数据里含有的系统预设业务类型
                Set<Object> bizNums = new HashSet<>(16);
                // Collects preset rows in their stored order, plus their business type numbers, so
                // new rows can be checked against what is already present.
                for (Map<Object,Object> entryEntity : entryList) {
                    Boolean isPreset = (Boolean) entryEntity.get("ispreset");
                    Map<Object,Object> biztypenumberMap = (Map<Object,Object>) entryEntity.get("biztypenumber");
                    if(isPreset){
                        Object bizNum = biztypenumberMap.get("number");
                        bizNums.add(bizNum);
                        preEntryList.add(entryEntity);
                    }
                }
                // Leaves only user rows in entryList, which are appended after the preset block
                // further down.
                entryList.removeAll(preEntryList);
                int preEntrySize = preEntryList.size();
                //当前单据类型需要包含的所有业务类型，json数据
                //key：在这个map下，单据类型Number
                //value：业务类型信息集合
                Map<Object, List<Map<Object,Object>>> newBizTypeEntryList = getNewBizTypeEntryList(billTypeNumToBizType ,preEntrySize);
                List<Map<Object,Object>> newBizTypelist = newBizTypeEntryList.get(number);
                //当前单据类型没有需要追加的业务类型时跳过
                if(newBizTypelist == null){
                    continue;
                }
                List<Map<Object,Object>> newPreBizTypelist = new ArrayList<>(16);
                for (Map<Object,Object> newBizTypeMap : newBizTypelist) {
                    Map<Object,Object> newBizNumberMap = (Map<Object,Object>) newBizTypeMap.get("biztypenumber");
                    Object bizNum = newBizNumberMap.get("number");
                    // A new row is kept only when the parameter already has preset rows and does
                    // not yet contain that number; with no preset rows nothing is added.
                    if(!bizNums.isEmpty() && !bizNums.contains(bizNum)){
                        // Overwrites the seq set earlier so skipped rows leave no gaps: with 3
                        // preset rows, two kept rows get seq 4 and 5.
                        newBizTypeMap.put("seq", preEntrySize + newPreBizTypelist.size() + 1);
                        newPreBizTypelist.add(newBizTypeMap);
                    }
                }
                //预设数据放在上面
                preEntryList.addAll(newPreBizTypelist);
                preEntrySize = preEntryList.size();
                //非预设数据下移规定行数
                for (Map<Object, Object> noDefaultEntry : entryList) {
                    noDefaultEntry.put("seq",preEntrySize + 1);
                    preEntrySize++;
                }
                preEntryList.addAll(entryList);
                bizTypeMap.put("entryentity",preEntryList);

                JSONObject jsonObject = new JSONObject(bizTypeMap);
                // Writes the rebuilt JSON back; fbilltypeid is cast to Long, so the column value
                // must come back as a Long.
                ParameterWriter.saveBillTypeParameter(formId,(Long) billTypeId,jsonObject.toJSONString());
            }
        }
        // Sets the flag checkUpgrade reads; being an update, it only changes a row that already
        // exists for this key.
        DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = '1' where fkey = ?",new Object[]{IM_INVDBPARAM_KEY});
        result.setSuccess(true);
        result.setLog("data update successfully.");

        return result;
    }

    /**
     * Returns true if any t_im_invdbparam row for the flag key holds the string 1; no row or
     * another value means the upgrade still runs.
     */
    private boolean checkUpgrade(){
        String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";
        boolean flag = false;
        try (DataSet switchSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), switchSql, new Object[]{IM_INVDBPARAM_KEY})) {
            for (Row row : switchSet) {
                String value = row.getString( "value");
                if("1".equals(value)){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 获取需要追加的系统预设数据数据
     * @param billTypeNumToBizType 单据类型编码与需要关联的业务类型实体集合的映射
     * @param preEntrySize 已有系统预设行数，新行序号从其后开始
     * @return 单据类型编码与需要追加的业务类型行数据的映射
     */
    private Map<Object, List<Map<Object,Object>>> getNewBizTypeEntryList(Map<String, Set<DynamicObject>> billTypeNumToBizType , int preEntrySize) {
        Map<Object, List<Map<Object,Object>>> billTypeNumToJsonMapping = new HashMap<>(128);
        for (Map.Entry<String, Set<DynamicObject>> entry : billTypeNumToBizType.entrySet()) {
            Set<DynamicObject> objectList = entry.getValue();
            //排序后的业务类型编码
            String[] sortStrings = new String[objectList.size()];
            List<String> list = new ArrayList<>(objectList.size());
            //业务类型编码：业务类型实体
            Map<String, DynamicObject> sortMap = new HashMap<>(objectList.size());
            // Keyed by number, so two entities with the same number leave only the last one in
            // sortMap.
            for (DynamicObject object : objectList) {
                String number = object.getString("number");
                list.add(number);
                sortMap.put(number,object);
            }
            for (int i = 0; i < list.size(); i++) {
                sortStrings[i] = list.get(i);
            }
            //按照业务类型编码排序
            Arrays.sort(sortStrings);
            //按业务类型编码排序后的实体集合
            List<DynamicObject> sortedList = new ArrayList<>(list.size());
            for (String num : sortStrings) {
                sortedList.add(sortMap.get(num));
            }
            //json对象集合，每一行
            List<Map<Object,Object>> entryList = new ArrayList<>(256);
            // First new row follows the existing preset rows: with 2 preset rows the new ones
            // start at seq 3.
            int seq = preEntrySize + 1;
            for (DynamicObject bizTypeEntity : sortedList) {
                //单行数据
                Map<Object,Object> bizTypeSingleLineMap = new HashMap<>(16);
                Object ispreset = bizTypeEntity.get("ispreset");
                Map<Object,Object> map = new HashMap<>(16);
                Object number = bizTypeEntity.get("number");
                Object masterid = bizTypeEntity.get("masterid");
                Object bizName = bizTypeEntity.get("name");
                Object id = bizTypeEntity.get("id");
                map.put("number",number);
                map.put("masterid",masterid);
                map.put("_Type_","bd_biztype");
                //多语言组装
                DynamicObjectCollection multiLanguageText = bizTypeEntity.getDynamicObjectCollection("multilanguagetext");
                // The nested ispreset, name and id fields are only filled when the entity has
                // multi-language text.
                if(multiLanguageText.size() > 0){
                    List<Map<Object, Object>> textList = new ArrayList<>(256);
                    for (DynamicObject text : multiLanguageText) {
                        Map<Object,Object> textMap = new HashMap<>(8);
                        textMap.put("_Type_","locale");
                        textMap.put("pkid",text.get("pkid"));
                        textMap.put("name",text.get("name"));
                        textMap.put("description",text.get("description"));
                        textMap.put("localeid",text.get("localeid"));
                        textList.add(textMap);
                    }
                    map.put("multilanguagetext",textList);
                    map.put("ispreset",ispreset);
                    map.put("name",bizName);
                    map.put("id",id);
                }
                bizTypeSingleLineMap.put("_Type_","entryentity");
                bizTypeSingleLineMap.put("biztypenumber",map);
                bizTypeSingleLineMap.put("biztypenumber_id",bizTypeEntity.getPkValue());
                // Id 0 marks the row as new in the saved parameter JSON.
                bizTypeSingleLineMap.put("id",0);
                if(number.equals(defaultBillNumBizNumMapping.get(entry.getKey()))){
                    bizTypeSingleLineMap.put("isdefault",true);
                }else{
                    bizTypeSingleLineMap.put("isdefault",false);
                }
                // Every added row is stored as preset, whatever ispreset the entity itself holds.
                bizTypeSingleLineMap.put("ispreset",true);
                bizTypeSingleLineMap.put("seq",seq);
                entryList.add(bizTypeSingleLineMap);
                seq++;
            }
            billTypeNumToJsonMapping.put(entry.getKey(), entryList);
        }
        return billTypeNumToJsonMapping;
    }

    /**
     * 查询每个单据类型，需要追加的系统预设业务类型
     * @param billTypeNumToBizType 单据类型编码与需要关联的业务类型实体集合的映射
     * @param bizEntity 业务类型实体
     */
    private void getBillTypeBizMapping(Map<String, Set<DynamicObject>> billTypeNumToBizType , DynamicObject bizEntity ) {
            // 250 and 2501 go to the sales out bill, 324 and 3241 to the material request out
            // bill, and 324 also to the material request bill, so 324 appears in two groups.
            String number = bizEntity.getString("number");
            //系统预设单据类型业务类型映射
            if("250".equals(number) || "2501".equals(number)){
                Set<DynamicObject> salOutMap = billTypeNumToBizType.computeIfAbsent("im_SalOutBill_STD_BT_S" , key -> new HashSet<>());
                salOutMap.add(bizEntity);
            }
            if("324".equals(number) || "3241".equals(number)){
                Set<DynamicObject> materialReqOutMap = billTypeNumToBizType.computeIfAbsent("im_MaterialReqOutBill_STD_BT_S", key -> new HashSet<>());
                materialReqOutMap.add(bizEntity);
            }
            if("324".equals(number)){
                Set<DynamicObject> materialReqMap = billTypeNumToBizType.computeIfAbsent("im_MaterialReqBill_STD_BT_S", key -> new HashSet<>());
                materialReqMap.add(bizEntity);
            }
    }
}
