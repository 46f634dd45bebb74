/*
 * Loads and saves a project's numeric precision settings, then applies them to rounding,
 * formatting and arithmetic. Each service method first switches the thread-local JSON store to the
 * project's id and then calls the DAO, so the DAO call is served from that project's store.
 * AccuracyTool wraps the stored settings, or a fresh set when none exist, fills in some fixed
 * scales, and uses the scale and rounding mode looked up by key. Static helpers format with shared
 * patterns and add thousands separators to numeric strings.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.dao.EvaluationAccuracyDao;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class EvaluationAccuracyService {
	private final EvaluationAccuracyDao evaluationAccuracyDao;

	public EvaluationAccuracyService(EvaluationAccuracyDao evaluationAccuracyDao) {
		this.evaluationAccuracyDao = evaluationAccuracyDao;
	}

	public void save(EvaluationAccuracy tenderAccuracy, int projectId) {
		// The switch is thread-local, so it must run on the same thread just before the DAO call.
		JsonDBThreadLocal.switchDb(String.valueOf(projectId));
		evaluationAccuracyDao.save(tenderAccuracy);
	}

	/**
	 * Never returns null: with no stored settings it returns a tool built on a new, empty
	 * EvaluationAccuracy.
	 */
	public AccuracyTool findOne(int projectId) {
		JsonDBThreadLocal.switchDb(String.valueOf(projectId));
		EvaluationAccuracy tenderAccuracy = evaluationAccuracyDao.findOne();
		AccuracyTool accuracyTool = null;
		if (tenderAccuracy != null) {
			accuracyTool = new AccuracyTool(tenderAccuracy);
		} else {
			accuracyTool = new AccuracyTool();
		}
		return accuracyTool;
	}

	public boolean isHaveAccuracy(int projectId) {
		JsonDBThreadLocal.switchDb(String.valueOf(projectId));
		return evaluationAccuracyDao.findOne() != null;
	}

	/**
	 * The accuracy field is public and changed in place by the constructors, so scale edits made
	 * here reach the caller's object.
	 */
	public static class AccuracyTool {
		public EvaluationAccuracy accuracy;
		public static final String AMOUNT = "AMOUNT";
		public static final String MARKUPRATE = "MARKUPRATE";// 综合单价
		public static final String QTY = "QTY";
		public static final String QTYEXPAND = "QTYEXPAND";
		public static final String PERCENT = "PERCENT";
		public static final String PRIMEAMOUNT = "PRIMEAMOUNT";
		public static final String PRIMERATE = "PRIMERATE";
		/**
		 * This has no grouping and up to 14 fraction digits without trailing zeros, so 1.50 prints
		 * as 1.5. Both formats are static and shared across threads.
		 */
		private static final DecimalFormat defaultFormat = new DecimalFormat(
				"###########################.##############");
		private static final DecimalFormat defaultPercentFormat = new DecimalFormat("0.00");

		private static String formatWith(DecimalFormat format, Object value) {
			// DecimalFormat is not thread-safe, so each shared instance is locked while it
			// formats.
			synchronized (format) {
				return format.format(value);
			}
		}

		public AccuracyTool(EvaluationAccuracy tenderAccuracy) {
			accuracy = tenderAccuracy;
			if (accuracy.scales == null) {
				accuracy.scales = Maps.newHashMap();
			}
			// PRIMERATE is derived from MARKUPRATE plus two, for example a stored MARKUPRATE of 3
			// gives 5. It is left unset when MARKUPRATE is absent.
			if (!Objects.isNull(accuracy.scales.get(MARKUPRATE))) {
				accuracy.scales.put(PRIMERATE, (accuracy.scales.get(MARKUPRATE)) + 2);
			}
			// These overwrite any stored PERCENT and PRIMEAMOUNT, so those two scales are always 2
			// and 4 after construction.
			accuracy.scales.put(PERCENT, 2);
			accuracy.scales.put(PRIMEAMOUNT, 4);
			accuracy.initFormater();
		}

		/**
		 * Unlike the other constructor, this one does not call initFormater and sets only PERCENT.
		 */
		public AccuracyTool() {
			accuracy = new EvaluationAccuracy();
			if (accuracy.scales == null) {
				accuracy.scales = Maps.newHashMap();
			}
			accuracy.scales.put("PERCENT", 2);
		}

		public int getAccuracy(String key) {
			// Quantity keys always return -99, whatever is stored. For other keys, a missing key
			// gives 2, and a stored -99 is reported as 4.
			if (key.equals(QTY) || key.equals(QTYEXPAND)) {
				return -99;
			} else {
				Integer value = accuracy.scales.get(key);
				if (value == null) {
					return 2;
				}
				if (value == -99) {
					return 4;
				}
				return value;
			}
		}

		public String round(Object value, String key) {
			if (value != null) {
				String valueStr = String.valueOf(value);
				// Blank or non-numeric text is returned as it is. Null input returns null.
				if (!StringUtils.isEmpty(valueStr) && DataUtil.isNumeric(valueStr)) {
					BigDecimal obj = new BigDecimal(valueStr);
					DecimalFormat df = accuracy.getFormater(key);
					if (df != null) {
						// A key with a formatter is rounded to its own scale and mode first.
						// Otherwise the default format decides the output.
						obj = obj.setScale(accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key));
						return df.format(obj);
					} else {
						return formatWith(defaultFormat, obj);
					}
				} else {
					return valueStr;
				}
			} else {
				return null;
			}
		}

		public BigDecimal round(BigDecimal source, int scale, int roundingMode) {
			// The rounding mode argument is replaced here, so every result rounds half-up. Scales
			// of -1 and -99 skip rounding and return the source unchanged.
			roundingMode = BigDecimal.ROUND_HALF_UP;
			return scale == -1 || scale == -99 ? source : source.setScale(scale, roundingMode);
		}

		public String formatNumber(Object value, String key) {
			if (value != null) {
				String valueStr = String.valueOf(value);
				if (!StringUtils.isEmpty(valueStr) && DataUtil.isNumeric(valueStr)) {
					DecimalFormat df = accuracy.getFormater(key);
					BigDecimal obj = new BigDecimal(valueStr);
					if (df != null) {
						obj = obj.setScale(accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key));
						return df.format(obj);
					} else {
						return formatWith(defaultFormat, obj);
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
					// The result always has two decimals, whatever the scale. For example, 2.5
					// with scale 0 rounds to 3 and prints as 3.00.
					obj = obj.setScale(scales, BigDecimal.ROUND_HALF_UP);
					return formatWith(defaultPercentFormat, obj);
				} else {
					return valueStr;
				}
			} else {
				return null;
			}
		}

		public double sum(double d1, double d2, String key) {
			// Passing the doubles through the default format first drops binary noise past 14
			// decimals, so 0.1 becomes exactly 0.1 before the BigDecimal add.
			BigDecimal bd1 = new BigDecimal(formatWith(defaultFormat, d1));
			BigDecimal bd2 = new BigDecimal(formatWith(defaultFormat, d2));

			return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
					.doubleValue();
		}

		public double sum(String d1, String d2, String key) {
			// Double.valueOf throws on null or non-numeric text, so callers must pass numbers.
			BigDecimal bd1 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d1)));
			BigDecimal bd2 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d2)));

			return round(bd1.add(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
					.doubleValue();
		}

		public double sub(double d1, double d2, String key) {
			BigDecimal bd1 = new BigDecimal(formatWith(defaultFormat, d1));
			BigDecimal bd2 = new BigDecimal(formatWith(defaultFormat, d2));

			return round(bd1.subtract(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
					.doubleValue();
		}

		public double sub(String d1, String d2, String key) {
			BigDecimal bd1 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d1)));
			BigDecimal bd2 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d2)));

			return round(bd1.subtract(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
					.doubleValue();
		}

		public double mul(String d1, String d2, String key) {
			BigDecimal bd1 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d1)));
			BigDecimal bd2 = new BigDecimal(formatWith(defaultFormat, Double.valueOf(d2)));

			return round(bd1.multiply(bd2), accuracy.getValueOfScales(key), accuracy.getValueOfRoundingModes(key))
					.doubleValue();
		}

		public double div(String d1, String d2, String key) {

			// The division is done in double precision. A zero divisor gives Infinity or NaN, and
			// BigDecimal.valueOf then throws NumberFormatException.
			return round(BigDecimal.valueOf(Double.valueOf(d1) / Double.valueOf(d2)), accuracy.getValueOfScales(key),
					accuracy.getValueOfRoundingModes(key)).doubleValue();
		}

		public double div(double d1, double d2, String key) {

			return round(BigDecimal.valueOf(Double.valueOf(d1) / Double.valueOf(d2)), accuracy.getValueOfScales(key),
					accuracy.getValueOfRoundingModes(key)).doubleValue();
		}

		/**
		 * 添加字符串的千分位标识符
		 * 
		 * @param text
		 *            如 123456789.12345
		 * @return 123,456,789.12345
		 */
		public static String addThousandSeparator(String text) {
			if (text == null) {
				return null;
			}
			int index = text.indexOf(".");
			// A dot at position 0 takes the else branch, where the whole text is returned
			// unchanged because it contains a dot.
			if (index > 0) {
				String integerPartial = text.substring(0, index);
				String decimalPartial = text.substring(index);
				return addThousandSeparatorForInteger(integerPartial) + decimalPartial;
			} else {
				return addThousandSeparatorForInteger(text);
			}
		}

		/**
		 * 每隔三个数字，添加”,“符号
		 */
		public static String addThousandSeparatorForInteger(String text) {
			// Text that still contains a dot is returned without separators.
			int index = text.indexOf(".");
			if (index != -1) {
				return text;
			}

			boolean isNegative = false;
			if (text.indexOf("-") == 0) {
				isNegative = true;
				text = text.substring(1);
			}

			int length = text.length();
			List<String> stringContainer = Lists.newArrayList();
			// Groups of three are cut from the right, so 1234567 gives 567, 234 and then 1, and
			// they are joined in reverse as 1,234,567.
			while (length > 3) {
				stringContainer.add(text.substring(length - 3, length));
				length = length - 3;
			}
			stringContainer.add(text.substring(0, length));
			StringBuffer buffer = new StringBuffer();
			for (int i = stringContainer.size() - 1; i >= 0; i--) {
				buffer.append(stringContainer.get(i) + ",");
			}
			// Removes the trailing comma left by the loop. A lone "-" leaves an empty string here,
			// so the result is "-".
			buffer.deleteCharAt(buffer.length() - 1);
			return isNegative ? "-" + buffer.toString() : buffer.toString();
		}
	}
}
