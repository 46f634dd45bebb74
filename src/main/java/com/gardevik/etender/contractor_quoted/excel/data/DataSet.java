/*
 * Holds an ordered list of tables and a map from each table name to its list position, so a table
 * can be fetched by position or by its exact, case-sensitive name. addTable rejects a name that is
 * already present. Each removal rebuilds the map, because every later table shifts down one
 * position.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

public class DataSet {

	java.util.ArrayList tables = new java.util.ArrayList();

	/**
	 * Maps each table name to its Integer position in tables. Hashtable rejects null keys, so
	 * every table needs a non-null name.
	 */
	java.util.Hashtable hstables = new java.util.Hashtable();

	protected boolean testArray(java.util.ArrayList list, int index) {
		if (list == null)
			return false;
		if ((index < 0) || (index >= list.size()))
			return false;
		return true;
	}

	public int tableCount() {

		if (this.tables == null)
			return 0;
		return this.tables.size();
	}

	public void addTable(DataTable dt) {
		if (this.hstables.containsKey(dt.tablename))
			throw new RuntimeException("指定的表名称已经存在");
		// The size before the add is the position the new table will take.
		int i = this.tables.size();
		this.hstables.put(dt.tablename, new Integer(i));
		this.tables.add(dt);
	}

	public void removeTable(int index) {
		String tablename = this.getTables(index).TableName();
		this.hstables.remove(tablename);
		this.tables.remove(index);
		// After removing index 0 from [A,B,C], B moves to 0 and C to 1, and refreshIndex rewrites
		// their map entries. The removed name was already taken out of the map.
		this.refreshIndex();
	}

	public void removeTable(String name) {

		Integer findedindex = (Integer) this.hstables.get(name);
		if (findedindex == null)
			throw new RuntimeException("没有匹配的表名称:" + name + ".");
		this.hstables.remove(name);
		this.tables.remove(findedindex.intValue());
		this.refreshIndex();
	}

	private void refreshIndex() {
		if ((this.tables == null) || (this.tables.size() == 0)) {
			return;
		}

		for (int i = 0; i < this.tables.size(); i++) {
			DataTable dt = (DataTable) this.tables.get(i);
			this.hstables.put(dt.tablename, new Integer(i));
		}
	}

	public DataTable getTables(int index) {
		if (!this.testArray(this.tables, index))
			throw new RuntimeException("索引越界");
		return (DataTable) this.tables.get(index);
	}

	public DataTable getTables(String name) {

		Integer findedindex = (Integer) this.hstables.get(name);
		if (findedindex == null)
			throw new RuntimeException("没有匹配的表名称:" + name + ".");
		return (DataTable) this.tables.get(findedindex.intValue());
	}

	public boolean isExistedTable(String name) {
		if ((this.hstables == null) && (this.hstables.get(name) == null)) {
			return false;
		}

		Integer findedindex = (Integer) this.hstables.get(name);
		if (findedindex == null || (this.tables.get(findedindex.intValue()) == null)) {
			return false;
		}

		return true;
	}
}
