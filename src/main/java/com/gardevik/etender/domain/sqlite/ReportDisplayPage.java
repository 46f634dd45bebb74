/*
 * Declares a public class with no fields or methods of its own.
 */
package com.gardevik.etender.domain.sqlite;

public class ReportDisplayPage {

}
