/*
 * Models one breakdown row edited by a user and moves its values between fastjson objects and
 * fields. The constructor reads expressions directly for header rows; for data rows it prefers a
 * numeric percentage or rate over the matching expression. itembreakdownToJson writes the edited
 * values back under the key the source row used. The formatting helpers round rate and percentage
 * text for every element after the first, copyOne clones a row, and the hash methods fingerprint a
 * row from its fields.
 */
package com.gardevik.etender.dto;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.google.common.base.Objects;

import java.util.List;

import org.springframework.util.StringUtils;

public class Itembreakdown {//用户的编辑属性
	
	public Integer itemID;//行号

	public Integer itemType;//item类型

	public String item;//item内容
	
	public String description;//描述

	public String percentageExpr;

	public String unit;
	
	public String hideColumns;

	public String applyUnit;

	public Integer rateType;
	
	public String rateExpr;
	
	public String rateexprparams;

	public String rate;//结算基数
	
	public Itembreakdown(){
		
	}
	public Itembreakdown(JSONObject itembreakdown,boolean isHeader){
		this.itemID = itembreakdown.getInteger("itemid");
		this.itemType = itembreakdown.getInteger("itemtype");
		this.item = itembreakdown.getString("item");
		this.description = itembreakdown.getString("description");
		if(isHeader){
			this.percentageExpr = itembreakdown.getString("percentageexpr");
			this.rateExpr = itembreakdown.getString("rateexpr");
		}else{
			// For data rows a non-empty percentage that DataUtil accepts as numeric wins over
			// percentageexpr, and with neither the field becomes an empty string rather than null.
			// Example: percentage "5" with percentageexpr "A*2" stores "5".
			if(!StringUtils.isEmpty(itembreakdown.getString("percentage"))
					&& DataUtil.isNumeric(itembreakdown.getString("percentage")))
			{
				this.percentageExpr = itembreakdown.getString("percentage");
			}
			else if(!StringUtils.isEmpty(itembreakdown.getString("percentageexpr")))
			{
				this.percentageExpr = itembreakdown.getString("percentageexpr");
			}
			else
			{
				this.percentageExpr = "";
			}
			if(!StringUtils.isEmpty(itembreakdown.getString("rate"))
					&& DataUtil.isNumeric(itembreakdown.getString("rate")))
			{
				// A numeric rate is copied into both rateExpr and rate; when an expression is used
				// instead, rate stays null unless ratetype is 4.
				this.rateExpr = itembreakdown.getString("rate");
				this.rate = itembreakdown.getString("rate");
			}
			else if(!StringUtils.isEmpty(itembreakdown.getString("rateexpr"))){
				this.rateExpr = itembreakdown.getString("rateexpr");
			}else{
				this.rateExpr = "";
			}
			// Data rows need a ratetype key: getString returns null when it is absent, and equals
			// would then throw. When ratetype is "4", rate takes the chosen expression.
			if(itembreakdown.getString("ratetype").equals("4")){
				this.rate = this.rateExpr;
			}
			if(!StringUtils.isEmpty(itembreakdown.getString("rateexprparams"))){
				this.rateexprparams =  itembreakdown.getString("rateexprparams");
			}
		}
		this.unit = itembreakdown.getString("unit");
		this.hideColumns = itembreakdown.getString("hidecolumns");
		this.applyUnit = itembreakdown.getString("applyunit");
		this.rateType = itembreakdown.getInteger("ratetype");
	}
	
	public static void itembreakdownToJson(Itembreakdown itembreakdownModel,JSONObject itembreakdown){
		// Writes back to the same key the source row populated: a non-empty numeric percentage is
		// overwritten with percentageExpr; otherwise percentageexpr receives it.
		if(!StringUtils.isEmpty(itembreakdown.getString("percentage"))
				&& DataUtil.isNumeric(itembreakdown.getString("percentage"))){
			itembreakdown.put("percentage", itembreakdownModel.percentageExpr);
		}
		else {
			if(DataUtil.isNumeric(itembreakdown.getString("percentageexpr"))){
				itembreakdown.put("percentageexpr", itembreakdownModel.percentageExpr);
			}else{
				itembreakdown.put("percentageexpr", itembreakdownModel.percentageExpr);
			}
		}
		if(!StringUtils.isEmpty(itembreakdown.getString("rate"))
				&& DataUtil.isNumeric(itembreakdown.getString("rate"))){
			itembreakdown.put("rate", itembreakdownModel.rateExpr);
		}else {
			// When neither rate nor rateexpr is numeric, and the model's rateExpr is neither
			// numeric nor in Constants.UNPRICED, both keys get the model's rate instead. Example:
			// rate "", rateexpr "X", model rateExpr "X" and model rate "12" store "12" under both
			// keys, provided "X" is not in UNPRICED.
			if(DataUtil.isNumeric(itembreakdown.getString("rateexpr"))){
				itembreakdown.put("rateexpr", itembreakdownModel.rateExpr);
			}else if (!(DataUtil.isNumeric(itembreakdownModel.rateExpr) || 
					Constants.UNPRICED.contains(itembreakdownModel.rateExpr))) {
				itembreakdown.put("rateexpr", itembreakdownModel.rate);//结算基数
				itembreakdown.put("rate", itembreakdownModel.rate);
			}else{
				itembreakdown.put("rateexpr", itembreakdownModel.rateExpr);
			}
		}
	}
	
