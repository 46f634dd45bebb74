/*
 * Maps the current row of a bill-item query into a `BillItem_v0` by column position, parsing the
 * `extend` JSON column into the item breakdown list. The positions match the column list of
 * `PGsqlDataService.getBillitemDatasByProjectId`.
 */
package com.gardevik.etender.evaluation.etl.dto;

import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BillItemConvert {

    /**
     * Reads only the row the cursor is on; the caller must call `next()` first and keeps ownership
     * of closing the result set.
     */
    public static JsonDBObjects_v0.BillItem_v0 convert(ResultSet resultSetBillItem) throws SQLException {
        JsonDBObjects_v0.BillItem_v0 billitem = new JsonDBObjects_v0.BillItem_v0();
        // The id goes through a setter, while every other field is assigned directly.
        billitem.setBillitemid(resultSetBillItem.getInt(1));
        billitem.tbqbillitemid = resultSetBillItem.getInt(2);
        billitem.tbqpbillitemid = resultSetBillItem.getInt(3);
        billitem.unit = resultSetBillItem.getString(4);
        // The int is turned into text and parsed as a byte, e.g. 3 → "3" → 3; SQL NULL reads as 0,
        // and values outside -128..127 throw `NumberFormatException`.
        billitem.type = Byte.parseByte(resultSetBillItem.getInt(5) + "");
        billitem.netrate = resultSetBillItem.getString(6);
        billitem.adjustnetrate = resultSetBillItem.getString(7);
        billitem.netamount = resultSetBillItem.getString(8);
        billitem.adjustnetamount = resultSetBillItem.getString(9);
        billitem.qty = resultSetBillItem.getString(10);
        // Same int-to-byte path as `type`, with the same range limit.
        billitem.pricetype = Byte.parseByte(resultSetBillItem.getInt(11) + "");
        billitem.remark = resultSetBillItem.getString(12);
        // `getObject` keeps SQL NULL as null, unlike `getInt`; a driver value that is not an
        // `Integer` throws `ClassCastException`.
        billitem.itemType = (Integer) resultSetBillItem.getObject(13);
        // Column 14 is `extend`; its JSON becomes the breakdown list, or null when it yields no
        // object.
        billitem.itembreakdown = ItemBreakDownConvert.convert(resultSetBillItem.getString(14));
        billitem.adjustnetrateexp = resultSetBillItem.getString(15);
        billitem.netrateexp = resultSetBillItem.getString(16);
        billitem.elementcode = resultSetBillItem.getString(17);
        billitem.trade = resultSetBillItem.getString(18);
        billitem.description = resultSetBillItem.getString(19);
        return billitem;
    }

}
