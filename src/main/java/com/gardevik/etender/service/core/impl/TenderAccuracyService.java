/*
 * Stores and applies per-project numeric precision settings for tender figures. The service
 * persists a TenderAccuracy through the mapper and wraps the stored record, or built-in defaults,
 * in an AccuracyTool. The tool's Accuracy holds a scales map, keyed by the category constants,
 * which drives its rounding, formatting and arithmetic helpers. Static helpers format percentages
 * and insert thousand separators, and the two shared DecimalFormat instances are used only under a
 * lock.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.dao.TenderAccuracyMapper;
import com.gardevik.etender.domain.TenderAccuracy;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 招投标     精度
 *
 *
 */
@Service
public class TenderAccuracyService {
    private final TenderAccuracyMapper tenderAccuracyMapper;

    public TenderAccuracyService(TenderAccuracyMapper tenderAccuracyMapper) {
        this.tenderAccuracyMapper = tenderAccuracyMapper;
    }

    @Transactional
    public void save(TenderAccuracy tenderAccuracy) {
        // The record's id is the same key that findOne(projectId) looks up, so a row found here
        // means this call updates it and no row means it inserts one.
        TenderAccuracy oldTenderAccuracy = tenderAccuracyMapper.findOne(tenderAccuracy.id);
        if(oldTenderAccuracy != null)
            tenderAccuracyMapper.update(tenderAccuracy.id, tenderAccuracy.accuracy);
        else {
            tenderAccuracyMapper.save(tenderAccuracy.id, tenderAccuracy.accuracy);
        }
    }

    @Transactional
    public void update(TenderAccuracy tenderAccuracy) {
        tenderAccuracyMapper.update(tenderAccuracy.id, tenderAccuracy.accuracy);
    }

    /**
     * Never returns null: with no stored row the tool has defaults, and its scales map holds only
     * PERCENT at 2.
     */
    public AccuracyTool findOne(int projectId) {
        TenderAccuracy tenderAccuracy = tenderAccuracyMapper.findOne(projectId);
        AccuracyTool accuracyTool = null;
        if(tenderAccuracy!=null){
             accuracyTool = new AccuracyTool(tenderAccuracy);

        }else{
             accuracyTool = new AccuracyTool();
        }


        return accuracyTool;
    }

    /**
     * Checks only that a row exists for the project; its contents are not parsed.
     */
    public boolean isHaveAccuracy(int projectId) {
        return tenderAccuracyMapper.findOne(projectId) != null;
    }


    /**
     * Rounds and formats numbers by category key, such as AMOUNT or QTY, using the scale, rounding
     * mode and formatter that the Accuracy object keeps for that key.
     */
    public static class AccuracyTool {
        public TenderAccuracy.Accuracy accuracy;

        public static final String AMOUNT = "AMOUNT";  //表示金额   AdjustTotalTendersum
        public static final String MARKUPRATE = "MARKUPRATE";  //表示含费单价和综合单价    adjustnetrate
        public static final String QTY = "QTY";  //表示工料机表和项目特征表中的工程量  cal_qty
        public static final String QTYEXPAND = "QTYEXPAND";
        public static final String PERCENT = "PERCENT";  //表百分比 field:ratio
        public static final String PRIMEAMOUNT = "PRIMEAMOUNT"; //表示工料机表和项目特征表中的金额 (单价*含量)
        public static final String PRIMERATE = "PRIMERATE";  //表示工料机表和特征表中的单价  adjustunitprice


        /**
         * Has no grouping and up to 14 fraction digits, with trailing zeros dropped, so 1234.50
         * formats as "1234.5".
         */
        private static final DecimalFormat defaultFormat = new DecimalFormat("###########################.##############");
        /**
         * Always shows exactly two decimals, so 5 formats as "5.00".
         */
        private static final DecimalFormat defaultPercentFormat = new DecimalFormat("0.00");

