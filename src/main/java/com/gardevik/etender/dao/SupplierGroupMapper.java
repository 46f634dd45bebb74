/*
 * Declares MyBatis operations on supplier groups: creating and reading groups, adding suppliers to
 * a group, moving and removing them, and sharing a group with other users.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.SupplierGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SupplierGroupMapper {
    int deleteByPrimaryKey(Integer id);

    int insertSelective(SupplierGroup record);

    SupplierGroup selectByPrimaryKey(Integer id);

    /**
     * userIds is a single String, not a list, so its format must be the one the statement expects.
     */
    List<SupplierGroup> selectByUserId(@Param("userId")String UserId, @Param("userIds")String userIds);

    int updateByPrimaryKey(SupplierGroup record);

    /**
     * Links each supplier id in the list to groupId on behalf of userId.
     */
    int addBelongToGroup(@Param("userId")String userId,@Param("supplierIds")List<String> supplierIds, @Param("groupId")Integer groupId);

    int delBelongToGroup(@Param("userId")String userId,@Param("groupId")Integer groupId);

    int shareGroup(@Param("userIds")String userIds, @Param("groupId")Integer groupId);

    /**
     * Moves the listed suppliers from oldGroup to newGroup.
     */
    int moveBelongToGroup(@Param("supplierIds")List<String> supplierIds, @Param("oldGroup")Integer oldGroup,
                          @Param("newGroup")Integer newGroup);

    List<String> getSharePerson(@Param("groupId")Integer groupId);

    String getGroupNameForSamEmail(@Param("userId")String userId,@Param("email")String email);

    /**
     * These two methods take groupId as a String, while the others take an Integer.
     */
    int updateDelForDelGroup(@Param("groupId")String groupId);

    int moveOutGroupForDelete(@Param("supplierIds")List<String> supplierIds,@Param("groupId")String groupId);

    List<String> filterMustDelete(@Param("supplierIds")List<String> supplierIds);
}
