/*
 * Lets EasyExcel read numeric cells into String fields by taking the raw number rather than the
 * displayed format, and write String values back as numeric cells.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.math.BigDecimal;

/**
 * 读取投标 Excel 时数字单元格转为字符串: 取单元格的数值本身(不按单元格格式, 不要千分位/科学计数/多余的0),
 * 以便与标书的 描述+数量+单位 比对串及金额比对
 */
public class StringNumberConverter implements Converter<String> {

    @Override
    public Class supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public String convertToJavaData(CellData cellData, ExcelContentProperty contentProperty,
                                    GlobalConfiguration globalConfiguration) {
        BigDecimal number = cellData.getNumberValue();
        if (number == null) {
            return null;
        }
        // stripTrailingZeros can switch to exponent form, which toPlainString undoes: 1200.00
        // becomes 1.2E+3 and then "1200", and 3.50 becomes "3.5".
        return number.stripTrailingZeros().toPlainString();
    }

    @Override
    public CellData convertToExcelData(String value, ExcelContentProperty contentProperty,
                                       GlobalConfiguration globalConfiguration) {
        // Text that is not a number makes the BigDecimal constructor throw NumberFormatException,
        // and a null value throws NullPointerException.
        return new CellData(new BigDecimal(value));
    }
}
