/*
 * MyBatis mapper over t_billitem_log, which holds per-user working copies of bill items, each as a
 * JSON string in detailjson. A row moves through flags: save inserts it, update and delete set
 * isedit to true (delete also sets isdelete), updateDone or updateDoneWithDetailAndIndex clear
 * isedit, and deleteDone removes the row outright. Two keys are in play: id is the row's own key
 * (deleteDone, updateIndex, MAX(id)), while billitemid together with userid selects rows for
 * findById, delete, update and the done updates.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.BillItemLog;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BillItemLogMapper {

    /**
     * Interface fields are implicitly public static final, and every annotation concatenates this
     * name into its SQL. Annotation values must be compile-time constants, so this has to stay a
     * constant expression, and changing it retargets every statement at once.
     */
    String TABLE_NAME = "t_billitem_log";

    //--  Select Region -----------------------------------------------------------------------------------------------

    /**
     * 根据子工程ID，获取新的清单列表，包括草稿状态的清单与非草稿状态的清单。（指临时存储，即isEdit=true）
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and isedit = true")
    List<BillItemLog> findBySubProjectId(@Param("id") int id);

    /**
     * 根据清单ID与用户ID获取单个的清单信息。
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE billitemid = #{id} and userid = #{userId}")
    BillItemLog findById(@Param("id") int id, @Param("userId")String userId);

    /**
     * 根据子工程ID与用户ID，获取新的清单列表，包括草稿状态的清单与非草稿状态的清单。（指临时存储，即isEdit=true）
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and isedit = true and userid = #{userId} order by pageid ASC,orderIndex ASC")
    List<BillItemLog> findBySubProjectIdAndUserId(@Param("id") int id, @Param("userId") String userId);

    /**
     * 根据子工程ID与用户ID，获取新的清单列表（指临时存储，即isEdit=true）中被删除的条目
     *
     * @see #findBySubProjectIdAndUserId 区别在于只查询删除项
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and isDelete = true and isedit = true and userid = #{userId} order by pageid asc,orderIndex asc")
    List<BillItemLog> findBySubProjectIdAndUserIdWithDeletedTrue(@Param("id") int id, @Param("userId") String userId);

    /**
     * 根据子工程ID与用户ID，获取未删除的清单列表
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and userid = #{userId} and isDelete = false order by pageId,orderIndex")
    List<BillItemLog> findBySubProjectIdAndUserIdWithUnDeleted(@Param("id")int id, @Param("userId")String userId);

    /**
     * Returns the undeleted rows of one page for a subproject and user, drafts and committed rows
     * alike, since isedit is not filtered. With pageid fixed, the pageId sort key is the same for
     * every row, so rows come back in orderIndex order.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and userid = #{userId} and pageid = #{pageId} and isDelete = false order by pageId,orderIndex")
    List<BillItemLog> findBySubProjectIdAndUserIdAndPageIdWithUnDeleted(@Param("id")int id, @Param("userId")String userId, @Param("pageId")int pageId);

    /**
     * Uses the same filter as the query above, written in a different order, and sorts by
     * orderIndex only, so both return the same rows ordered by orderIndex.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and userid = #{userId} and isDelete = false and pageid = #{pageId} order by orderIndex")
    List<BillItemLog> findBySubProjectIdAndUserIdWithPageId(@Param("id") int id, @Param("userId") String userId, @Param("pageId") int pageId);

    /**
     * 根据子工程ID与用户ID，查找对应存储的原始项ID列表（Done草稿）
     */
    @Select("SELECT billitemid FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and isedit = false and userid = #{userId} and isDelete = true")
    List<Integer> findBySubProjectIdAndUserIdWithDeleted(@Param("id")int id, @Param("userId")String userId);

    /**
     * 根据子工程ID与用户ID，获取该存储的最大ID
     */
    @Select("SELECT MAX(id) FROM "+TABLE_NAME+" WHERE subprojectid = #{id} and userid = #{userId}")
    Integer findCountBySubProjectIdAndUserId(@Param("id") int id, @Param("userId") String userId);

    //-- Insert Region -----------------------------------------------------------------------------------------------

    /**
     * 存储草稿数据。
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (billitemid,subprojectid,detailjson,isdelete,isedit,userid,source,orderIndex,pageid,sourceFrom)"
            +" VALUES (#{item.billitemId},#{item.subProjectId},#{item.detailJson},#{item.isDelete},#{item.isEdit},#{item.userId},#{item.source},"
            +"#{item.orderIndex},#{item.pageId},#{item.sourceFrom})")
    int save(@Param("item") BillItemLog item);

    //-- Update Region -----------------------------------------------------------------------------------------------

    /**
     * 删除清单，草稿删除状态为true，isEdit状态为true。
     */
    @Update("update "+TABLE_NAME+" set isdelete = true,isedit = true where billitemid = #{id} and userid = #{userId}")
    int delete(@Param("id") int id, @Param("userId")String userId);

    /**
     * 修改清单，更新detailjson值，草稿状态的isedit为TRUE。
     */
    @Update("update "+TABLE_NAME+" set isedit = true , detailjson = #{item.detailJson} where billitemid = #{item.billitemId} and userid = #{item.userId}")
    int update(@Param("item") BillItemLog item);

    /**
     * 清单提交，即将草稿状态进行更改。
     */
    @Update("update "+TABLE_NAME+" set isedit = false where billitemid = #{id} and userid = #{userId}")
    int updateDone(@Param("id") int id, @Param("userId")String userId);

    /**
     * 根据清单表的主键，删除该清单
     */
    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int deleteDone(@Param("id") int id);

    /**
     * Commits one bill item for a user in a single statement: it writes the new JSON and
     * orderIndex and clears isedit, matching on billitemid and userid rather than the row id.
     * isdelete is left unchanged, and a return of 0 means no row had that pair.
     */
    @Update("update "+TABLE_NAME+" set detailjson = #{detailJson},orderIndex = #{orderIndex},isedit = false where billitemid = #{id} and userid = #{userId}")
    int updateDoneWithDetailAndIndex(@Param("id")int billItemId,@Param("userId")String userId,@Param("orderIndex")int orderIndex,@Param("detailJson") String detailJson);

    /**
     * 更新对应ItemId的顺序值。
     */
    @Update("update "+TABLE_NAME+" set orderIndex = #{orderIndex} where id = #{id}")
    int updateIndex(@Param("id") int id, @Param("orderIndex") int orderIndex);

    /**
     * 将该子工程下来源为该用户的清单标记为删除
     */
    @Update("update "+TABLE_NAME+" set isdelete = true,isedit = true where subprojectid = #{id} and sourceFrom = #{userId}")
    int deleteUserTender(@Param("id")int id, @Param("userId")String userId);

}
