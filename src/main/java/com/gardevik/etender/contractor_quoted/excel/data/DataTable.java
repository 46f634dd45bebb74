/*
 * An in-memory table whose rows are each an ArrayList of cell values in column order, with the
 * column definitions inherited from DataColumn. New rows are cloned from a cached list of default
 * values (newRow) and appended with addRow. They are read back as DataRow objects that hold the
 * very list stored in datas, not a copy. An optional primary key maps the concatenated string form
 * of the key cells to a row index in hskeys, and addRow, deleteRows and primaryKey keep that map
 * in step with datas. select filters rows by a simple AND-joined condition string and then orders
 * them through sortDataRows.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>
 * Title: 工程电子解决方案
 * </p>
 * <p>
 * Description: 电子表格的工作表
 * </p>
 * 
 */
public class DataTable extends DataColumn {
    /**
     * All rows, each an ArrayList indexed like columns; stays null until the first addRow, and
     * rowCount reports 0 for that case.
     */
    public ArrayList datas = null;

    /**
     * Template of default cell values, one per column, built lazily; addColumn appends to it and
     * deleteColumn removes from it so it stays aligned with columns.
     */
    public ArrayList emptyrow = null;

    /**
     * Maps each row's concatenated key string to its Integer row index; null whenever no primary
     * key is set.
     */
    public Hashtable hskeys = null;

    /**
     * Column indices of the primary key in the order given to primaryKey; key strings are always
     * built by concatenating cells in this order.
     */
    public int[] keys = null;

    // 数据表的名字
    public String tablename = "DefaultTN";

    public DataTable() {

    }

    public String TableName() {
        return tablename;
    }

    public void setTableName(String tablename) {
        this.tablename = tablename;
    }

    /**
     * 数据表当前的行数
     * 
     * @return
     */
    public int rowCount() {
        if (datas == null) {
            return 0;
        }
        return datas.size();
    }

    public String getCell(int rowIndex, int colIndex) {
        // Goes through getRows, so a row index out of range raises "索引越界" before any column
        // lookup.
        return getRows(rowIndex).getString(colIndex);
    }

    public void setCell(int rowIndex, int colIndex, String newStr) {
        getRows(rowIndex).setValue(colIndex, newStr);
    }

    /**
     * 删除指定行数据
     * 
     * @param index
     */
    public void deleteRows(int index) {
        // The deleted row's key must be removed before datas.remove, while datas.get(index) still
        // returns that row.
        if (hskeys != null) {
            String key = "";
            for (int j = 0; j < keys.length; j++)
                key += ((ArrayList) datas.get(index)).get(keys[j]).toString();
            hskeys.remove(key);
        }
        datas.remove(index);
        // Every row after the removed one shifts down by one, so its key is re-put with its new
        // position; deleting row 1 of 4 remaps old rows 2 and 3 to 1 and 2.
        if (hskeys != null) {
            for (int i = index; i < datas.size(); i++) {
                String key = "";
                for (int j = 0; j < keys.length; j++)
                    key += ((ArrayList) datas.get(i)).get(keys[j]).toString();
                hskeys.put(key, new Integer(i));
            }
        }
    }

