/*
 * Describes one subcontractor group as a serializable bean with an Integer key, a name, the id of
 * the creating user, a sharing flag and a logical-delete flag. Each accessor stores or returns its
 * field unchanged.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;

/**
 * 分包商分组 (表 t_supplier_group)
 */
public class SupplierGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;  // 主键
    private String name;
    private String createBy;  // 创建分组的用户 id
    /**
     * Held as a String, so callers compare it as text, for example "1".equals(shareState); a null
     * value does not equal "1".
     */
    private String shareState;  // "1": 已分享给其他用户
    /**
     * A Boolean object, so it has three states: null, false and true; unboxing a null value into a
     * boolean throws NullPointerException.
     */
    private Boolean logicDelete;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getShareState() {
        return shareState;
    }

    public void setShareState(String shareState) {
        this.shareState = shareState;
    }

    public Boolean getLogicDelete() {
        return logicDelete;
    }

    public void setLogicDelete(Boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

}
