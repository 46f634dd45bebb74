/*
 * Declares a runtime-readable type annotation that gives a class its jsondb collection, table
 * types and id scheme; subclasses inherit it through @Inherited.
 */
package com.gardevik.etender.evaluation.upgradedomain;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
/**
 * <p>Description: Describes a jsondb collection class for the upgrade.</p>
 */
public @interface JsonDbUpgradeClass {
	enum TableType
	{
		MAIN,
		PROJECT,
		MUTIROUND
	}
	enum IdType
	{
		NONE,
		INC,
		DEFAULT
	}
	// An array, so one class may belong to several table types.
	TableType[]  tableType();
	String collection();
	IdType idType() default  IdType.NONE;
	String defaultId() default "";
}
