/*
 * Describes a table header built from a ColType: an ordered column list, a lookup from column
 * model to column, extend columns split by key, and up to three levels of group headers. The
 * constructor fills colDatas and dataIndex first, because appendGroupHeader resolves each group's
 * start column through dataIndex and its end column through colDatas. Column positions live in
 * each Data's index field, which insert renumbers so it keeps matching the list position. The
 * getters hand out the live lists, so callers that change them change this header.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class HeaderData {
    private int columnCount;
    /**
     * Maps an extend column's id, the extendCols value, to a zero-based slot parsed from its
     * amount key.
     */
    private Map<Integer, Integer> extendColumnIndex = Maps.newHashMap();
    private List<ExtendColumn> qtyExtendColumns = Lists.newArrayList();
    private List<ExtendColumn> amountExtendColumns = Lists.newArrayList();
    private List<Data> colDatas = Lists.newArrayList();
    private Map<String, Data> dataIndex = Maps.newHashMap();
    private List<GroupList> groupHeaderList = Lists.newArrayList();
    /**
     * Starts as an empty group list; nothing in this class adds to it.
     */
    private GroupList columnModelGroup = new GroupList();

    public HeaderData() {
    }

    public HeaderData(TenderProjectPageIndex.ColType colType) {
        columnCount = colType.colModel.size();
        for (int i = 0; i < columnCount; i++) {
            String colModel = colType.colModel.get(i);
            // colDatas.size() equals i here, so each Data's index is its list position; colNames
            // must have at least as many entries as colModel. With a duplicate colModel both
            // entries stay in colDatas, but dataIndex keeps the later one.
            Data data = new Data(colDatas.size(), colModel, colType.colNames.get(i));
            colDatas.add(data);
            dataIndex.put(colModel, data);
        }

        if (colType.extendCols != null) {
            for (Map.Entry<String, Integer> kv : colType.extendCols.entrySet()) {
                // A key containing both qty and amount is added to both lists.
                if (kv.getKey().contains("qty")) {
                    qtyExtendColumns.add(new ExtendColumn(kv.getValue(), kv.getKey()));
                }
                if (kv.getKey().contains("amount")) {
                    amountExtendColumns.add(new ExtendColumn(kv.getValue(), kv.getKey()));
                    // For example key amount3 with value 17 gives slot 2, so getExtendIndex(17)
                    // returns 2. A key whose rest, after amount is removed, is not an integer
                    // throws NumberFormatException.
                    int index = Integer.parseInt(kv.getKey().replace("amount", "")) - 1;
                    extendColumnIndex.put(kv.getValue(), index);
                }
            }
        }

        // Levels are appended in this order and a null level is skipped, so a later level can take
        // an earlier position in groupHeaderList.
        if (colType.groupHeaders != null) {
            appendGroupHeader(colType.groupHeaders);
        }

        if (colType.groupHeadersSec != null) {
            appendGroupHeader(colType.groupHeadersSec);
        }

        if (colType.groupHeadersThird != null) {
            appendGroupHeader(colType.groupHeadersThird);
        }
    }

    private void appendGroupHeader(List<TenderProjectPageIndex.GroupHeader> groupHeaders) {
        GroupList groups = new GroupList();
        for (TenderProjectPageIndex.GroupHeader g : groupHeaders) {
            // startColumnName must name a known column model; for an unknown one dataIndex.get
            // returns null and getIndex then throws. A group starting at index 3 and spanning 2
            // columns ends at index 4, which must lie inside colDatas.
            int startCol = dataIndex.get(g.startColumnName).getIndex();
            int endCol = startCol + g.numberOfColumns - 1;
            String endColModel = colDatas.get(endCol).getColModel();
            // Groups keep column-model names, not positions, so later insert calls do not shift
            // them.
            groups.list.add(new Group(g.startColumnName, endColModel, g.name));
        }

        groupHeaderList.add(groups);
    }

    /**
     * index may range from 0 to the current size. For example, inserting x at 1 into [a, b] gives
     * [a, x, b] and b's index goes from 1 to 2; an existing colModel is remapped to the new
     * column.
     */
    public void insert(int index, String colModel, String name) {
        columnCount++;
        Data data = new Data(index, colModel, name);
        colDatas.add(index, data);
        dataIndex.put(colModel, data);

        for (int i = index + 1; i < colDatas.size(); i++) {
            colDatas.get(i).index = i;
        }
    }

    public int getExtendIndex(int extendId) {
        // Ids that did not come from an amount key give -1.
        Integer index = extendColumnIndex.get(extendId);
        return index == null ? -1 : index;
    }

    public List<ExtendColumn> getQtyExtendColumns() {
        return qtyExtendColumns;
    }

    public List<ExtendColumn> getAmountExtendColumns() {
        return amountExtendColumns;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<Data> getDatas() {
        return colDatas;
    }

    public Data getData(int index) {
        return colDatas.get(index);
    }

    public Data getData(String colModel) {
        return dataIndex.get(colModel);
    }

    public int getIndex(String colModel) {
        Data header = getData(colModel);
        // Unknown column models give -1 instead of a column.
        if (header == null) {
            return -1;
        }
        return header.getIndex();
    }

    public List<GroupList> getGroupHeaderList() {
        return groupHeaderList;
    }

    public GroupList getColumnModelGroup() {
        return columnModelGroup;
    }

    public static class Data {
        private int index;
        private String colModel;
        private String name;

        private Data(int index, String colModel, String name) {
            this.index = index;
            this.colModel = colModel;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getColModel() {
            return colModel;
        }

        public String getName() {
            return name;
        }
    }

    public static class Group {
        private String type = "";
        private String startColModel;
        private String endColModel;
        private String name;

        public Group(String startColModel, String endColModel, String name) {
            this.startColModel = startColModel;
            this.endColModel = endColModel;
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getStartColModel() {
            return startColModel;
        }

        public void setEndColModel(String colModel) {
            endColModel = colModel;
        }

        public String getEndColModel() {
            return endColModel;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class GroupList {
        /**
         * Defaults to one row until setRowCount changes it.
         */
        private int rowCount = 1;
        private List<Group> list = Lists.newArrayList();

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public Group getGroup(int index) {
            return list.get(index);
        }

        public List<Group> getList() {
            return list;
        }
    }

    public static class ExtendColumn {
        private int extendId;
        private String colModel;

        private ExtendColumn(int extendId, String colModel) {
            this.extendId = extendId;
            this.colModel = colModel;
        }

        public int getExtendId() {
            return extendId;
        }

        public String getColModel() {
            return colModel;
        }
    }

}
