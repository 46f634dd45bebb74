/*
 * Places paragraphs and tables at fixed coordinates on an existing PDF and inserts or removes
 * pages, writing the result to a destination file. An optional second PDF, opened read-only,
 * supplies the pages for copyPage. close releases it and createOtherMiddlePdfReplacer reopens it
 * from the stored file, so one instance can handle several source files in turn. Region bottoms
 * are given from the page top and flipped using the target page's height. Paragraph heights are
 * measured by layout without drawing.
 */
package com.gardevik.etender.service.core.pdf;

import com.gardevik.etender.service.core.pdf.dto.ReplaceRegion;
import com.gardevik.etender.service.core.pdf.dto.TableConfig;
import com.gardevik.etender.service.core.pdf.tool.PDFParagraph;
import com.gardevik.etender.service.core.pdf.tool.PDFTable;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.renderer.IRenderer;
import com.itextpdf.layout.renderer.RootRenderer;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在已有pdf上按固定位置写入段落和表格，并可复制、删除页面
 */
public class PdfReplacer {

    private static final Logger logger = LoggerFactory.getLogger(PdfReplacer.class);
    // 转换尺寸：像素px和毫米mm
    // 1px=0.35277778mm
    public static float PERCENT_MM_PX = 0.35277778f;
    // 复制页面时的距离换算系数 72/54
    public static float PERCENT_DPI = 1f * 72 / 54f;
    private PdfDocument pdfDocument;
    /**
     * 复制页面的来源文档
     */
    private PdfDocument othersPdfDocument;
    private PdfReader reader;
    private PdfReader othersReader;
    /**
     * Kept so createOtherMiddlePdfReplacer can reopen the others document after close has released
     * it.
     */
    private File othersSourceFile;
    private PdfWriter writer;
    private Document document;

    public PdfReplacer(File sourceFile, File destFile) {
        try {
            reader = new PdfReader(sourceFile);
            writer = new PdfWriter(destFile);
            pdfDocument = new PdfDocument(reader, writer);
            document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
        } catch (Exception e) {
            logger.error("Failed to open PDF files", e);
            throw new IllegalStateException("Failed to open PDF files", e);
        }
    }

    public PdfReplacer(File sourceFile, File othersSourceFile, File destFile) {
        try {
            reader = new PdfReader(sourceFile);
            this.othersSourceFile = othersSourceFile;
            // A null or missing others file is not an error here; the instance can still place
            // content but cannot copy pages.
            if(othersSourceFile != null && othersSourceFile.exists()) {
                othersReader = new PdfReader(othersSourceFile);
                othersPdfDocument = new PdfDocument(othersReader);
            }
            writer = new PdfWriter(destFile);
            pdfDocument = new PdfDocument(reader, writer);
            document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
        } catch (Exception e) {
            logger.error("Failed to open PDF files", e);
            throw new IllegalStateException("Failed to open PDF files", e);
        }
    }

    /**
     * Reuses this instance for a new source and destination pair. Call close first so the previous
     * output is finished; the others document is reopened only if close released it.
     */
    public void createOtherMiddlePdfReplacer(File sourceFile, File destFile) {
        try {
            reader = new PdfReader(sourceFile);
            if (othersPdfDocument == null && othersSourceFile != null && othersSourceFile.exists()) {
                othersReader = new PdfReader(othersSourceFile);
                othersPdfDocument = new PdfDocument(othersReader);
            }
            writer = new PdfWriter(destFile);
            pdfDocument = new PdfDocument(reader, writer);
            document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
        } catch (Exception e) {
            logger.error("Failed to open PDF files", e);
            throw new IllegalStateException("Failed to open PDF files", e);
        }
    }

    public void close() throws IOException {
        if (document != null) {
            document.close();
        }
        if (othersPdfDocument != null) {
            othersPdfDocument.close();
            // Cleared so a later createOtherMiddlePdfReplacer reopens it instead of reusing a
            // closed document.
            othersPdfDocument = null;
        }
    }

    public static float convertMMToPx(float mm) {
        return mm / PERCENT_MM_PX;
    }

    public static float convertPXToMM(float px) {
        return px * PERCENT_MM_PX;
    }

    public static float convertCopyPageDis(float dis) {
        return dis * PERCENT_DPI;
    }

    public void copyPage(int sourcePageNum, int insertPageNum) {
        // Takes page insertPageNum of the others document and inserts it at position sourcePageNum
        // of the output, shifting that page and later ones down by one.
        PdfPage page = othersPdfDocument.getPage(insertPageNum).copyTo(pdfDocument);
        pdfDocument.addPage(sourcePageNum, page);
    }

