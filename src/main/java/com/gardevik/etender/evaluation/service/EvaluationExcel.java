/*
 * Builds an evaluation workbook: it converts the project data into sections, prepares shared cell
 * styles and number formats from the project's accuracy scales, writes the intelligent-analysis
 * sheet, then writes one sheet per remaining section. Sections with a breakdownWidth go to the
 * breakdown writer. The others are written here page by page: mark-condition rows, a contractor
 * header band, a tree header, then the bill item rows. Styles are fields inherited from ExcelBase
 * and handed to the helpers through initStyle(this), so getWorkBook must run before any sheet is
 * written.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.POIUtil;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.excel_old.common.EvaluationExcelContext;
import com.gardevik.etender.evaluation.excel_old.common.ExportExcelTemplate;
import com.gardevik.etender.evaluation.mark.BillMarkService;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.service.EvalExcelTool.BreakdownExcel;
import com.gardevik.etender.evaluation.service.EvalExcelTool.ExcelBase;
import com.gardevik.etender.evaluation.service.EvalExcelTool.InteligentAnalysis;
import com.gardevik.etender.evaluation.service.EvalExcelTool.NormalArea;
import com.gardevik.etender.evaluation.service.EvalExcelTool.TownHouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class EvaluationExcel extends ExcelBase{
	private ExportExcelTemplate exportExcelTemplate;
	private EvaluationAccuracyService tenderAccuracyService;
	private BillMarkService billMarkService;
	/**
	 * The helpers are built in the constructor rather than injected. breakdown receives the same
	 * townHouse instance, so both share its state.
	 */
	private TownHouse townHouse;
	private NormalArea normalArea;
	private InteligentAnalysis ai;
	private BreakdownExcel breakdown;
	
	public EvaluationExcel(ExportExcelTemplate exportExcelTemplate, EvaluationAccuracyService tenderAccuracyService, BillMarkService billMarkService){
		this.exportExcelTemplate = exportExcelTemplate;
		this.tenderAccuracyService = tenderAccuracyService;
		this.billMarkService = billMarkService;
		townHouse = new TownHouse();
		normalArea = new NormalArea();
		ai = new InteligentAnalysis();
		breakdown = new BreakdownExcel(townHouse, billMarkService);
	}
	
	/**
	 * The steps run in a fixed order: fetch the data, then build the styles and formats, then the
	 * analysis sheet, then the section sheets. sheetName is passed to both the analysis export and
	 * filterName, so each name is filtered against names recorded earlier.
	 */
	public void exportSubmissionEval(int projectId, int mutiRoundsId, SXSSFWorkbook workbook, EvaluationDataContext excelContext) {
		JSONArray sections = getProjectData(excelContext);
		getWorkBook(projectId, workbook);
		Map<String, Integer> sheetName = new HashMap<>();
		Map<String, CellStyle> tagRateBackColor = new HashMap<String, CellStyle>();
		// 智能分析页签
		ai.exportInteligentAnalysis(sections, workbook, sheetName);
		
		// The loop starts at 1, so section 0 gets no sheet from this loop. k is also the key under
		// which the sheet's completion is recorded in sheetFinish.
		for (Integer k = 1; k < sections.size(); k++) {
			JSONObject sectionData = sections.getJSONObject(k);
			String type = sectionData.getString("type");
			// type must be an integer string, otherwise parseInt throws and the export stops.
			String name = NormalArea.filterName(sectionData.getString("name"), Integer.parseInt(type), sheetName);
			Sheet sheet = workbook.createSheet(name);
			if (null != sectionData.getInteger("breakdownWidth")) {
				breakdown.evalExportBreakSheet(k, sectionData, sheet, tagRateBackColor, projectId, mutiRoundsId);
			} else {
				evalExportNoBreakSheet(k, sectionData, sheet, tagRateBackColor, projectId, mutiRoundsId);
			}
		}
	}
	

	/**
	 * Wraps the data context and converts it into the section array. On any exception it logs and
	 * prints the error and returns null.
	 */
	private JSONArray getProjectData(EvaluationDataContext dataContext){
		try {
			EvaluationExcelContext mutiRoundContext = new EvaluationExcelContext(dataContext);
			return exportExcelTemplate.convertToTenderExcelData(mutiRoundContext);
		} catch (Exception e1) {
			logger.info("获取工程数据失败！！！===excel first step get project info error");
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The base styles are created before each helper's initStyle receives this instance.
	 * normalArea.initStyle runs only after setAccuracy has set the number formats.
	 */
	private void getWorkBook(int projectId, SXSSFWorkbook workbook) {
		initCellStyle(workbook);
		ai.initStyle(this);
		breakdown.initStyle(this);
		townHouse.initStyle(this);
		setAccuracy(projectId, workbook);
		normalArea.initStyle(this);
	}
	
	private void setAccuracy(int projectId, SXSSFWorkbook wb) {
		// Reads the QTY, MARKUPRATE and AMOUNT scales for the project. Only rate and amount go
		// through getRealAccuracy, so a negative qty scale leaves the qty style without a format.
		EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
		int qty = accuracy.accuracy.getValueOfScales("QTY");
		int rate = accuracy.accuracy.getValueOfScales("MARKUPRATE");
		rate = getRealAccuracy(rate);
		
		int amount = accuracy.accuracy.getValueOfScales("AMOUNT");
		amount = getRealAccuracy(amount);
		// 设置精度样式
		setFormatForCol(qty, qtyEvalStyle, wb);
		setFormatForCol(rate, rateEvalStyle, wb);
		setFormatForAmount(amount, amountEvalStyle, wb);
		// 比例百分比
		setFormatForPercent(percentEvalStyle, wb);
	}
	
	/**
	 * A negative scale falls back to 4 decimals: -1 gives 4, and 2 stays 2.
	 */
	private int getRealAccuracy(int accuracy) {
		return accuracy >= 0 ? accuracy : 4;
	}
	
	// 设置Scales公共方法
	private void setFormatForCol(int scale, CellStyle col, SXSSFWorkbook wb) {
		// Scale 0 uses the zero-decimal format and also sets it on breakdownRateTotal. A positive
		// scale uses accuracyGreaterZero(scale), and when col is the rate style the rate-related
		// styles share that format. A negative scale changes nothing. Because setAccuracy formats
		// qty before rate, the rate call decides breakdownRateTotal whenever the rate scale is
		// zero or positive.
		DataFormat df = wb.createDataFormat();
		String formatter = "";
		if(scale == 0) {
			formatter = accuracyIsZero();
			breakdownRateTotal.setDataFormat(df.getFormat(formatter));
			col.setDataFormat(df.getFormat(formatter));
		}else if(scale > 0) {
			formatter = accuracyGreaterZero(scale);
			col.setDataFormat(df.getFormat(formatter));
			if (rateEvalStyle.equals(col)) {
				italicCenterSubMissionStyle.setDataFormat(df.getFormat(formatter));
				breakdownRateTotal.setDataFormat(df.getFormat(formatter));
				breakdownBIllitemStyle.setDataFormat(df.getFormat(formatter));
			}
		}
	}
	
	// 设置金额scales
	private void setFormatForAmount(int scale, CellStyle col, SXSSFWorkbook wb) {
		DataFormat df = wb.createDataFormat();
		String formatter = "";
		if(scale == 0) {
			formatter = accuracyIsZero();
			col.setDataFormat(df.getFormat(formatter));
		}else if(scale > 0) {
			formatter = accuracyGreaterZero(scale);
			col.setDataFormat(df.getFormat(formatter));
		}
		// 金额
		centerAIBillPercentStyle.setDataFormat(df.getFormat(formatter));
		centerAIBillStyle.setDataFormat(df.getFormat(formatter));
		centerAIElementPercentStyle.setDataFormat(df.getFormat(formatter));
		centerAIElementStyle.setDataFormat(df.getFormat(formatter));
		amountEvalStyleColl.setDataFormat(df.getFormat(formatter));
		// This runs after the rate call, so italicCenterSubMissionStyle ends up with the amount
		// format rather than the rate format.
		italicCenterSubMissionStyle.setDataFormat(df.getFormat(formatter));
		sumSubMissionStyle.setDataFormat(df.getFormat(formatter));
		townhouseSumAmount.setDataFormat(df.getFormat(formatter));
	}
	
	// 设置合计比例百分比
	private void setFormatForPercent(CellStyle col, SXSSFWorkbook wb) {
		DataFormat df = wb.createDataFormat();
		// Two-decimal percentage, so 0.1234 shows as 12.34%.
		String formatter = "0.00%";
		col.setDataFormat(df.getFormat(formatter));
		percentEvalStyleColl.setDataFormat(df.getFormat(formatter));
		townhouseSumPercent.setDataFormat(df.getFormat(formatter));
		sumPercentStyle.setDataFormat(df.getFormat(formatter));
		italicCenterPercentStyle.setDataFormat(df.getFormat(formatter));
	}
	
	// 无拆项合价的页签导出
	private void evalExportNoBreakSheet(int k, JSONObject sectionData, Sheet sheet,
			Map<String, CellStyle> tagRateBackColor, int projectId, int mutiRoundsId) {
		// The sheet counts as unfinished until every page is written. Any exception leaves it
		// false and is only printed.
		sheetFinish.put(k, false);
		Integer hh = k;
		try {
			JSONArray pages = JSON.parseArray(sectionData.getString("tables"));
			String isExtendMore = sectionData.getString("isExtendMore");
			
			// Absolute row where the next page's rows begin.
			int rowIndex = 0;
			for (int i = 0; i < pages.size(); i++) {
				JSONObject page = pages.getJSONObject(i);
				JSONArray table = JSON.parseArray(page.getString("datas"));
				JSONArray colNames = JSON.parseArray(page.getString("columns"));
				List<String> subHead = new ArrayList<String>();
				// The header call fills subHead with column names, which the row writer uses to
				// choose styles and widths. It returns the first row after the header.
				int colSize = submissionEvalHeadOnlyOne(sheet, page, rowIndex, subHead, i, isExtendMore, projectId, mutiRoundsId);
				submissionEvalBillItem(table, sheet, colSize, sectionData.getString("type"), colNames, subHead, tagRateBackColor);
				// The next page starts right after this page's data. For example, a header ending
				// before row 8 with 20 items gives 28.
				rowIndex = colSize + table.size();
			}
			sheetFinish.put(hh, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 获取头部excel导出和生成公共方法
	private int submissionEvalHeadOnlyOne(Sheet sheet, JSONObject page, int rowIndex, List<String> subHead, int pageIndex, String isExtendMore, int projectId, int mutiRoundsId) {
		// Carries the per-page header state. rowStart counts the rows added below rowIndex, and
		// wirteRowIndex receives the first data row.
		ExcelHeaderEntity excelHelp = new ExcelHeaderEntity();
		excelHelp.sheet = sheet;
		excelHelp.rowStart = 0;
		excelHelp.rowIndex = rowIndex;
		excelHelp.page = page;
		excelHelp.projectId = projectId;
		excelHelp.pageIndex = pageIndex;
		excelHelp.isExtendMore = isExtendMore;
		excelHelp.subHead = subHead;
		excelHelp.handelExtend = false;
		// findOne is called here for the condition count and again in setSheetHeader for the marks
		// themselves.
		excelHelp.markLength = billMarkService.findOne(projectId, mutiRoundsId).markConditions.size();
		excelHelp.mutiRoundsId = mutiRoundsId;
		
		// 设置头部页签工程信息
		setSheetHeader(excelHelp);
		// 处理表头
		dealHeaderDescriptionAndStyle(excelHelp);
		return excelHelp.wirteRowIndex;
	}
	
	private void setSheetHeader(ExcelHeaderEntity excelHelp) {
		// Only the first page gets mark rows and the contractor band. With 2 mark conditions and
		// rowIndex 0, rows 0–1 hold the marks, row 2 holds the contractor names, rows 3–4 are
		// merged beneath it, and rowStart becomes 5.
		if (excelHelp.pageIndex == 0) {
			BillMark billMark = billMarkService.findOne(excelHelp.projectId, excelHelp.mutiRoundsId);
			int markConditionsLength = billMark.markConditions.size();
			for(int markRow = 0; markRow < markConditionsLength; markRow++) {
				excelHelp.sheet.createRow(excelHelp.rowStart++ + excelHelp.rowIndex);
			}
			excelHelp.row = excelHelp.sheet.createRow(excelHelp.rowStart++ + excelHelp.rowIndex);
			excelHelp.sheet.createRow(excelHelp.rowStart++ + excelHelp.rowIndex);
			excelHelp.sheet.createRow(excelHelp.rowStart++ + excelHelp.rowIndex);
			JSONArray colNames = JSON.parseArray(excelHelp.page.getString("columns"));
			supplierInfo(excelHelp.sheet, excelHelp.row, colNames, excelHelp.rowIndex, excelHelp.page, excelHelp.markLength);
			setEvalMark(excelHelp.sheet, 0, billMark);
		}
	}
	
	private void dealHeaderDescriptionAndStyle(ExcelHeaderEntity excelHelp) {
		// The first page, or any page when isExtendMore is "true", gets a tree header written.
		// Other pages only collect subHead from colModels and write no header rows.
		if (excelHelp.pageIndex == 0 || "true".equals(excelHelp.isExtendMore)) {
			// 处理折叠树形表头
			excelHelp.handelExtend = true;
			int headStart = excelHelp.rowStart + excelHelp.rowIndex;
			int rowNumber = Integer.parseInt(excelHelp.page.getString("rowNumber"));
			// For example, headStart 5 with rowNumber 2 creates rows 5–6, so headEnd is 6.
			int headEnd = headStart + rowNumber - 1;
			excelHelp.rowStart = excelHelp.rowStart + rowNumber;
			for (int i = 0; i < rowNumber; i++) { // 生成表头
				excelHelp.sheet.createRow(headStart + i);
			}
			// 折叠树形表头
			JSONArray colNames = JSON.parseArray(excelHelp.page.getString("columns"));
			// The last column is skipped, as in supplierInfo.
			for (int colIndex = 0; colIndex < colNames.size() - 1; colIndex++) {
				JSONObject colData = colNames.getJSONObject(colIndex);
				String colValue = colData.getString("value");
				JSONObject children = (JSONObject) colData.get("children");
				Cell threadCell = POIUtil.createCell(excelHelp.sheet.getRow(headStart), colIndex, colValue, "#ceffff");
				// This recolours the shared theadStyle, so every header cell using it shows the
				// colour last set.
				POIUtil.setForegroundColor(theadStyle, "#ceffff");
				threadCell.setCellStyle(theadStyle);
				excelHelp.subHead.add(colData.getString("name"));
				loopChildrenGenHeaderCell(excelHelp, colValue, children, headStart, headEnd, colIndex);
			}
			mergeColumns(excelHelp, headStart, 1);
			// First row after the tree header, where the bill items start.
			excelHelp.wirteRowIndex = excelHelp.rowStart + excelHelp.rowIndex;
		} else {
			// 处理普通表头
			JSONArray colModels = JSON.parseArray(excelHelp.page.getString("colModels"));
			for (int h = 0; h < colModels.size(); h++) {
				JSONObject colData = colModels.getJSONObject(h);
				excelHelp.subHead.add(colData.getString("name"));
			}
			excelHelp.wirteRowIndex = excelHelp.rowStart + excelHelp.rowIndex;
		}
	}
	
	// supplierIndex 是公司数
	private void supplierInfo(Sheet sheet, Row row, JSONArray colNames, int rowIndex, JSONObject page, int markLength){
		// A column whose name starts a new "prefix." group closes the previous group across the
		// three contractor rows. The group with the empty prefix merges the leading columns, "pte"
		// gets the PTE header, and any other prefix gets a numbered, coloured supplier header.
		// Take columns code, desc, pte.rate, s1.rate, s1.amount, X. At pte.rate, columns 0–1 are
		// merged. At s1.rate, the PTE header covers column 2. At s1.amount the last group, columns
		// 3–4, is closed.
		String supIndex = "";
		int startIndex = 0;
		int supColorIndex = 0;
		int supplierIndex = 0;
		for (int h = 0; h < colNames.size()-1; h++) {
			JSONObject colData = colNames.getJSONObject(h); 
			String colName = colData.getString("name");
			if(nextContractorHeader(colName,supIndex)){
				supColorIndex++;
				if(supIndex.equals("")){
					sheet.addMergedRegion(new CellRangeAddress(markLength + rowIndex,markLength + rowIndex + 2,0,h-1));					
				}else if(supIndex.equals("pte")){
					contractorHeaderForPTE(row, sheet, startIndex, rowIndex, markLength, (h-1));
				}else{
					supplierIndex++;
					submissionEvalSupplier(sheet,row,getSupplierShowIndex(page, supplierIndex),page.getString("discount"),rowIndex,startIndex, markLength, (h-1),
						getSupplierBackGroundColor(supColorIndex));
				}
				// The prefix is the text before the first dot.
				supIndex = colName.split("\\.")[0];
				startIndex = h;
			}
			mergeLastContractorHeader(supColorIndex, supplierIndex, colNames, page, row, sheet, startIndex, rowIndex, h, markLength);
		}
	}
	
	private void mergeLastContractorHeader(int supColorIndex, int supplierIndex, JSONArray colNames, JSONObject page, Row row, Sheet sheet, 
			int startIndex, int rowIndex, int h, int markLength) {
		// This acts only at the second-to-last column, the last one scanned, so the final open
		// group gets its header here.
		if(h == (colNames.size()-2)){
			JSONArray discountArray = JSON.parseArray(page.getString("discount"));
			// More than one discount entry makes the final group a supplier; otherwise it is shown
			// as PTE.
			if(discountArray.size()>1){
				supColorIndex++;
				supplierIndex++;
				submissionEvalSupplier(sheet,row,getSupplierShowIndex(page, supplierIndex), page.getString("discount"),rowIndex, startIndex, markLength, h,
						getSupplierBackGroundColor(supColorIndex));
			}else{
				contractorHeaderForPTE(row, sheet, startIndex, rowIndex, markLength, h);
			}
		}
	}
	
	private void contractorHeaderForPTE(Row row, Sheet sheet, int startIndex, int rowIndex, int markLength, int endCol) {
		Cell threadCell = POIUtil.createCell(row, startIndex,"Pre-Tender Estimate (PTE)", "#e9e9e9");
		threadCell.setCellStyle(supplierBackGroudStylePte);
		// markLength + rowIndex is the contractor row created after the mark rows, and the merge
		// spans it plus the two rows below.
		CellRangeAddress cra = new CellRangeAddress(markLength + rowIndex, markLength + rowIndex + 2, startIndex, endCol);
		sheet.addMergedRegion(cra);
		RegionUtil.setBorderBottom(1, cra, sheet);
		RegionUtil.setBorderRight(1, cra, sheet);
	}
	
	// 处理下一个承包商的头部
	private boolean nextContractorHeader(String colName, String supIndex) {
		// A new group starts when the name has a dot after its first character, has a different
		// prefix and contains no space. "s2.rate" after "s1.amount" is true, and "s1 total.x" is
		// false.
		return (colName.indexOf(".") > 0) && !colName.split("\\.")[0].equals(supIndex) && (colName.indexOf(" ") < 0);
	}
	
	// 投标报价内容data，导出和生成公共方法
	private void submissionEvalBillItem(JSONArray table, Sheet sheet, int colSize, String type,
			JSONArray colNames, List<String> subHead, Map<String, CellStyle> tagRateBackColor) {
		Row row = null;
		JSONObject data = null;
		for (int i = 0; i < table.size(); i++) {
			row = sheet.createRow(i + colSize);
			data = table.getJSONObject(i);
			// typeIndex is the number of entries minus 6. The key at that index holds the bill
			// type, and only the keys before it become cells. With 16 entries, keys 0–9 are
			// written and the type is read from "10".
			int typeIndex = data.size() - 6;
			// townhouseSubmissionEval returns true when it has written the row itself, which skips
			// the generic styling.
			if (!townHouse.townhouseSubmissionEval(data, typeIndex, row, table.size(), i, subHead, type)) {
				setCellValueAndStyle(tagRateBackColor, type, typeIndex, row, data, colNames, subHead);
			}
		}
	}
	
	private void setCellValueAndStyle(Map<String, CellStyle> tagRateBackColor, String type
			, int typeIndex, Row row, JSONObject data, JSONArray colNames, List<String> subHead) {
		int c = 0;
		String billType = data.getString(String.valueOf(typeIndex));
		for (int j = 0; j < typeIndex; j++) {
			Cell cl = POIUtil.createCell(row, c,data.getString(j + ""), "#ffffff");
			// The cell for j is created before this check, and the row stops once j passes the
			// column definitions.
			if (j >= colNames.size()) {
				return;
			}
			// Description columns, and names containing "remark" after the first character, are
			// left-aligned. All other columns are centred and may get numeric or colour handling.
			if (subHead.get(j).equals("description") || subHead.get(j).indexOf("remark") > 0) {
				submissionLeftColumnStyle(cl, this.leftHeadingSubMissionStyle, this.leftBillItemSubMissionStyle, billType);
			} else {
				submissionCenterColumnStyle(cl, this.centerBillItemSubMissionStyle, this.centerHeadingSubMissionStyle, billType);
				String name = colNames.getJSONObject(j).get("name").toString().toLowerCase();
				if(isNumberCol(name)){
					setNumberCol(data.getString(String.valueOf(j)), name, cl, billType);
				}
				setCellColorOrArrow(name, cl, j, data, tagRateBackColor);
			}
			POIUtil.setColumnWidthForSubmission(cl, type, subHead.get(j));
			c++;
		}
	}
	
	private void setNumberCol(String rateV, String name, Cell cl, String billType) {
		// Thousands separators are removed, so "1,234.50" is stored as 1234.5. Values that are not
		// numeric keep the text set by createCell.
		String noThousand = rateV.replace(",", "");
		if (DataUtil.isNumeric(noThousand) || rateV.matches("((-)?[0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])")) {
			cl.setCellValue(Double.parseDouble(noThousand));
			setNumberColStyle(name, billType, cl);
		}
	}
	
	private void setCellColorOrArrow(String name, Cell cl, int j, JSONObject data, 
			Map<String, CellStyle> tagRateBackColor) {
		// Names with ".s" after the first character get highest/lowest marking. Comparison
		// colouring and unquoted marking apply to every centred column.
		if(name.indexOf(".s") > 0){
			normalArea.setHighestOrMin(cl, data, j);
		}
		setGreatOrLessColor(cl, data, j, tagRateBackColor);	
		setMarkUnQuoted(cl, data, j);
	}
}
