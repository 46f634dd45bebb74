/*
 * MyBatis mapper for the elements of each subproject, matched by method name to the XML
 * statements.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Quoted_Element4tbq;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 科目 t_quoted_element4tbq (SQL: config/mapper/Quoted_Element4tbqMapper.xml)
 */
public interface Quoted_Element4tbqMapper {

    /**
     * 批量新增, 主键回写到各 elementid
     */
    void insertBath(List<Quoted_Element4tbq> records);

    /**
     * 按原主键批量新增 (数据迁移)
     */
    void insertBathWithId(List<Quoted_Element4tbq> records);

    /**
     * PostgreSQL: 把主键序列设为当前最大值之后
     */
    int doSec();

    /**
     * Takes a single subproject id; loadTBQElementsBySubprojectids is the form for several ids,
     * bound as ids.
     */
    List<Quoted_Element4tbq> loadAllTBQElement(Integer subprojectid);

    List<Quoted_Element4tbq> loadTBQElementsBySubprojectids(@Param("ids") List<Integer> subprojectids);

    /**
     * Returns Integer ids for one subproject id rather than full rows.
     */
    List<Integer> loadTBQElementIDs(Integer subprojectid);

    /**
     * TBQ 科目 id 转为本库科目 id
     */
    List<Integer> loadElementIdByTbqiIds(@Param("subprojectid") int subprojectid, @Param("ids") List<Integer> tbqelementids);

    /**
     * 1: 单位工程中有图纸变更的科目; 0: 没有
     */
    int getChangeStateForSubP(int subprojectid);
}
