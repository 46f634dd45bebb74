/*
 * JPA static metamodel for SystemUser: the persistence provider fills these static attributes so
 * criteria queries can name user columns through typed constants instead of strings.
 */
package com.gardevik.etender.domain.system;

import java.time.Instant;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SystemUser.class)
public abstract class SystemUser_ extends com.gardevik.etender.domain.system.AbstractAuditingEntity_ {

	public static volatile SingularAttribute<SystemUser, String> lastName;
	public static volatile SingularAttribute<SystemUser, Instant> resetDate;
	public static volatile SingularAttribute<SystemUser, String> login;
	public static volatile SingularAttribute<SystemUser, String> activationKey;
	public static volatile SingularAttribute<SystemUser, String> resetKey;
	/**
	 * authorities is the only collection attribute, typed as a set of Authority entities for joins
	 * in criteria queries.
	 */
	public static volatile SetAttribute<SystemUser, Authority> authorities;
	public static volatile SingularAttribute<SystemUser, String> firstName;
	public static volatile SingularAttribute<SystemUser, String> password;
	public static volatile SingularAttribute<SystemUser, String> langKey;
	public static volatile SingularAttribute<SystemUser, String> imageUrl;
	public static volatile SingularAttribute<SystemUser, Long> id;
	public static volatile SingularAttribute<SystemUser, String> email;
	public static volatile SingularAttribute<SystemUser, Boolean> activated;

}
