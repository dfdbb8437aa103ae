/*
 * Converts a material's quantity from one measurement unit to another using the material's
 * unit-conversion records. The result is rounded to the target unit's precision, and a business
 * exception is raised when no record links the two units.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据计量单位与数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 物料的源单位数量换算为目标单位数量：同一单位不换算；否则按物料的单位换算关系（1 源单位 = 分子/分母 目标单位，
     * 反向的换算关系取倒数），按目标单位精度四舍五入
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (Objects.equals(srcUnit.getPkValue(), desUnit.getPkValue())) {
            return srcQty;
        }
        // Only this material's records are loaded, and the first record that matches either
        // direction, in load order, is used.
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv", "srcunit,desunit,numerator,denominator",
                new QFilter("material", "=", material.getPkValue()).toArray());
        for (DynamicObject conv : convs) {
            Object convSrc = conv.get("srcunit_id");
            Object convDes = conv.get("desunit_id");
            BigDecimal numerator = conv.getBigDecimal("numerator");
            BigDecimal denominator = conv.getBigDecimal("denominator");
            if (Objects.equals(convSrc, srcUnit.getPkValue()) && Objects.equals(convDes, desUnit.getPkValue())) {
                // Forward record, where 1 source unit equals numerator/denominator target units;
                // e.g. 3 boxes with 12/1 and precision 0 gives 36.
                return srcQty.multiply(numerator).divide(denominator, desUnit.getInt("precision"), RoundingMode.HALF_UP);
            }
            if (Objects.equals(convSrc, desUnit.getPkValue()) && Objects.equals(convDes, srcUnit.getPkValue())) {
                // Reverse record, so the ratio is inverted; e.g. 30 pieces to boxes with a
                // box-to-piece record of 12/1 and precision 2 gives 30×1/12 = 2.50.
                return srcQty.multiply(denominator).divide(numerator, desUnit.getInt("precision"), RoundingMode.HALF_UP);
            }
        }
        throw new KDBizException(ResManager.loadKDString("物料“{0}”没有从“{1}”到“{2}”的单位换算关系。", "BillUnitAndQtytHelper_0",
                "scmc-im-business", material.getString("number"), srcUnit.getString("name"), desUnit.getString("name")));
    }
}
