/*
 * MyBatis mapper for bill items, matched by method name to the XML statements. List parameters are
 * bound under the name ids, which is the name the SQL iterates over. Besides loading and inserting
 * rows, it keeps the allparentid chain of added entries linked. The plain relink methods take a
 * map of string ids. The *Total variants cover the inquirer's side and also take the affected
 * detail ids as a list.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Quoted_Billitem4tbq;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 清单项 t_quoted_billitem4tbq (SQL: config/mapper/Quoted_Billitem4tbqMapper.xml)
 * userid 为空的是导入的清单; userid 不为空的是用户添加的"其中"条目, allparentid 指向它前面的条目
 */
public interface Quoted_Billitem4tbqMapper {

    Quoted_Billitem4tbq selectByPrimaryKey(Integer billitemid);

    /**
     * 新增, 主键回写到 billitemid
     */
    int insertOne(Quoted_Billitem4tbq record);

    int insertSelective(Quoted_Billitem4tbq record);

    /**
     * 批量新增, 主键回写到各 billitemid
     */
    void insertBath(List<Quoted_Billitem4tbq> records);

    /**
     * 按原主键批量新增 (数据迁移)
     */
    void insertBathWithId(List<Quoted_Billitem4tbq> records);

    int updateByPrimaryKey(Quoted_Billitem4tbq record);

    int updateByPrimaryKeySelective(Quoted_Billitem4tbq record);

    /**
     * 只更新单价构成 (extend)
     */
    int updateBreakDownByPrimaryKeySelective(Quoted_Billitem4tbq record);

    /**
     * Deletes one row by an Integer id; delByBillItemIds below deletes by a list of ids given as
     * strings.
     */
    int deleteByPrimaryKey(Integer billitemid);

    int delByBillItemIds(@Param("ids") List<String> billitemids);

    /**
     * PostgreSQL: 把主键序列设为当前最大值之后
     */
    int doSec();

    /**
     * 单位工程的全部清单项
     */
    List<Quoted_Billitem4tbq> loadBillItemsBySubprojectIds(@Param("ids") List<Integer> subprojectids);

    /**
     * tbqbillitemid is a primitive int, so callers cannot pass null for it.
     */
    List<Quoted_Billitem4tbq> loadBillItemsBySubprojectIdsAndTBQBillitemId(@Param("ids") List<Integer> subprojectids,
                                                                          @Param("tbqbillitemid") int tbqbillitemid);

    /**
     * 用户添加的条目
     */
    List<Quoted_Billitem4tbq> loadBillItemsOthersBySubprojectIds(@Param("ids") List<Integer> subprojectids);

    /**
     * Same as loadBillItemsOthersBySubprojectIds, narrowed by a userid parameter.
     */
    List<Quoted_Billitem4tbq> loadBillItemsOthersBySubprojectIdsUserId(@Param("ids") List<Integer> subprojectids,
                                                                       @Param("userid") String userid);

    /**
     * 导入的清单 (不含用户添加的条目)
     */
    List<Quoted_Billitem4tbq> loadTBQBillItemsBySubprojectIds(@Param("ids") List<Integer> subprojectids);

    /**
     * Takes element ids, bound as ids, and returns bill item ids as Integer.
     */
    List<Integer> loadBillItemIDs(@Param("ids") List<Integer> elementids);

    /**
     * 用户该 TBQ 工程最新有效版本中对应的清单项
     */
    Quoted_Billitem4tbq getSameBillItem(@Param("userid") String userid,
                                        @Param("tbqprojectid") int tbqprojectid,
                                        @Param("projectLogicdelete") int projectLogicdelete,
                                        @Param("tbqsubprojectid") int tbqsubprojectid,
                                        @Param("subprojectLogicdelete") int subprojectLogicdelete,
                                        @Param("tbqbillitemid") int tbqbillitemid,
                                        @Param("tbqpbillitemid") int tbqpbillitemid);

    /**
     * 新条目的 tbqbillitemid 取当前最小值之下
     */
    int getMinTbqBillItemId();

    /**
     * 新增条目接在 prevOrCurrId 之后; 参数: prevOrCurrId, currOrNextBillitemid
     */
    int updateParentId(Map<String, String> params);

    /**
     * 新增条目 billitemId 之后的条目 nextId 改为接在它后面; 参数: billitemId, nextId
     */
    int updateAllParentForNextIdAdd(Map<String, String> params);

    /**
     * 删除条目 billitemId 时, 它后面的条目改接到它前面的条目; 参数: billitemId
     */
    int updParentIdForNext(Map<String, String> params);

    /**
     * 询价方新增条目接在 prevId 之后, 同时记到明细上
     */
    int updateParentIdTotal(@Param("prevId") String prevId, @Param("billitemid") int billitemid,
                            @Param("detailIds") List<String> detailIds);

    /**
     * 参数: billitemId, nextId
     */
    int updateAllNextParentIdTotal(Map<String, String> params);

    /**
     * Unlike updParentIdForNext, this takes the bill item id as an int and the detail ids as a
     * separate list, not a string map.
     */
    int updParentIdForNextTotal(@Param("billitemid") int billitemid, @Param("detailIds") List<String> detailIds);
}
