/*
 * Marks a Spring component as the upgrade step for a schema version; the upgrade task calls its
 * named method, run by default, which must take one int.
 */
package com.gardevik.etender.evaluation.dbupgrade;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Component
public @interface JsonDbEtl {
	int version();

	String upgradeMethod() default "run";
}
