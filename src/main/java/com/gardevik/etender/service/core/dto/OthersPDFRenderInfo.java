/*
 * Carries the layout of one page section for PDF output: paddings, row heights, the data area box,
 * numbering counters and heading cells. createCalDataTool builds a CalDataTool from the data area
 * height; it holds the available space and empty lists that a layout pass fills with paragraphs
 * and page rows. OtherBodyRenderInfo describes one block of paragraphs and works out the vertical
 * gap before it from the heading and item row heights.
 */
package com.gardevik.etender.service.core.dto;

import com.gardevik.etender.service.core.impl.TenderPdfService;
import com.gardevik.etender.service.core.pdf.dto.TableConfig;
import com.gardevik.etender.service.core.pdf.sqlit.bean.ReportCellStyle;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class OthersPDFRenderInfo {
    public int pageId;//分项ID
    public float billitemPaddingLeft;//投标格行左内边距
    public float billitemPaddingRight;//投标格行右内边距
    public float billitemPaddingTop;//投标格行上内边框
    public float billitemPaddingBottom;//投标格行下内边框
    public float headingRowHeight;//标题行高
    public float billitemRowHeight;//投标行高
    public CalDataTool calDataTool;//计算工具
    public List<PDFRenderInfo> pageItems; //打印项数据

    /**
     * Data area box. createCalDataTool reads dataareaH, so set it before that call.
     */
    public float dataareaX;
    public float dataareaY;
    public float dataareaW;
    public float dataareaH;

    public int originalNo;
    public int others1No;
    public int others2No;
    public int others3No;
    public int othersxNo;


    //封面/目录信息块
    public String pageNo;//页码
    public float firstHeadingY;//第一个标题Y坐标
    public List<OthersHeadingBodyFillCell> headings;//标题集合

    //其他不显示表头
    public static class FillCell {
        public float x, y, w, h;//框的位置和长宽
        public float paddingLeft;//左内边距
        public float paddingRight;//右内边距
        public float paddingTop;//上内边框
        public float paddingBottom;//下内边框
        public String description;//填充说明
    }

    public static class OthersHeadingBodyFillCell {
        public float w;//框的长宽
        public String description;//填充说明
    }

    /**
     * Replaces any earlier tool, so paragraphs and page lists collected in it are dropped.
     */
    public void createCalDataTool(){
        CalDataTool calDataTool = new CalDataTool();
        calDataTool.init(this);
        this.calDataTool = calDataTool;
    }

    public static class CalDataTool{
        /**
         * Only othersAvailableHeight is set here, converted through TenderPdfService.convertDpi.
         * The other sizes, startPageNo and fillMap keep their defaults of 0 or null.
         */
        private void init(OthersPDFRenderInfo othersPDFRenderInfo){
            othersAvailableHeight = TenderPdfService.convertDpi(othersPDFRenderInfo.dataareaH);
            paragraphs = Lists.newArrayList();
            pagesWithRows = Lists.newArrayList();
        }

        public int startPageNo;
        public List<OtherBodyRenderInfo> paragraphs;
        public float originalAvailableWidth;
        public float originalAvailableHeight;
        public float othersAvailableWidth;
        public float othersAvailableHeight;


        public List<Integer> pagesWithRows;

        //封面/目录信息块
        public PDFRenderInfo.FillCell headingFill;//填充框
        public Map<String, PDFRenderInfo.FillCell> fillMap;//填充下划线地图: key=description
        public float x, w, h;
    }

    public static class OtherBodyRenderInfo {
        public List<TableConfig.ParagraphConfig> paragraphs;
        public float h;
        public float rowSpace;

        public float spaceDifferItem;
        /**
         * A null style gives a factor of 1, so the spacing equals the plain row height.
         */
        public void calSpaceDifferItem(ReportCellStyle reportCellStyle){
            if(reportCellStyle == null){
                this.spaceDifferItem = 1f;
                return;
            }else {
                this.spaceDifferItem = (float) reportCellStyle.spaceDifferItem;
            }
        }

        public boolean isMainHeading;
        public boolean isHeading;
        public boolean isOthers;


        /**
         * Two headings in a row use the heading height, two item rows use the item height, and a
         * switch between kinds uses the larger of both. The result is scaled by spaceDifferItem,
         * which stays 0 until calSpaceDifferItem runs. For example, heading 20, item 14 and factor
         * 1.5 give 30 for an item after a heading.
         */
        public float calRowSpace(OthersPDFRenderInfo othersPDFRenderInfo, boolean preIsHeading, boolean currentRowIsHeading) {
            if(preIsHeading && currentRowIsHeading) {
                return othersPDFRenderInfo.headingRowHeight * spaceDifferItem;
            }
            if(preIsHeading && !currentRowIsHeading) {
                return Math.max(othersPDFRenderInfo.headingRowHeight, othersPDFRenderInfo.billitemRowHeight) * spaceDifferItem;
            }
            if(!preIsHeading && currentRowIsHeading) {
                return Math.max(othersPDFRenderInfo.headingRowHeight, othersPDFRenderInfo.billitemRowHeight) * spaceDifferItem;
            }
            if(!preIsHeading && !currentRowIsHeading) {
                return othersPDFRenderInfo.billitemRowHeight * spaceDifferItem;
            }
            return othersPDFRenderInfo.billitemRowHeight * spaceDifferItem;
        }
    }
}