        /**
         * DecimalFormat is not thread-safe, so the shared static instances are locked while they
         * format.
         */
        private static String format(DecimalFormat df, Object value) {
            synchronized (df) {
                return df.format(value);
            }
        }

        /**
         * PRIMERATE is derived as MARKUPRATE plus two, so a stored MARKUPRATE of 2 gives 4.
         * PERCENT is set to 2 and PRIMEAMOUNT to 4 whatever was stored. initFormater runs only
         * after the scales map is final.
         */
        public AccuracyTool(TenderAccuracy tenderAccuracy) {
            accuracy = tenderAccuracy.accuracyStrToObject();
            if (accuracy.scales==null){
                accuracy.scales= Maps.newHashMap();
            }
            if(!Objects.isNull( accuracy.scales.get(MARKUPRATE)) ) {
                accuracy.scales.put(PRIMERATE, accuracy.scales.get(MARKUPRATE) + 2);
            }
            accuracy.scales.put(PERCENT, 2);
            accuracy.scales.put(PRIMEAMOUNT, 4);
            accuracy.initFormater();
        }
        /**
         * Unlike the record-based constructor, this one does not call initFormater.
         */
        public AccuracyTool() {
            accuracy = new TenderAccuracy.Accuracy();
            if (accuracy.scales==null){
                accuracy.scales= Maps.newHashMap();
            }
            accuracy.scales.put(PERCENT, 2);
        }

        /**
         * A null value returns null, and an empty or non-numeric string is returned unchanged. For
         * example, "abc" comes back as "abc", while 3.10 under a key with no formatter comes back
         * as "3.1".
         */
        public String round(Object value, String key) {
            if (value != null) {
                String valueStr = String.valueOf(value);
                if (StringUtils.isEmpty(valueStr) || !DataUtil.isNumeric(valueStr))
                    return valueStr;
                BigDecimal obj = new BigDecimal(valueStr);
                DecimalFormat df = accuracy.getFormater(key);
                if (df != null) {
                    // The value is rounded with the key's own scale and rounding mode before the
                    // formatter sees it, so the formatter has nothing further to round.
                    obj = obj.setScale(accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key));
                    return df.format(obj);
                }
                else return format(defaultFormat, obj);
            }

            return null;
        }

        /**
         * Rounds half-up to the given scale. A scale of -1 or -99 returns the source untouched.
         */
        public BigDecimal round(BigDecimal source, int scale, int roundingMode) {
            roundingMode = BigDecimal.ROUND_HALF_UP;
            if (scale != -1 && scale != -99) return source.setScale(scale, roundingMode);
            else return source;
        }

        /**
         * Follows the same path as round(Object, String): null, empty and non-numeric values are
         * handled first, then the key's formatter or the default one is used.
         */
        public String formatNumber(Object value, String key) {
            if (value != null) {
                String valueStr = String.valueOf(value);
                if (StringUtils.isEmpty(valueStr) || !DataUtil.isNumeric(valueStr))
                    return valueStr;
                DecimalFormat df = accuracy.getFormater(key);
                BigDecimal obj = new BigDecimal(valueStr);
                if (df != null) {
                    obj = obj.setScale(accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key));
                    return df.format(obj);
                }
                else return format(defaultFormat, obj);
            }

