/*
 * Plain data holder with public fields keyed by id and billid, plus a used flag.
 */
package com.gardevik.etender.dto;

public class BillAmountUnits {

	public int id;
	public int billid;
	public int beexpandcolumnid;
	public String unitsexpr;
	public String units;
	public boolean used;

}
