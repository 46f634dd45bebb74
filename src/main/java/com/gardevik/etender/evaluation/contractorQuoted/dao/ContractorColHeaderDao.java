/*
 * Declares an empty public class with no fields or methods.
 */
package com.gardevik.etender.evaluation.contractorQuoted.dao;

public class ContractorColHeaderDao {
}
