/*
 * Declares the MyBatis operations on quoted detail records (Quoted_Detail4tbq), looked up and
 * changed by primary key, bill item id, user id and source. MyBatis binds each method to the
 * statement of the same name. Each @Param name, or each key of a Map argument, is the name that
 * statement reads. The update methods that take a Quoted_Billitem4tbq read their values from a
 * bill item, not from a detail record. Where the return type is int, insert, update and delete
 * methods return the number of rows affected.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface Quoted_Detail4tbqMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(Quoted_Detail4tbq record);
    int insertOrNot(Quoted_Detail4tbq record);

    int insertOne(Quoted_Detail4tbq record);

    /**
     * Returns void, so callers get no count of inserted rows; insertBathWithId takes the same list
     * shape.
     */
    void insertBath(List<Quoted_Detail4tbq> records);

    void insertBathWithId(List<Quoted_Detail4tbq> records);

    int doSec();

    int insertSelective(Quoted_Detail4tbq record);

    int insertOrUpdate(Quoted_Detail4tbq record);

    Quoted_Detail4tbq selectByPrimaryKey(Integer id);

    int updByPrimaryKeySelective(Quoted_Detail4tbq record);

    int updateByPrimaryKey(Quoted_Detail4tbq record);

    /**
     * A single-object return makes MyBatis throw if the query yields more than one row, and return
     * null when it yields none.
     */
    Quoted_Detail4tbq selectBillitemQuoteDetail(@Param("billitemid") int billitemid, @Param("userid") String userid);
    Quoted_Detail4tbq selectBillitemQuoteDetailOthers(@Param("billitemid") int billitemid, @Param("userid") String userid,
                                                      @Param("source") String source);

    Quoted_Detail4tbq selectBillitemQuoteDetailTotal(@Param("billitemid") int billitemid, @Param("userid") String userid,
                                               @Param("source") String source);

    /**
     * Bill item ids arrive both as one int (billitemid) and as a list of strings (billitemids), so
     * the statement receives both forms.
     */
    Quoted_Detail4tbq selectOthersDetailTotal(@Param("billitemid") int billitemid, @Param("userid") String userid,
                                              @Param("source") String source, @Param("operateType") String operateType,
                                              @Param("billitemids") List<String> billItemIds);

    Quoted_Detail4tbq selectOthersDetailTotalByDetailsId(@Param("userid") String userid, @Param("billitemids") List<String> billItemIds);

    /**
     * With one unannotated parameter, MyBatis binds the int whatever name the statement uses for
     * it.
     */
    List<Quoted_Detail4tbq> loadQuoteDetail(int billitemId);

    List<Quoted_Detail4tbq> loadQuoteDetails(@Param("ids") List<Integer> ids);

    List<Quoted_Detail4tbq> loadQuoteDetailsByUserId(@Param("ids") List<Integer> ids, @Param("userID") String userID);

    void deleteDetailsByUserId(@Param("ids") List<Integer> ids, @Param("userID") String userID);

    /**
     * The keys of this map must match the parameter names the statement uses; a missing key is
     * bound as null.
     */
    int getQuoteBillitemCount(HashMap<String, Object> map);

    int delByBillItemId(@Param("billitemids") List<String> billitemids, @Param("userId") String userId,
                        @Param("source") String source);

    int sameWithBillItemTable(Map<String, Object> map);

    int selectCountFromDetails(Map<String, Object> map);

    int insDetailsForUser(@Param("billitemid") int billitemid, @Param("userid") String userid, @Param("source") String source);

    int updateDetailsByBillItemIdAndUserId(Quoted_Billitem4tbq billItem);

    int sameWithBillItemTableTotal(Map<String, Object> map);

    int selectCountFromDetailsTotal(Map<String, Object> map);

    int insDetailsForUserTotal(@Param("billitemid") int billitemid, @Param("userid") String userid);
    /**
     * 修改明细的删除标志位
     */
    int updDetailsDeleteState(Map<String, Object> map);

    /**
     * Declared with wildcard types, so callers may pass any map, but the keys are still looked up
     * by name.
     */
    int updPTEValues(Map<?, ?> map);

    int operateOthersForSubcontract(Map<String, Object> map);

    /**
     * 新建专业分包对应的明细
     */
    Quoted_Detail4tbq selectNewDetailsForOthers(Map<String, Object> map);

    int logicDelForTotal(Map<String, Object> map);

    /**
     * These three update methods return void, so callers get no row count;
     * updateDetailsByIdInquire below returns one.
     */
    void updateDetailsById(Quoted_Billitem4tbq billItem);
    void updateDetailsByIdForAdd(Quoted_Billitem4tbq billItem);
    void updateDetailsByBillItemIdForAdd(Quoted_Billitem4tbq billItem);
    int updateDetailsByIdInquire(Quoted_Billitem4tbq billItem);

    void updateQuotedToEvaluation(@Param("subProjectId") int subProjectId);

    /**
     * Returns the number of detail rows deleted for the given sub-project and user pair.
     */
    int deleteByUserIdAndSubPId(@Param("subProjectId") int subProjectId, @Param("userId") String userId);
}