    /**
     * 给数据表创建新的行
     */
    public DataRow newRow() {
        // The returned row is not yet part of the table; it must be passed to addRow.
        if (columns == null || columns.size() == 0) {
            throw new RuntimeException("数据表的列信息为空！");
        }
        DataRow row = new DataRow();
        row.columns = columns;
        if (this.emptyrow == null) {
            try {
                emptyrow = DataSetGenerator.generateEmptyRow(this.columns);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // The template is cloned so that filling in the new row's list leaves the cached defaults
        // unchanged.
        row.datarow = (ArrayList) (emptyrow.clone());
        return row;
    }

    /**
     * 添加一个新的行记录
     * 
     * @param row
     */
    public void addRow(DataRow row) {
        // Each check runs before datas.add, so a row that fails either one leaves the table
        // unchanged.
        if (row.datarow.size() != this.columnCount()) {
            throw new RuntimeException("新增行的列和数据表不一致");
        }
        if (datas == null) {
            datas = new ArrayList();
        }
        // hskeys is assumed non-null here, since primaryKey creates a map whenever it sets keys.
        // The stored index is datas.size() before the add, which is the position the row is about
        // to take.
        if (keys != null && keys.length > 0) {
            String key = "";
            for (int j = 0; j < keys.length; j++)
                key += row.datarow.get(keys[j]).toString();
            if (hskeys.containsKey(key))
                throw new RuntimeException("主关键字不唯一");
            hskeys.put(key, new Integer(datas.size()));
        }
        datas.add(row.datarow);
    }

    public ColumnAttributes newColumn(String name, int type, Object defaultvalue) {
        return super.newColumn(name, type, defaultvalue);
    }

    /**
     * 增加一个新的字段
     */
    public void addColumn(ColumnAttributes column) {
        // Existing rows receive a fresh value from DataSetGenerator.generateColumnValue, one call
        // per row, while the template receives the column's default value.
        super.addColumn(column);
        if (this.emptyrow == null)
            emptyrow = new ArrayList();
        emptyrow.add(column.getDefaultValue());
        if (rowCount() > 0) {
            // 已经有数据
            for (int i = 0; i < datas.size(); i++) {
                try {
                    Object newvalue = DataSetGenerator.generateColumnValue(column);
                    ((ArrayList) datas.get(i)).add(newvalue);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

        }
    }

    // 删除某个字段
    protected void deleteColumn(String name) {
        int index = this.getColumnsIndex(name);
        // The name is resolved to a position first; all cleanup happens in deleteColumn(int).
        deleteColumn(index);
    }

    public void deleteColumn(int index) {
        // Cells are removed from the template and from every row before the column definition
        // itself, so all three stay the same width.
        if (!this.testArray(columns, index)) {
            throw new RuntimeException("索引越界");
        }
        if (emptyrow != null) {
            emptyrow.remove(index);
        }
        if (rowCount() > 0) {
            for (int i = 0; i < datas.size(); i++) {
                ((ArrayList) datas.get(i)).remove(index);
            }
        }
        super.deleteColumn(index);
        // Key indices above the removed column shift down by one; keys {0,3} become {0,2} after
        // deleting column 2.
        if (keys != null) {
            for (int j = 0; j < keys.length; j++)
                if (keys[j] > index)
                    keys[j]--;
        }

    }

    /**
     * 获取指定位置的行
     * @param index
     * @return
     */
    public DataRow getRows(int index) {
        // The returned DataRow shares the stored list, so changing its values changes the table.
        if (!this.testArray(datas, index)) {
            throw new RuntimeException("索引越界");
        }
        DataRow row = new DataRow();
        row.columns = columns;
        row.datarow = (ArrayList) datas.get(index);
        return row;
    }

    /**
     * 获取数据表的所有行
     * @return
     */
    public DataRow[] getAllRows() {
        // Returns null only if no row was ever added; after all rows are deleted, datas is an
        // empty list and an empty array is returned.
        if (this.datas == null) {
            return null;
        }
        int rowCounter = datas.size();
        DataRow[] rows = new DataRow[rowCounter];
        for (int i = 0; i < rowCounter; i++) {
            rows[i] = new DataRow();
            rows[i].columns = columns;
            rows[i].datarow = (ArrayList) datas.get(i);
        }
        return rows;
    }

    /**
     * 设置指定的列为主键
     * @param list 如果为空，则设置没有主键
     */
    public void primaryKey(String[] list) {
        // custome tells a duplicate key apart from any other failure while rebuilding the map.
        // Either way both keys and hskeys are reset to null, leaving the table without a key. A
        // null or empty list clears the key deliberately.
        boolean custome = false;
        if (list == null || list.length == 0) {
            hskeys = null;
            keys = null;
        } else {
            keys = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                keys[i] = this.getColumnsIndex(list[i]);
            }
            // With no rows yet there is nothing to index, so an empty map is enough for later
            // addRow calls.
            if (this.datas == null) {
                hskeys = new Hashtable();
                return;
            } else {
                try {
                    hskeys = new Hashtable();
                    int rowCounter = datas.size();
                    for (int i = 0; i < rowCounter; i++) {
                        String key = "";
                        for (int j = 0; j < keys.length; j++)
                            key += ((ArrayList) datas.get(i)).get(keys[j]).toString();
                        if (hskeys.containsKey(key)) {
                            custome = true;
                            throw new Exception("主关键字不唯一");
                        }
                        hskeys.put(key, new Integer(i));
                    }
                } catch (Exception e) {
                    hskeys = null;
                    keys = null;
                    if (custome) {
                        throw new RuntimeException(e.getMessage());
                    } else {
                        throw new RuntimeException("设置关键字失败");
                    }
                }
            }
        }
    }

    /**
     * 通过主关键字获取数据
     * @param values
     * @return
     */
    public DataRow findRows(String[] values) {
        // Values are concatenated in keys order, the same way stored keys were built from cell
        // toString results, so callers must pass them in that order. Returns null when no row
        // matches.
        if (keys == null) {
            throw new RuntimeException("没有定义主键，不能查找");
        }
        if (keys.length != values.length) {
            throw new RuntimeException("主键查找的键值大小不一致");
        }
        String findkey = "";
        for (int i = 0; i < values.length; i++) {
            findkey += values[i];
        }
        Integer findedindex = (Integer) hskeys.get(findkey);
        if (findedindex == null) {
            return null;
        }
        DataRow row = new DataRow();
        row.columns = columns;
        row.datarow = (ArrayList) datas.get(findedindex.intValue());
        return row;

    }

    public DataRow findRows(String[] pkeys, String[] values) {
        if (keys == null) {
            throw new RuntimeException("没有定义主键，不能查找");
        }
        if (pkeys.length != values.length) {
            throw new RuntimeException("主键查找的键值大小不一致");
        }
        int[] keyindexs = new int[pkeys.length];
        for (int i = 0; i < pkeys.length; i++) {
            keyindexs[i] = this.getColumnsIndex(pkeys[i]);
        }
        String[] findvalues = new String[values.length];
        // Reorders the caller's values into keys order: with keys {2,0} and pkeys naming columns
        // {0,2}, values {"x","y"} become {"y","x"}. Every key column must appear in pkeys, or
        // index stays -1 and values[-1] throws.
        for (int i = 0; i < keys.length; i++) {
            int index = -1;
            for (int j = 0; j < keyindexs.length; j++) {
                if (keyindexs[j] == keys[i]) {
                    index = j;
                    break;
                }
            }
            findvalues[i] = values[index];
        }
        return findRows(findvalues);
    }

    /**
     * 获取主关键字的字段列表
     * @return
     */
    public ColumnAttributes[] getKeyColumns() {
        // Returns null rather than an empty array when no primary key is set.
        if (keys == null || keys.length == 0) {
            return null;
        }
        ColumnAttributes[] keycolumns = new ColumnAttributes[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keycolumns[i] = this.getColumns(keys[i]);
        }
        return keycolumns;
    }

    private String replaceFieldID(String filter, ArrayList row) {
        if (columnCount() == 0) {
            return filter;
        }

        for (int i = 0; i < columns.size(); i++) {

        }
        return filter;
    }

    /**
     * 从数据表中获取数据行
     * @param filter
     * @param order
     * @return
     */
    public DataRow[] select(String filter, String order) {
        // Returns null, not an empty array, when the table has no rows. Conditions are split only
        // on " AND " or " and " with surrounding spaces; a blank filter selects every row.
        if (datas == null || datas.size() == 0) {
            return null;
        }
        int rowCounter = datas.size();
        String[] filters = filter.split(" AND | and ");
        ArrayList result = new ArrayList();
        DataRow[] rows;
        if (filter.trim().equals("")) {
            rows = this.getAllRows();
        } else {
            for (int i = 0; i < rowCounter; i++) {
                boolean finded = true;
                for (int j = 0; j < filters.length; j++) {
                    String[] keyvalue = new String[2];

                    // Two-character operators are tested before "=" because each of them contains
                    // "="; for "qty>=5" the operator is found at index 3 and the parts are "qty"
                    // and "5". A condition with none of these operators throws.
                    int operIndex = -1;
                    int operLen = 0;
                    if (filters[j].indexOf("!=") > -1) {
                        operIndex = filters[j].indexOf("!=");
                        operLen = 2;
                    } else if (filters[j].indexOf(">=") > -1) {
                        operIndex = filters[j].indexOf(">=");
                        operLen = 2;
                    } else if (filters[j].indexOf("<=") > -1) {
                        operIndex = filters[j].indexOf("<=");
                        operLen = 2;
                    } else if (filters[j].indexOf("=") > -1) {
                        operIndex = filters[j].indexOf("=");
                        operLen = 1;
                    } else {
                        throw new RuntimeException("DataTable中的select方法传入的查询条件出现无法识别的符号！");
                    }
                    // A condition must have a column name before its operator.
                    if (operIndex > 0) {
                        keyvalue[0] = filters[j].substring(0, operIndex);
                        keyvalue[1] = filters[j].substring(operIndex + operLen);
                    }
                    keyvalue[0] = keyvalue[0].trim();
                    // All single quotes are stripped from the value, so "name='Bob'" compares
                    // against Bob.
                    keyvalue[1] = keyvalue[1].trim().replaceAll("'", "");

                    int index = this.getColumnsIndex(keyvalue[0]);
                    Object fvalue = ((ArrayList) datas.get(i)).get(index);
                    if (fvalue == null) // 空值只匹配 "=@null@"
                    {
                        // continue accepts this condition and moves to the next one; a null cell
                        // under any other condition excludes the row.
                        if (filters[j].indexOf("!=") == -1 && filters[j].indexOf(">=") == -1 && filters[j].indexOf("<=") == -1 && filters[j].indexOf("=") > -1 && keyvalue[1].equals("@null@")) {
                            continue;
                        }
                        finded = false;
                        break;
                    }

                    // "!=" and "=" compare the cell's text exactly; ">=" and "<=" go through
                    // compareFilterValue. The first failing condition ends the check, so the
                    // conditions are ANDed.
                    if (filters[j].indexOf("!=") > -1) {
                        if (fvalue.toString().equals(keyvalue[1])) {
                            finded = false;
                            break;
                        }
                    } else if (filters[j].indexOf(">=") > -1) {
                        if (compareFilterValue(index, fvalue, keyvalue[1]) < 0) {
                            finded = false;
                            break;
                        }
                    } else if (filters[j].indexOf("<=") > -1) {
                        if (compareFilterValue(index, fvalue, keyvalue[1]) > 0) {
                            finded = false;
                            break;
                        }
                    } else if (filters[j].indexOf("=") > -1) {
                        if (fvalue.toString().compareTo(keyvalue[1]) != 0) {
                            finded = false;
                            break;
                        }
                    }
                }
                if (finded == true) {
                    DataRow dr = new DataRow();
                    dr.columns = columns;
                    dr.datarow = (ArrayList) datas.get(i);
                    result.add(dr);
                }
            }
            rows = new DataRow[result.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = (DataRow) result.get(i);
            }
        }
        // Ordering is applied to the full set as well as to the filtered set.
        return sortDataRows(rows, order);
    }

    private int compareFilterValue(int index, Object fvalue, String value) {
        // INTEGER and FLOAT columns compare as doubles, and Double.parseDouble throws on
        // non-numeric filter text. Every other type compares text lexicographically, where "10"
        // sorts before "9".
        int type = this.getColumns(index).getType();
        if (type == DataTypes.INTEGER || type == DataTypes.FLOAT) {
            // 数字型
            return Double.compare(DataColumn.doubleValue(fvalue), Double.parseDouble(value));
        }
        // 字符型
        return fvalue.toString().compareTo(value);
    }

    /**
     * Returns true when mindr must move after dr. Sort columns are compared in order and the first
     * unequal one decides; ascending 7 against 3 gives result 1 and a swap. Rows equal on every
     * column return false, so bubble sort keeps their order.
     */
    private final boolean needChangeRowValue(DataRow mindr, DataRow dr, int[] orderIndexs, OrderInfo[] orderinfo) {
        int size = orderIndexs.length;
        int result;
        for (int i = 0; i < size; i++) {
            try {
                int type = mindr.getColumns(orderIndexs[i]).getType();
                if (type == DataTypes.INTEGER || type == DataTypes.FLOAT) {
                    // 数字型
                    result = mindr.getFloat(orderIndexs[i]) > dr.getFloat(orderIndexs[i]) ? 1 : (mindr.getFloat(orderIndexs[i]) < dr.getFloat(orderIndexs[i]) ? -1 : 0);
                } else {
                    // 字符型
                    result = mindr.getString(orderIndexs[i]).compareTo(dr.getString(orderIndexs[i]));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (orderinfo[i].isASC && result > 0) {
                return true;
            } else if (orderinfo[i].isASC && result < 0) {
                return false;
            } else if (!orderinfo[i].isASC && result < 0) {
                return true;
            } else if (!orderinfo[i].isASC && result > 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies only the column names, types and defaults; no rows, primary key or table name. An
     * exception is printed, and a table holding only the columns added so far is returned.
     */
    public DataTable Clone() {
        DataTable dt = new DataTable();
        try {
            for (int i = 0; i < columnCount(); i++) {
                dt.addColumn(dt.newColumn(this.getColumns(i).getName(), this.getColumns(i).getType(), this.getColumns(i).getDefaultValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dt;

    }

    /**
     * One term of an order clause; a term with no direction stays ascending.
     */
    class OrderInfo {
        public String name = "";

        public boolean isASC = true;
    }

    private final DataRow[] sortDataRows(DataRow[] rows, String order) {
        // An empty order returns the same array unsorted.
        if (order.equals("")) {
            return rows;
        }
        // 获取orders

        String[] orders = order.split(",");
        // "price desc, name" yields price descending, then name ascending; any word after the
        // space other than "desc", in any case, leaves the term ascending.
        int size = orders.length;
        OrderInfo[] orderinfo = new OrderInfo[size];
        for (int i = 0; i < size; i++) {
            orders[i] = orders[i].trim();
            int index = orders[i].indexOf(" ");
            orderinfo[i] = new OrderInfo();
            if (index == -1) {
                orderinfo[i].name = orders[i];
            } else {
                orderinfo[i].name = orders[i].substring(0, index);
                if (orders[i].substring(index + 1, orders[i].length()).trim().toLowerCase().equals("desc"))
                    orderinfo[i].isASC = false;
            }
        }
        int[] orderindexs = new int[size];
        try {
            for (int i = 0; i < size; i++) {
                orderindexs[i] = this.getColumnsIndex(orderinfo[i].name);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 冒泡排序
        int rowSize = rows.length;
        DataRow dr;
        // Bubble sort in place on the passed array. Each pass moves the last row in sort order to
        // the end of the unsorted part, and only strict inequalities swap.
        for (int i = 0; i < rowSize; i++) {
            for (int j = 0; j < rowSize - 1 - i; j++) {
                if (needChangeRowValue(rows[j], rows[j + 1], orderindexs, orderinfo)) {
                    dr = rows[j];
                    rows[j] = rows[j + 1];
                    rows[j + 1] = dr;
                }
            }
        }
        return rows;
    }

    /**
     * One line per row, each cell written as name=value followed by two spaces.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        DataRow dr;
        for (int i = 0; i < rowCount(); i++) {
            dr = this.getRows(i);
            for (int j = 0; j < dr.columnCount(); j++) {
                sb.append(dr.getColumns(j).getName() + "=" + dr.getString(j) + "  ");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

}
