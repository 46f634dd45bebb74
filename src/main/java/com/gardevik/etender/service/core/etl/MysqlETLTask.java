/*
 * Loads initial data into the database from a JSON export file, once, when the application type is
 * "postgresql" and no project exists yet. doETLTask checks the preconditions through isETL and
 * isNeedETL; isNeedETL also sets the etlFile path. It then streams the file as one top-level array
 * whose nine entries are themselves arrays, each handed by position to a do* method that inserts
 * its records through the matching mapper. After the load, doSeq runs doSec on the mappers. The
 * package-private RunSql classes reach the mappers through the static accessors.
 */
package com.gardevik.etender.service.core.etl;

import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Discount4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.TenderTreeIndexMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MysqlETLTask {

	private final Project_QueryMapper projectMapper;
	private final Quoted_Billitem4tbqMapper billitemMapper;
	private final Quoted_Detail4tbqMapper detailMapper;
	private final Quoted_Discount4tbqMapper discountMapper;
	private final Quoted_Element4tbqMapper elementMapper;
	private final SubprojectAddendumMapper subprojectAddendumMapper;
	private final SubprojectMapper subprojectMapper;
	private final Supplier_SubprojectMapper ssMapper;
	private final TenderTreeIndexMapper tenderTreeIndexMapper;
	private final AppTypeProperties appTypeProperties;
	
	/**
	 * Stays null until isNeedETL finds no existing project and builds the path under the etender
	 * directory. isETL relies on this.
	 */
	private String etlFile = null;

	public MysqlETLTask(Project_QueryMapper projectMapper,
			Quoted_Billitem4tbqMapper billitemMapper,
			Quoted_Detail4tbqMapper detailMapper,
			Quoted_Discount4tbqMapper discountMapper,
			Quoted_Element4tbqMapper elementMapper,
			SubprojectAddendumMapper subprojectAddendumMapper,
			SubprojectMapper subprojectMapper,
			Supplier_SubprojectMapper ssMapper,
			TenderTreeIndexMapper tenderTreeIndexMapper,
			AppTypeProperties appTypeProperties) {
		this.projectMapper = projectMapper;
		this.billitemMapper = billitemMapper;
		this.detailMapper = detailMapper;
		this.discountMapper = discountMapper;
		this.elementMapper = elementMapper;
		this.subprojectAddendumMapper = subprojectAddendumMapper;
		this.subprojectMapper = subprojectMapper;
		this.ssMapper = ssMapper;
		this.tenderTreeIndexMapper = tenderTreeIndexMapper;
		this.appTypeProperties = appTypeProperties;
	}

	// accessors used by the RunSql classes
	static Supplier_SubprojectMapper ssMapper(MysqlETLTask task){
		return task.ssMapper;
	}

	static SubprojectMapper subprojectMapper(MysqlETLTask task){
		return task.subprojectMapper;
	}

	static TenderTreeIndexMapper tenderTreeIndexMapper(MysqlETLTask task){
		return task.tenderTreeIndexMapper;
	}

	static SubprojectAddendumMapper subprojectAddendumMapper(MysqlETLTask task){
		return task.subprojectAddendumMapper;
	}

	static Quoted_Element4tbqMapper elementMapper(MysqlETLTask task){
		return task.elementMapper;
	}

	static Quoted_Discount4tbqMapper discountMapper(MysqlETLTask task){
		return task.discountMapper;
	}

	static Quoted_Detail4tbqMapper detailMapper(MysqlETLTask task){
		return task.detailMapper;
	}

	static Quoted_Billitem4tbqMapper billitemMapper(MysqlETLTask task){
		return task.billitemMapper;
	}

	static Project_QueryMapper projectMapper(MysqlETLTask task){
		return task.projectMapper;
	}
	
	/**
	 * Returns true only when all four conditions hold: the app type equals "postgresql", no
	 * project exists yet, etlFile is set, and that file exists on disk.
	 */
	private boolean isETL(){
		
		boolean isETL = false;
		
		// The order of the && terms matters. isNeedETL must run before the null and exists checks
		// because it is what assigns etlFile. If the type is not "postgresql", short-circuiting
		// skips the project query entirely.
		if(Objects.equal(appTypeProperties.getType(), "postgresql")
				&&isNeedETL()&&etlFile!=null&&new File(etlFile).exists()){
			isETL = true;
		}
		
		return isETL;
	}
	
	/**
	 * Returns true when projectMapper reports that no project exists. As a side effect, it points
	 * etlFile at etl-data.json in the etender directory.
	 */
	private boolean isNeedETL(){
		
		boolean isNeedETL = false;
		
		if(!projectMapper.projectExisted()){
			try {
				// If looking up the directory throws, the exception is printed and etlFile keeps
				// its previous value. On a first call that is null, so isETL returns false.
				etlFile = ServerConfiguration.getInstance().getEtenderDir()+File.separator+"etl-data.json";
			} catch (Exception e) {
				e.printStackTrace();
			}
			isNeedETL = true;
		}
		
		return isNeedETL;
	}
	
	@Transactional
	public void doETLTask() throws Exception{
		
		if(this.isETL()){
			JSONReader reader = new JSONReader(new InputStreamReader(new FileInputStream(etlFile),"UTF-8"));
			reader.startArray();
			
			// i counts top-level entries, so the position of each nested array in the file decides
			// which table it goes to. For example, the second entry is always read as bill items.
			// Each do* method must consume its whole nested array so that the reader is positioned
			// at the next entry.
			int i = 0;
			while(reader.hasNext()){
				switch (++i) {
				case 1://projectquery
					this.doProject(reader);
					break;
					
				case 2://billitem.tbq
					this.doBillitem(reader);
					break;
				case 3://detail.tbq
					this.doDetail(reader);
					break;
				case 4://discount.tbq
					this.doDiscount(reader);
					break;
				case 5://element.tbq
					this.doElement(reader);
					break;
				case 6://addendum
					this.doSubprojectAddendum(reader);
					break;
				case 7://TenderProjectPageIndex
					this.doTenderTreeIndex(reader);
					break;
				case 8://subproject
					this.doSubproject(reader);
					break;
				case 9://SupplierSubproject
					this.doSupplierSubproject(reader);
					break;
				default:
					break;
				}
			}
			reader.endArray();
			
			// Runs only after every section has been inserted.
			this.doSeq();
		}
	}
	
	/**
	 * Calls doSec on each mapper except tenderTreeIndexMapper, after rows were inserted.
	 */
	private void doSeq(){
		projectMapper.doSec();
		billitemMapper.doSec();
		detailMapper.doSec();
		discountMapper.doSec();
		elementMapper.doSec();
		subprojectAddendumMapper.doSec();
		subprojectMapper.doSec();
		ssMapper.doSec();
	}

	/**
	 * Inserts supplier-subproject records one at a time with insertSelective while streaming the
	 * nested array.
	 */
	private void doSupplierSubproject(JSONReader reader){
		reader.startArray();
		while(reader.hasNext()){
			Supplier_Subproject ss = reader.readObject(Supplier_Subproject.class);
			ssMapper.insertSelective(ss);
		}
		reader.endArray();
	}
	
	/**
	 * Collects the whole nested array into memory and writes it with a single insertBathWithId
	 * call, unlike the sections that batch by 700.
	 */
	private void doSubproject(JSONReader reader){
		List<Subproject> subprojects = Lists.newArrayList();
		reader.startArray();
		while(reader.hasNext()){
			Subproject subproject = reader.readObject(Subproject.class);
			subprojects.add(subproject);
		}
		reader.endArray();
		subprojectMapper.insertBathWithId(subprojects);
	}
	
	/**
	 * Streams page-index records and saves each one, passing its six fields separately to the
	 * mapper.
	 */
	private void doTenderTreeIndex(JSONReader reader){
		reader.startArray();
		while(reader.hasNext()){
			TenderProjectPageIndex tenderProjectPageIndex = reader.readObject(TenderProjectPageIndex.class);
			tenderTreeIndexMapper.save(tenderProjectPageIndex.id, tenderProjectPageIndex.projectId, tenderProjectPageIndex.elementTree, 
					tenderProjectPageIndex.colTypeMap, tenderProjectPageIndex.pageDataMap, tenderProjectPageIndex.sourceJsonString);
		}
		reader.endArray();
	}
	
	/**
	 * Saves each addendum as it is read, with saveWithId.
	 */
	private void doSubprojectAddendum(JSONReader reader){
		reader.startArray();
		while(reader.hasNext()){
			SubprojectAddendum subprojectAddendum = reader.readObject(SubprojectAddendum.class);
			subprojectAddendumMapper.saveWithId(subprojectAddendum);
		}
		reader.endArray();
	}
	
	/**
	 * Streams elements and writes them in batches of 700, then writes the remainder. For example,
	 * 1500 elements are written as 700, 700 and 100.
	 */
	private void doElement(JSONReader reader){
		List<Quoted_Element4tbq> elements = Lists.newArrayList();
		reader.startArray();
		while(reader.hasNext()){
			Quoted_Element4tbq element = reader.readObject(Quoted_Element4tbq.class);
			elements.add(element);
			if(elements.size() == 700){
				elementMapper.insertBathWithId(elements);
				elements.clear();
			}
		}
		reader.endArray();
		// The final write is skipped when the count was a multiple of 700, including zero.
		if(elements.size()>0){
			elementMapper.insertBathWithId(elements);
		}
	}
	
	/**
	 * Inserts each discount as it is read, with no batching.
	 */
	private void doDiscount(JSONReader reader){
		
		reader.startArray();
		while(reader.hasNext()){
			Quoted_Discount4tbq discount = reader.readObject(Quoted_Discount4tbq.class);
			discountMapper.insert(discount);
		}
		reader.endArray();
		
	}
	
	/**
	 * Streams details and batch-inserts them 700 at a time, with a final partial batch. For
	 * example, 701 details give batches of 700 and 1.
	 */
	private void doDetail(JSONReader reader){
		List<Quoted_Detail4tbq> details = Lists.newArrayList();
		reader.startArray();
		while(reader.hasNext()){
			Quoted_Detail4tbq detail = reader.readObject(Quoted_Detail4tbq.class);
			details.add(detail);
			if(details.size() == 700){
				detailMapper.insertBathWithId(details);
				details.clear();
			}
		}
		reader.endArray();
		if(details.size()>0){
			detailMapper.insertBathWithId(details);
		}
	}

	/**
	 * Streams bill items in batches of 700. For example, 1400 items give two full batches and skip
	 * the final write because the list is then empty.
	 */
	private void doBillitem(JSONReader reader){
		List<Quoted_Billitem4tbq> billItems = Lists.newArrayList();
		reader.startArray();
		while(reader.hasNext()){
			Quoted_Billitem4tbq billItem = reader.readObject(Quoted_Billitem4tbq.class);
			billItems.add(billItem);
			if(billItems.size() == 700){
				billitemMapper.insertBathWithId(billItems);
				billItems.clear();
			}
		}
		reader.endArray();
		if(billItems.size()>0){
			billitemMapper.insertBathWithId(billItems);
		}
	}
	
	/**
	 * Reads the first section and inserts each project as it arrives with insertOne.
	 */
	private void doProject(JSONReader reader){
		reader.startArray();
		while(reader.hasNext()){
			Project_Query project = reader.readObject(Project_Query.class);
			projectMapper.insertOne(project);
		}
		reader.endArray();
	}
}
