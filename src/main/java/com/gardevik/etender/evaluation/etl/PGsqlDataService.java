/*
 * Runs read-only SQL queries against the PostgreSQL tables that hold tender projects, subprojects,
 * quoted bill items, user detail rows and evaluation settings, returning each raw result through
 * `ResultSetDTO`. Every method builds one query string and hands it to the same `dbUtil` instance.
 * Most queries filter on a project id, or walk down the chain project → subproject → element →
 * bill item → detail through nested `IN` subqueries. The caller gets both the result set and its
 * statement inside the DTO and must close both after iterating, as `ProjectConvert` does.
 */
package com.gardevik.etender.evaluation.etl;

import com.gardevik.etender.evaluation.etl.dto.ResultSetDTO;

import org.springframework.stereotype.Service;

/**
 * Spring registers this as a bean, so converters and loaders can share one instance.
 */
@Service
public class PGsqlDataService {
    /**
     * Created directly rather than injected, and shared by every query method of this bean.
     */
    public DBUtil dbUtil = new DBUtil();

    /**
     * 查询 PGsql 数据库t_project_query表的所有项目的id查询结果;
     */
    public ResultSetDTO getAllSourceProjectIdResultSet() throws Exception {
        // Ascending order makes callers visit projects from the smallest `queryprojectid` up; the
        // alias `sourcePorjectId` is the label the column carries in the result.
        return dbUtil.getPGsqlResultSet("select queryprojectid as sourcePorjectId from t_project_query order by queryprojectid");
    }

    /**
     * @param projectId 通过项目id查询结果;
     *                  到 t_project_query表 中查询;
     * @return
     * @throws Exception
     */
    public ResultSetDTO getProjectResultSetByProjectId(int projectId) throws Exception {
        // The id is an `int`, so it is written into the SQL as a plain number, e.g. 42 gives
        // `where queryprojectid = 42`.
        return dbUtil.getPGsqlResultSet("select * from t_project_query where queryprojectid = " + projectId);
    }

    /**
     * @param projectId 通过项目id查询子项extend结果;
     *                  到 t_subproject   表 中查询;
     * @return
     * @throws Exception
     */
    public ResultSetDTO getsubProjectExtendResultSetByProjectId(int projectId) throws Exception {
        // One row per subproject of the project; `ProjectConvert` reads column 1 of each row as
        // JSON holding a `userInfos` map.
        return dbUtil.getPGsqlResultSet("select extend from t_subproject where queryprojectid = " + projectId);
    }

    /**
     * @param projectId 通过项目id查询子项ID结果；
     *                  到 t_subproject   表 中查询;
     * @return
     * @throws Exception
     */
    public ResultSetDTO getsubProjectIdResultSetByProjectId(int projectId) throws Exception {
        // Yields one `subprojectid` row per subproject; these ids feed
        // `getElementIdResultSetBySubprojectId`.
        String subprojectIdQueryString = "select subprojectid from t_subproject where queryprojectid = " + projectId;
        return dbUtil.getPGsqlResultSet(subprojectIdQueryString);
    }

    /**
     * @param subProjectId 通过子项ID查询工程量ID结果
     *                    到t_quoted_element4tbq表中查询;
     * @return
     * @throws Exception
     */
    public ResultSetDTO getElementIdResultSetBySubprojectId(int subProjectId) throws Exception {
        // Second step of the subproject → element → bill item walk; each returned `elementid` can
        // be passed to `getBillItemResultSetByElementId`.
        String elementIdQueryString = "select elementid from t_quoted_element4tbq where subprojectid = " + subProjectId;
        return dbUtil.getPGsqlResultSet(elementIdQueryString);
    }

    /**
     * 查询工程量下的所有清单信息
     */
    public ResultSetDTO getBillItemResultSetByElementId(int elementId) throws Exception {
        // This column list includes `ischange`, `allparentid`, `change_state` and `userid`, so its
        // positions differ from the 19-column order that `BillItemConvert` reads by index.
        String billItemQueryString = "select billitemid, tbqbillitemid,tbqpbillitemid, unit,type,netrate," +
                "adjustnetrate,netamount,adjustnetamount,ischange,qty,pricetype,remark ,allparentid,change_state," +
                "itemtype,extend ,userid,adjustnetrateexp,netrateexp,elementcode, trade, description " +
                "from t_quoted_billitem4tbq where elementid = " + elementId;
        return dbUtil.getPGsqlResultSet(billItemQueryString);
    }

