/*
 * MyBatis mapper: each method is matched by name to a statement in the XML file named below, and
 * the @Param names or map keys are the names that SQL reads. The int results of insert, update and
 * delete statements are affected row counts.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Quoted_Adopt4tbq;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 评标采用的报价 t_quoted_adopt4tbq (SQL: config/mapper/Quoted_Adopt4tbqMapper.xml)
 */
public interface Quoted_Adopt4tbqMapper {

    Quoted_Adopt4tbq selectByPrimaryKey(Integer billitemid);

    /**
     * 单位工程的采用记录; 参数: ids (单位工程 id)
     */
    List<Quoted_Adopt4tbq> selectByPrimaryKeyOthersByIds(Map<String, Object> params);

    int insertOrUpdate(Quoted_Adopt4tbq record);

    void insertOrUpdateBatch(List<Quoted_Adopt4tbq> records);

    int updateByPrimaryKeySelective(Quoted_Adopt4tbq record);

    /**
     * Takes bill item ids as strings under the name ids, while loadAdoptItemCount takes them as
     * Integer.
     */
    int delByPrimaryKey(@Param("ids") List<String> billitemids);

    /**
     * 参数: billItemId
     */
    int delByPrimaryKeyTotal(Map<String, String> params);

    /**
     * 已采用的清单项数
     */
    int loadAdoptItemCount(@Param("ids") List<Integer> billitemids);

    /**
     * 条目的创建者; 没有采用记录时为 userId
     */
    String getCreateIdForOthers(@Param("billitemid") String billitemid, @Param("source") String source,
                                @Param("userId") String userId);

    /**
     * Same as getCreateIdForOthers, with an extra elementId parameter.
     */
    String getCreateIdForOthersByElementId(@Param("billitemid") String billitemid, @Param("source") String source,
                                           @Param("userId") String userId, @Param("elementId") String elementId);

    /**
     * 参数: billitemid, newCreateId
     */
    int resetCreateId(Map<String, Object> params);
}
