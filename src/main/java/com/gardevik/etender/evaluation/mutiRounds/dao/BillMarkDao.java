/*
 * Declares an empty class in this package with no fields or methods.
 */
package com.gardevik.etender.evaluation.mutiRounds.dao;

public class BillMarkDao {
}
