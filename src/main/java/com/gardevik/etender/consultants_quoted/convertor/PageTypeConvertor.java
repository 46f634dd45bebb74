/*
 * Decodes an integer page type into page classification fields. Values below 18 are treated as an
 * older numbering and mapped by fixed case lists. Larger values are split into bit fields by the
 * TBQReportMaskOffset entries in m_MaskOffsets, which the static initializer builds once in a
 * fixed order: index 0 is the expand column count, 1 the page kind, 2 the item kind, 3 the paper
 * orientation, 4 the paper kind and 5 the other category. categroyInfo fills a
 * TenderPageCategroyInfo from these fields, and each is... predicate tests a single field,
 * handling both numberings.
 */
package com.gardevik.etender.consultants_quoted.convertor;

import com.gardevik.etender.domain.TenderPageCategroyInfo;
import com.google.common.collect.Lists;

import java.util.List;

public class PageTypeConvertor {	
	
	/**
	 * Constants are numbered like the positions in m_MaskOffsets, e.g. PageKind(1) matches
	 * m_MaskOffsets.get(1).
	 */
	public static enum BQCType{
		OtherCategory(5),    //5
		PaperKind(4),        //4
		PaperOrientation(3), //3
		ItemKind(2),         //2
		PageKind(1),         //1
		ExpandColNum(0);     //0
		
		private final int value;
		private BQCType(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return this.value;
		}		
	}
	
	/**
	 * Field widths in bits, laid out from bit 0 upward in initMaskOffset order: expand columns
	 * 0-6, page kind 7-10, item kind 11-16, orientation 17, paper kind 18-22, other category
	 * 23-27.
	 */
	static final int TBQReportOtherCategoryBits = 5;//其他分类标记 
	static final int TBQReportPaperKindBits = 5;    //报表纸类型（diyA2，diyA1，diyA0，diyA3Slim，diyA4Slim)
	static final int TBQReportPaperOrientationBits = 1;//纸张方向（横向，纵向）
	static final int TBQReportItemKindBits = 6;     //清单记录类型（（相同，子目，西布尔，商务，甲指，甲设，备注，甲选，空)
	static final int TBQReportPageKindBits = 4;     //报表种类（初评?，二次，)
	static final int TBQReportExpandColNumBits = 7; //扩展栏数量
	
	/**
	 * Filled by the static block; the list index selects the field, and the get(0..5) calls below
	 * depend on it.
	 */
	static List<TBQReportMaskOffset> m_MaskOffsets;
	
	static { // 静态初始化块
		initMaskOffset();
    }
	
	public static class TBQReportMaskOffset{
	   private int m_Mask;
	   private int m_Offset;
	   
	   /**
	    * Builds a mask of iBitNum ones shifted up to iOffset and returns the next free offset. For
	    * iOffset 7 and iBitNum 4, 0xFFFFFFFF<<4 is 0xFFFFFFF0, XOR with all ones gives 0xF,
	    * shifting by 7 gives 0x780, and 11 is returned.
	    */
	   public int init(int iOffset,int iBitNum)//用位数,位长表示格式。后面的需要调旧前面的offset
	   {
		   m_Offset = iOffset;
		   m_Mask = 0xffffffff;
		   m_Mask = m_Mask << iBitNum;
		   m_Mask = m_Mask ^ 0xffffffff;		   
		   m_Mask <<= iOffset;
		   iOffset += iBitNum;
		   return iOffset;
	   }
	   /**
	    * Keeps only the field's bits and moves them down to bit 0. The highest field ends at bit
	    * 27, so no mask includes the sign bit and the arithmetic shift yields a non-negative
	    * value.
	    */
	   public int decode(int iSrcNum)
	   {
	       int  iTemp = (iSrcNum & m_Mask);
	       iTemp >>= m_Offset;	       
		   return iTemp;
	   }
	}
	
    /**
     * Calling this again replaces the list with an identical new one; changing the order of the
     * init calls would change which field each index reads.
     */
    public static void initMaskOffset()
    {
    	m_MaskOffsets = Lists.newArrayList();
		int iCurrOffset = 0;
		TBQReportMaskOffset mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportExpandColNumBits);  // iCurrOffset=0
		m_MaskOffsets.add(mBean);
		
		mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportPageKindBits);      // 7
		m_MaskOffsets.add(mBean);
		
		mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportItemKindBits);      //11
		m_MaskOffsets.add(mBean);
		
		mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportPaperOrientationBits);  // 17
		m_MaskOffsets.add(mBean);
		
		mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportPaperKindBits);     //18
		m_MaskOffsets.add(mBean);
		
		mBean = new TBQReportMaskOffset();
		iCurrOffset = mBean.init(iCurrOffset,TBQReportOtherCategoryBits);  // 23
		m_MaskOffsets.add(mBean);
    }
    /**
     * pageType:界面数据格式。包含级别描述Byte（一级?，二级...）,表格种类Byte（"初评"?，"二次"...）
     * @param pageType
     * @return
     */
	public static int convertPageType(int pageType){//old pagKind
		// Page kind field, bits 7-10; for pageType 2179 (2048 + 128 + 3) this gives (2179 & 0x780)
		// >> 7 = 1.
		TBQReportMaskOffset mBean = m_MaskOffsets.get(1);
		return mBean.decode(pageType);
	}
	
	public static int convertItemKind(int pageType){
		// Item kind field, bits 11-16; 2179 gives (2179 & 0x1F800) >> 11 = 1.
		TBQReportMaskOffset mBean = m_MaskOffsets.get(2);
		return mBean.decode(pageType);
	}

	/**
	 * 扩展栏数量(expandColNum), >0 表示扩展列(工料机分解)页
	 */
	public static int convertExtendType(int pageType){
		// Expand column count, bits 0-6; 2179 gives 3.
		TBQReportMaskOffset mBean = m_MaskOffsets.get(0);
		return mBean.decode(pageType);
	}

	/**
	 * pageType 解码为页面分类信息; 旧格式(<18)按旧页类型对应到 itemKind/pageKind
	 * pageKind: 1 清单页, 2 元素汇总, 3 分部汇总, 4 总汇总; itemKind: 2 开办费, 1/3 清单
	 */
	public static TenderPageCategroyInfo categroyInfo(int pageType){
		TenderPageCategroyInfo info = new TenderPageCategroyInfo();
		// Old numbering: for example, 17 gives itemKind 3 and pageKind 1, while 12 to 16 match no
		// pageKind branch and leave pageKind as the new TenderPageCategroyInfo holds it.
		if(isOldPageType(pageType)){
			info.itemKind = (0 == pageType || 1 == pageType) ? 2 : (17 == pageType ? 3 : 1);
			if(0 == pageType || 2 == pageType || 6 == pageType || 7 == pageType || 17 == pageType){
				info.pageKind = 1;
			}else if(1 == pageType || 3 == pageType || 8 == pageType || 9 == pageType){
				info.pageKind = 2;
			}else if(4 == pageType || 10 == pageType || 11 == pageType){
				info.pageKind = 3;
			}else if(5 == pageType){
				info.pageKind = 4;
			}
			return info;
		}
		info.expandColNum = m_MaskOffsets.get(0).decode(pageType);
		info.pageKind = m_MaskOffsets.get(1).decode(pageType);
		info.itemKind = m_MaskOffsets.get(2).decode(pageType);
		info.paperKind = m_MaskOffsets.get(4).decode(pageType);
		info.otherCategory = m_MaskOffsets.get(5).decode(pageType);
		return info;
	}
	
    /**
     * Any value with the page kind field or a higher field set is at least 128, so only values
     * whose set bits all lie in the expand column field can fall below this cut of 18.
     */
    private static boolean isOldPageType(int pageType){
    	return pageType < 18;
    }
    
    /**
     * 元素级总表 isElementCollection   2
     * 二次评标底总表 isBillCollection   3
     * 最终结果(投标标底)总表 isFinalCollection     4
     * 预评时的子项  isPreliminaryItem 2
     * @param pageType
     * @return
     */
	public static boolean isElementCollection(int pageType){		
		// Old codes 3, 8 and 9 are the codes categroyInfo maps to pageKind 2, except code 1, which
		// isPreliminaryItemCollection covers instead.
		if(isOldPageType(pageType)){
			return (3==pageType) || (8==pageType) || (9==pageType);
		}
		return convertPageType(pageType)==2;
	}
	
	public static boolean isBillCollection(int pageType){
		if(isOldPageType(pageType)){
			return (4==pageType) || (10==pageType) || (11==pageType);
		}
		return convertPageType(pageType)==3;
	}
	
	public static boolean isFinalCollection(int pageType){
		if(isOldPageType(pageType)){
			return (5==pageType);
		}
		return convertPageType(pageType)==4;
	}
	
	public static boolean isPreliminaryItem(int pageType){
		// In the new numbering any page with item kind 2 qualifies, whatever its page kind, while
		// the old numbering accepts only code 0.
		if(isOldPageType(pageType)){
			return (0 == pageType);
		}
		return convertItemKind(pageType)==2;
	}

	/**
	 * 开办费汇总页(预评子项的元素汇总/分部汇总)
	 */
	public static boolean isPreliminaryItemCollection(int pageType){
		if(isOldPageType(pageType)){
			return (1 == pageType);
		}
		int pageKind = convertPageType(pageType);
		// Requires item kind 2 and a page kind of 2 or 3; e.g. (2<<11)|(3<<7) = 4480 passes, while
		// (2<<11)|(1<<7) = 4224 does not.
		return convertItemKind(pageType)==2 && (pageKind==2 || pageKind==3);
	}

	/**
	 * 清单页(含开办费页、扩展列页)
	 */
	public static boolean isBillItem(int pageType){
		if(isOldPageType(pageType)){
			// These are the same old codes that categroyInfo maps to pageKind 1.
			return (0 == pageType) || (2 == pageType) || (6 == pageType) || (7 == pageType) || (17 == pageType);
		}
		return convertPageType(pageType)==1;
	}

	/**
	 * 临时计价库页
	 */
	public static boolean isProvisional(int pageType){
		if(isOldPageType(pageType)){
			return (17 == pageType);
		}
		// Item kind 3 matches the old code 17, which categroyInfo also maps to itemKind 3.
		return convertItemKind(pageType)==3;
	}
}
