package com.gardevik.etender.contractor_evaluation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubProjectTreeIndexMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.Itembreakdown;
import com.google.common.collect.Lists;

import java.util.Date;

import org.springframework.context.ApplicationContext;

/**
 * 总包评标的样例数据: 总包的一个项目, 一个单位工程, 一个科目下一条清单 (10 m3 混凝土),
 * 一条单价构成 (人工 A: 40, B: 35); 两个分包商 (A: 100/1000, B: 90/900) 已提交报价。直接经由 mapper 写入, 代替询价流程。
 */
public class EvaluationSample {

    public static class Project {
        public int projectId;
        public int subProjectId;
        public int billItemId;
        public int breakdownId;
        public User subA;
        public User subB;
        public String nameA;
        public String nameB;
    }

    private final UserMapper userMapper;
    private final SupplierMapper supplierMapper;
    private final Project_QueryMapper projectMapper;
    private final SubprojectMapper subprojectMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final Quoted_Element4tbqMapper elementMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Quoted_Detail4tbqMapper detailMapper;
    private final SubProjectTreeIndexMapper treeIndexMapper;

    public EvaluationSample(ApplicationContext context) {
        this.userMapper = context.getBean(UserMapper.class);
        this.supplierMapper = context.getBean(SupplierMapper.class);
        this.projectMapper = context.getBean(Project_QueryMapper.class);
        this.subprojectMapper = context.getBean(SubprojectMapper.class);
        this.supplierSubprojectMapper = context.getBean(Supplier_SubprojectMapper.class);
        this.elementMapper = context.getBean(Quoted_Element4tbqMapper.class);
        this.billitemMapper = context.getBean(Quoted_Billitem4tbqMapper.class);
        this.detailMapper = context.getBean(Quoted_Detail4tbqMapper.class);
        this.treeIndexMapper = context.getBean(SubProjectTreeIndexMapper.class);
    }

    /**
     * @param mainEmail 已登录的总包的 e-mail
     */
    public Project create(String mainEmail) {
        User main = userMapper.loadByEmail4Gardevik(mainEmail);
        String tag = ObjectId.id();
        Project p = new Project();
        p.nameA = "Alpha Build " + tag;
        p.nameB = "Beta Works " + tag;
        p.subA = subcontractor(main, p.nameA);
        p.subB = subcontractor(main, p.nameB);

        Project_Query project = new Project_Query();
        project.setName("Evaluation " + tag);
        project.setUserid(main.getUserid());
        project.setTbqProjectGUID(tag);
        project.setLogicdelete(false);
        project.setCreatetime(new Date());
        projectMapper.insertSelective(project);
        p.projectId = project.getQueryprojectid();

        Subproject subproject = new Subproject();
        subproject.setQueryprojectid(p.projectId);
        subproject.setTbqsubprojectid(1);
        subproject.setName("Tower A");
        subproject.setLogicdelete(false);
        subprojectMapper.insertBath(Lists.newArrayList(subproject));
        p.subProjectId = subproject.getSubprojectid();
        // 评标表按提交的先后排列分包商: A 先于 B
        submitted(p.subProjectId, p.subA, new Date(System.currentTimeMillis() - 120_000));
        submitted(p.subProjectId, p.subB, new Date(System.currentTimeMillis() - 60_000));

        Quoted_Element4tbq element = new Quoted_Element4tbq();
        element.setSubprojectid(p.subProjectId);
        element.setTbqelementid(1);
        element.setName("Substructure");
        elementMapper.insertBath(Lists.newArrayList(element));

        p.billItemId = billItem(element.getElementid(), 1, (byte) 2, "Concrete grade 40", null);
        quote(p.billItemId, p.subA, "100", "1000", null);
        quote(p.billItemId, p.subB, "90", "900", null);
        // 单价构成 (type 9): 标题行 + 一行人工费率
        p.breakdownId = billItem(element.getElementid(), 2, (byte) 9, null, breakdown(""));
        quote(p.breakdownId, p.subA, null, null, breakdown("40"));
        quote(p.breakdownId, p.subB, null, null, breakdown("35"));

        SubProjectTreeIndex.ElementTree elementTree = new SubProjectTreeIndex.ElementTree(element.getElementid(), "Substructure", p.subProjectId);
        SubProjectTreeIndex.DataLevelTree elementRow = treeRow(1, -1, 0, element.getElementid(), SubProjectTreeIndex.DataLevelTree.ELEMENT_TYPE, p);
        elementRow.name = "Substructure";
        elementRow.isLeaf = false;
        SubProjectTreeIndex.DataLevelTree billitemRow = treeRow(2, 1, 1, p.billItemId, SubProjectTreeIndex.DataLevelTree.BILLITEM_TYPE, p);
        SubProjectTreeIndex.DataLevelTree breakdownRow = treeRow(3, 1, 1, p.breakdownId, SubProjectTreeIndex.DataLevelTree.BILLITEM_TYPE, p);
        treeIndexMapper.save(p.subProjectId, p.projectId, JSON.toJSONString(elementTree),
            JSON.toJSONString(Lists.newArrayList(elementRow, billitemRow, breakdownRow)));
        return p;
    }

