/*
 * Imports a filled-in .xlsx quotation workbook and writes its values into the current user's quote
 * details for a project. importExcel walks every sheet row by row. A row whose first cell holds a
 * "unique_" id is a header, which analysisHead and storageColInfo turn into a map from header
 * label to column index. Each later row whose first cell holds an underscore id is checked by
 * noMatchData and read into an ImportExcel by setImportObject. matchAndSaveData then pairs those
 * rows with the project's bill items from getProjectItem and stores rates, amounts or breakdown
 * values, rounded by the project's accuracy settings. Column lookups go through two maps shared
 * across the loop: mustColMap turns a role key into a header label, and colIndex turns that label
 * into a column.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.consultants_quoted.service.i.ImportTenderService;
import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceTool;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.ImportExcel;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Transactional;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 导入Excel工具类
 */
@Service
public class ImportExcelService {

    @Autowired
    public Supplier_SubprojectMapper supplier_SubprojectMapper;
    @Autowired
    public SupplierMapper supplierMapper;
    @Autowired
    public SubprojectMapper subprojectMapper;
    @Autowired
    public Project_QueryMapper project_QueryMapper;
    @Autowired
    private final FileCacheServiceTool fileCacheServiceTool;
    private final ImportTenderService importTenderServiceImp;
    private SecurityService securityService;
    public InquiryHelper inquiryHelper;
    private Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final FileCacheService fileCacheService;
    private final Quoted_Billitem4tbqMapper quoted_Billitem4tbqMapper;
    private final TenderAccuracyService tenderAccuracyService;

    public ImportExcelService(SecurityService securityService, FileCacheServiceTool fileCacheServiceTool,
                              Quoted_Detail4tbqMapper quotedDetail4tbqMapper, FileCacheService fileCacheService,
                              Quoted_Billitem4tbqMapper quoted_Billitem4tbqMapper, ImportTenderService importTenderServiceImp,
                              TenderAccuracyService tenderAccuracyService) {
        this.securityService = securityService;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.fileCacheService = fileCacheService;
        this.quoted_Billitem4tbqMapper = quoted_Billitem4tbqMapper;
        this.importTenderServiceImp = importTenderServiceImp;
        this.tenderAccuracyService = tenderAccuracyService;
    }

    // 描述
    public static final String DESCRIPTION = "description";
    // 工料机单位
    public static final String UNIT = "unit";
    // 综合单价 || 费率
    public static final String RATE = "rate";
    // 合价
    public static final String AMOUNT = "amount";

    /**
     * @Description 获取excel数据并保存
     */
    @Transactional
    public boolean importExcel(int projectId, MultipartFile file) {
        // Any exception from reading, parsing or saving lands in the catch below, which marks the
        // current transaction rollback-only and returns false.
        try {
            InputStream inputStream = file.getInputStream();
            XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
            List<ImportExcel> excelBillData = new ArrayList<>();
            // One role-to-label map serves every sheet and header of this import. storageColInfo
            // overwrites its entries as headers are read, so a role keeps the label of the last
            // header that named it.
            Map<String, String> mustColMap = getMustColMap();
            for (int k = 0; k < workbook.getNumberOfSheets(); k++) {
                XSSFSheet sheet = workbook.getSheetAt(k);
                String uniqueId = "";
                // 要操作的必需列
                Map<String, Integer> colIndex = new HashMap<>();
                // 记录额外选择的合价列
                List<String> exCols = new ArrayList<>();
                // Row 0 of each sheet is never read. getLastRowNum is inclusive, hence the + 1.
                // Missing rows come back null and are rejected by getCellV.
                for (int i = 1; i < sheet.getLastRowNum() + 1; i++) {
                    XSSFRow row = sheet.getRow(i);
                    if (getCellV(workbook, row)) {
                        // colIndex and exCols carry the most recent header forward to the data
                        // rows beneath it until the next header replaces them.
                        uniqueId = getCellValue(workbook, row.getCell(0));
                        // 分析表头
                        if (uniqueId.indexOf("unique_") > -1 && uniqueId.length() > 8) {
                            exCols = new ArrayList<>();
                            colIndex = analysisHead(exCols, colIndex, uniqueId, sheet, i, row, mustColMap);
                        } else {
                            // 匹配数据
                            ImportExcel importExcel = new ImportExcel();
                            // Each data row gets its own copy because setImportObject rewrites the
                            // entries from "name=label" to "name" in place.
                            importExcel.exColNames = new ArrayList<>(exCols);
                            // Rows whose header lacks a column they need are skipped, so
                            // setImportObject never looks up an index that was not recorded for
                            // that role.
                            if (!noMatchData(uniqueId, colIndex, importExcel, mustColMap)) {
                                setImportObject(workbook, uniqueId, excelBillData, colIndex, importExcel, row, mustColMap);
                            }
                        }
                    }
                }
            }
            // 匹配并保存数据
            boolean result = matchAndSaveData(projectId, excelBillData);
            fileCacheService.removeSubProjectFileFromCache(projectId);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return false;
        }
    }

