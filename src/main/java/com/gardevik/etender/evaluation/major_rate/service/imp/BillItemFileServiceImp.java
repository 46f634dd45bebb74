/*
 * Saves a filtered, per-page projection of bill items as one JSON array file in a per-project
 * folder, and reads it back. save keeps bill items that pass isFilterBillItem. It expands each
 * kept item into one DTO per page-tree entry taken from the map, then writes the whole list in a
 * single call. findAll parses the same file. exists checks the file's presence. Every path is
 * rebuilt from the project's dbPath through projectDao on each call.
 */
package com.gardevik.etender.evaluation.major_rate.service.imp;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRateBillItemDto;
import com.gardevik.etender.evaluation.major_rate.service.BillItemFileService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class BillItemFileServiceImp implements BillItemFileService {
	private Logger logger= LoggerFactory.getLogger(getClass());
	
	private final ProjectDao projectDao;
	private final StorageService storageService;
	private final static String FOLDER = "majorRate";
	private final static String BILLITEM_FILENAME="billItem.json";
	
	public BillItemFileServiceImp(ProjectDao projectDao, StorageService storageService) {
		this.projectDao = projectDao;
		this.storageService = storageService;
	}
	

	@Override
	public boolean save(int projectId, List<Billitem> billItems, Map<Billitem, List<PageTreeData>> billItemToPageTreeDataTreeMap) {
		// An IOException while writing is only logged and reported as false. Other runtime
		// exceptions reach the caller.
		boolean state = false;
		try{
			// A null billItems list gives an empty DTO list, so an empty array is still written.
			storageBillItem(projectId, filterBillItem(billItems, billItemToPageTreeDataTreeMap));
			state = true;
		} catch (IOException e){
			logger.error(e.getMessage());
		}
		return state;
	}
	
	private List<MajorRateBillItemDto> filterBillItem(List<Billitem> billItems, Map<Billitem, List<PageTreeData>> billItemToPageTreeDataTreeMap){
		List<MajorRateBillItemDto> dtos = Lists.newArrayList();
		if(billItems != null){
			billItems.forEach( billItem -> {
				if(isFilterBillItem(billItem)){
					// Every kept item needs a non-null list in the map, because toDto iterates it
					// directly.
					dtos.addAll(toDto(billItem, billItemToPageTreeDataTreeMap.get(billItem)) );
				}
			});
		}
		return dtos;
	}
	
	// keeps items with a trade code, a unit other than "item", type 2 and price type 1, 2 or 4
	private boolean isFilterBillItem(Billitem billItem){
		boolean isFilterBillItem = false;

		String tradeCode = billItem.getTrade();
		// Lowercasing also drops "Item" or "ITEM". A null unit passes this check.
		String unit = billItem.getUnit() != null ? billItem.getUnit().toLowerCase() : null;
		if( StringUtils.isEmpty(tradeCode) || Objects.equals(unit, "item")){
			return isFilterBillItem;
		}
		// A null type or price type becomes -1 and is rejected. For example, trade "E1", unit
		// "m3", type 2 and price type 4 is kept, while price type 3 is dropped.
		int type = billItem.getType()!= null ? billItem.getType() : -1;
		if(type == 2){
			int priceType = billItem.getPricetype() != null ? billItem.getPricetype() : -1;
			if(priceType == 2 || priceType == 1 || priceType == 4){
				isFilterBillItem = true;
			}
		}
		return isFilterBillItem;
	}
	
	/**
	 * Builds one DTO per page entry, all sharing the item's tbq id, price type, type, trade and
	 * unit. For example, an item on three pages gives three DTOs that differ only in id. The
	 * byteValue calls rely on the filter having rejected null type and price type.
	 */
	private List<MajorRateBillItemDto> toDto(Billitem bi, List<PageTreeData> pageTreeDatas){
		List<MajorRateBillItemDto> dtos = Lists.newArrayList();
		pageTreeDatas.forEach( pageTreeData -> {
			MajorRateBillItemDto bd = new MajorRateBillItemDto();
			bd.setId(pageTreeData.id);
			bd.setTbqId(bi.getTbqbillitemid());
			bd.setPriceType(bi.getPricetype().byteValue());
			bd.setType(bi.getType().byteValue());
			bd.setTradeCode(bi.getTrade());
			bd.setUnit(bi.getUnit());
			dtos.add(bd);
		} );
		return dtos;
	}
	
	/**
	 * Returns null when the file is missing, empty or unreadable. Otherwise it returns the parsed
	 * list.
	 */
	@Override
	public List<MajorRateBillItemDto> findAll(int projectId) {
		List<MajorRateBillItemDto> billItems = null;
		Resource fileResource = loadFile(projectId);
		if(fileResource.exists() ) {
			String contentString = null;
			try {
				contentString = JsonFileReader.readFileToString(fileResource.getFile());
				if(!StringUtils.isEmpty(contentString)) {
					 billItems = JSON.parseArray(contentString, MajorRateBillItemDto.class);
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
		return billItems;
	}
	
	private Resource loadFile(int projectId) {
		return storageService.loadFile(BILLITEM_FILENAME,genFilePath(projectId));
	}


	private void storageBillItem(int projectId, List<MajorRateBillItemDto> billItemDtos) throws IOException {
		// The file is created and the complete list is written in one call, so each save replaces
		// the earlier content.
		File file = storageService.createFile(BILLITEM_FILENAME, genFilePath(projectId));
		JsonFileWriter jsonFileWriter = new JsonFileWriter(file);
		jsonFileWriter.writeArrayOnce(billItemDtos);
	}
	
	private String genFilePath(int projectId) {
		// Builds jsondb/<dbPath>/majorRate with the platform separator. MajorRateFileServiceImp
		// uses the same folder, so the two files sit side by side.
		return "jsondb" + File.separator + projectDao.findOne(projectId).getDbPath() + File.separator + FOLDER;
	}
	
	@Override
	public boolean exists(int projectId) {
		return storageService.existFile(BILLITEM_FILENAME, genFilePath(projectId));
	}
}