    private static SubProjectTreeIndex.DataLevelTree treeRow(int id, int parent, int level, int rId, int t, Project p) {
        SubProjectTreeIndex.DataLevelTree row = new SubProjectTreeIndex.DataLevelTree(id, parent, level, null);
        row.rId = rId;
        row.t = t;
        row.subProjectId = p.subProjectId;
        return row;
    }

    private int billItem(int elementId, int tbqBillItemId, byte type, String description, String extend) {
        Quoted_Billitem4tbq billitem = new Quoted_Billitem4tbq();
        billitem.setElementid(elementId);
        billitem.setTbqbillitemid(tbqBillItemId);
        billitem.setType(type);
        billitem.setPricetype((byte) 1);
        billitem.setItemType(1);
        billitem.setDescription(description);
        billitem.setUnit("m3");
        billitem.setQty("10");
        billitem.setExtend(extend);
        billitemMapper.insertSelective(billitem);
        return billitem.getBillitemid();
    }

    /** 清单/报价的 extend: 单价构成两行, 第二行 (人工) 的费率为 labourRate */
    private static String breakdown(String labourRate) {
        Itembreakdown header = new Itembreakdown();
        header.itemID = 0;
        header.rateType = 0;
        header.description = "Rate build-up";
        header.applyUnit = "m3";
        Itembreakdown labour = new Itembreakdown();
        labour.itemID = 1;
        labour.rateType = 1;
        labour.description = "Labour";
        labour.rateExpr = labourRate;
        return JSON.toJSONString(new JSONObject().fluentPut("itembreakdown", Lists.newArrayList(header, labour)));
    }

    /** 分包商: 本系统的用户, 也在总包的分包商名录里 (评标表的列名取名录中的名字) */
    private User subcontractor(User main, String name) {
        User user = new User();
        user.setUserid(ObjectId.id());
        user.setEmail("sub-" + user.getUserid() + "@example.com");
        user.setCompany(name + " Ltd");
        user.setValidate(true);
        userMapper.insert(user);
        Supplier supplier = new Supplier();
        supplier.setUserid(main.getUserid());
        supplier.setEmail(user.getEmail());
        supplier.setName(name);
        supplierMapper.insertSelective(supplier);
        return user;
    }

    private void submitted(int subProjectId, User sub, Date submittime) {
        Supplier_Subproject ss = new Supplier_Subproject();
        ss.setSubprojectid(subProjectId);
        ss.setEmail(sub.getEmail());
        ss.setName(sub.getCompany());
        ss.setCreatetime(new Date());
        ss.setSubmittime(submittime);
        ss.setLogicdelete(false);
        supplierSubprojectMapper.insertSelective(ss);
    }

    private void quote(int billItemId, User sub, String netrate, String netamount, String extend) {
        Quoted_Detail4tbq detail = new Quoted_Detail4tbq();
        detail.setBillitemid(billItemId);
        detail.setUserid(sub.getUserid());
        detail.setNetrate(netrate);
        detail.setNetamount(netamount);
        detail.setExtend(extend);
        detailMapper.insertSelective(detail);
    }
}
