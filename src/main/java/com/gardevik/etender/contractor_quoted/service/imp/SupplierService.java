/*
 * Maintains a user's supplier address book on top of SupplierMapper: list queries for the group
 * page and the inquiry page, plus add, edit and logical delete. Add and edit first run
 * checkDuplicate, which returns a negative code on a name or email clash. They then normalize the
 * group id string before writing. Failures are reported to callers as the negative constants
 * above, which sit apart from the positive ids a successful add or edit returns.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 总包-分包商通讯录 (t_supplier): 列表、筛选、新增、修改、删除
 */
@Service
public class SupplierService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /** 分包商名称已存在 */
    public static final int NAME_EXISTS = -2;
    /** 分包商邮箱已存在 */
    public static final int EMAIL_EXISTS = -3;
    /** 批量删除失败 */
    public static final int DELETE_FAILED = -9;

    private final SupplierMapper supplierMapper;

    public SupplierService(SupplierMapper supplierMapper) {
        this.supplierMapper = supplierMapper;
    }

    /**
     * 常联系分包商: 用户发出过询价的分包商
     */
    public List<Supplier_Subproject> loadTouchSuppliers(String userid) {
        return asCallerList(supplierMapper.loadTouchSuppliers(userid));
    }

    /**
     * 分组的分包商列表; createBy 为分组的创建人 (分享的分组列出创建人的分包商)
     */
    public List<Supplier_Subproject> selectSupplierList(String groupId, String createBy) {
        return asCallerList(supplierMapper.selectSupplierList(groupId, createBy));
    }

    /**
     * 调用方 (SupplierNewController) 把分包商列表声明为 List&lt;Supplier_Subproject&gt;, 只把它放进 JSON 输出。
     * 元素是 Supplier: 前端按其中的 supplierid 编辑、移动、删除分包商。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Supplier_Subproject> asCallerList(List<Supplier> suppliers) {
        // Only the static type changes. The same list object is returned, and its elements remain
        // Supplier instances, so reading an element as Supplier_Subproject would throw
        // ClassCastException.
        return (List) suppliers;
    }

    public Supplier loadSupplier(int supplierid) {
        return supplierMapper.selectByPrimaryKey(supplierid);
    }

    /**
     * 询价页面: 用户的分包商, 按主营行业、等级筛选 (为空时不筛选)
     */
    public List<Supplier> loadSupplier(String userid, String trade, String level) {
        return supplierMapper.loadSupplier(userid, trade, level);
    }

    /**
     * 询价页面的筛选项: type 为 "trade" (主营行业) 或 "level" (等级)
     */
    public Set<String> loadFilter(String userid, String type) {
        // The LinkedHashSet drops duplicate values but keeps the order the mapper returned them
        // in: ["B","A","B"] becomes ["B","A"].
        return Sets.newLinkedHashSet(supplierMapper.loadFilter(userid, type));
    }

    /**
     * 新增分包商
     *
     * @return 新分包商的 id; NAME_EXISTS / EMAIL_EXISTS: 名称 / 邮箱在用户的通讯录中已存在
     */
    public int addSupplier(Supplier supplier) {
        // A new supplier has no id yet, so -1 is passed. The owner is taken from the supplier
        // itself, while editSupplier receives it as a separate argument.
        int check = checkDuplicate(supplier.getUserid(), -1, supplier);
        if (check < 0) {
            return check;
        }
        supplier.setGroupIds(normalizeGroupIds(supplier.getGroupIds()));
        supplierMapper.insertSelective(supplier);
        // Returns 0 when the insert wrote no key back, otherwise the new positive id.
        return supplier.getSupplierid() == null ? 0 : supplier.getSupplierid();
    }

    /**
     * 修改分包商
     *
     * @return 分包商 id; NAME_EXISTS / EMAIL_EXISTS: 名称 / 邮箱与通讯录中另一个分包商相同; 0: 没有这个分包商
     */
    public int editSupplier(String userid, Supplier supplier) {
        // The supplier's id is unboxed to int here, so it must be set; the clash check looks
        // within userid's address book.
        int check = checkDuplicate(userid, supplier.getSupplierid(), supplier);
        if (check < 0) {
            return check;
        }
        supplier.setGroupIds(normalizeGroupIds(supplier.getGroupIds()));
        int ret = supplierMapper.updateByPrimaryKeySelective(supplier);
        // ret is the updated row count, so a missing supplier gives 0.
        return ret > 0 ? supplier.getSupplierid() : 0;
    }

    /**
     * 逻辑删除用户的分包商
     *
     * @return 删除的条数; DELETE_FAILED: 删除失败
     */
    public int batchDeleteSupplierByLogic(String userid, List<String> supplierids) {
        // Any exception from the mapper is logged and turned into DELETE_FAILED, so callers must
        // test the return value rather than catch.
        try {
            return supplierMapper.batchDeleteByLogic(userid, supplierids);
        } catch (Exception e) {
            log.error("batchDeleteSupplierByLogic:", e);
            return DELETE_FAILED;
        }
    }

    /**
     * The name is checked before the email, so a supplier clashing on both yields NAME_EXISTS.
     * Both sides are trimmed and compared ignoring case: " abc " clashes with "ABC". A name or
     * email that StringUtil.isNull accepts skips its check. A null stored name never matches,
     * because equalsIgnoreCase(null) is false.
     */
    private int checkDuplicate(String userid, int supplierid, Supplier supplier) {
        String name = supplier.getName();
        if (!StringUtil.isNull(name)) {
            for (String n : supplierMapper.selectNameByUserID(userid, supplierid)) {
                if (name.trim().equalsIgnoreCase(n == null ? null : n.trim())) {
                    return NAME_EXISTS;
                }
            }
        }
        String email = supplier.getEmail();
        if (!StringUtil.isNull(email)) {
            for (String e : supplierMapper.selectEmailByUserID(userid, supplierid)) {
                if (email.trim().equalsIgnoreCase(e.trim())) {
                    return EMAIL_EXISTS;
                }
            }
        }
        return 0;
    }

    /**
     * 分组 id 存为 ",1,5" 的形式 (见 SupplierGroupMapper.xml); 前端只传一个分组 id 时补上前导逗号
     */
    private static String normalizeGroupIds(String groupIds) {
        // Examples: "5" becomes ",5", "1,5" becomes ",1,5", and ",1,5" is kept. Values
        // StringUtil.isNull accepts are returned unchanged.
        if (StringUtil.isNull(groupIds) || groupIds.startsWith(",")) {
            return groupIds;
        }
        return "," + groupIds;
    }
}
