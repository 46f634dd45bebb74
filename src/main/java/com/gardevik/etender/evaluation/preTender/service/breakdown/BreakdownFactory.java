/*
 * Maps BILLITEM (1) to BreakdownForBillItem and CHAPTER (2) to BreakdownForChapter, building a new
 * instance on each call and returning null for any other type.
 */
package com.gardevik.etender.evaluation.preTender.service.breakdown;

public class BreakdownFactory {

    public final static int BILLITEM = 1;
    public final static int CHAPTER = 2;

    public static Breakdown getBreakdown(int type) {
        if (BILLITEM == type) {
            return new BreakdownForBillItem();
        }
        if (CHAPTER == type) {

            return new BreakdownForChapter();
        }
        return null;
    }
}
