/*
 * Bean for one marking rule: a left and a right percentage, each paired with a comparison symbol,
 * plus a range type code and a colour. BillMarkServiceV3 builds the default rule with empty
 * percentages, "<" on both sides, range type 2 and "#f7c4a0".
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto;

public class MarkCondition {
    /**
     * Percentages are kept as strings, and the default rule leaves both of them empty.
     */
    private String leftPercentage;
    private String rightPercentage;
    private String leftSymbol;
    private String rightSymbol;
    /**
     * A plain int code; BillMarkServiceV3's default rule sets it to 2.
     */
    private int rangeType;
    private String color;

    public String getLeftPercentage() {
        return leftPercentage;
    }

    public void setLeftPercentage(String leftPercentage) {
        this.leftPercentage = leftPercentage;
    }

    public String getRightPercentage() {
        return rightPercentage;
    }

    public void setRightPercentage(String rightPercentage) {
        this.rightPercentage = rightPercentage;
    }

    public String getLeftSymbol() {
        return leftSymbol;
    }

    public void setLeftSymbol(String leftSymbol) {
        this.leftSymbol = leftSymbol;
    }

    public String getRightSymbol() {
        return rightSymbol;
    }

    public void setRightSymbol(String rightSymbol) {
        this.rightSymbol = rightSymbol;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }
}