            return null;
        }

        /**
         * 通用格式化百分数
         * @param value
         * @param scales  小数位
         * @return
         */
        public static String formatNumber(Object value, int scales) {
            // Rounds half-up to scales and then prints with two decimals. For example, 12.346 with
            // scales 2 becomes "12.35", and with any scales the output shows two decimals.
            if (value != null) {
                String valueStr = String.valueOf(value);
                if (StringUtils.isEmpty(valueStr) || !DataUtil.isNumeric(valueStr))
                    return valueStr;
                BigDecimal obj = new BigDecimal(valueStr);
                obj = obj.setScale(scales, BigDecimal.ROUND_HALF_UP);
                return format(defaultPercentFormat, obj);
            }

            return null;
        }
        /**
         * Each double is first printed through defaultFormat so BigDecimal gets the short decimal
         * text rather than the exact binary value. For example, 0.1 plus 0.2 adds as 0.3 before it
         * is rounded by key.
         */
        public double sum(double d1, double d2, String key) {
            BigDecimal bd1 = new BigDecimal(format(defaultFormat, d1));
            BigDecimal bd2 = new BigDecimal(format(defaultFormat, d2));
            return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }

        /**
         * The strings are parsed with Double.valueOf, so non-numeric text throws
         * NumberFormatException and null throws NullPointerException.
         */
        public double sum(String d1, String d2, String key) {
            BigDecimal bd1 = new BigDecimal(format(defaultFormat, Double.valueOf(d1)));
            BigDecimal bd2 = new BigDecimal(format(defaultFormat, Double.valueOf(d2)));
            return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }

        /**
         * Works like sum, but subtracts d2 from d1 before rounding by key.
         */
        public double sub(double d1, double d2, String key) {
            BigDecimal bd1 = new BigDecimal(format(defaultFormat, d1));
            BigDecimal bd2 = new BigDecimal(format(defaultFormat, d2));
            return round(bd1.subtract(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }

        public double sub(String d1, String d2, String key) {
            BigDecimal bd1 = new BigDecimal(format(defaultFormat, Double.valueOf(d1)));
            BigDecimal bd2 = new BigDecimal(format(defaultFormat, Double.valueOf(d2)));
            return round(bd1.subtract(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }
        /**
         * Multiplies after the same string normalisation as sum, then rounds the product by key.
         */
        public double mul(String d1, String d2, String key) {
            BigDecimal bd1 = new BigDecimal(format(defaultFormat, Double.valueOf(d1)));
            BigDecimal bd2 = new BigDecimal(format(defaultFormat, Double.valueOf(d2)));
            return round(bd1.multiply(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }
        /**
         * Divides in double arithmetic before converting to BigDecimal. A zero divisor gives
         * Infinity or NaN, and BigDecimal.valueOf then throws NumberFormatException.
         */
        public double div(String d1, String d2, String key) {
            return round(BigDecimal.valueOf(Double.valueOf(d1) / Double.valueOf(d2)), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }

        public double div(double d1, double d2, String key) {
            return round(BigDecimal.valueOf(Double.valueOf(d1) / Double.valueOf(d2)), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key)).doubleValue();
        }

        /**
         * 给格式化的数字加千分位分隔符
         * @param text
         * @return
         */
        public static String addThousandSeparator(String text){
            // Splits at the first '.' and groups only the integer part, so "1234567.89" becomes
            // "1,234,567.89". A leading '.', as in ".5", leaves index at 0 and the whole text is
            // passed on unchanged.
            if(text == null){
                return null;
            }
            int index = text.indexOf(".");
            if(index > 0){
                String integerPartial = text.substring(0 , index);
                String decimalPartial = text.substring(index);
                return addThousandSeparatorForInteger(integerPartial) + decimalPartial;
            }
            return addThousandSeparatorForInteger(text);
        }
        public static String addThousandSeparatorForInteger(String text){
            // Any text that still contains a '.' is returned as is.
            int index = text.indexOf(".");
            if(index != -1){
                return text;
            }
            int length = text.length();
            List<String> stringContainer = Lists.newArrayList();
            // Collects three-character groups from the right. For "1234567" this gives "567", then
            // "234", then the remainder "1".
            while(length > 3){
                stringContainer.add(text.substring(length-3 , length));
                length -= 3;
            }
            stringContainer.add(text.substring(0 , length));
            StringBuffer buffer = new StringBuffer();
            // Appends the groups in reverse with a comma after each, giving "1,234,567,".
            for(int i = stringContainer.size() - 1 ; i >= 0 ; i--){
                buffer.append(stringContainer.get(i)+",");
            }
            // Removes the trailing comma. For empty text the buffer holds just ",", so the result
            // is "".
            buffer.deleteCharAt(buffer.length()-1);
            return buffer.toString();
        }
    }
}