    /**
     * 匹配并保存数据
     */
    @SuppressWarnings("all")
    public boolean matchAndSaveData(int projectId, List<ImportExcel> excelBillData) {
        // The current user owns every detail read or created below. The outcome is kept in a map
        // because the lambda cannot assign a local boolean. The method returns true once any row
        // reaches a bill item, whether or not its value passed validation.
        User user = securityService.getCurrentUser();
        Map<Integer, Quoted_Billitem4tbq> billData = this.getProjectItem(projectId);
        Map<String, Boolean> result = new HashMap<>();
        result.put("result", false);
        excelBillData.forEach(exlBill -> {
            // getInfo(0) is used as the key into billData, which getProjectItem keys by
            // tbqbillitemid. getInfo(1) is the price type that selects how the value is stored.
            Integer tbqBillId = exlBill.getInfo(0);
            Integer priceType = exlBill.getInfo(1);
            Quoted_Billitem4tbq billItem = billData.get(tbqBillId);
            //导入工料机综合单价分解
            if (exlBill.id.indexOf("break_") > 0 && billItem != null) {
                setDetailBreakdown(exlBill, billItem, projectId);
                result.put("result", true);
            } else if (billItem != null && exlBill.matchSame(billItem.getTbqbillitemid(), billItem.getDescription(), billItem.getUnit())) {
                // 获取报价明细
                Quoted_Detail4tbq detail = getBillDetail(billItem, user.getUserid());
                // 匹配工料机 -价格/费率
                if (priceType == 1 || priceType == 7) {
                    // setDetailRate and its helpers read projectId from the row to load the
                    // accuracy settings, so it must be set before the call.
                    exlBill.projectId = projectId;
                    setDetailRate(exlBill, detail);
                } else if (priceType == 6) {
                    // 匹配细分单项 -合价
                    setDetailAmount(exlBill, billItem, detail);
                }
                // Price types other than 1 and 7, including 6 and 2, are rounded as amounts in
                // accuracyValue. The detail is saved even when the imported value failed
                // validation and left the detail unchanged.
                result.put("result", true);
                accuracyValue(projectId, detail, priceType);
                quotedDetail4tbqMapper.insertOrUpdate(detail);
            }
        });
        return result.get("result");
    }

    /**
     * 按项目精度处理报价值
     */
    public void accuracyValue(int projectId, Quoted_Detail4tbq detail, Integer priceType) {
        // The price type picks both the field to round and the accuracy kind. Type 1 rounds
        // netrate as MARKUPRATE and writes it to netrate and adjustnetrate. Type 7 rounds
        // netrateexp and copies netrate into adjustnetrate. Any other type rounds netamount as
        // AMOUNT into netamount and adjustnetamount.
        String type = "";
        String source = "";
        String result = "";
        if (priceType == 1) {
            type = "MARKUPRATE";
            source = detail.getNetrate();
        }
        //综合费率
        else if (priceType == 7) {
            type = "MARKUPRATE";
            source = detail.getNetrateexp();
        }
        //总价
        else {
            type = "AMOUNT";
            source = detail.getNetamount();
        }
        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        result = accuracy.round(source, type);
        if (priceType == 1) {
            //精度处理
            detail.setAdjustnetrate(result);
            detail.setNetrate(result);
        }
        //综合费率
        else if (priceType == 7) {
            //精度处理
            detail.setNetrateexp(result);
            // For type 7 only the expression field is rounded here. netrate keeps whatever value
            // it already holds, and that value is what adjustnetrate receives.
            detail.setAdjustnetrate(detail.getNetrate());
        }
        //总价
        else {
            //精度处理
            detail.setAdjustnetamount(result);
            detail.setNetamount(result);
        }
    }

