/*
 * Holds one major-rate result: a unit, a trade code and a map of rate data keyed by string, with
 * plain getters and setters.
 */
package com.gardevik.etender.evaluation.major_rate.dto;

import java.util.Map;

public class MajorRate {


    private String unit;


    private TradeCodeDto tradeCode;


    /**
     * The setter stores the given map itself and the getter returns that same map.
     */
    private Map<String, String> rateData;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public TradeCodeDto getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(TradeCodeDto tradeCode) {
        this.tradeCode = tradeCode;
    }

    public Map<String, String> getRateData() {
        return rateData;
    }

    public void setRateData(Map<String, String> rateData) {
        this.rateData = rateData;
    }
}
