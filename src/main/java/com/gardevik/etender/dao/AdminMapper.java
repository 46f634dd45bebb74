/*
 * Declares one query, selecctbyjoin, which returns a list of Admin records.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Admin;

import java.util.List;

public interface AdminMapper {
    List<Admin> selecctbyjoin();

}
