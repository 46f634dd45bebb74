/*
 * Bean for one element of a subproject's bill structure: a name, a level type code, a
 * drawing-change flag and an untyped extension string, with plain getters and setters.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;

/**
 * 科目 (表 t_quoted_element4tbq)
 */
public class Quoted_Element4tbq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer elementid;  // 主键
    private Integer subprojectid;
    /**
     * tbqelementid and tbqpelementid form a pair of tbq ids, mirroring tbqbillitemid and
     * tbqpbillitemid on bill items, which point back here through elementid.
     */
    private Integer tbqelementid;
    private Integer tbqpelementid;
    private String name;
    private Byte type;  // 1: 章; 2: 节; 3: 页
    /**
     * An Integer, so null is possible as well as 1 and other values.
     */
    private Integer changeState;  // 1: 图纸有变更
    /**
     * Unlike the other beans, extend has no parse or write helpers here, so this class treats it
     * as an opaque string.
     */
    private String extend;

    public Integer getElementid() {
        return elementid;
    }

    public void setElementid(Integer elementid) {
        this.elementid = elementid;
    }

    public Integer getSubprojectid() {
        return subprojectid;
    }

    public void setSubprojectid(Integer subprojectid) {
        this.subprojectid = subprojectid;
    }

    public Integer getTbqelementid() {
        return tbqelementid;
    }

    public void setTbqelementid(Integer tbqelementid) {
        this.tbqelementid = tbqelementid;
    }

    public Integer getTbqpelementid() {
        return tbqpelementid;
    }

    public void setTbqpelementid(Integer tbqpelementid) {
        this.tbqpelementid = tbqpelementid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public Integer getChangeState() {
        return changeState;
    }

    public void setChangeState(Integer changeState) {
        this.changeState = changeState;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

}
