/*
 * Runtime-readable type annotation holding an integer code version for an upgrade class; it lacks
 * @Inherited, so subclasses don't receive it.
 */
package com.gardevik.etender.evaluation.upgradedomain;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
/**
 * <p>Description: Version number of an upgrade class's code.</p>
 */
public @interface JsonDbUpgradeVersion {
	int version();
}