    /**
     * 工料机综合单价分解的存储
     */
    public void setDetailBreakdown(ImportExcel exlBill, Quoted_Billitem4tbq billItem, int projectId) {
        // The id carries two numbers after "break_": the breakdown row index, then the bill item
        // id. For an id ending in "break_3_120" this reads 120.
        int oldBillItemId = Integer.parseInt(exlBill.id.split("break_")[1].split("_")[1]);
        // When that id differs from the matched bill item, the breakdown is written only if
        // isBreakDownChange reports no change between the two items; otherwise the row is dropped
        // without a save.
        if (oldBillItemId != billItem.getBillitemid()) {
            boolean isChange = importTenderServiceImp.isBreakDownChange(quoted_Billitem4tbqMapper.selectByPrimaryKey(oldBillItemId), billItem);
            if (!isChange) {
                saveBreakdown(exlBill, billItem, projectId);
            }
        } else {
            saveBreakdown(exlBill, billItem, projectId);
        }
    }

    /**
     * 导入显示的单价处理
     */
    public void setDetailRate(ImportExcel exlBill, Quoted_Detail4tbq detail) {
        // Values that fail validateNumber, such as negative numbers or text, leave the detail as
        // it was. An empty cell clears both rate fields.
        if (validateNumber(exlBill.value)) {
            if ("".equals(exlBill.value)) {
                detail.setNetrate(exlBill.value);
                detail.setNetrateexp(exlBill.value);
            } else if (exlBill.value.contains("%")) {
                rateHasPercent(exlBill, detail);
            } else {
                rateNoPercent(exlBill, detail);
            }
        }
    }

    /**
     * 单价值包含%
     */
    public void rateHasPercent(ImportExcel exlBill, Quoted_Detail4tbq detail) {
        // Every branch first scales the percentage down by 100, so "12.5%" becomes 0.125 before
        // rounding or formatting.
        Integer priceType = exlBill.getInfo(1);
        TenderAccuracyService.AccuracyTool accuracy;
        // Type 1 stores the rounded fraction in both fields: "12.5%" gives netrate and netrateexp
        // of 0.125 after rounding.
        if (priceType == 1) {
            //实际单价  记录的是 除以100格式
            String rateV = operateSCM(DataUtil.mul((Double.parseDouble(exlBill.value.replace("%", ""))), 0.01));
            accuracy = tenderAccuracyService.findOne(exlBill.projectId);
            String result = accuracy.round(rateV, "MARKUPRATE");
            detail.setNetrate(result);
            //费率
            detail.setNetrateexp(result);
        }
        //带% 且工料机的单位是%
        else if (priceType == 7 && exlBill.unit.equals("%")) {
            // With a "%" unit the rounded fraction is kept as the expression and divided by 100
            // again for netrate: "12.5%" gives netrateexp 0.125 and netrate 0.00125.
            String rateV = operateSCM(DataUtil.mul((Double.parseDouble(exlBill.value.replace("%", ""))), 0.01));
            accuracy = tenderAccuracyService.findOne(exlBill.projectId);
            String result = accuracy.round(rateV, "MARKUPRATE");
            String realV = operateSCM(DataUtil.mul((Double.parseDouble(result)), 0.01));
            detail.setNetrate(realV);
            detail.setNetrateexp(result);
        }
        //带% 且工料机单位不是%
        else if (priceType == 7 && !exlBill.unit.equals("%")) {
            // Otherwise netrate is the fraction cut to at most four decimals by "0.####", and
            // netrateexp shows it again as a two-decimal percentage: "12.34567%" gives 0.1235 and
            // "12.35%".
            String rateV = operateSCM(DataUtil.mul((Double.parseDouble(exlBill.value.replace("%", ""))), 0.01));
            DecimalFormat df = new DecimalFormat("0.####");
            String result = df.format(Double.parseDouble(rateV));
            detail.setNetrate(result);
            detail.setNetrateexp(keepTwoDecimal(DataUtil.mul(Double.parseDouble(result), 100)));
        }
    }

