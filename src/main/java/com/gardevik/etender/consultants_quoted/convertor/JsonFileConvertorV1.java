/*
 * Reads a single project JSON file from a directory by streaming it with fastjson's JSONReader,
 * and fills a ProjectFileUtil.ProjectFileBeanCache. The cache receives one project record built
 * from the supplied TBQProjectInfo, a list of subprojects, their elements and each element's bill
 * items. The static doConvert builds an instance and calls the instance doConvert, which checks
 * the directory and hands its only file to doConvertSubProjects. Elements are grouped per
 * subproject in elementMap and bill items per element in billItemMap, so the nesting of objects in
 * the file becomes map links in the cache. Unrecognised keys at any level are read and discarded.
 */
package com.gardevik.etender.consultants_quoted.convertor;

import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.dto.TBQProjectInfo;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class JsonFileConvertorV1 {
	
	/**
	 * Directory that must contain exactly one entry, the JSON file to read.
	 */
	private File rootDir;
	/**
	 * Streaming reader for the current file; it is created and closed inside doConvertSubProjects
	 * on every run.
	 */
	private JSONReader reader;
	/**
	 * Source of the project-level fields and of the user recorded as creator.
	 */
	private TBQProjectInfo tBQProjectInfo;

	public JsonFileConvertorV1(File rootDir,TBQProjectInfo tBQProjectInfo) {
		this.rootDir=rootDir;
		this.tBQProjectInfo=tBQProjectInfo;
	}

	/**
	 * Each call uses a fresh instance, so the reader field is never shared between conversions.
	 */
	public static ProjectFileUtil.ProjectFileBeanCache doConvert(File rootDir,TBQProjectInfo tBQProjectInfo) throws Exception {
		return new JsonFileConvertorV1(rootDir,tBQProjectInfo).doConvert();
	}

	public ProjectFileUtil.ProjectFileBeanCache doConvert() throws Exception {
		if (null==rootDir) {
			throw new FileNotFoundException();
		}
		// A null directory is reported as FileNotFoundException. A directory that holds zero or
		// several entries, or cannot be listed (listFiles returns null), fails with a
		// RuntimeException, so the file is taken only when it is the sole entry.
		File[] projectFile=rootDir.listFiles();
		if (null==projectFile || projectFile.length != 1) {
			throw new RuntimeException("project file not exist");
		}
		return doConvertSubProjects(projectFile[0]);

	}

	/**
	 * Expects a top-level JSON array of subproject objects, each possibly holding an element array
	 * whose objects may hold a billitem array. The cache is filled while the stream is read, and
	 * the reader is closed in finally even if a value fails to parse.
	 */
	private ProjectFileUtil.ProjectFileBeanCache doConvertSubProjects(File file) throws Exception {
		ProjectFileUtil.ProjectFileBeanCache cache= ProjectFileUtil.instance();
		// The file is decoded as UTF-8 regardless of the platform default.
		reader = new JSONReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		try{

			String key=null;
			cache.project = new Project_Query();
			cache.project.setName(tBQProjectInfo.name);
			cache.project.setUserid(tBQProjectInfo.user.getUserid());
			cache.project.setCreateby(tBQProjectInfo.user.getNickname());
			cache.project.setTbqprojectid(tBQProjectInfo.tbqProjectID);
			cache.project.setAccuracy(tBQProjectInfo.accuracy);
			cache.project.setTbqProjectGUID(tBQProjectInfo.tbqProjectGUID);
			// The project's extended data records format version 1 and the file checksum from
			// tBQProjectInfo, and is stored on the project through extendObjectToStr.
			Project_Query.ExtendObject extendObject = new Project_Query.ExtendObject();
			extendObject.version=1;
			extendObject.md5=tBQProjectInfo.md5;
			cache.project.extendObjectToStr(extendObject);

			Subproject subproject = null;
			Quoted_Element4tbq element = null;
			Quoted_Billitem4tbq billitem = null;
			reader.startArray();
			while(reader.hasNext()){
				// Each array entry yields one Subproject, added to the cache before its keys are
				// read, so the later setters fill the same instance held in the list.
				subproject = new Subproject();
				Subproject.ExtendObject subExtendObject = new Subproject.ExtendObject();
				subproject.extendObjectToStr(subExtendObject);
				cache.subprojects.add(subproject);
				// Subprojects take the user's name, while the project above takes the nickname.
				subproject.setCreateby(tBQProjectInfo.user.getName());

				reader.startObject();
				while(reader.hasNext()){

					key=reader.readString();
					switch (key) {
						// Keys are matched as exact, case-sensitive strings; for example
						// {"tbqSubProjectID":3,"name":"A","x":[1]} sets id 3 and name A, and skips
						// x through readObject.
						case TBQSUBPROJECTID:
							subproject.setTbqsubprojectid(reader.readInteger());
							break;
						case NAME:
							subproject.setName(reader.readString());
							break;
						case ELEMENT:
							reader.startArray();
							while(reader.hasNext()){
								reader.startObject();
								element = new Quoted_Element4tbq();
								// The element list for a subproject is created on its first
								// element, so a subproject whose element array is empty or missing
								// gets no entry in elementMap.
								if(!cache.elementMap.containsKey(subproject)){
									cache.elementMap.put(subproject, Lists.newArrayList());
								}
								cache.elementMap.get(subproject).add(element);
								while(reader.hasNext()){
									key=reader.readString();
									switch(key){
										case ELEMENTID:
											element.setTbqelementid(reader.readInteger());
											break;
										case PELEMENTID:
											element.setTbqpelementid(reader.readInteger());
											break;
										case TYPE:
											// type arrives as a string and is parsed with
											// Byte.valueOf, so a non-numeric value or one outside
											// -128..127 throws NumberFormatException and aborts
											// the whole conversion.
											element.setType(Byte.valueOf(reader.readString()));
											break;
										case NAME:
											element.setName(reader.readString());
											break;
										case BILLITEM:
											reader.startArray();
											while(reader.hasNext()){
												reader.startObject();
												billitem = new Quoted_Billitem4tbq();
												Quoted_Billitem4tbq.ExtendObject billExtendObject = new Quoted_Billitem4tbq.ExtendObject();
												billitem.extendObjectToStr(billExtendObject);
												// As with elementMap, an element with no bill items
												// gets no entry in billItemMap.
												if(!cache.billItemMap.containsKey(element)){
													cache.billItemMap.put(element, Lists.newArrayList());
												}
												cache.billItemMap.get(element).add(billitem);
												while(reader.hasNext()){
													key=reader.readString();
													switch(key){
														case billItemID:
															billitem.setTbqbillitemid(reader.readInteger());
															break;
														case itemType:
															billitem.setItemType(reader.readInteger());
															break;
														case description:
															billitem.setDescription(reader.readString());
															break;
														case trade:
															billitem.setTrade(reader.readString());
															break;
														case qty:
															billitem.setQty(reader.readString());
															break;
														case unit:
															billitem.setUnit(reader.readString());
															break;
														// The adjusted amount starts as a copy of the net
														// amount read from the file; netRate below does the
														// same for the adjusted rate.
														case netAmount:
															billitem.setNetamount(reader.readString());
															billitem.setAdjustnetamount(billitem.getNetamount());
															break;
														case netRate:
															billitem.setNetrate(reader.readString());
															billitem.setAdjustnetrate(billitem.getNetrate());
															break;
														case remark:
															billitem.setRemark(reader.readString());
															break;
														case pBillItemID:
															billitem.setTbqpbillitemid(reader.readInteger());
															break;
														case type:
															billitem.setType(Byte.valueOf(reader.readString()));
															break;
														case priceType:
															billitem.setPricetype(Byte.valueOf(reader.readString()));
															break;
														// Values under other keys, including nested objects
														// or arrays, are consumed whole so the reader stays
														// aligned with the next key.
														default:
															reader.readObject();
															break;
													}
												}
												// Runs after every key of the bill item has been
												// read, so doHashCode receives the item with all
												// fields from the file already set.
												billExtendObject.doHashCode(billitem);
												reader.endObject();
											}
											reader.endArray();
											break;
										default:
											reader.readObject();
											break;
									}
								}
								reader.endObject();
							}
							reader.endArray();
							break;
						default:
							reader.readObject();
							break;
					}
				}
				reader.endObject();
			}
			reader.endArray();
		}finally{
			reader.close();
		}
		return cache;
	}

	/**
	 * Key names expected in the JSON; TYPE and type share the value "type", and are used in the
	 * element switch and the bill item switch respectively.
	 */
	private static final String NAME="name";
	private static final String TBQSUBPROJECTID="tbqSubProjectID";
	private static final String ELEMENT="element";
	private static final String ELEMENTID="elementID";
	private static final String PELEMENTID="pElementID";
	private static final String TYPE="type";
	private static final String BILLITEM="billitem";
	private static final String billItemID="billItemID";
	private static final String itemType="itemType";
	private static final String description="description";
	private static final String netRate="netRate";
	private static final String netAmount="netAmount";
	private static final String pBillItemID="pBillItemID";
	private static final String priceType="priceType";
	private static final String qty="qty";
	private static final String remark="remark";
	private static final String trade="trade";
	private static final String type="type";
	private static final String unit="unit";

}
