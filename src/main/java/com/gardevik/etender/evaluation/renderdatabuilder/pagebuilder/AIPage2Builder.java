/*
 * Writes the intelligent-analysis page of the evaluation workbook through an InteligentAnalysis
 * exporter, not through the column-builder pipeline of Page2Builder. build asks the
 * IntelligentAnalysisData to fill a JSON array of sections. It then prepares the exporter's styles
 * on the workbook that owns the target sheet and sets their number format from the AMOUNT scale of
 * the shared accuracy tool. Last, it exports the sections into that sheet.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.excel.ExcelSheet;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.evaluation.excel_old.common.EvaluationExcelContext;
import com.gardevik.etender.evaluation.excel_old.common.IntelligentAnalysisData;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;
import com.gardevik.etender.evaluation.service.EvalExcelTool.InteligentAnalysis;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;

import java.util.List;

import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;

public class AIPage2Builder extends Page2Builder {
	/**
	 * Target sheet for build. Only the constructor that takes an ExcelSheet sets it, and build
	 * reads it both for the workbook and as the output sheet.
	 */
	ExcelSheet sheet;

	/**
	 * 使用自己的 ExcelSheet 输出智能分析
	 */
	public AIPage2Builder(EvaluationDataContext evaluationContext, ExcelSheet sheet) {
		// The style cache is passed as null; styling on this page comes from the exporter's own
		// styles.
		super(evaluationContext, null);
		this.sheet = sheet;
	}
	
	public AIPage2Builder(EvaluationDataContext excelContext, RenderStyleCache renderStyleCache) {
		super(excelContext, renderStyleCache);
	}
	
	public void build(IntelligentAnalysisData intelligentAnalysisData) {
		// Any exception while filling or exporting is logged and swallowed, so a failing analysis
		// does not reach the caller, but the sheet may be left partly written.
		try {
			EvaluationExcelContext context = new EvaluationExcelContext(excelContext);
			JSONArray sections = new JSONArray();
			intelligentAnalysisData.aiExcel(sections, context);

			InteligentAnalysis intelligentAnalysisExporter = new InteligentAnalysis();
			intelligentAnalysisExporter.initStyle(sheet.getSheet().getWorkbook());
			// Runs after initStyle and before export, so the exported cells carry the amount
			// format.
			setAccuracy(intelligentAnalysisExporter, sheet.getSheet().getWorkbook());
			intelligentAnalysisExporter.exportInteligentAnalysis(sections, sheet.getSheet());
		} catch (Exception e) {
			logger.error("build intelligent analysis:", e);
		}
	}
	
	private void setAccuracy(InteligentAnalysis intelligentAnalysisExporter,Workbook wb) {
		EvaluationAccuracyService.AccuracyTool accuracy = excelContext.accuracy;
		int amount = accuracy.accuracy.getValueOfScales("AMOUNT");// 金额保留的位
		// A negative scale falls back to 4 here, so setFormatForAmount only ever receives zero or
		// more.
		amount = getRealAccuracy(amount);
		setFormatForAmount(intelligentAnalysisExporter, amount,wb);
	}

    private int getRealAccuracy(int accuracy) {
        int amount = accuracy;
        if (amount < 0) {// 负数时默认保留4位
            amount = 4;
        }
        return amount;
    }
	
	private void setFormatForAmount(InteligentAnalysis intelligentAnalysisExporter ,int scale,Workbook wb) {
        DataFormat df = wb.createDataFormat();
        String formatter = "";
        // Scale 2 gives "#,##0.00_);\(#,##0.00\)". The "_)" pads positives by the width of a
        // parenthesis so they line up with negatives, which show in literal parentheses.
        if (scale == 0) {
            formatter = accuracyIsZero();
        } else if (scale > 0) {
            formatter = accuracyGreaterZero(scale);
        }
        // The same format goes on all four centered AI bill and element styles, the percent ones
        // included.
        intelligentAnalysisExporter.centerAIBillPercentStyle.setDataFormat(df.getFormat(formatter));
        intelligentAnalysisExporter.centerAIBillStyle.setDataFormat(df.getFormat(formatter));
        intelligentAnalysisExporter.centerAIElementPercentStyle.setDataFormat(df.getFormat(formatter));
        intelligentAnalysisExporter.centerAIElementStyle.setDataFormat(df.getFormat(formatter));
        
    }

	/**
	 * 金额精度为0的情况的format
	 */
	public String accuracyIsZero() {
		// Scale 0 gives whole numbers with thousands separators, in the same positive;negative
		// layout as accuracyGreaterZero.
		String formatter = "#,###,###,##0";
		StringBuffer result = new StringBuffer();
		result.append(formatter).append("_);\\(").append(formatter).append("\\)");
		return result.toString();
	}

    /**
     * 获取金额精度位数大于0的format
     */
    private String accuracyGreaterZero(int scale) {
        StringBuffer formatLast = new StringBuffer("");
        // Appends one zero per decimal place; for example, scale 3 gives "000".
        for(int l=0;l<scale;l++) {// .0000
            formatLast.append(0);
        }
        String formatter = "#,##0." + formatLast;
        StringBuffer result = new StringBuffer();
        result.append(formatter).append("_);\\(").append(formatter).append("\\)");
        return result.toString();
    }

	/**
	 * This override adds no builders, and getHeaderStyle below returns null, because the page
	 * content is written only by build through the exporter.
	 */
	@Override
	protected void createColumnDataBuilder(List<ColumnDataBuilder<?, ?>> builders, HeaderData headerData) {
	}

	@Override
	protected RenderStyle getHeaderStyle(int row, String type) {
		return null;
	}
}
