package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Supplier;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 分包商通讯录 t_supplier (SQL: config/mapper/SupplierMapper.xml)
 */
public interface SupplierMapper {

    /**
     * supplierid is an integer here, while batchDeleteByLogic takes ids as strings.
     */
    Supplier selectByPrimaryKey(Integer supplierid);

    /**
     * Each supplier in the list is inserted as its own row. The call returns an int count, and no
     * key write-back is declared.
     */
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

    /**
     * 用户发出过询价的 (常联系) 分包商
     */
    List<Supplier> loadTouchSuppliers(@Param("userid") String userid);

    /**
     * 用户 createBy 的通讯录中属于分组 groupId 的分包商
     */
    List<Supplier> selectSupplierList(@Param("groupId") String groupId, @Param("createBy") String createBy);

    /**
     * 用户的分包商, 按主营行业、等级筛选 (为空时不筛选)
     */
    List<Supplier> loadSupplier(@Param("userid") String userid, @Param("trade") String trade, @Param("level") String level);

    /**
     * 用户的分包商中出现过的主营行业 (column 为 trade) 或等级 (column 为 level)
     */
    List<String> loadFilter(@Param("userid") String userid, @Param("column") String column);

    /**
     * 用户的 (有效) 分包商名称, 不含 supplierid 这一条 (-1: 全部)
     */
    List<String> selectNameByUserID(@Param("userid") String userid, @Param("supplierid") int supplierid);

    /**
     * 新增, 主键回写到 supplierid
     */
    int insertSelective(Supplier supplier);

    /**
     * Changes one address-book entry by key. Removal goes through batchDeleteByLogic instead.
     */
    int updateByPrimaryKeySelective(Supplier supplier);

    /**
     * 逻辑删除用户的分包商
     */
    int batchDeleteByLogic(@Param("userid") String userid, @Param("ids") List<String> supplierids);
}
