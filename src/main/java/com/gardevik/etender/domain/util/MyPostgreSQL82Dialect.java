/*
 * Extends Hibernate's PostgreSQL 8.2 dialect so BLOB and CLOB columns are created as bytea and
 * text. It also remaps BLOB and CLOB descriptors to the long-binary and long-character
 * descriptors, so values of those types are bound through those descriptors instead of the
 * parent's large-object handling.
 */
package com.gardevik.etender.domain.util;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.type.descriptor.sql.LongVarbinaryTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * 可扩展的PostgreSQL方言类。<br/>
 *
 */
public class MyPostgreSQL82Dialect extends PostgreSQL82Dialect {

	/**
	 * 默认构造器。<br/>
	 */
	public MyPostgreSQL82Dialect() {
		super();
		
		// Each DDL mapping here lines up with a descriptor picked in remapSqlTypeDescriptor: BLOB
		// goes to bytea, CLOB to text.
		registerColumnType(Types.BLOB, "bytea");
		
		registerColumnType(Types.CLOB, "text");
		
		registerColumnType(Types.LONGVARCHAR, "text");
	}
	
	/**
	 * BLOB和CLOB映射为长类型，其余使用原SqlTypeDescriptor。<br/>
	 * 
	 * @param sqlTypeDescriptor 
	 * @return SqlTypeDescriptor
	 */
	@Override
	public SqlTypeDescriptor remapSqlTypeDescriptor(
			SqlTypeDescriptor sqlTypeDescriptor) {
		switch (sqlTypeDescriptor.getSqlType()) {
		case Types.BLOB:
			return LongVarbinaryTypeDescriptor.INSTANCE;
		case Types.CLOB:
			return LongVarcharTypeDescriptor.INSTANCE;
		default:
			break;
		}
		// Every SQL type other than BLOB and CLOB keeps the parent dialect's mapping.
		return super.remapSqlTypeDescriptor(sqlTypeDescriptor);
	}
	
}
