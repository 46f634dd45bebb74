/*
 * Manages a user's supplier groups and which suppliers belong to them. Storage goes through
 * SupplierGroupMapper, and suppliers are read through SupplierMapper. Most public methods pass
 * straight through to the mapper. The class-level transaction makes each call, including the
 * two-step group delete, commit or roll back as one unit. Move and copy share one path: moveOrCopy
 * reads the request, loads the target group and its current members, and splits the requested
 * suppliers into those to change and those that collide. It hands the first set to a GroupChange
 * callback and reports collisions through the request attribute and the EXISTS_IN_TARGET result.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.gardevik.etender.dao.SupplierGroupMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.SupplierGroup;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 总包-分包商分组 (t_supplier_group): 分组的增删改、分享, 分包商在分组间移动、复制。
 * 分包商所属的分组记在 t_supplier.groupIds (",1,5"), 见 SupplierGroupMapper.xml。
 */
@Service
@Transactional
public class SupplierGroupService {

    /** 移动 / 复制时目标分组中已有同一分包商 (或同一邮箱的分包商); 其名称放在请求属性 supplier_names 中 (",名称1,名称2") */
    public static final int EXISTS_IN_TARGET = 999;

    private final SupplierGroupMapper supplierGroupMapper;
    private final SupplierMapper supplierMapper;

    public SupplierGroupService(SupplierGroupMapper supplierGroupMapper, SupplierMapper supplierMapper) {
        this.supplierGroupMapper = supplierGroupMapper;
        this.supplierMapper = supplierMapper;
    }

    public SupplierGroup selectByPrimaryKey(Integer id) {
        return supplierGroupMapper.selectByPrimaryKey(id);
    }

    /**
     * 新增分组
     *
     * @return 新分组的 id (也写回 record.id)
     */
    public int insertSelective(SupplierGroup record) {
        supplierGroupMapper.insertSelective(record);
        // Returns 0 when no key was written back to record, instead of failing on unboxing a null
        // id.
        return record.getId() == null ? 0 : record.getId();
    }

    public int updateByPrimaryKey(SupplierGroup record) {
        return supplierGroupMapper.updateByPrimaryKey(record);
    }

    /**
     * 删除分组: 分组置为删除; 只属于该分组的分包商一并删除, 其余的移出该分组
     */
    public int updateDelStatus(SupplierGroup record) {
        // The group row is updated first, and its members are cleaned up only when that update hit
        // a row, so an unknown group id changes nothing else.
        int ret = supplierGroupMapper.updateByPrimaryKey(record);
        if (ret > 0) {
            supplierGroupMapper.updateDelForDelGroup(String.valueOf(record.getId()));
        }
        return ret;
    }

    /**
     * 用户创建的和分享给用户的分组
     */
    public List<SupplierGroup> selectByUserId(String userId) {
        return supplierGroupMapper.selectByUserId(userId, null);
    }

    /**
     * 把用户的全部分包商加入分组
     */
    public int addBelongToGroup(String userId, Integer groupId) {
        return supplierGroupMapper.addBelongToGroup(userId, null, groupId);
    }

    /**
     * 把用户的分包商移出分组
     */
    public int delBelongToGroup(String userId, Integer groupId) {
        return supplierGroupMapper.delBelongToGroup(userId, groupId);
    }

    /**
     * 把分组分享给用户 (",uid1,uid2"; 空串为取消分享)
     */
    public int shareGroup(String userIds, Integer groupId) {
        return supplierGroupMapper.shareGroup(userIds, groupId);
    }

    /**
     * 分组分享给的用户的邮箱
     */
    public List<String> getSharePerson(Integer groupId) {
        return supplierGroupMapper.getSharePerson(groupId);
    }

    /**
     * 把分包商从一个分组移到另一个分组。
     * 请求参数: supplierIds (逗号分隔), groupId (当前分组), newGroupId (目标分组)。
     *
     * @return 移动的条数; EXISTS_IN_TARGET: 有分包商因目标分组中已有同一邮箱的分包商而没有移动
     */
    public int moveBelongToGroup(HttpServletRequest request) {
        // Parsed before any work, so a missing or non-numeric groupId throws NumberFormatException
        // and nothing is moved; the lambda captures it as the source group.
        Integer oldGroup = Integer.valueOf(request.getParameter("groupId"));
        // false: a supplier already in the target under its own id is not reported; only a
        // different supplier there with the same email is.
        return moveOrCopy(request, (ids, newGroup, suppliers) ->
            supplierGroupMapper.moveBelongToGroup(ids, oldGroup, newGroup), false);
    }