    /**
     * 单价值不包含%
     */
    public void rateNoPercent(ImportExcel exlBill, Quoted_Detail4tbq detail) {
        Integer priceType = exlBill.getInfo(1);
        TenderAccuracyService.AccuracyTool accuracy;
        //实际单价
        if (priceType == 1) {
            // Type 1 treats the plain number as the rate itself and stores its rounded form in
            // both fields.
            accuracy = tenderAccuracyService.findOne(exlBill.projectId);
            String result = accuracy.round(exlBill.value, "MARKUPRATE");
            detail.setNetrate(result);
            detail.setNetrateexp(result);
        }
        //不带% && 工料机单位为%
        else if (priceType == 7 && exlBill.unit.equals("%")) {
            // With a "%" unit the plain number is read as a percentage: "12.5" is rounded, netrate
            // becomes one hundredth of it (0.125), and netrateexp keeps the cell text unrounded.
            String rateV = operateSCM(Double.parseDouble(exlBill.value));
            accuracy = tenderAccuracyService.findOne(exlBill.projectId);
            String result = accuracy.round(rateV, "MARKUPRATE");
            detail.setNetrate(operateSCM(DataUtil.mul(Double.parseDouble(result), 0.01)));
            detail.setNetrateexp(exlBill.value);
        }
        //不带% && 工料机单位不是%
        else if (priceType == 7 && !exlBill.unit.equals("%")) {
            // Otherwise the number is taken as a fraction already: "0.125" is kept to four
            // decimals as netrate, and netrateexp becomes "12.50%".
            DecimalFormat df = new DecimalFormat("0.####");
            String result = df.format(Double.parseDouble(exlBill.value));
            detail.setNetrate(result);
            detail.setNetrateexp(keepTwoDecimal(DataUtil.mul(Double.parseDouble(exlBill.value), 100)));
        }
    }

    /**
     * 合价值设置
     */
    public void setDetailAmount(ImportExcel exlBill, Quoted_Billitem4tbq billItem, Quoted_Detail4tbq detail) {
        // A bill item whose netamount has a colon after its first character holds per-column
        // amounts as JSON, and those are filled from the extra columns. A plain amount is copied
        // only when it is empty or a non-negative number without "%".
        if (billItem.getNetamount().indexOf(":") > 0) {
            setExColAmount(billItem, detail, exlBill);
        } else if (validateAmountNumber(exlBill.value)) {
            detail.setNetamount(exlBill.value);
        }
    }

    /**
     * @description 工料机综合单价分解的存储
     */
    public void saveBreakdown(ImportExcel exlBill, Quoted_Billitem4tbq billItem, int projectId) {
        // The detail is reloaded for every breakdown row and saved at the end of this method, so
        // each breakdown row of a bill item is written by its own call.
        Quoted_Detail4tbq detail = getBillDetail(billItem, securityService.getCurrentUser().getUserid());
        Quoted_Detail4tbq.ExtendObject extendObject = detail.extendStrToObject().get();
        List<Itembreakdown> itembreakdown = extendObject.itembreakdown;
        int breakIndex = Integer.parseInt(exlBill.id.split("break_")[1].split("_")[0]);
        // 反写breakdown值
        for (int i = 1; i < itembreakdown.size(); i++) {
            Itembreakdown breakObject = itembreakdown.get(i);
            if (i == breakIndex) {
                if (validateAmountNumber(exlBill.bd_rate)) {
                    TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                    breakObject.rateExpr = accuracy.round(exlBill.bd_rate, "MARKUPRATE");
                }
                if (validateAmountNumber(exlBill.bd_percent)) {
                    TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                    breakObject.percentageExpr = accuracy.round(exlBill.bd_percent, "MARKUPRATE");

                }
            }
        }
        detail.extendObjectToStr(extendObject);
        quotedDetail4tbqMapper.insertOrUpdate(detail);
    }

    /**
     * @description 校验导入值是否为数字, 可以为%的 -单价、费率
     */
    public boolean validateNumber(String value) {
        // The match must cover the whole string: "12", "12.5", "5." and "12.5%" pass, while "-1",
        // ".5", "1,000" and "12.5%%" fail. The empty string is accepted so that a blank cell can
        // clear a value.
        return (value.equals("") || value.equals("0") || value.matches("([0-9]\\d*\\.?\\d*%?)|(0\\.\\d*[0-9]%?)"));
    }

    /**
     * @description 校验导入值是否为数字, 不可以为%的 -合价
     */
    public boolean validateAmountNumber(String value) {
        // Same rule as validateNumber without the "%" suffix, so "12.5%" is rejected as an amount.
        return (value.equals("") || value.equals("0") || value.matches("([0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])"));
    }

