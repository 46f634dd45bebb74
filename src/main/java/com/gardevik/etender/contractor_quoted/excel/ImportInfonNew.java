/*
 * Imports subcontractor (supplier) records from an uploaded Excel sheet and answers the browser
 * with a JSON or JSONP summary. importExcel takes the uploaded stream and hands it to impExcel,
 * which parses it into dt and matches the sheet headers against the column template loaded by
 * getTemplate. impExcel then checks each row, batch-inserts the rows that pass and collects the
 * rows that fail into errDt. The counters, the header-to-template maps and errDt are instance
 * fields filled during that single pass, and importExcel reads them afterwards to build its
 * message and the failed-rows file.
 */
package com.gardevik.etender.contractor_quoted.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.contractor_quoted.excel.data.ColumnAttributes;
import com.gardevik.etender.contractor_quoted.excel.data.DataRow;
import com.gardevik.etender.contractor_quoted.excel.data.DataTable;
import com.gardevik.etender.contractor_quoted.excel.data.EhrBean;
import com.gardevik.etender.dao.SupplierGroupMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Prototype scope gives each lookup a fresh object, so the counters and maps below start empty for
 * each new instance rather than carrying over between imports.
 */
@Component
@Scope(value="prototype",proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ImportInfonNew extends ImpExcelBaseNew{
	protected static Logger logger = LoggerFactory.getLogger(ImportInfonNew.class);
	
	protected SupplierMapper supplierMapper;
	protected SupplierGroupMapper supplierGroupMapper;
	public FileSystemStorageService fileSystemStorageService;
	

	public ImportInfonNew(SupplierMapper supplierMapper,
						  SupplierGroupMapper supplierGroupMapper,
						  FileSystemStorageService fileSystemStorageService) {
		this.supplierMapper = supplierMapper;
		this.supplierGroupMapper = supplierGroupMapper;
		this.fileSystemStorageService = fileSystemStorageService;
	}
	
	
	/**
	 * These formatters are static, so every instance shares the same two objects: one for
	 * date-only values and one for date-time values.
	 */
	public static SimpleDateFormat format   = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat formatdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * counts is set to the number of parsed data rows, and errcounts goes up once for each row
	 * that fails checking; importExcel reports their difference as the number imported.
	 */
	private int counts = 0;//总数
	private int errcounts = 0;//错误条数
	private String[] colNames = null;
	//上传文件最大4M
	public static final int MAX_FILE_SIZE = 1024 * 1024 * 4; 

	

	String userId = "";
	public ArrayList<String> errorList = new ArrayList<String>(); 
	/**
	 * errDt gets the same columns as dt in constructErrDt and receives copies of the failing rows,
	 * with their marked-up cells.
	 */
	private DataTable errDt = new DataTable();
	private ArrayList<Integer> errRowList = new ArrayList<Integer>();



	public DataTable dt = null;

	/**
	 * Returns a message such as "Import completed. 7 subcons imported and 3 failed." for 10 rows
	 * with 3 failures, and in that case also a link to the failed-rows workbook.
	 */
	public void importExcel(MultipartHttpServletRequest request, HttpServletResponse response,User user,String groupId) throws Exception{
		response.setContentType("text/html");
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("GBK"); 
		//最大4M
		upload.setSizeMax(MAX_FILE_SIZE);
		InputStream inputStream = null;
		try{
			Iterator<String> itr = request.getFileNames();
			MultipartFile mpf = null;
			// When the request carries several files, each pass overwrites mpf, so only the last
			// file is imported.
			while(itr.hasNext()){
				mpf = request.getFile(itr.next());
			}
			inputStream = mpf.getInputStream();
			impExcel(inputStream,user,groupId,response,request);
			JSONObject jo = new JSONObject();
			response.setCharacterEncoding("utf-8");
			if(errDt.rowCount() > 0){
				// The failed rows are written to "Failed data.xlsx" in a folder named after the
				// user, and the link in fileName points to that same path under /Attachments.
				File attachPath = fileSystemStorageService.createFile("Failed data.xlsx","supplierImport" +File.separator+user.getUserid());
				writeErrorExcel(errDt,request,response,attachPath.getAbsolutePath());
				jo.put("res", "Import completed. "+(counts-errcounts)+" subcons imported and " + errcounts+ " failed.");
                jo.put("fileName", "/Attachments/supplierImport"+ "/" + user.getUserid() +"/Failed data.xlsx");
				returnData(request,response,jo);
			}else{
				jo.put("res", "Import completed. Succeeded to import "+ counts + " subcons.");
				returnData(request,response,jo);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	

	/**
	 * Unlike returnData, this method catches and logs an IOException from the writer, so it never
	 * throws.
	 */
	public void returnResult(HttpServletRequest request,HttpServletResponse response,String message){
		try {
			JSONObject jo = new JSONObject();
			jo.put("res", message);
			String callback = request.getParameter("callback");
			// The callback is only used when it contains nothing but word characters, dots and
			// dollar signs; for example, "cb" gives cb({"res":"..."}), while anything else falls
			// back to plain JSON.
			if(callback != null && callback.matches("[\\w.$]+")){
				callback = callback + "(" + jo.toJSONString() + ")";
			}else{
				callback = jo.toJSONString();
			}
			response.setCharacterEncoding("utf-8");
			PrintWriter printWriter = response.getWriter();
			printWriter.write(callback);
			printWriter.flush();
			printWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same JSON or JSONP body as returnResult but lets writer errors reach the caller.
	 */
	public void returnData(HttpServletRequest request,HttpServletResponse response,JSONObject jo) throws Exception{

		String callback = request.getParameter("callback");
		if(callback != null && callback.matches("[\\w.$]+")){
			callback = callback + "(" + jo.toJSONString() + ")";
		}else{
			callback = jo.toJSONString();
		}
		response.setCharacterEncoding("utf-8");
		PrintWriter printWriter = response.getWriter();
		printWriter.write(callback);
		printWriter.flush();
		printWriter.close();
	}

	/**
	 * colsVar maps a template entry's index to the index of the sheet column with the same header,
	 * and colsVarMap maps it to that header text; checkExcel fills both.
	 */
	Map<Integer,Integer> colsVar = new HashMap<Integer, Integer>();
	int colsLength = 0;
	Map<Integer,String> colsVarMap = new HashMap<Integer, String>();
	/**
	 * Returns one row per template entry, holding {MUST, TYPE, COL_NAME, LEN} with MUST and TYPE
	 * in upper case, or null after writing an error response when a required header is missing.
	 */
	public String[][] checkExcel(String[] cols,HttpServletResponse response,HttpServletRequest request) throws Exception{

		List<EhrBean> misFieldList = getTemplate("SUPPLIER_MANAGEMENT_NEW");

		String unKnowCount = "";
		String[][] fieldInfos = new String [misFieldList.size()][4];
		
		for(int i=0;i<misFieldList.size();i++){
			boolean isSearch = false;
			EhrBean eb = misFieldList.get(i);
			fieldInfos[i][0] = eb.getProperty("MUST").toString().toUpperCase();
			fieldInfos[i][1] = eb.getProperty("TYPE").toString().toUpperCase();
			fieldInfos[i][2] = eb.getProperty("COL_NAME").toString();
			fieldInfos[i][3] = eb.getProperty("LEN").toString();
			for(int j=0;j<cols.length;j++){
					String sColName = cols[j].trim();
					// Sheet headers are trimmed before comparison, but the match is case-sensitive
					// and uses the template name exactly as stored.
					if(sColName.equals(eb.getProperty("COL_NAME").toString())){
						isSearch = true;
						colsVarMap.put(i, sColName);
						colsVar.put(i, j);
						break;
					}
			}
		
			if(!isSearch&&eb.getProperty("MUST").toString().equals("1")){
				// The names are collected with a leading comma, so a missing Email and Tel give
				// ",Email,Tel", which is cut to "Email,Tel" further down.
				unKnowCount+=","+eb.getProperty("COL_NAME").toString();
			}else{
				colsLength++;
			}
		}
		if(unKnowCount!=null&unKnowCount.length()>0){
			unKnowCount = unKnowCount.substring(1);
			returnResult(request,response,"Invalid Excel file. The [" + unKnowCount + "]  column does not exist or there is wrong info in it.");
			return null;
		}
		return fieldInfos;
	}
	
	
	/**
	 * On any exception the response gets the text after the message's first colon, so "error:no
	 * data" becomes "no data"; a message with no colon is sent whole, because indexOf returns -1
	 * and +1 gives 0. The exception is then rethrown wrapped in a RuntimeException.
	 */
	public void impExcel(InputStream inputStream, User user,String groupId,HttpServletResponse response,HttpServletRequest request){
		try{
			logger.info("导入分包商开始......");
			ExcelLoaderNew el = new ExcelLoaderNew();
			dt = el.getDataTable(inputStream);
			DataRow[] row = dt.getAllRows();

			if(null == row){
				throw new Exception("error:no data");
			}

			// Must run after dt is loaded, because errDt takes dt's column layout.
			constructErrDt();
			ColumnAttributes[] cols = dt.getAllColumns();
			colNames = new String[cols.length];
			for(int f = 0; f < cols.length; f++) {
				colNames[f] = cols[f].getName().trim();
			}

			List<Supplier> sqllist = new ArrayList<Supplier>();

			String[][] fieldInfos = null;

			int rowCounter =  row.length;
			counts = rowCounter;

			// If the headers do not fit the template, the error response has already been written
			// and nothing is inserted.
			fieldInfos = checkExcel(colNames,response,request);
			if(null==fieldInfos){
				logger.info("导入分包商结束......模板不正确未导入！");
				return;
			}
			
			// Holds the emails already accepted from earlier rows of this sheet, so a duplicate
			// within the file is caught; this check is case-sensitive, unlike the database
			// comparison below.
			List<String> repeatEmail = new ArrayList<String>();
			for(int  i = 0; i < rowCounter; i++) {
				boolean brk = false;
				if(null!=row){
					//遇到第一个错误即停止校验该行
					for(int j=0; j<colsVar.size() && !brk;j++){
						String strValue = "";
						int col = j;
						if(colsVar.get(j) == null) {
							strValue = null;
						} else {
							 col = colsVar.get(j);
							 strValue = row[i].getString(colsVar.get(j));
						}
						//必填列为空报错，非必填列为空跳过
						if(null==strValue||strValue.equals("") ) {
							if(fieldInfos[j][0].equals("1")){
								brk = true;
								// Errors are recorded by appending "[####]" and a message to the
								// cell itself, so the copy of the row placed in errDt carries the
								// reason.
								dt.setCell(i, col, dt.getCell(i, col) + "[####]Missing required");
							}
							continue;
						}
						// LEN comes from the template as text and is parsed on each check; for
						// example, with LEN "20" a 21-character Tel gives "[####]Tel is longer
						// than 20".
						if(fieldInfos[j][2].equals("Tel")&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Tel is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("Contacts")&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Contacts is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("Sub-Con Name")&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Sub-Con Name is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("Email")){
							if(!StringUtil.isEmail(strValue)){
		                        brk = true;
		                        dt.setCell(i, col,
								           dt.getCell(i, col) + "[####]Incorrect email format");
		                    }else{
		                        // Fetches the user's stored emails for each email cell that passes
		                        // the format check and compares them ignoring case.
		                        List<String> emails = supplierMapper.selectEmailByUserID(user.getUserid(), -1);
		                        for(String e : emails){
		                            if(strValue.equalsIgnoreCase(e)){
		                                brk = true;
		                                String groupName = supplierGroupMapper.getGroupNameForSamEmail(user.getUserid(), strValue);
										// When the lookup gives an empty group name, the message
										// leaves out the group.
										if("".equals(groupName)){
											dt.setCell(i, col,
												dt.getCell(i, col) + "[####]The e-mail address already exists");
										}else{
											dt.setCell(i, col,
												dt.getCell(i, col) + "[####]The e-mail address already exists in " + groupName);
										}
		                                break;
		                            }
		                        }
		                        if(!brk){
	                                if(repeatEmail.indexOf(strValue) > -1){
	                                    brk = true;
				                        dt.setCell(i, col,
										   dt.getCell(i, col) + "[####]The e-mail address already exists");
	                                }else{
	                                    repeatEmail.add(strValue);
	                                }
		                        }
		                    }
						} else if(fieldInfos[j][2].equals("Level")&&!"".equals(strValue)&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Level is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("Address")&&!"".equals(strValue)&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Address is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("Fax")&&!"".equals(strValue)&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Fax is longer than "+fieldInfos[j][3]);
						} else if(fieldInfos[j][2].equals("H/P")&&!"".equals(strValue)&&strValue.length()>Integer.parseInt(fieldInfos[j][3])){
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]H/P is longer than "+fieldInfos[j][3]);
						}else if(fieldInfos[j][2].equals("Trade")&&!"".equals(strValue)&&strValue.length()>Integer.parseInt(fieldInfos[j][3])) {
							brk = true;
							dt.setCell(i, col, dt.getCell(i, col) + "[####]Trade is longer than "+fieldInfos[j][3]);
						}
					}
				}

		    	// A row that passed every check becomes a Supplier; the name comes from template
		    	// entry 1, and entries 2 to 10 fill email, trade, level, contacts, telephone, fax,
		    	// H/P, address and remark, with "" for any entry that has no matched column.
		    	if(!brk) {

					Supplier supplier = new Supplier();
					supplier.setName(StringUtil.processNullStr(row[i].getString(colsVar.get(1))));
					if(null != colsVar.get(2)){
						supplier.setEmail(StringUtil.processNullStr(row[i].getString(colsVar.get(2))));
					}else{
						supplier.setEmail("");
					}
					if(null != colsVar.get(3)){
						supplier.setTrade(StringUtil.processNullStr(row[i].getString(colsVar.get(3))));
					}else{
						supplier.setTrade("");
					}
					if(null != colsVar.get(4)){
						supplier.setLevel(StringUtil.processNullStr(row[i].getString(colsVar.get(4))));
					}else{
						supplier.setLevel("");
					}
					if(null != colsVar.get(5)){
						supplier.setContacts(StringUtil.processNullStr(row[i].getString(colsVar.get(5))));
					}else{
						supplier.setContacts("");
					}
					if(null != colsVar.get(6)){
						supplier.setTelephone(StringUtil.processNullStr(row[i].getString(colsVar.get(6))));
					}else{
						supplier.setTelephone("");
					}
					if(null != colsVar.get(7)){
						supplier.setFax(StringUtil.processNullStr(row[i].getString(colsVar.get(7))));
					}else{
						supplier.setFax("");
					}
					if(null != colsVar.get(8)){
						supplier.setHp(StringUtil.processNullStr(row[i].getString(colsVar.get(8))));
					}else{
						supplier.setHp("");
					}
					if(null != colsVar.get(9)){
						supplier.setAddress(StringUtil.processNullStr(row[i].getString(colsVar.get(9))));
					}else{
						supplier.setAddress("");
					}
					if(null != colsVar.get(10)){
						supplier.setRemark(StringUtil.processNullStr(row[i].getString(colsVar.get(10))));
					}else{
						supplier.setRemark("");
					}
					supplier.setUserid(user.getUserid());
					supplier.setCreateby(user.getName());

					// The group id gets a leading comma, so groupId "7" is stored as ",7".
					supplier.setGroupIds("," + groupId);
					sqllist.add(supplier);
		        } else {
		        	errcounts++;
		        	// errRowList keeps a row index from being added to errDt more than once.
		        	if(errRowList.indexOf(i) < 0) {
		        		errDt.addRow(dt.getRows(i));
				    	errRowList.add(i);
		        	}
		        }
		      }
			// Valid rows are inserted even when other rows failed; a sheet where every row failed
			// inserts nothing.
			if(sqllist.size() > 0) {
				supplierMapper.batchInsertSupplier(sqllist);
			}
			logger.info("导入分包商结束......导入成功！");
		}catch(Exception e) {
			logger.info("导入分包商结束......导入失败！");
			e.printStackTrace();
			returnResult(request,response,e.getMessage().substring(e.getMessage().indexOf(":")+1));
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 初始化错误数据表
	 */
	private void constructErrDt() {
        // Assigns dt's own column, empty-row and table-name objects to errDt rather than copies of
        // them.
        errDt.columns = dt.columns;
        errDt.emptyrow = dt.emptyrow;
        errDt.tablename = dt.tablename;
	}

    /**
     * Reads excel_template.json from the config folder, finds the first record whose templateID
     * matches ignoring case, and turns each entry of its templateContent into an EhrBean with
     * MUST, TYPE, COL_NAME and LEN. If no record matches, the list is empty.
     */
    public List<EhrBean> getTemplate(String templateId) throws Exception {
		List<EhrBean> misFieldList = new ArrayList<EhrBean>();
		InputStream is = fileSystemStorageService.loadIndexFile("excel_template.json","config").getInputStream();
        String json = "";
        try(BufferedReader br = new BufferedReader(new InputStreamReader(is))){
            String str = "";
            // Lines are joined with no separator, which is enough for JSON because line breaks
            // between tokens carry no meaning.
            while((str = br.readLine()) != null){
                json += str;
            }
        }
		
		JSONObject jo = new JSONObject();
		if(!StringUtil.isNull(json)) {
			jo = JSON.parseObject(json);
		}
		
		JSONArray records = jo.getJSONArray("records");
		int size = records.size();
		for(int i = 0; i < size; i++) {
			JSONObject record = records.getJSONObject(i);
			if(record.getString("templateID").equalsIgnoreCase(templateId)) {
				JSONArray templateContent = record.getJSONArray("templateContent");
				int templateContentSize = templateContent.size();
				for(int j = 0; j < templateContentSize; j++) {
					JSONObject columnInfo = templateContent.getJSONObject(j);
					EhrBean eResult = new EhrBean();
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
