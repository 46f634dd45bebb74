/*
 * Maps the current row of a detail query into a `UserDetailRowData_v0` by column position, parsing
 * the `extend` JSON into the item breakdown list. The positions follow the aliased column lists of
 * the two detail queries in `PGsqlDataService`.
 */
package com.gardevik.etender.evaluation.etl.dto;

import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserDetailConvert {

    /**
     * Reads the row under the cursor only; the caller advances and closes the result set.
     */
    public static JsonDBObjects_v0.UserDetailRowData_v0 convert(ResultSet resultSetSDetailRowData) throws SQLException {
        JsonDBObjects_v0.UserDetailRowData_v0 userDetailRowData = new JsonDBObjects_v0.UserDetailRowData_v0();
        // Casting `getObject` keeps SQL NULL as null; a non-`String` value from the driver throws
        // `ClassCastException`.
        userDetailRowData.adjustnetrate = (String) resultSetSDetailRowData.getObject(1);
        userDetailRowData.adjustnetrateexp = (String) resultSetSDetailRowData.getObject(2);
        userDetailRowData.adjustnetamount = (String) resultSetSDetailRowData.getObject(3);
        userDetailRowData.remark = (String) resultSetSDetailRowData.getObject(4);
        userDetailRowData.adjustremark = (String) resultSetSDetailRowData.getObject(5);
        // `getInt` turns a NULL bill item id into 0.
        userDetailRowData.billitemId = resultSetSDetailRowData.getInt(6);
        userDetailRowData.userId = resultSetSDetailRowData.getString(7);
        // Column 8 is `extend`; its JSON becomes the user's breakdown list, or null.
        userDetailRowData.itembreakdown = ItemBreakDownConvert.convert(resultSetSDetailRowData.getString(8));
        return userDetailRowData;
    }

}
