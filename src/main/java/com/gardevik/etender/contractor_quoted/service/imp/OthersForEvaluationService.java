/*
 * Keeps each user's quoted bill items and their detail rows in step for a sub-project, using four
 * data-access mappers passed to the constructor. Two source codes run through every path: "1" for
 * quoted entries and "2" for total (inquired) entries, and each operation picks its mapper calls
 * by that code and by whether a user id string is a comma-separated list. Insert paths set default
 * fields, insert the bill item, add a detail row for the user, then point the neighbouring rows
 * named by prevId and nextId at the new id. Delete paths either relink the next row and remove
 * rows outright, or mark details with optType "3" for the other users sharing the item.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.EvaluationBillItem;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OthersForEvaluationService {
	private final Logger logger = LoggerFactory.getLogger(OthersForEvaluationService.class);
	
	private UserMapper userMapper;
	private Quoted_Detail4tbqMapper quoted_Detail4tbqMapper;
	private Quoted_Billitem4tbqMapper quoted_Billitem4tbqMapper;
	private Quoted_Adopt4tbqMapper quoted_Adopt4tbqMapper;

	public OthersForEvaluationService(UserMapper userMapper,
									  Quoted_Detail4tbqMapper quoted_Detail4tbqMapper,
									  Quoted_Billitem4tbqMapper quoted_Billitem4tbqMapper,
									  Quoted_Adopt4tbqMapper quoted_Adopt4tbqMapper) {
		this.userMapper = userMapper;
		this.quoted_Detail4tbqMapper = quoted_Detail4tbqMapper;
		this.quoted_Billitem4tbqMapper = quoted_Billitem4tbqMapper;
		this.quoted_Adopt4tbqMapper = quoted_Adopt4tbqMapper;
	}

	/**
	 * Copies the bill item table into the detail table for the user found by email, but only when
	 * selectCountFromDetails reports zero rows, so repeated calls add nothing. An unknown email
	 * does nothing, and a negative mapper result is logged and thrown as a RuntimeException.
	 */
	public void sameWithBillItemTable(String email, int subProjectID){
		Map<String, Object> detailsMap = new HashMap<>();
		User user = userMapper.loadByEmail4Gardevik(email);
		if(null != user){
			detailsMap.put("userId", userMapper.loadByEmail4Gardevik(email).getUserid());
			detailsMap.put("subProjectID", subProjectID);
			if(quoted_Detail4tbqMapper.selectCountFromDetails(detailsMap) == 0) {
				int result = quoted_Detail4tbqMapper.sameWithBillItemTable(detailsMap);
				if (result < 0) {
					logger.error("sameWithBillItemTable failed for {}={}", email, subProjectID);
					throw new RuntimeException("add quoted deails table failed!");
				}
			}
		}
	}
	
	/**
	 * The same one-time copy for the total view, keyed directly by userId with no email lookup.
	 */
	public void sameWithBillItemTableTotal(String userId, int subProjectID){
		Map<String, Object> detailsMap = new HashMap<>();
		detailsMap.put("userId", userId);
		detailsMap.put("subProjectID", subProjectID);
		if(quoted_Detail4tbqMapper.selectCountFromDetailsTotal(detailsMap) == 0) {
			int result = quoted_Detail4tbqMapper.sameWithBillItemTableTotal(detailsMap);
			if (result < 0) {
				logger.error("sameWithBillItemTable failed for {}={}", userId, subProjectID);
				throw new RuntimeException("Update inquiryType failed!");
			}
		}
	}
	
	/**
	 * An empty billitemid means a new row, which gets defaults and is inserted with source "1".
	 * The previous row (prevId) is then pointed at the new id, and the next row is relinked if
	 * there is one. Otherwise this user's existing detail row is updated, and the mapper's result,
	 * not an id, is returned.
	 */
	public int insertOrUpdatebillitem4tbq(User user, Map<String, String> billItemMap, Quoted_Billitem4tbq data){
		int newBillItemId = 0;
		if(StringUtil.isNull(billItemMap.get("billitemid"))){
			setDefaultQuotedBillitem4tbq(data);
			newBillItemId = addBillitemAndDetail(data, user.getUserid(), "1");
			// These keys are the parameters handed to updateParentId, for example prevId "10" and
			// new id 42 give prevOrCurrId "10" and currOrNextBillitemid "42".
			billItemMap.put("prevOrCurrId", billItemMap.get("prevId"));
			billItemMap.put("currOrNextBillitemid", newBillItemId+"");
			billItemMap.put("userId", user.getUserid());
			billItemMap.put("source", "1");
			quoted_Billitem4tbqMapper.updateParentId(billItemMap);
			setNextParentIdForQuoted(billItemMap, newBillItemId);
		}else{
			data.setUserId(user.getUserid());
			// A non-numeric billitemid throws NumberFormatException here.
			data.setBillitemid(Integer.parseInt(billItemMap.get("billitemid")));
			data.setSource("1");
			logger.info("[quote] update quoted_Billitem4tbqMapper Billitemid={}", billItemMap.get("billitemid"));
			newBillItemId = quoted_Detail4tbqMapper.updateDetailsByBillItemIdAndUserId(data);
		}
		return newBillItemId;
	}
	
	/**
	 * Updates userId's detail row for billItemId with source "1", writing those fields into the
	 * caller's data object first.
	 */
	public int updateOthersInRedis(Quoted_Billitem4tbq data, String userId, int billItemId){
		data.setUserId(userId);
		data.setBillitemid(billItemId);
		data.setSource("1");
		logger.info("[quote] update quoted_Billitem4tbqMapper Billitemid={}", billItemId);
		return quoted_Detail4tbqMapper.updateDetailsByBillItemIdAndUserId(data);
	}
	
	/**
	 * Total (source "2") variant. A new row relinks the previous row through prevId and the comma
	 * list in prevDetailId, so prevDetailId must be present. An existing row goes through
	 * updateDetailsForInquired and returns a fixed 1 rather than an id.
	 */
	public int insertOrUpdatebillitem4tbqTotal(User user, Map<String, String> billItemMap, Quoted_Billitem4tbq data){
		int newBillItemId = 0;
		if(StringUtil.isNull(billItemMap.get("billitemid"))){
			setDefaultQuotedBillitem4tbq(data);
			newBillItemId = addBillitemAndDetail(data, user.getUserid(), "2");
			quoted_Billitem4tbqMapper.updateParentIdTotal(billItemMap.get("prevId"), newBillItemId, getListByStrings(billItemMap.get("prevDetailId").split(",")));
			setNextParentIdForInquired(billItemMap, newBillItemId);
		}else{
			updateDetailsForInquired(data, billItemMap, user.getUserid());
			newBillItemId = 1;
		}
		return newBillItemId;
	}
	
	/**
	 * Relinks the row after billitemId first, then removes the adopt rows, this user's source "1"
	 * details and the bill items for every id in the comma list billItemIds. It returns true when
	 * the final delete count is not negative.
	 */
	public boolean deleteBillitem4tbqById(String billitemId, String billItemIds, String userId){
		// The anonymous HashMap subclass with an initializer builds a one-entry map; it declares
		// serialVersionUID because HashMap is Serializable.
		quoted_Billitem4tbqMapper.updParentIdForNext(new HashMap<String, String>(){
			private static final long serialVersionUID = 1L;
			{put("billitemId", billitemId);}
		});
		List<String> billItemList = getListByStrings(billItemIds.split(","));
		quoted_Adopt4tbqMapper.delByPrimaryKey(billItemList);
		quoted_Detail4tbqMapper.delByBillItemId(billItemList, userId, "1");
		return quoted_Billitem4tbqMapper.delByBillItemIds(billItemList)>= 0;
	}
	
	/**
	 * Each JSON element's source, userId and billItemId overwrite the same keys in the shared
	 * deleteMap before operateDelBillItem runs, so keys from the caller and earlier elements are
	 * replaced. Any exception is printed and turns into false, and elements already handled are
	 * not undone by this method.
	 */
	public boolean deleteBillitem4tbqByIdTotal(Map<String, String> deleteMap){
		try {
			JSONArray billItemArray = JSONArray.parseArray(deleteMap.get("billItemArray"));
			for (int i = 0; i < JSONArray.parseArray(deleteMap.get("billItemArray")).size(); i++) {
				JSONObject job = billItemArray.getJSONObject(i);
				deleteMap.put("source", job.getString("source"));
				deleteMap.put("userId", job.getString("userId"));
				deleteMap.put("billItemId", job.getString("billItemId"));
				operateDelBillItem(deleteMap);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**
	 * The item's comma-separated detailsId list and userId select a single detail row.
	 */
	public Quoted_Detail4tbq getQuotedDetail4tbq(EvaluationBillItem item, String userId) {
		return quoted_Detail4tbqMapper.selectOthersDetailTotalByDetailsId(userId, getListByStrings(item.getDetailsId().split(",")));
	}

	/**
	 * datatype "0" stores a rate and "1" an amount, with grouping commas stripped, for example
	 * "1,234.50" becomes "1234.50"; "2" stores remarks unchanged, and any other value adds
	 * nothing. updPTEValues then runs once per comma-separated createId, with userId set to that
	 * id; createId must be in the map or toString throws.
	 */
	public void operateOthersForPTE(Map<String, Object> doptMap, String datatype, String data, int itemid) {
		if(datatype.equalsIgnoreCase("0")){
			data = data.replaceAll(",", "");
			doptMap.put("PTEnetRate", data);
		}else if(datatype.equalsIgnoreCase("1")){
			data = data.replaceAll(",", "");
			doptMap.put("PTEnetAmount", data);
		}else if(datatype.equalsIgnoreCase("2")){
			doptMap.put("remarks", data);
		}
		String[] users = doptMap.get("createId").toString().split(",");
		for (String user : users) {
			doptMap.put("userId", user);
			int result = quoted_Detail4tbqMapper.updPTEValues(doptMap);
			if (result >= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Writes an adjusted rate, amount or remark for supplierid on item itemid. It first derives
	 * source, operateType and the billitemids list, then looks up an existing detail row. If one
	 * exists only that field is updated; if not, supplierid is appended to the adopt row's
	 * createId and a row is written through operateOthersForSubcontract.
	 */
	public void operateOthersForSubcontract(Map<String, Object> doptMap, String supplierid, String datatype, String data, int itemid, String userIdForTotal) {
		String operateType = null;
		doptMap.put("userId", supplierid);
		Quoted_Detail4tbq quoted_Detail4tbq = new Quoted_Detail4tbq();
		List<String> billitemids = new ArrayList<>();
		// A missing or "undefined" source is treated as source "2" owned by userIdForTotal.
		if("undefined".equals(doptMap.get("source")) || null == doptMap.get("source")){
			doptMap.put("source", "2");
			doptMap.put("createId", userIdForTotal);
		}
		String createId = doptMap.get("createId").toString();
		// Source "2" gives the list [userIdForTotal] with operateType null. A comma list whose
		// first id is supplierid gives [supplierid]; otherwise every id is kept with supplierid
		// replaced by "''", so createId "a,b,c" and supplierid "b" give ["a", "''", "c"]. A single
		// id with source "1" gives [createId]. indexOf > 0 requires a comma after the first
		// character.
		if ("2".equals(doptMap.get("source"))) {
			billitemids.add(userIdForTotal);
			doptMap.put("createId", userIdForTotal);
		} else if (createId.indexOf(",") > 0){
			if(createId.split(",")[0].equals(supplierid)){
				billitemids.add(supplierid);
			}else{
				String[] createIds = createId.split(",");
				for (String cId : createIds) {
					billitemids.add(cId.equals(supplierid) ? "''" : cId);
				}
			}
			operateType = "1";
		} else if("1".equals(doptMap.get("source")) && doptMap.get("createId").toString().indexOf(",") < 0) {
			operateType = "1";
			billitemids.add(createId);
		}
		
			quoted_Detail4tbq = quoted_Detail4tbqMapper.selectOthersDetailTotal(itemid, supplierid, doptMap.get("source").toString(), operateType, billitemids);
		if(null == quoted_Detail4tbq){
			// The adopt row's current createId is fetched and resetCreateId stores it with
			// supplierid appended, so "u1" becomes "u1,s9".
			String oldCreateId = getCreateIdForOthers(itemid+"", doptMap.get("createId").toString(), doptMap.get("source").toString(), userIdForTotal);
			doptMap.put("newCreateId", oldCreateId+","+supplierid);
			doptMap.put("createId", oldCreateId);
			quoted_Adopt4tbqMapper.resetCreateId(doptMap);
			if(datatype.equalsIgnoreCase("0")){
				data = data.replaceAll(",", "");
				doptMap.put("adjustNetRate", data);
			}else if(datatype.equalsIgnoreCase("1")){
				data = data.replaceAll(",", "");
				doptMap.put("adjustNetAmount", data);
			}else if(datatype.equalsIgnoreCase("2")){
				doptMap.put("remark", data);
			}
			// createId now holds the List built above instead of a String, and the caller's map
			// keeps that value afterwards.
			doptMap.put("createId", billitemids);
			quoted_Detail4tbqMapper.operateOthersForSubcontract(doptMap);
		}else{
			if(datatype.equalsIgnoreCase("0")){
				data = data.replaceAll(",", "");
				quoted_Detail4tbq.setAdjustnetrate(data);
			}else if(datatype.equalsIgnoreCase("1")){
				data = data.replaceAll(",", "");
				quoted_Detail4tbq.setAdjustnetamount(data);
			}else if(datatype.equalsIgnoreCase("2")){
				quoted_Detail4tbq.setAdjustRemark(data);
			}
			// Only the field chosen by datatype was set on the found row, and a selective update
			// writes it.
			quoted_Detail4tbqMapper.updByPrimaryKeySelective(quoted_Detail4tbq);
		}
	}

	/**
	 * Copies the array in order, keeping duplicates and empty strings.
	 */
	public List<String> getListByStrings(String[] strs) {
		List<String> resultList = new ArrayList<>();
		for (String detailsId : strs) {
			resultList.add(detailsId);
		}
		return resultList;
	}
	
	/**
	 * Callers must set billitemid and source on data first, as updateDetailsForInquired does.
	 */
	public int logicUpdateBillItem(Quoted_Billitem4tbq data, String userId){
		data.setUserId(userId);
		logger.info("[quote] update quoted_Billitem4tbqMapper Billitemid={}", data.getBillitemid());
		return quoted_Detail4tbqMapper.updateDetailsByBillItemIdAndUserId(data);
	}
	
	//新增清单
	public int addBillitemAndDetail(Quoted_Billitem4tbq data, String userId, String source){
		logger.info("[quote] insert quoted_Billitem4tbqMapper", data.toString());
		// The new id is read back from data straight after this insert, so insertSelective must
		// fill billitemid; the detail row is then created for userId with the given source.
		quoted_Billitem4tbqMapper.insertSelective(data);
		int newBillItemId = data.getBillitemid();
		quoted_Detail4tbqMapper.insDetailsForUser(newBillItemId, userId, source);
		return newBillItemId;
	}
	
	//给清单设置默认值	
	public void setDefaultQuotedBillitem4tbq(Quoted_Billitem4tbq data){
		data.setDescription("Bill Item");
		data.setType(Byte.parseByte("2"));
		data.setPricetype(Byte.parseByte("1"));
		// One below the current minimum, so a minimum of 1 gives 0 and a minimum of -5 gives -6.
		data.setTbqbillitemid(quoted_Billitem4tbqMapper.getMinTbqBillItemId() - 1);
	}
	
	//设置报价单位的parentid
	public void setNextParentIdForQuoted(Map<String, String> billItemMap, int newBillItemId){
		// With no nextId there is nothing to relink; otherwise the new id is passed as billitemId.
		if(!StringUtil.isNull(billItemMap.get("nextId"))){
			billItemMap.put("billitemId", newBillItemId+"");
			quoted_Billitem4tbqMapper.updateAllParentForNextIdAdd(billItemMap);
		}
	}
	
	//inquired用户设置他的后一条数据的父id
	public void setNextParentIdForInquired(Map<String, String> billItemMap, int newBillItemId){
		if(!StringUtil.isNull(billItemMap.get("nextId"))){
			billItemMap.put("billitemId", newBillItemId+"");
			int result = quoted_Billitem4tbqMapper.updateAllNextParentIdTotal(billItemMap);
			// The second relink runs only when the first returns a non-negative count, and it
			// needs nextDetailId in the map.
			if(result >= 0){
				quoted_Billitem4tbqMapper.updParentIdForNextTotal(newBillItemId, getListByStrings(billItemMap.get("nextDetailId").split(",")));
			}
		}
	}
	
	public void updateDetailsForInquired(Quoted_Billitem4tbq data, Map<String, String> billItemMap, String userId){
		// Without detailsId the update goes by bill item id with source "2" followed by
		// updateDetailsByBillItemIdForAdd; with detailsId it goes by the listed detail ids.
		if(null == billItemMap.get("detailsId")){
			data.setBillitemid(Integer.parseInt(billItemMap.get("billitemid")));
			data.setSource("2");
			logicUpdateBillItem(data, userId);
			quoted_Detail4tbqMapper.updateDetailsByBillItemIdForAdd(data);
		}else{
			data.setDetailIds(getListByStrings(billItemMap.get("detailsId").split(",")));
			quoted_Detail4tbqMapper.updateDetailsByIdInquire(data);
			quoted_Detail4tbqMapper.updateDetailsByIdForAdd(data);	
		}
	}
	
	/**
	 * Four cases by source and by whether userId is a comma list: a single source "1" user is a
	 * logical delete; a single source "2" user deletes the adopt row and the item outright; a
	 * source "1" list logically deletes per listed user; anything else takes the mixed path below.
	 */
	public boolean operateDelBillItem(Map<String, String> deleteMap){
		//add的用户是自己
		if("1".equals(deleteMap.get("source")) && deleteMap.get("userId").indexOf(",") < 0){
			return logicDeleteBillItem(deleteMap, deleteMap.get("userId"));
		}else if("2".equals(deleteMap.get("source")) && deleteMap.get("userId").indexOf(",") < 0){
			quoted_Adopt4tbqMapper.delByPrimaryKeyTotal(deleteMap);
			return realDeleteBillItem(deleteMap, deleteMap.get("userId"));
		}else if("1".equals(deleteMap.get("source")) && deleteMap.get("userId").indexOf(",") > 0){
			String[] users = deleteMap.get("userId").split(",");
			StringBuilder otherUsers = new StringBuilder();
			for (String u : users) {
				if(!u.equals(deleteMap.get("loginUserId"))){
					otherUsers.append(u).append(",");
				}
			}
			// Every call passes the same list of users other than loginUserId, so userId "a,b"
			// with login "a" gives "b," each time, and the trailing comma yields no empty id.
			for (int i = 0; i < users.length; i++) {
				deleteMap.put("userId", otherUsers.toString());
				logicDeleteBillItem(deleteMap, users[i]);
			}
			return true;
		}else {
			//add的用户是多个并且包括自己
			boolean self = true;
			String[] users = deleteMap.get("userId").split(",");
			for (int i = 0; i < users.length; i++) {
				if(users[i].equals(deleteMap.get("loginUserId"))){
					if(self == true){
						self = false;
					}else{
						deleteMap.put("userId", deleteMap.get("loginUserId"));
						logicDeleteBillItem(deleteMap, users[i]);
					}
				}else{
					deleteMap.put("userId", deleteMap.get("loginUserId"));
					logicDeleteBillItem(deleteMap, users[i]);
				}
			}
			if(self == false){	
				quoted_Adopt4tbqMapper.delByPrimaryKeyTotal(deleteMap);
				realDeleteBillItem(deleteMap, deleteMap.get("loginUserId"));
			}
			return true;
		}
	}
	
	//inquired用户进行删除真删
	public boolean realDeleteBillItem(Map<String, String> deleteMap, String delUserId){
		// Relinks the next row before removing delUserId's source "2" details and the bill item
		// itself.
		quoted_Billitem4tbqMapper.updParentIdForNext(deleteMap);
		List<String> billItemList = new ArrayList<>();
		billItemList.add(deleteMap.get("billItemId"));
		quoted_Detail4tbqMapper.delByBillItemId(billItemList, delUserId, "2");
		return quoted_Billitem4tbqMapper.delByBillItemIds(billItemList)>= 0;
	}
	
	//inquired用户进行了修改再进行删除逻辑删除
	public boolean logicDeleteBillItem(Map<String, String> deleteMap, String createId){
		// Empty ids are dropped, and optType "3" is also left in deleteMap for any later use of
		// the same map.
		List<String> userIds = new ArrayList<>();
		String[] userIdsStr = deleteMap.get("userId").split(",");
		for (String userId : userIdsStr) {
			if(!"".equals(userId)){
				userIds.add(userId);
			}
		}
		deleteMap.put("optType", "3");
		Map<String, Object> params = new HashMap<>();
		params.put("createId", createId);
		params.put("optType", "3");
		params.put("source", deleteMap.get("source"));
		params.put("billItemId", deleteMap.get("billItemId"));
		params.put("userIds", userIds);
		return quoted_Detail4tbqMapper.logicDelForTotal(params) >= 0;
	}
	
	/**
	 * Picks the user for the lookup: for source "2" userId, or the first createId when userId is
	 * null; for source "1" the first id of a list or the whole createId. A createId starting with
	 * a comma matches neither source "1" branch, and like any other source returns "".
	 */
	public String getCreateIdForOthers(String billitemid, String createId, String source, String userId){
		if("2".equals(source)){
			return quoted_Adopt4tbqMapper.getCreateIdForOthers(billitemid, source, userId == null ? createId.split(",")[0] : userId);
		}else if("1".equals(source) && createId.indexOf(",") > 0){
			return quoted_Adopt4tbqMapper.getCreateIdForOthers(billitemid, source, createId.split(",")[0]);
		}else if("1".equals(source) && createId.indexOf(",") < 0){
			return quoted_Adopt4tbqMapper.getCreateIdForOthers(billitemid, source, createId);
		}else{
			return "";
		}
	}
	
	/**
	 * Same choice of user as getCreateIdForOthers, with elementId added to the lookup.
	 */
	public String getCreateIdForOthersByElementId(String billitemid, String createId, String source, String userId, String elementId){
		if("2".equals(source)){
			return quoted_Adopt4tbqMapper.getCreateIdForOthersByElementId(billitemid, source, userId == null ? createId.split(",")[0] : userId, elementId);
		}else if("1".equals(source) && createId.indexOf(",") > 0){
			return quoted_Adopt4tbqMapper.getCreateIdForOthersByElementId(billitemid, source, createId.split(",")[0], elementId);
		}else if("1".equals(source) && createId.indexOf(",") < 0){
			return quoted_Adopt4tbqMapper.getCreateIdForOthersByElementId(billitemid, source, createId, elementId);
		}else{
			return "";
		}
	}

}