    /**
     * 到 t_quoted_billitem4tbq 表 查询工程量的extend
     */
    public ResultSetDTO getBillItemExtendResultSetByBillItemId(int BillItemId) throws Exception {
        // Returns only the `extend` JSON of one bill item, which holds the item breakdown.
        return dbUtil.getPGsqlResultSet("select extend from t_quoted_billitem4tbq where billItemid = " + BillItemId);
    }

    /**
     * 到 t_quoted_detail4tbq 表 查询用户的 extend
     */
    public ResultSetDTO getDetailExtendResultSetByBillItemId(int BillItemId, String userId) throws Exception {
        // 单引号转义，避免拼接到SQL中出错
        String escapedUserId = userId == null ? null : userId.replace("'", "''");
        // The bill item id is numeric, while the user id is a string literal, so it is wrapped in
        // single quotes after escaping.
        return dbUtil.getPGsqlResultSet("select extend from t_quoted_detail4tbq where billItemid = " + BillItemId + " and userid = '" + escapedUserId + "'");
    }

    /**
     * 到 t_billitem_log表中查询工程量的orderindex和source
     */
    public ResultSetDTO getSourceAndOrderindexResultSetByBillItemId(int BillItemId) throws Exception {
        // Reads the source and order index that the bill-item log keeps for one bill item.
        String SourceAndOrderindexQueryString = "select source, orderindex from t_billitem_log where billitemid = " + BillItemId;
        return dbUtil.getPGsqlResultSet(SourceAndOrderindexQueryString);
    }


    /**
     * 到 t_quoted_detail4tbq 表中查询用户详细报价
     */
    public ResultSetDTO getDetailRowDataResultSetByBillItemId(int BillItemId) throws Exception {
        // The aliases and the column order (adjustnetrate, adjustnetrateexp, adjustnetamount,
        // remark, adjustremark, billitemId, userId, extend) match positions 1 to 8 read by
        // `UserDetailConvert`.
        return dbUtil.getPGsqlResultSet("select netrate as adjustnetrate, netrateexp as adjustnetrateexp," +
                " netamount as adjustnetamount , remarks as remark, adjustremark, billitemid as billitemId," +
                " userid as userId, extend from t_quoted_detail4tbq where billitemid = " + BillItemId);
    }

    /**
     * 到 t_billitem_log 表 查询项目工程量清单日志信息
     */
    public ResultSetDTO getBillItemLogDataResultSet(int projectId) throws Exception {
        // Log rows are stored per subproject, so the subquery first gathers every subproject of
        // the project.
        return dbUtil.getPGsqlResultSet("select * from t_billitem_log where subprojectid IN (select subprojectid from t_subproject where queryprojectid = " + projectId + ")");
    }

    /**
     * 到 t_tender_accuracy 表 查询诊断的精度信息
     */
    public ResultSetDTO getEvaluationAccuracyResultSetByProjectId(int projectId) throws Exception {
        // The accuracy table is keyed by `id`, which is compared with the project id here.
        return dbUtil.getPGsqlResultSet("select * from t_tender_accuracy where id = " + projectId);
    }

    /**
     * 到 t_tender_evaluation_config 表 查询诊断的config信息
     */
    public ResultSetDTO getEvaluationConfigResultSetByProjectId(int projectId) throws Exception {
        // Matches on the config table's `id` column, not on a `projectid` column.
        return dbUtil.getPGsqlResultSet("select * from t_tender_evaluation_config where id = " + projectId);
    }

    /**
     * 到 t_tender_evaluation_showcont 表 查询诊断的取费展示列showcontinfo信息
     */
    public ResultSetDTO getEvaluationShowContResultSetByProjectId(int projectId) throws Exception {
        return dbUtil.getPGsqlResultSet("select showcontinfo  from t_tender_evaluation_showcont where projectid = " + projectId);
    }