    /**
     * 把分包商复制到另一个分组 (同时属于两个分组)。
     * 请求参数: supplierIds (逗号分隔), newGroupId (目标分组)。
     *
     * @return 复制的条数; EXISTS_IN_TARGET: 有分包商已在目标分组中 (或目标分组中已有同一邮箱的分包商), 没有复制
     */
    public int copyToGroup(HttpServletRequest request) {
        // Paired with true: a supplier already in the target by id is reported instead of added
        // again. Each supplier is added in its own call, under its own userid, and the returned
        // row counts are summed.
        return moveOrCopy(request, (ids, newGroup, suppliers) -> {
            int count = 0;
            for (Supplier s : suppliers) {
                count += supplierGroupMapper.addBelongToGroup(s.getUserid(), Lists.newArrayList(String.valueOf(s.getSupplierid())), newGroup);
            }
            return count;
        }, true);
    }

    /**
     * Callback for the actual group change. It receives the ids as strings and the matching
     * Supplier objects in the same order, so move can use the ids and copy can use each supplier's
     * userid.
     */
    private interface GroupChange {
        int apply(List<String> supplierIds, Integer newGroup, List<Supplier> suppliers);
    }

    /**
     * Returns 0 when the target group does not exist or nothing changed, and the change count
     * otherwise. It returns EXISTS_IN_TARGET whenever at least one supplier collided, even if
     * others were changed in the same call.
     */
    private int moveOrCopy(HttpServletRequest request, GroupChange change, boolean sameSupplierExists) {
        Integer newGroup = Integer.valueOf(request.getParameter("newGroupId"));
        SupplierGroup target = supplierGroupMapper.selectByPrimaryKey(newGroup);
        if (target == null) {
            return 0;
        }
        // Members are listed for the target group's creator, so for a shared group the check runs
        // against the creator's suppliers, not the caller's.
        List<Supplier> inTarget = supplierMapper.selectSupplierList(String.valueOf(newGroup), target.getCreateBy());
        List<Supplier> toChange = Lists.newArrayList();
        StringBuilder names = new StringBuilder();
        // Empty pieces and blanks around commas are dropped: " 3, ,7" yields "3" and "7". A piece
        // that is not a number throws NumberFormatException, which rolls the transaction back.
        for (String id : Splitter.on(',').omitEmptyStrings().trimResults().split(StringUtil.processNullStr(request.getParameter("supplierIds")))) {
            Supplier s = supplierMapper.selectByPrimaryKey(Integer.valueOf(id));
            // Ids with no supplier row are skipped without being reported.
            if (s == null) {
                continue;
            }
            if (existsIn(inTarget, s, sameSupplierExists)) {
                names.append(",").append(s.getName());
            } else {
                toChange.add(s);
            }
        }
        int count = 0;
        // The callback is not called when every supplier was skipped or collided.
        if (!toChange.isEmpty()) {
            List<String> ids = Lists.newArrayList();
            toChange.forEach(s -> ids.add(String.valueOf(s.getSupplierid())));
            count = change.apply(ids, newGroup, toChange);
        }
        // Example: suppliers A and B are requested and B collides. A is still changed, the
        // attribute becomes ",B" and the result is 999, so the count of 1 is not returned.
        if (names.length() > 0) {
            request.setAttribute("supplier_names", names.toString());
            return EXISTS_IN_TARGET;
        }
        return count;
    }

    /**
     * 目标分组中是否已有该分包商 (sameSupplierExists 时) 或另一个同一邮箱的分包商
     */
    private static boolean existsIn(List<Supplier> inTarget, Supplier s, boolean sameSupplierExists) {
        for (Supplier t : inTarget) {
            if (t.getSupplierid().equals(s.getSupplierid())) {
                if (sameSupplierExists) {
                    return true;
                }
            } else if (!StringUtil.isNull(s.getEmail()) && s.getEmail().trim().equalsIgnoreCase(StringUtil.processNullStr(t.getEmail()).trim())) {
                return true;
            }
        }
        return false;
    }
}
