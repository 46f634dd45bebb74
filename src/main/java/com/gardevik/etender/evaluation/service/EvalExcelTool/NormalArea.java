/*
 * Sizes row heights from text length and makes sheet names valid and unique. Uniqueness uses a
 * caller-held map from each used name to the next number to try.
 */
package com.gardevik.etender.evaluation.service.EvalExcelTool;

import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.evaluation.service.EvaluationExcel;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;

public class NormalArea extends ExcelBase{
    /**
     * type must be null or numeric. Line breaks become spaces, and the height is multiplied by 1
     * plus a length step. For types 7-11, 500 characters give 500/113 - 1 = 3, making the row four
     * times taller.
     */
    public static void setRowHeight(Row row, String cellValue, String type) {
        int height = 1;
        if(!Objects.isNull(cellValue)) {
            cellValue = cellValue.replaceAll("\\r\\n", " ");
            cellValue = cellValue.replaceAll("\\r", " ");
            cellValue = cellValue.replaceAll("\\n", " ");
            if(null != type && Integer.parseInt(type) >= 7 && Integer.parseInt(type) <= 11) {
                if (cellValue.length() > 600) {
                    height += cellValue.length() / 115 - 2;
                } else if (cellValue.length() > 451) {
                    height += cellValue.length() / 113 - 1;
                } else if (cellValue.length() > 115) {
                    height += cellValue.length() / 115;
                } else {
                    height += cellValue.length() / 115;
                }
            }else {
                if (cellValue.length() > 199) {
                    height += cellValue.length() / 100;
                } else if (cellValue.length() > 107) {
                    height += cellValue.length() / 107;
                } else {
                    height += cellValue.length() / 107;
                }
            }
        }

        if(height > 1)
            row.setHeight((short)(row.getHeight() * height));
    }

    /**
     * Removes characters Excel forbids in sheet names, plus "。", adds a type suffix and cuts the
     * result to Excel's 31-character limit. The empty check tests the name before characters are
     * removed.
     */
    public static String filterName(String name, Integer type, Map<String, Integer> sheetName) {
        String result = name.replaceAll(":", "")
                .replaceAll("/", "").replaceAll("\\\\", "").replaceAll("\\?", "")
                .replaceAll("\\[", "").replaceAll("\\]", "")
                .replaceAll("。","").replaceAll("\\*", "");
        if(name.equals("")) {
            result = "(Null)";
        }
        if(PageTypeConvertor.isElementCollection(type)) {
            result += " COL";
        } else if(PageTypeConvertor.isBillCollection(type)) {
            result += " COL SUM";
        } else if(PageTypeConvertor.isFinalCollection(type)) {
            result = "Final Collection Summary";
        }

        if(result.length() > 31){
            result = result.substring(0, 31);
        }

        return getRealSheetName(sheetName, result, 0, result);
    }

    /**
     * Matching ignores case, as Excel does. With "Bill"→1 stored, "Bill" becomes "Bill(1)", which
     * is stored as 2; a later "Bill" then yields "Bill(2)".
     */
    private static String getRealSheetName(Map<String, Integer> sheetName, String name, int sheetIndex, String originName){//未重名时将名称及下一个序号写入map
        final Set<String> setName = sheetName.keySet();
        boolean hasSheetName = false;
        String sheetNameInMap = "";
        for(String sheetN: setName){
            if(sheetN.toLowerCase().equals(name.toLowerCase())){
                hasSheetName = true;
                sheetNameInMap = sheetN;//防止大小写问题重复添加数据如：mysql业务分析 与 Mysql业务分析 这两个会认为是不同的key
                break;
            }
        }//这次循环跑的是之前已经写入的内容

        if(hasSheetName){
            String realName = sheetName.containsKey(name) ? name : sheetNameInMap;
            int index = sheetName.get(realName);
            // A name over 27 characters is first cut to 27 so a "(n)" suffix can fit.
            if(originName.length() > 27){
                realName = name.substring(0, 27);
                if(sheetIndex > 0){
                    realName = realName + "(" + index + ")";
                }
                originName = realName;
            } else {
                if(sheetIndex == index){//当前表名和已经存在的相同 则在组装对应字符用的时候取对应的下一个数字
                    index++;
                }
                realName = originName + "(" + index + ")";
            }
            return getRealSheetName(sheetName, realName, index, originName);
        } else {
            sheetName.put(name, sheetIndex + 1);//这次进来的说明没有与之前存储的名称重复，为他创建新的数据
            return name;
        }
    }

    /**
     * Only the highest and lowest styles are taken over.
     */
    public void initStyle(final EvaluationExcel evaluationExcel){
        maxStyle = evaluationExcel.maxStyle;
        minStyle = evaluationExcel.minStyle;
    }
}
