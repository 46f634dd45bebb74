package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Supplier;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 分包商通讯录 t_supplier (SQL: config/mapper/SupplierMapper.xml)
 */
public interface SupplierMapper {

    Supplier selectByPrimaryKey(Integer supplierid);

    int batchInsertSupplier(@Param("list") List<Supplier> suppliers);

    /**
     * 用户的 (有效) 分包商邮箱, 不含 supplierid 这一条 (-1: 全部)
     */
    List<String> selectEmailByUserID(@Param("userid") String userid, @Param("supplierid") int supplierid);

    /**
     * 用户通讯录中该邮箱的分包商
     */
    List<Supplier> selectSubcontractByEmail(@Param("userid") String userid, @Param("email") String email);

    /**
     * ids 中邮箱为 email 的分包商
     */
    Supplier selectBySupplierIdAndEmail(@Param("ids") List<String> supplierids, @Param("email") String email);

    /**
     * 报价人 (用户 supplierUserId) 在用户 userid 的通讯录中的名称
     */
    String getSupplierName(@Param("userid") String userid, @Param("supplierUserId") String supplierUserId);
}
