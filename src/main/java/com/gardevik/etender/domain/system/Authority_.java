/*
 * JPA static metamodel for Authority, giving criteria queries typed access to its single name
 * attribute.
 */
package com.gardevik.etender.domain.system;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Authority.class)
public abstract class Authority_ {

    public static volatile SingularAttribute<Authority, String> name;

}