    /**
     * double 保留两位小数
     **/
    public String keepTwoDecimal(double rate) {
        // DecimalFormat rounds half-even to two decimals with at least one integer digit: 12.5
        // gives "12.50%" and 0.125 gives "0.12%".
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(rate) + "%";
    }

    /**
     * @description 设置额外选择的合价列值
     */
    public void setExColAmount(Quoted_Billitem4tbq billItem, Quoted_Detail4tbq detail, ImportExcel exlBill) {
        // An empty detail amount is seeded from the bill item's JSON, so every key of the bill
        // item is present to be filled.
        if (StringUtils.isEmpty(detail.getNetamount())) {
            detail.setNetamount(billItem.getNetamount());
        }
        JSONObject amountJson = JSON.parseObject(detail.getNetamount());
        if (amountJson != null) {
            // Only keys named in exColNames are touched. Each takes the value at the same position
            // in exColValue, and an invalid value leaves the stored one in place. Putting an
            // existing key during iteration replaces its value without changing the key set.
            Iterator<String> iterator = amountJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = "";
                if (exlBill.exColNames.indexOf(key) > -1) {
                    value = exlBill.exColValue.get(exlBill.exColNames.indexOf(key));
                    if (validateAmountNumber(value)) {
                        amountJson.put(key, value);
                        continue;
                    }
                    amountJson.put(key, amountJson.get(key));
                }
            }
            detail.setNetamount(amountJson.toJSONString());
        }
    }

    /**
     * @description 查询用户工单报价
     */
    public Quoted_Detail4tbq getBillDetail(Quoted_Billitem4tbq billItem, String userId) {
        // An existing detail is looked up by bill item, user and an empty source. When none
        // exists, a new one is built but not saved here; it carries the bill item's extend object
        // as JSON, and the caller persists it.
        Quoted_Detail4tbq detail = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(billItem.getBillitemid(), userId, "");
        if (detail == null) {
            detail = new Quoted_Detail4tbq();
            detail.setBillitemid(billItem.getBillitemid());
            detail.setUserid(userId);
            detail.setSource("");
            // 合复价中的exColName项存到detail中
            Quoted_Billitem4tbq.ExtendObject extendObject = billItem.extendStrToObject().get();
            detail.setExtend(JSON.toJSONString(extendObject));
        }
        return detail;
    }

    /**
     * @description 为导入对象赋值
     */
    public void setImportObject(XSSFWorkbook workbook, String uniqueId, List<ImportExcel> excelBillData,
                                Map<String, Integer> colIndex, ImportExcel ie, XSSFRow row, Map<String, String> mustColMap) {
        // For rows that are not breakdowns, noMatchData has already ensured the header recorded a
        // column for each role read here.
        ie.id = uniqueId;
        ie.des = getCellValue(workbook, row.getCell(colIndex.get(mustColMap.get(DESCRIPTION))));
        if (ie.getInfo(2) == 2) {
            ie.unit = getCellValue(workbook, row.getCell(colIndex.get(mustColMap.get(UNIT))));
        }
        // Breakdown rows never read the rate column; their values come from fixed columns 4 and 6
        // further down.
        boolean updateRate = ie.getInfo(1) == 1 || ie.getInfo(1) == 7;
        if (updateRate && uniqueId.indexOf("break_") < 0) {
            ie.value = getCellValue(workbook, row.getCell(colIndex.get(mustColMap.get(RATE))));
        } else if (ie.getInfo(1) == 6 && ie.exColNames.size() == 0) {
            ie.value = getCellValue(workbook, row.getCell(colIndex.get(mustColMap.get(AMOUNT))));
        }
        // For type 6 ids with more than three underscore parts, each "name=label" entry reads the
        // cell under that label and is renamed to "name". This keeps exColNames and exColValue
        // aligned by position for setExColAmount.
        if (uniqueId.split("_").length > 3 && uniqueId.split("_")[1].equals("6")) {
            for (String str : ie.exColNames) {
                ie.exColValue.add(getCellValue(workbook, row.getCell(colIndex.get(str.split("=")[1]))));
                int nameIndex = ie.exColNames.indexOf(str);
                ie.exColNames.set(nameIndex, str.split("=")[0]);
            }
            excelBillData.add(ie);
        }
        if (uniqueId.indexOf("break_") > 0) {
            ie.bd_percent = getCellValue(workbook, row.getCell(4));
            ie.bd_rate = getCellValue(workbook, row.getCell(6));
            excelBillData.add(ie);
        }
        // Rate and single-amount rows are appended here when a value was read into them.
        if (!Objects.isNull(ie.id) && !Objects.isNull(ie.value)) {
            excelBillData.add(ie);
        }
    }

    /**
     * @description 去掉千分位逗号及末尾的.0/.00
     */
    public String filterPoint(String cellV) {
        // Grouping commas are removed first, then one trailing ".0" or ".00" is cut: "1,234.00"
        // gives "1234", while "12.50" stays as it is.
        cellV = cellV.replaceAll(",", "");
        if (cellV.endsWith(".0")) {
            return cellV.substring(0, cellV.length() - 2);
        }
        if (cellV.endsWith(".00")) {
            return cellV.substring(0, cellV.length() - 3);
        }
        return cellV;
    }

    /**
     * @return boolean
     * @description 当前数据匹配不上时
     */
    public boolean noMatchData(String uniqueId, Map<String, Integer> colIndex, ImportExcel ie, Map<String, String> mustColMap) {
        // The second underscore part is the price type, and a third part of "2" requires a unit
        // column. Ids with fewer than three parts throw, which ends the whole import through
        // importExcel's catch. Each check looks up the label for a role and fails when the current
        // header has no column for it.
        boolean noMatch = false;
        boolean updateRate = uniqueId.split("_")[1].equals("1") || uniqueId.split("_")[1].equals("7");
        if (Objects.isNull(colIndex.get(mustColMap.get(DESCRIPTION)))) {
            noMatch = true;
        }
        if (uniqueId.split("_")[2].equals("2") && Objects.isNull(colIndex.get(mustColMap.get(UNIT)))) {
            noMatch = true;
        }
        if (updateRate && Objects.isNull(colIndex.get(mustColMap.get(RATE)))) {
            noMatch = true;
        }
        if (uniqueId.split("_")[1].equals("6") && ie.exColNames.isEmpty() && Objects.isNull(colIndex.get(mustColMap.get(AMOUNT)))) {
            noMatch = true;
        }
        // Breakdown rows are always accepted, whatever columns are present.
        if (uniqueId.indexOf("break_") > 0) {
            // 工料机综合单价分解
            noMatch = false;
        }
        return noMatch;
    }

    /**
     * @description 分析表头
     */
    public Map<String, Integer> analysisHead(List<String> exCols, Map<String, Integer> prevColIndex, String uniqueId, XSSFSheet sheet, int i, XSSFRow row, Map<String, String> mustColMap) {
        // The previous map is kept only when this header repeats the id of the row directly above
        // and declares extra columns ("=" and more than two parts). A header spread over
        // consecutive identical rows therefore builds one map; any other header starts empty.
        Map<String, Integer> colIndex = prevColIndex;
        //下一个表头
        if (Objects.isNull(sheet.getRow(i - 1))
                || (Objects.isNull(sheet.getRow(i - 1).getCell(0)))
                || !(uniqueId.split("_").length > 2 && uniqueId.contains("=") && uniqueId.equals(sheet.getRow(i - 1).getCell(0).getStringCellValue())
        )) {
            colIndex = new HashMap<>();
        }
        // 记录额外选择的合价列
        if (uniqueId.split("_").length > 2 && uniqueId.contains("=")) {
            // The third underscore part lists extra columns as "name=label" entries separated by
            // "#".
            String[] exColIndexs = uniqueId.split("_")[2].split("#");
            for (String str : exColIndexs) {
                exCols.add(str);
            }
        }
        // 行控制 列匹配
        storageColInfo(row, mustColMap, uniqueId, colIndex, exCols);
        // Extra columns whose label was not found in any header row read so far are dropped, so
        // setImportObject only looks up columns that were recorded.
        if (uniqueId.split("_").length > 2 && uniqueId.contains("=")) {
            String[] exColIndexs = uniqueId.split("_")[2].split("#");
            for (String str : exColIndexs) {
                if (!colIndex.containsKey(str.split("=")[1])) {
                    exCols.remove(str);
                }
            }
        }
        return colIndex;
    }

    /**
     * @description 存储必需列信息
     */
    public void storageColInfo(XSSFRow row, Map<String, String> mustColMap, String uniqueId, Map<String, Integer> colIndex, List<String> exCols) {
        // The second underscore part lists the labels for description, unit, rate and amount in
        // that order, separated by "#". A cell whose text equals one of them records its column
        // under that label and stores the label in mustColMap for that role. Every header cell is
        // read as a string.
        String[] mustCol = uniqueId.split("_")[1].split("#");
        for (int j = 0; j < row.getLastCellNum(); j++) {
            XSSFCell cell = row.getCell(j);
            String value = cell.getStringCellValue();
            if (mustCol[0].equals(value)) {
                if (uniqueId.contains("_break")) {
                    // Breakdown headers store the description column four places left of where its
                    // label sits.
                    colIndex.put(value, j - 4);
                } else {
                    colIndex.put(value, j);
                }
                mustColMap.put(DESCRIPTION, value);
            }
            if (mustCol.length > 1 && mustCol[1].equals(value)) {
                colIndex.put(value, j);
                mustColMap.put(UNIT, value);
            }
            if (mustCol.length > 2 && mustCol[2].equals(value)) {
                colIndex.put(value, j);
                mustColMap.put(RATE, value);
            }
            // 单项合价设置
            if (uniqueId.split("_").length > 2 && uniqueId.contains("=")) {
                // 保存额外列坐标
                for (String str : exCols) {
                    // When extra columns are declared, the amount role is not recorded; each
                    // matching extra label gets its column instead.
                    if (value.equals(str.split("=")[1])) {
                        colIndex.put(value, j);
                    }
                }
            } else if (mustCol.length > 3 && mustCol[3].equals(value)) {
                colIndex.put(value, j);
                mustColMap.put(AMOUNT, value);
            }

        }
    }

    public String getCellValue(XSSFWorkbook workbook, XSSFCell cell) {
        // In the POI numbering used here, type 1 is a string cell, 0 is numeric and 2 is a
        // formula. A missing cell reads as empty text.
        if (null == cell) {
            return "";
        }
        if (cell.getCellType() == 1) {
            return cell.getStringCellValue();
        }
        return getCellValueFormula(workbook, cell);
    }

    /**
     * @description 获取表格 公式值
     */
    public String getCellValueFormula(XSSFWorkbook workbook, XSSFCell cell) {
        FormulaEvaluator formulaEvaluator = new XSSFFormulaEvaluator(workbook);
        if (cell.getCellType() == 2) {
            // When the cell's format has a "0" placeholder, the evaluated number is rendered
            // through that format with "_" markers, spaces and commas removed: 1234.5 under
            // "#,##0.00" gives "1234.50".
            String deli = cell.getCellStyle().getDataFormatString();
            double val = formulaEvaluator.evaluate(cell).getNumberValue();
            if (deli.indexOf("0") > -1) {
                return new DecimalFormat(deli.replace("_", "")).format(val).trim().replace(",", "");
            }
            String cellValue = this.filterPoint(formulaEvaluator.evaluate(cell).getNumberValue() + "");
            // Otherwise binary noise in the double is cleaned. A run of at least seven nines after
            // the point is cut and the last kept digit is raised by one, so "0.29999999999" gives
            // "0.3". When the cut ends at the point, the value is rounded instead, so "2.99999999"
            // gives "3".
            Pattern p = Pattern.compile("\\.[0-9]+9999999");
            Matcher m = p.matcher(cellValue);
            if (m.find()) {
                String realV = cellValue.split("999999")[0];
                if (realV.endsWith(".")) {
                    return String.valueOf(Math.round(val));
                }
                String start = realV.substring(0, realV.length() - 1);
                String end = realV.substring(realV.length() - 1);
                end = Integer.parseInt(end) + 1 + "";
                return start + end;
            }

            // A run of seven zeros after the point is cut the same way: "0.10000000001" gives
            // "0.1".
            p = Pattern.compile("\\.[0-9]+0000000");
            m = p.matcher(cellValue);
            if (m.find()) {
                return cellValue.split("0000000")[0];
            }
            return cellValue;
        }
        // Numeric cells and every other type go on to getCellValueNumeric, which returns empty
        // text for anything not numeric.
        return getCellValueNumeric(workbook, cell);
    }

    /**
     * @description 获取数字类型值
     */
    public String getCellValueNumeric(XSSFWorkbook workbook, XSSFCell cell) {

        // A numeric cell with a "0" placeholder in its format is rendered through that format, so
        // 0.125 formatted "0.00%" reads "12.50%". Other formats, such as General, give the plain
        // value without exponent or trailing ".0": 1234.0 reads "1234".
        if (cell.getCellType() == 0) {
            String deli = cell.getCellStyle().getDataFormatString();
            if (deli.indexOf("0") > -1) {
                return new DecimalFormat(deli.replace("_", "")).format(cell.getNumericCellValue()).trim().replace(",", "");
            }
            return this.filterPoint(this.operateSCM(cell.getNumericCellValue()));
        }
        return "";
    }

    /**
     * @description 科学计数法
     */
    public String operateSCM(double value) {
        // Double.toString uses exponent form below 0.001 and from 10^7 up. Those values are
        // reformatted with grouping commas and at least one decimal, so 1.0E-5 gives "0.00001" and
        // 1.2345678E7 gives "12,345,678.0".
        String cellV = value + "";
        if (cellV.indexOf("E") > 0) {
            // 避免很小的数值以科学计数法输出
            DecimalFormat df = new DecimalFormat("#,##0.0##############");
            cellV = df.format(value);
        }
        return cellV;
    }

    /**
     * @description 获取项目工料机
     */
    @SuppressWarnings("all")
    public Map<Integer, Quoted_Billitem4tbq> getProjectItem(int projectId) {
        // Only the first of the project's quote sub-projects is read, and an empty list throws.
        // Bill items of price types 1, 2, 6 and 7 are indexed by billitemid. Each page tree row of
        // the tender index is then looked up by its rId, and items of type 2, 3 or 9 go into the
        // result keyed by tbqbillitemid, the key matchAndSaveData reads from the sheet.
        Map<Integer, Quoted_Billitem4tbq> result = new HashMap<>();
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(projectId);
        TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(subProjects.get(0).getSubprojectid());
        TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
        List<Integer> subProjectIDs = Lists.newArrayList();
        subProjectIDs.add(subProjects.get(0).getSubprojectid());
        List<Quoted_Billitem4tbq> billitems = fileCacheServiceTool.loadBillItems(subProjectIDs);

        billitems.forEach(bill -> {
            if (bill.getPricetype() == 1 || bill.getPricetype() == 2 || bill.getPricetype() == 6 || bill.getPricetype() == 7) {
                billitemMap.put(bill.getBillitemid(), bill);
            }
        });
        if (pageDataMap.pageDatas != null) {
            pageDataMap.pageDatas.values().forEach(pageData -> {
                if (pageData.pageDatas != null) {
                    pageData.pageDatas.forEach(pageTreeData -> {
                        Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                        if (billitem != null && (billitem.getType() == 2 || billitem.getType() == 3 || billitem.getType() == 9) &&
                                (billitem.getPricetype() == 1 || billitem.getPricetype() == 2 || billitem.getPricetype() == 6 || billitem.getPricetype() == 7)) {
                            // Type 9 items are kept with an empty description. Others need a
                            // description entry in the row data and take the description of its
                            // first element; without one they are left out, and matchSame then
                            // compares against that description.
                            if (billitem.getType() == 9) {
                                billitem.setDescription("");
                                result.put(billitem.getTbqbillitemid(), billitem);
                            } else {
                                if (null != pageTreeData.rowData.get("description")) {
                                    JSONArray ja = (JSONArray) pageTreeData.rowData.get("description");
                                    billitem.setDescription(ja.getJSONObject(0).getString("description"));
                                    result.put(billitem.getTbqbillitemid(), billitem);
                                }
                            }
                        }
                    });
                }
            });
        }
        return result;
    }

    /**
     * @description 初始化必要选项
     */
    public Map<String, String> getMustColMap() {
        // All four roles start with an empty label and are filled in by storageColInfo as headers
        // are read.
        Map<String, String> mustColMap = new HashMap<>();
        mustColMap.put(DESCRIPTION, "");
        mustColMap.put(UNIT, "");
        mustColMap.put(RATE, "");
        mustColMap.put(AMOUNT, "");
        return mustColMap;
    }

    public boolean getCellV(XSSFWorkbook workbook, XSSFRow row) {
        // A row is read only when its first cell exists and its text contains an underscore. Both
        // headers and data rows pass this check, while blank rows and plain text rows are skipped.
        if (Objects.isNull(row) || Objects.isNull(row.getCell(0))) {
            return false;
        }
        String uniqueId = this.getCellValue(workbook, row.getCell(0));
        if (Objects.isNull(uniqueId) || "".equals(uniqueId) || uniqueId.indexOf("_") < 0) {
            return false;
        }
        return true;
    }
}
