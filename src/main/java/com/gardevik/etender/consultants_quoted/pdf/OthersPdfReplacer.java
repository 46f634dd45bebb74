/*
 * Writes tables onto an existing PDF and inserts copies of its own pages, saving the result to a
 * separate file. The source is opened twice: one copy is edited and written to the destination,
 * and the other stays read-only as the page source for copyPage. Table positions are scaled by
 * PERCENT_DPI before placement. Call close last, since it writes the destination.
 */
package com.gardevik.etender.consultants_quoted.pdf;

import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFTable;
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

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来在已有pdf文件里面插入整页pdf
 */
public class OthersPdfReplacer {

    private static final Logger logger = LoggerFactory.getLogger(OthersPdfReplacer.class);
    // 转换尺寸：像素px和毫米mm
    // 1px=0.35277778mm
    public static float PERCENT_MM_PX = 0.35277778f;
    // 复制页面时的距离换算系数 72/54
    public static float PERCENT_DPI = 1f * 72 / 54f;
    private PdfDocument pdfDocument;
    private PdfDocument pdfDocumentReaded;
    private PdfReader reader;
    private PdfReader readered;
    private PdfWriter writer;
    private Document document;

    public OthersPdfReplacer(File sourceFile, File destFile) {
        try {
            this.reader = new PdfReader(sourceFile);
            this.readered = new PdfReader(sourceFile);
            this.pdfDocumentReaded = new PdfDocument(readered);
            this.writer = new PdfWriter(destFile);
            this.pdfDocument = new PdfDocument(reader, writer);
            this.document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to open pdf files", e);
        }
    }

    public void close() throws IOException {
        try {
            // Closing the layout document also closes the edited PDF and writes the destination;
            // the finally block still closes the read-only copy if that fails.
            if (document != null) {
                document.close();
            }
        } finally {
            if (pdfDocumentReaded != null) {
                pdfDocumentReaded.close();
            }
        }
    }

    public static float convertMMToPx(float mm) {
        return mm / PERCENT_MM_PX;
    }

    public static float convertPXToMM(float px) {
        return px * PERCENT_MM_PX;
    }

    public void replaceTable(TableConfig tableConfig) throws Exception {
        Table table = PDFTable.createTable(tableConfig);
        //左边距先减去3再换算
        table.setFixedPosition(tableConfig.pageNumber, convertCopyPageDis(tableConfig.l - 3), convertCopyPageDis(tableConfig.b), convertCopyPageDis(tableConfig.w));
        document.add(table);
    }

    public static float convertCopyPageDis(float dis) {
        return dis * PERCENT_DPI;
    }

    public void copyPage(int sourcePageNum, int insertPageNum) {
        // The page comes from the unedited copy and is inserted after position insertPageNum, so 2
        // makes it page 3.
        PdfPage page = pdfDocumentReaded.getPage(sourcePageNum).copyTo(pdfDocument);
        pdfDocument.addPage(insertPageNum + 1, page);
    }

    /**
     * 计算段落高度
     */
    public float getParagraphHeight(Paragraph p) {
        IRenderer paragraphRenderer = p.createRendererSubTree();
        // The renderer is parented to the document renderer so document-level properties apply,
        // then laid out in a 100 by 100 box on page 1 without drawing.
        LayoutResult result = paragraphRenderer.setParent(document.getRenderer()).layout(new LayoutContext(new LayoutArea(1, new Rectangle(100, 100))));
        // The margin is zeroed only after layout, so the returned height includes the margins the
        // paragraph had when passed in.
        p.setMargin(0);
        return result.getOccupiedArea().getBBox().getHeight();
    }

    public float getParagraphHeight(Paragraph p, ReplaceRegion r) {
        IRenderer paragraphRenderer = p.createRendererSubTree();
        LayoutResult result = paragraphRenderer.setParent(document.getRenderer()).layout(new LayoutContext(new LayoutArea(r.pageNumber, new Rectangle(100, 100))));
        p.setMargin(0);
        return result.getOccupiedArea().getBBox().getHeight();
    }
}
