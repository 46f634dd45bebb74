/*
 * Loads a project's EvaluationAccuracy_v3 and wraps it in AccuracyTool, which rounds and formats
 * numbers by a named key. findOne selects the project database before reading. When no record
 * exists it returns an empty tool that has only a PERCENT scale. The tool's methods look up scale
 * and rounding mode per key on the wrapped accuracy, so their results depend on the scales the
 * constructor sets.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.EvaluationAccuracy_v3;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 升级 003 用的精度服务 (版本 3 的 EvaluationAccuracy)
 */
@Service
public class EvaluationAccuracyServiceV3 {
    private final Upgrade_V3Dao.EvaluationAccuracy_v3Dao evaluationAccuracyDaoV3;

    public EvaluationAccuracyServiceV3(Upgrade_V3Dao.EvaluationAccuracy_v3Dao evaluationAccuracyDaoV3) {
        this.evaluationAccuracyDaoV3 = evaluationAccuracyDaoV3;
    }

    public AccuracyTool findOne(int projectId) {
        // The database is chosen by project id before the DAO read. Nothing here switches it back,
        // so it stays selected after this method returns.
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        EvaluationAccuracy_v3 accuracy = evaluationAccuracyDaoV3.findOne();
        if (accuracy != null) {
            return new AccuracyTool(accuracy);
        }
        return new AccuracyTool();
    }

    public static class AccuracyTool {
        public EvaluationAccuracy_v3 accuracy;
        public static final String MARKUPRATE = "MARKUPRATE";// 综合单价
        public static final String PERCENT = "PERCENT";
        public static final String PRIMEAMOUNT = "PRIMEAMOUNT";
        public static final String PRIMERATE = "PRIMERATE";
        private static final DecimalFormat defaultFormat = new DecimalFormat(
                "###########################.##############");
        private static final DecimalFormat defaultPercentFormat = new DecimalFormat("0.00");

        /**
         * Changes the given object in place. PERCENT is set to 2 and PRIMEAMOUNT to 4 over any
         * stored values, and PRIMERATE becomes MARKUPRATE + 2 when MARKUPRATE is set (for example,
         * 2 gives 4). initFormater is called only after the scale map is final.
         */
        public AccuracyTool(EvaluationAccuracy_v3 tenderAccuracy) {
            accuracy = tenderAccuracy;
            if (accuracy.scales == null) {
                accuracy.scales = Maps.newHashMap();
            }
            if (!Objects.isNull(accuracy.scales.get(MARKUPRATE))) {
                accuracy.scales.put(PRIMERATE, (accuracy.scales.get(MARKUPRATE)) + 2);
            }
            accuracy.scales.put(PERCENT, 2);
            accuracy.scales.put(PRIMEAMOUNT, 4);
            accuracy.initFormater();
        }

        /**
         * Used when the project has no accuracy record; only PERCENT gets a scale, and
         * initFormater is not called.
         */
        public AccuracyTool() {
            accuracy = new EvaluationAccuracy_v3();
            accuracy.scales = Maps.newHashMap();
            accuracy.scales.put(PERCENT, 2);
        }

        private BigDecimal round(BigDecimal source, int scale, int roundingMode) {
            // Scales -1 and -99 leave the value unrounded. Any other scale is applied with the
            // given rounding mode, for example 1.005 at scale 2 with ROUND_HALF_UP gives 1.01.
            return scale == -1 || scale == -99 ? source : source.setScale(scale, roundingMode);
        }

        public String formatNumber(Object value, String key) {
            if (value != null) {
                String valueStr = String.valueOf(value);
                // Values that are empty or fail DataUtil.isNumeric come back as their
                // String.valueOf text; null comes back as null.
                if (!StringUtils.isEmpty(valueStr) && DataUtil.isNumeric(valueStr)) {
                    DecimalFormat df = accuracy.getFormater(key);
                    BigDecimal obj = new BigDecimal(valueStr);
                    // When the key has no formatter, the number is printed with defaultFormat
                    // without first being rounded to a scale.
                    if (df != null) {
                        obj = obj.setScale(accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key));
                        return df.format(obj);
                    } else {
                        return defaultFormat.format(obj);
                    }
                } else {
                    return valueStr;
                }
            } else {
                return null;
            }
        }

        public static String formatNumber(Object value, int scales) {
            if (value != null) {
                String valueStr = String.valueOf(value);
                if (!StringUtils.isEmpty(valueStr) && DataUtil.isNumeric(valueStr)) {
                    BigDecimal obj = new BigDecimal(valueStr);
                    // The value is rounded to scales and then printed with "0.00", which always
                    // shows two decimals: 12.5 with scales 0 becomes 13, printed as 13.00.
                    obj = obj.setScale(scales, BigDecimal.ROUND_HALF_UP);
                    return defaultPercentFormat.format(obj);
                } else {
                    return valueStr;
                }
            } else {
                return null;
            }
        }

        public double sum(double d1, double d2, String key) {
            // Each double is first printed through defaultFormat and then reparsed. This makes 0.1
            // and 0.2 add as exact decimals to 0.3 instead of 0.30000000000000004, before rounding
            // by key.
            BigDecimal bd1 = new BigDecimal(defaultFormat.format(d1));
            BigDecimal bd2 = new BigDecimal(defaultFormat.format(d2));

            return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
                    .doubleValue();
        }

        public double sum(String d1, String d2, String key) {
            // Double.valueOf throws NumberFormatException for non-numeric text and
            // NullPointerException for null.
            BigDecimal bd1 = new BigDecimal(defaultFormat.format(Double.valueOf(d1)));
            BigDecimal bd2 = new BigDecimal(defaultFormat.format(Double.valueOf(d2)));

            return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
                    .doubleValue();
        }

        public double mul(String d1, String d2, String key) {
            BigDecimal bd1 = new BigDecimal(defaultFormat.format(Double.valueOf(d1)));
            BigDecimal bd2 = new BigDecimal(defaultFormat.format(Double.valueOf(d2)));

            return round(bd1.multiply(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
                    .doubleValue();
        }
    }
}
