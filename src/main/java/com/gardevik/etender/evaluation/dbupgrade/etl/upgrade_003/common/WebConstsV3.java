/*
 * Shared path and name constants: the jsondb root folder, the REST base paths, the "-" symbol, the
 * row-id table name and the cache folder names.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common;

public class WebConstsV3 {

    public static final String JSON_DB_FILE_DIR = "jsondb";

    public static final String ETENDER_API = "/server/api";
    /**
     * Resolves to "/server/api/consultants-evaluation".
     */
    public static final String EVALUATION = ETENDER_API + "/consultants-evaluation";

    public static final String NO_QUOTED_SYMBOL = "-";

    public static final String ROWID_TABLE_NAME = "pageRowData";

    public static final String FILE_CACHE_DIR = "file-cache-dir";

    public static final String TEMP = "/Temp";

}
