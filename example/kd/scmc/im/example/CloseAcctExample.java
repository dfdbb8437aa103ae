/*
 * Seeds one organisation and two warehouses, each with an initialised warehouse setup, and builds
 * one close row per warehouse. It then passes the same rows to the close service and then to the
 * reopen service, printing both results. Each row holds the organisation and warehouse primary
 * keys and a close date.
 */
package kd.scmc.im.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.close.CloseAcctServiceImpl;
import kd.scmc.im.utils.DateUtils;

/**
 * The host's part: seeds two warehouses of one organisation through the platform stand-in,
 * closes their accounts at the end of last month, then reopens them.
 */
public class CloseAcctExample {

    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in name, value pairs, so the loop steps by two; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(obj);
        return obj;
    }

    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "number", "ORG1", "name", "Org one");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String number : new String[]{"WH1", "WH2"}) {
            DynamicObject warehouse = save("bd_warehouse", "number", number, "name", "Warehouse " + number, "enable", true);
            // initstatus B is the value CloseAcctHelper.getInitWarehouses filters on when it picks
            // initialised setups.
            save("im_warehousesetup", "org", org, "warehouse", warehouse, "enable", true, "startstatus", "B", "initstatus", "B");
            Map<String, Object> row = new HashMap<>();
            row.put("org", org.getPkValue());
            row.put("warehouse", warehouse.getPkValue());
            Date monthStart = DateUtils.getFirstDayOfMonthByDate(new Date());
            // One millisecond before the month start falls on the last day of the previous month,
            // and the day start of that instant is that day at 00:00.
            row.put("closedate", DateUtils.getDayStartTime(new Date(monthStart.getTime() - 1)));
            rows.add(row);
        }
        CloseAcctServiceImpl service = new CloseAcctServiceImpl();
        System.out.println("close:  " + service.closeDate(rows, Collections.emptySet(), true));
        System.out.println("reopen: " + service.unCloseDate(rows));
    }
}