	/**
	 * Skips index 0, so the first element keeps its raw expressions; a null or single-element list
	 * is returned unchanged. The other elements are formatted in place with the MARKUPRATE
	 * setting, and the same list is returned.
	 */
	public static List<Itembreakdown> formateBrakDownValue(List<Itembreakdown> itembreakdown,TenderAccuracyService.AccuracyTool accuracy){
		if(itembreakdown != null && itembreakdown.size() > 1){
			Itembreakdown b = null;
			for(int i=1;i<itembreakdown.size();i++){
				b = itembreakdown.get(i);
				b.rateExpr = accuracy.formatNumber(b.rateExpr, "MARKUPRATE");
				b.percentageExpr = accuracy.formatNumber(b.percentageExpr, "MARKUPRATE");
			}
		}
		return itembreakdown;
	}

	/**
	 * Same in-place formatting as the overload above, using the evaluation module's accuracy tool.
	 */
	public static List<Itembreakdown> formateBrakDownValue(List<Itembreakdown> itembreakdown,EvaluationAccuracyService.AccuracyTool accuracy){
		if(itembreakdown != null && itembreakdown.size() > 1){
			for(int i=1;i<itembreakdown.size();i++){
				Itembreakdown b = itembreakdown.get(i);
				b.rateExpr = accuracy.formatNumber(b.rateExpr, "MARKUPRATE");
				b.percentageExpr = accuracy.formatNumber(b.percentageExpr, "MARKUPRATE");
			}
		}
		return itembreakdown;
	}
	
	/**
	 * Copies every field except rate, which stays null. The percentage and rate expressions are
	 * kept only for row 0 or a full copy and are otherwise blanked to empty strings.
	 */
	public Itembreakdown copyOne(int row,boolean isFullCopy){
		Itembreakdown b = new Itembreakdown();
		b.itemID = this.itemID;

		b.itemType = this.itemType;

		b.item = this.item;
		
		b.description = this.description;
		
		if(isFullCopy||(row==0)){
			b.percentageExpr = this.percentageExpr;
			b.rateExpr = this.rateExpr;
		}else{
			b.percentageExpr = "";
			b.rateExpr = "";
		}

		b.unit = this.unit;
		
		b.hideColumns = this.hideColumns;

		b.applyUnit = this.applyUnit;

		b.rateType = this.rateType;
		
		b.rateexprparams = this.rateexprparams;
		
		return b;
	}
	
	/**
	 * Combines all eleven fields except rate into one hash, so two rows with equal values in those
	 * fields hash alike.
	 */
	public int doFirtRowHashCode(){
		return Objects.hashCode(this.itemID,//行号
				 this.itemType,//item类型
				 this.item,//item内容
				 this.description,//描述
				 this.percentageExpr,
				 this.unit,
				 this.hideColumns,
				 this.applyUnit,
				 this.rateType,
				 this.rateExpr,
				 this.rateexprparams);
	}
	
	public int doDataRowHashCode(){
		// For rateType 1, 0 or 4 the hash covers the same eleven fields as doFirtRowHashCode; any
		// other type returns 0, and a null rateType throws on unboxing.
		if(this.rateType==1){
			return Objects.hashCode(this.itemID,//行号
					 this.itemType,//item类型
					 this.item,//item内容
					 this.description,//描述
					 this.percentageExpr,
					 this.unit,
					 this.hideColumns,
					 this.applyUnit,
					 this.rateType,
					 this.rateExpr,
					 this.rateexprparams);
		}else if(this.rateType==0){
			return Objects.hashCode(this.itemID,//行号
					 this.itemType,//item类型
					 this.item,//item内容
					 this.description,//描述
					 this.percentageExpr,
					 this.unit,
					 this.hideColumns,
					 this.applyUnit,
					 this.rateType,
					 this.rateExpr,
					 this.rateexprparams);
		}else if(this.rateType==4){
			return Objects.hashCode(this.itemID,//行号
					 this.itemType,//item类型
					 this.item,//item内容
					 this.description,//描述
					 this.percentageExpr,
					 this.unit,
					 this.hideColumns,
					 this.applyUnit,
					 this.rateType,
					 this.rateExpr,
					 this.rateexprparams);
		}
		return 0;
	}
	
	/**
	 * Leaves out applyUnit as well as rate, so rows that differ only in those two fields hash the
	 * same.
	 */
	public int doSumRowHashCode(){
		return Objects.hashCode(
				 this.itemID,//行号
				 this.itemType,//item类型
				 this.item,//item内容
				 this.description,//描述
				 this.percentageExpr,
				 this.unit,
				 this.hideColumns,
				 this.rateType,
				 this.rateExpr,
				 this.rateexprparams);
	}
}