    public void removePage(int sourcePageNum) {
        // Pages after it move up one number, so when removing several pages go from the highest
        // number down.
        pdfDocument.removePage(sourcePageNum);
    }

    public void replaceTable(TableConfig tableConfig) throws Exception {
        Table table = PDFTable.createTable(tableConfig);
        // Coordinates are used as given, from the bottom-left, with no scaling.
        table.setFixedPosition(tableConfig.pageNumber, tableConfig.l, tableConfig.b, tableConfig.w);
        document.add(table);
    }

    public void replaceRegion(ReplaceRegion r) throws Exception {

        Paragraph p = PDFParagraph.createParagraph(r, this);
        // Region values are trimmed by the shared corrections: width 100 becomes 99.2 and left 50
        // becomes 49.8.
        float w = r.w - ReplaceRegion.wDic;
        float left = r.left - ReplaceRegion.leftDic;
        // r.bottom is measured from the page top; on a page 842 high with r.bottom 100 this gives
        // 842 - 100 + 0.9 = 742.9 from the bottom.
        float bottom = pdfDocument.getPage(r.pageNumber).getPageSize().getHeight() - r.bottom + ReplaceRegion.bottomDic;
        p.setFixedPosition(r.pageNumber, left, bottom, w);

        document.add(p);
    }

    public void replaceRegion(int pageNumber, float h, float bottom, TableConfig.ParagraphConfig cell) throws Exception {


        Paragraph p = PDFParagraph.createParagraph(cell.replaceRegion, cell, this, h);
        bottom = pdfDocument.getPage(pageNumber).getPageSize().getHeight() - bottom ;
        // Padding narrows the cell: left 50, w 100, paddingLeft 2 and paddingRight 3 place the
        // text at x 52 with width 95.
        p.setFixedPosition(pageNumber, cell.left + cell.paddingLeft, bottom, cell.w - cell.paddingLeft - cell.paddingRight);
        document.add(p);
    }


    public void replaceDescriptionRegion(int pageNumber, float bottom , TableConfig.ParagraphConfig cell) throws  Exception
    {
        bottom = pdfDocument.getPage(pageNumber).getPageSize().getHeight() - bottom ;
        // Places the paragraph already held in the cell, setting its fixed position on that same
        // object rather than building a new one.
        cell.replaceRegion.setFixedPosition(pageNumber, cell.left + cell.paddingLeft, bottom, cell.w - cell.paddingLeft - cell.paddingRight);
        document.add( cell.replaceRegion);


    }

    public Paragraph createOthersParagrap(ReplaceRegion r) throws Exception {
        return PDFParagraph.createOthersParagrap(r);
    }

    public PDFParagraph.ParagraphOthers createOthersDescriptionParagrap(ReplaceRegion r,boolean isPercent) throws Exception {
        return PDFParagraph.calParagrapHeight(r, this,isPercent);
    }

    /**
     * 计算段落高度
     */
    public float getParagraphHeight(Paragraph p) {
        // The margin is cleared before layout so the measured height has no margin space.
        p.setMargin(0);
        IRenderer paragraphRenderer = p.createRendererSubTree();
        // Laid out on page 1 in a 300 by 300 box under the document renderer, so document-level
        // properties apply.
        LayoutResult result = paragraphRenderer.setParent(document.getRenderer()).layout(new LayoutContext(new LayoutArea(1, new Rectangle(300, 300))));
        return result.getOccupiedArea().getBBox().getHeight();
    }

    public float getParagraphHeight(Paragraph p, ReplaceRegion r) {
        p.setMargin(0);
        IRenderer paragraphRenderer = p.createRendererSubTree();
        RootRenderer render = document.getRenderer();
        // Width matches the region so wrapping follows its real column; the box is 700 high.
        LayoutResult result = paragraphRenderer.setParent(render).layout(new LayoutContext(new LayoutArea(r.pageNumber, new Rectangle(r.w, 700))));
        LayoutArea area = result.getOccupiedArea();
        Rectangle box = area.getBBox();
        return box.getHeight();
    }

    public float getParagraphHeight(Paragraph p, ReplaceRegion r, float w) {
        p.setMargin(0);
        IRenderer paragraphRenderer = p.createRendererSubTree();
        RootRenderer render = document.getRenderer();
        // Measures with the region width plus 20, so lines wrap later than in the overload above
        // and the height can come out lower.
        LayoutResult result = paragraphRenderer.setParent(render).layout(new LayoutContext(new LayoutArea(r.pageNumber, new Rectangle(r.w + 20, 700))));
        LayoutArea area = result.getOccupiedArea();
        Rectangle box = area.getBBox();
        return box.getHeight();
    }
}