    /**
     * 到 t_tender_evaluation_sort 表 查询工程量排序展示的config信息
     */
    public ResultSetDTO getEvaluationSortResultSetByProjectId(int projectId) throws Exception {
        // Sorting config is likewise looked up by `id` equal to the project id.
        return dbUtil.getPGsqlResultSet("select config  from t_tender_evaluation_sort where id = " + projectId);
    }

    /**
     * 到 t_tender_evaluation_showcol 表 查询工程量列展示的showcolinfo信息
     */
    public ResultSetDTO getShowColResultSetByProjectId(int projectId) throws Exception {
        return dbUtil.getPGsqlResultSet("select showcolinfo  from t_tender_evaluation_showcol where projectid = " + projectId);
    }

    /**
     * 到 t_tender_file_tree_index 表 查询路径 信息path
     */
    public ResultSetDTO getPathResultSetByProjectId(int projectId) throws Exception {
        // Returns the `path` column of each file-tree index row of the project.
        return dbUtil.getPGsqlResultSet("select path  from t_tender_file_tree_index where projectid = " + projectId);
    }

    /**
     * 查询项目下所有供应商的导入时间
     */
    public ResultSetDTO getSupplierImportDateByProjectId(int projectId) throws Exception {
        // `ProjectConvert` reads `email` and `createtime` from these rows to build its per-user
        // import-time map.
        String queryString = "select email, createtime from t_supplier_subproject where subprojectid IN (select subprojectid from t_subproject where queryprojectid = " + projectId + ")";
        return dbUtil.getPGsqlResultSet(queryString);
    }

    /**
     * 查询所有用户详细报价
     */
    public ResultSetDTO getDetailRowDataByProjectId(int projectId) throws Exception {
        // Same aliases and column order as `getDetailRowDataResultSetByBillItemId`, so
        // `UserDetailConvert` can read these rows too.
        String detailString = "netrate as adjustnetrate, netrateexp as adjustnetrateexp, netamount as adjustnetamount ," +
                " remarks as remark, adjustremark, billitemid as billitemId, userid as userId, extend ";

        // Three nested subqueries narrow project → subprojects → elements → bill items, then the
        // outer query keeps the detail rows of those bill items; the `\t` characters are just
        // whitespace in the SQL.
        String queryString = "SELECT  " + detailString + " From t_quoted_detail4tbq de where de.billitemid  IN " +
                "(SELECT billitemid FROM\tt_quoted_billitem4tbq a " +
                "where a.elementID  IN (SELECT elementid from t_quoted_element4tbq b where b.subprojectid IN (SELECT subprojectid FROM t_subproject c WHERE c.queryprojectid = " + projectId + "))) ";
        return dbUtil.getPGsqlResultSet(queryString);
    }

    /**
     * 查询所有的工程量清单
     */
    public ResultSetDTO getBillitemDatasByProjectId(int projectId) throws Exception {
        // This 19-column order is the one `BillItemConvert` reads by index (1 billitemid … 14
        // extend … 19 description), so columns must not be reordered without changing it too;
        // `type` is written as a quoted identifier.
        String BillitemList = "billitemid, tbqbillitemid,tbqpbillitemid, unit,\"type\",netrate," +
                "adjustnetrate,netamount,adjustnetamount,qty,pricetype,remark ,itemtype," +
                "extend ,adjustnetrateexp,netrateexp,elementcode, trade, description ";
        // Two nested subqueries narrow project → subprojects → elements, then keep the bill items
        // of those elements.
        String queryString = "SELECT " + BillitemList + " From t_quoted_billitem4tbq a \t" +
                "\twhere a.elementID IN (SELECT elementid from t_quoted_element4tbq b where b.subprojectid " +
                "IN (SELECT subprojectid FROM t_subproject c WHERE c.queryprojectid = " + projectId + ")) ";
        return dbUtil.getPGsqlResultSet(queryString);
    }
}
