/*
 * Imports subcontractor records for one user from an uploaded Excel sheet, checks each row against
 * a column template, and inserts the rows that pass in one batch. importExcel passes the upload
 * stream to impExcel. impExcel loads the sheet into dt, calls checkExcel (which reads getTemplate)
 * to map template fields to sheet columns, then validates each row and copies failures into errDt.
 * Back in importExcel, failed rows are written to a workbook in storage and a JSON summary goes to
 * the response. The counters, column maps and error table are instance state filled in that order
 * during one import. The prototype scope with a class proxy gives each call made through the
 * injected proxy a fresh instance, so one import's state does not carry into the next.
 */
package com.gardevik.etender.contractor_quoted.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.contractor_quoted.excel.data.ColumnAttributes;
import com.gardevik.etender.contractor_quoted.excel.data.DataRow;
import com.gardevik.etender.contractor_quoted.excel.data.DataTable;
import com.gardevik.etender.contractor_quoted.excel.data.EhrBean;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.web.rest.util.FileUtil;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ImportInfo extends ImpExcelBaseNew {

    protected static Logger logger = LoggerFactory.getLogger(ImportInfo.class);

    /**
     * Reads the user's existing supplier emails for the duplicate check and performs the final
     * batch insert.
     */
    @Autowired
    protected SupplierMapper supplierMapper;

    /**
     * Loads the template JSON from the classpath and creates the file path for the failed-rows
     * workbook.
     */
    @Autowired
    protected StorageService storageService;

    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat formatdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set to the total number of data rows before validation, so the success figure reported later
     * is counts minus errcounts.
     */
    private int counts = 0; // 导入总数
    private int errcounts = 0; // 导入失败数
    /**
     * Trimmed header names in sheet order; the position in this array is the sheet column index
     * stored in colsVar.
     */
    private String[] colNames = null;

    // 导入文件限制最大值为4兆
    public static final int MAX_FILE_SIZE = 4 * 1024 * 1024;

    String userId = "";

    public ArrayList<String> errorList = new ArrayList<String>();
    /**
     * Holds copies of the failing rows, whose cells already carry the appended reason;
     * constructErrDt gives it dt's column layout.
     */
    private DataTable errDt = new DataTable();
    /**
     * Row indices already copied into errDt, so a row is added at most once.
     */
    private ArrayList<Integer> errRowList = new ArrayList<Integer>();
    /**
     * The whole loaded sheet; validation appends error text to its cells in place before failing
     * rows are copied out.
     */
    public DataTable dt = null;


    /**
     * 导入分包商数据
     *
     * @param request
     * @param response
     */
    public void importExcel(MultipartHttpServletRequest request, HttpServletResponse response, User user, String uniqueKey)
            throws Exception {
        response.setContentType("text/html");
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding("GBK");
        // 4 * 1024 * 1024 gives a limit of 4,194,304 bytes.
        upload.setSizeMax(MAX_FILE_SIZE);

        try {
            MultipartFile mpf = null;
            // 1.取值 2.结构 3.内容
            // 一：取值
            Iterator<String> itr = request.getFileNames();
            // 二：所有上传内容结构
            while (itr.hasNext()) {
                // Each iteration overwrites mpf, so when several files are posted only the last
                // one is imported.
                mpf = request.getFile(itr.next());
            }
            // 三：流
            InputStream inputStream = mpf.getInputStream();
            // impExcel fills counts, errcounts and errDt, and the branches below read them.
            impExcel(inputStream, user, uniqueKey, response);
            // 返回导入结果信息
            JSONObject jo = new JSONObject();
            // Set before getWriter is called, because the servlet API ignores the character
            // encoding once the writer has been obtained.
            response.setCharacterEncoding("utf-8");

            // 判断是否有失败数据
            if (errDt.rowCount() > 0) {
                // The folder segments match the web path placed in fileName below, so the client
                // can fetch the workbook written here.
                File attachPath = storageService.createFilePath("Failed data.xlsx"
                        , "Attachments" + File.separator + "supplierImport" + File.separator + user.getUserid());
                writeErrorExcel(errDt, request, response, attachPath.getAbsolutePath());
                PrintWriter printWriter = response.getWriter();
                // For example, 10 data rows with 3 failures gives "7 subcons imported and 3
                // failed."
                jo.put("res", "Import completed. " + (counts - errcounts) + " subcons imported and " + errcounts + " failed.");
                jo.put("fileName","/Attachments/supplierImport/" + user.getUserid() + "/Failed data.xlsx");
                printWriter.write(jo.toJSONString());
                printWriter.flush();
                printWriter.close();
            } else {
                PrintWriter printWriter = response.getWriter();
                jo.put("res", "Import completed. Succeeded to import " + counts + " subcons.");
                printWriter.write(jo.toJSONString());
                printWriter.flush();
                printWriter.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown after printing, so the caller still sees the failure.
            throw ex;
        }
    }

    /**
     * 返回结果
     *
     * @param response
     * @param message
     */
    public void returnResult(HttpServletResponse response, String message) {
        try {
            JSONObject jo = new JSONObject();
            // Writes a single {"res": message} object and closes the writer; an IOException is
            // only printed and not passed on.
            PrintWriter printWriter = response.getWriter();
            jo.put("res", message);
            printWriter.write(jo.toJSONString());
            printWriter.flush();
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查EXCEL模板中的数据是否符合要求
     *
     * @param cols
     * @throws Exception
     */
    //模板字段序号 -> excel列序号
    Map<Integer, Integer> colsVar = new HashMap<Integer, Integer>();
    //存储excel的所有列属性数目：如果指定导入的个数的，则不上面的数目一致，否则存在的数目大于excel列数
    int colsLength = 0;

    /**
     * Template field index to the matching header text, filled by checkExcel alongside colsVar.
     */
    Map<Integer, String> colsVarMap = new HashMap<Integer, String>();

    /**
     * Matches each template field to a sheet header and fills colsVar and colsLength on the way.
     * The sheet is rejected only when a field with MUST "1" has no header. For example, with
     * required fields A and B both missing, unKnowCount becomes ",A,B", the leading comma is cut,
     * and the response names "A,B". The method then returns null, and impExcel stops without
     * importing anything.
     */
    public String[][] checkExcel(String[] cols, String uniqueKey, HttpServletResponse response) throws Exception {
        //模板字段
        List<EhrBean> misFieldList = getTemplate("SUPPLIER_MANAGEMENT");
        //判断传入的cols中值是否符合模板的要求
        String unKnowCount = "";
        // Each row is one template field in template order: [0] MUST upper-cased, [1] TYPE, [2]
        // COL_NAME, [3] LEN as text. That row index is also the key used in colsVar.
        String[][] fieldInfos = new String[misFieldList.size()][4];
        for (int i = 0; i < misFieldList.size(); i++) {
            //是否查询到
            boolean isSearch = false;
            EhrBean eb = misFieldList.get(i);
            fieldInfos[i][0] = eb.getProperty("MUST").toString().toUpperCase();
            fieldInfos[i][1] = eb.getProperty("TYPE").toString().toUpperCase();
            fieldInfos[i][2] = eb.getProperty("COL_NAME").toString();
            fieldInfos[i][3] = eb.getProperty("LEN").toString();
            for (int j = 0; j < cols.length; j++) {
                // Headers are trimmed and compared by exact, case-sensitive equality. The loop
                // breaks on the first hit, so when a header is repeated, the leftmost column is
                // used.
                String sColName = cols[j].trim();
                if (sColName.equals(eb.getProperty("COL_NAME").toString())) {
                    isSearch = true;
                    colsVarMap.put(i, sColName);
                    colsVar.put(i, j);
                    break;
                }
            }

            if (!isSearch) {
                if (eb.getProperty("MUST").toString().equals("1")) {
                    unKnowCount = unKnowCount + "," + eb.getProperty("COL_NAME").toString();
                } else {
                    // An optional field with no header gets no colsVar entry, so impExcel reads
                    // its value as null and skips it.
                    colsLength += 1;
                }
            } else {
                colsLength += 1;
            }
        }
        //有未知的列名
        if (unKnowCount != null & unKnowCount.length() > 0) {
            unKnowCount = unKnowCount.substring(1);
            returnResult(response, "Invalid Excel file. The [" + unKnowCount + "]  column does not exist or there is wrong info in it.");
            return null;
        } else {
            return fieldInfos;
        }
    }

    /**
     * 向数据库导入数据
     *
     * @param inputStream 导入文件输入流
     * @param user        导入人信息
     * @param uniqueKey
     * @param response
     */
    public void impExcel(InputStream inputStream, User user, String uniqueKey, HttpServletResponse response) {

        try {

            logger.info("导入分包商开始......");

            // The loader turns the stream into a DataTable; its column names are the header
            // strings later matched against the template.
            ExcelLoaderNew el = new ExcelLoaderNew();
            dt = el.getDataTable(inputStream);
            DataRow[] row = dt.getAllRows();
            // Must run after dt is loaded, because it copies dt's columns, empty row and table
            // name into errDt.
            constructErrDt();
            // 获得所有列
            ColumnAttributes[] cols = dt.getAllColumns();
            String colName;
            colNames = new String[cols.length];
            for (int f = 0; f < cols.length; f++) {
                // 所有列的名称
                colName = cols[f].getName();
                colNames[f] = colName.trim();
            }

            List<Supplier> sqllist = new ArrayList<Supplier>(); //添加数据
            String[][] fieldInfos = null;

            // 得到excel表模板的所有以及属性
            int rowCounter = row.length;
            // All rows count here, including ones that later fail; failures are tallied separately
            // in errcounts.
            counts = rowCounter;

            fieldInfos = this.checkExcel(colNames, uniqueKey, response);

            if (null == fieldInfos) {
                logger.info("导入分包商结束......模板不正确未导入！");
                return;
            }

            // Emails accepted so far in this file, used to reject later rows that repeat one.
            List<String> repeatEmail = new ArrayList<>();

            for (int i = 0; i < rowCounter; i++) {

                boolean isValid = true;

                if (row == null) {
                    continue;
                }

                // 获取此行单元格式数
                String strValue = "";
                for (int j = 0; j < fieldInfos.length; j++) {
                    logger.debug("行===" + i + ",列==" + j);

                    // A required field always has a column here, because checkExcel rejects sheets
                    // missing one; only optional fields can read as null.
                    if (colsVar.get(j) == null) {
                        strValue = null;
                    } else {
                        strValue = row[i].getString(colsVar.get(j));
                    }
                    //必填项,校验
                    if (fieldInfos[j][0].equals("1")) {
                        if (strValue == null || (strValue.equals(""))){
                            // The reason is appended to the cell text after "[####]", and checking
                            // of this row stops at once.
                            dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Missing required");
                            isValid = false;
                            break;
                        }
                    } else {
                        if (strValue == null || (strValue.equals(""))) {
                            // A blank optional value skips every format and length check for that
                            // field.
                            continue;
                        }
                    }

                    if (fieldInfos[j][2].equals("Phone")) {
                        // LEN from the template is parsed on each check. For example, with LEN
                        // "20", a 21-character value fails and a 20-character value passes.
                        if (strValue.length() > Integer.parseInt(fieldInfos[j][3])) {
                            dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]telephone is longer than " + fieldInfos[j][3]);
                            isValid = false;
                        }
                    } else if (fieldInfos[j][2].equals("Contacts")) {
                        if (strValue.length() > Integer.parseInt(fieldInfos[j][3])) {
                            dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Contacts is longer than " + fieldInfos[j][3]);
                            isValid = false;
                        }
                    } else if (fieldInfos[j][2].equals("Sub-Con Name")) {
                        if (strValue.length() > Integer.parseInt(fieldInfos[j][3])) {
                            dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Sub-Con Name is longer than " + fieldInfos[j][3]);
                            isValid = false;
                        }
                    } else if (fieldInfos[j][2].equals("Email")) {
                        String reg = "^.*@.*@.*$";
                        if(strValue.matches(reg)) {
                            dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Please enter one email address in a cell. For a subcon with multiple emails, please enter them in different cells. ");
                            isValid = false;
                        } else {
                            // The user's stored emails are fetched again for every non-blank email
                            // cell and compared ignoring case.
                            List<String> emails = supplierMapper.selectEmailByUserID(user.getUserid(),-1);
                            for(String email:emails){
                                if(strValue.equalsIgnoreCase(email)){
                                    dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j))+"[####]The e-mail address already exists");
                                    isValid = false;
                                    break;
                                }
                            }
                        }
                        if(isValid){
                            // Within the file, the first occurrence is kept and later identical
                            // values fail. indexOf uses equals, so this in-file check is
                            // case-sensitive, unlike the database check above.
                            if(repeatEmail.indexOf(strValue) > -1){
                                dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j))+"[####]The e-mail address already exists");
                                isValid = false;
                            } else {
                                repeatEmail.add(strValue);
                            }
                        }
                    } else if (fieldInfos[j][2].equals("Level")) {
                        if (!"".equals(strValue)){
                            if (strValue.length() > Integer.parseInt(fieldInfos[j][3])) {
                                dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Level is longer than " + fieldInfos[j][3]);
                                isValid = false;
                            }
                        }
                    } else if (fieldInfos[j][2].equals("Address")) {
                        if (!"".equals(strValue)){
                            if (strValue.length() > Integer.parseInt(fieldInfos[j][3])) {
                                dt.setCell(i, colsVar.get(j), dt.getCell(i, colsVar.get(j)) + "[####]Address is longer than " + fieldInfos[j][3]);
                                isValid = false;
                            }
                        }
                    }

                    // 发现错误即停止校验本行
                    if (!isValid) {
                        break;
                    }
                }

                if(isValid){
                    Supplier supplier = new Supplier();

                    // Supplier fields are read by fixed template position: 1 name, 2 email, 3
                    // trade, 4 level, 5 contacts, 6 phone, 7 address. The template entry order
                    // must match, and position 0 is never read. Only the name is read without a
                    // null check on its column.
                    supplier.setName(
                            StringUtil.processNullStr(row[i].getString(colsVar.get(1)))
                    );

                    //读取Email
                    if(null != colsVar.get(2)) {
                        supplier.setEmail(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(2)))
                        );
                    } else {
                        supplier.setEmail("");
                    }

                    //读取Trade
                    if(null != colsVar.get(3)) {
                        supplier.setTrade(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(3)))
                        );
                    } else {
                        supplier.setTrade("");
                    }

                    //读取Level
                    if(null != colsVar.get(4)) {
                        supplier.setLevel(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(4)))
                        );
                    } else {
                        supplier.setLevel("");
                    }

                    //读取Contacts
                    if(null != colsVar.get(5)) {
                        supplier.setContacts(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(5)))
                        );
                    } else {
                        supplier.setContacts("");
                    }

                    //读取Phone
                    if(null != colsVar.get(6)) {
                        supplier.setTelephone(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(6)))
                        );
                    } else {
                        supplier.setTelephone("");
                    }

                    //读取Address
                    if(null != colsVar.get(7)) {
                        supplier.setAddress(
                                StringUtil.processNullStr(row[i].getString(colsVar.get(7)))
                        );
                    } else {
                        supplier.setAddress("");
                    }

                    // Owner id and creator name both come from the importing user.
                    supplier.setUserid(user.getUserid());
                    supplier.setCreateby(user.getName());

                    sqllist.add(supplier);

                } else {
                    // Each row index is visited once, so errcounts rises once per failed row,
                    // matching the rows in errDt.
                    errcounts++;
                    if(errRowList.indexOf(i) <0){
                        errDt.addRow(dt.getRows(i));
                        errRowList.add(i);
                    }

                }
            }
            // All valid rows are inserted in one call after the loop, so nothing is written while
            // rows are being checked. When no row passes, the mapper is not called.
            if(sqllist.size() > 0){
                supplierMapper.batchInsertSupplier(sqllist);
            }
            logger.info("导入分包商结束......导入成功！");
        } catch (Exception e) {
            logger.info("导入分包商结束......导入失败！");
            e.printStackTrace();
            // Only the text after the first ':' of the message is sent. For example, "X: bad
            // sheet" sends " bad sheet". The exception is then wrapped, so importExcel's caller
            // still sees it.
            returnResult(response, e.getMessage().substring(e.getMessage().indexOf(":")+1));
            throw new RuntimeException(e);
        }
    }

    private void constructErrDt() {
        // These are reference assignments, so errDt and dt share the same column definitions
        // rather than copies.
        errDt.columns = dt.columns;
        errDt.emptyrow = dt.emptyrow;
        errDt.tablename = dt.tablename;

    }

    /**
     * Returns the fields of the first template whose templateID matches, in the order listed in
     * templateContent. That order fixes the field positions used by checkExcel and impExcel.
     */
    public List<EhrBean> getTemplate(String templateId) throws IOException {
        List<EhrBean> misFieldList = new ArrayList<EhrBean>();

        // The whole template file is read and parsed again on every call.
        String json = FileUtil.readContent(this.storageService.loadClassPathResource("excel_template.json").getFile(), true);
        JSONObject jo = new JSONObject();
        if (!StringUtil.isNull(json)) {
            jo = JSON.parseObject(json);
        }
        JSONArray records = jo.getJSONArray("records");
        int size = records.size();
        for (int i = 0; i < size; i++) {
            JSONObject record = records.getJSONObject(i);
            // templateID is compared ignoring case, and the break below stops at the first
            // matching record.
            if (record.getString("templateID").equalsIgnoreCase(templateId)) {
                JSONArray templateContent = record.getJSONArray("templateContent");
                int templateContentSize = templateContent.size();
                for (int j = 0; j < templateContentSize; j++) {
                    JSONObject columnInfo = templateContent.getJSONObject(j);
                    EhrBean eResult = new EhrBean();
                    // The raw JSON values are stored, and checkExcel calls toString on each, so
                    // every template entry needs all four keys.
                    eResult.addProperty("MUST", columnInfo.get("MUST"));
                    eResult.addProperty("TYPE", columnInfo.get("TYPE"));
                    eResult.addProperty("COL_NAME", columnInfo.get("COL_NAME"));
                    eResult.addProperty("LEN", columnInfo.get("LEN"));
                    misFieldList.add(eResult);
                }
                break;
            }
        }
        return misFieldList;
    }

}
