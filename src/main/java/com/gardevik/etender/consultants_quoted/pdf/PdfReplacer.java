/*
 * Opens a source PDF with iText and writes an edited copy to a destination file, drawing
 * fixed-position paragraphs and tables over given page regions. Region callers give a bottom edge
 * measured from the top of the page, and the region methods flip it to PDF's bottom-up origin
 * using that page's height. Pages can also be removed, or copied in from a second PDF opened by
 * the three-file constructor. The paragraph height methods lay out a paragraph against this
 * document's renderer without adding it. The layout Document is built with immediate flush off, so
 * nothing reaches the destination file until close is called.
 */
package com.gardevik.etender.consultants_quoted.pdf;

import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFParagraph;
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
import com.itextpdf.layout.renderer.RootRenderer;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfReplacer {
	private static final Logger logger = LoggerFactory.getLogger(PdfReplacer.class);

	/**
	 * Millimetres per PDF point (25.4 / 72), so convertMMToPx(10) gives about 28.35 points.
	 */
	public static float PERCENT_MM_PX = 0.35277778f;

	public static float PERCENT_DPI = 1.3333334f; // 从96变到72 增加了1.3333334


	private PdfDocument pdfDocument;

	private PdfDocument othersPdfDocument;

	private PdfReader reader;

	private PdfReader othersReader;

	private PdfWriter writer;

	private Document document;

	/**
	 * Any open failure is printed and rethrown as IllegalStateException, so a constructed instance
	 * always has its document ready.
	 */
	public PdfReplacer(File sourceFile, File destFile){
		try {
			reader = new PdfReader(sourceFile);
			writer = new PdfWriter(destFile);
			pdfDocument = new PdfDocument(reader, writer);
			document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to open pdf files", e);
		}
	}

    /**
     * @param sourceFile 当前文件
     * @param othersSourceFile 其他需要复制页面的的pdf 当我们需要复制其他页面内容的时候执行复制
     * @param destFile 生成的文件
     */
	public PdfReplacer(File sourceFile,  File othersSourceFile, File destFile){
		try {
			reader = new PdfReader(sourceFile);
			// The second PDF is opened read-only and only when the file is given and exists;
			// otherwise othersPdfDocument stays null and copyPage cannot be used.
			if(othersSourceFile != null && othersSourceFile.exists()) {
				othersReader = new PdfReader(othersSourceFile);
				othersPdfDocument = new PdfDocument(othersReader);
			}
			writer = new PdfWriter(destFile);
			pdfDocument = new PdfDocument(reader, writer);
			document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(), false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to open pdf files", e);
		}
	}

    /**
     * 用新的源文件和目标文件重新初始化这个document
     */
	public void createOtherMiddlePdfReplacer(File sourceFile, File destFile){
		try {
			reader = new PdfReader(sourceFile);
			writer = new PdfWriter(destFile);
			pdfDocument = new PdfDocument(reader, writer);
			document = new Document(pdfDocument, pdfDocument.getDefaultPageSize(),false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to open pdf files", e);
		}
	}
	
	/**
	 * Closing the layout Document also closes the underlying PdfDocument, which writes the
	 * destination file.
	 */
	public void close() throws IOException {
		if(document != null)
			document.close();
	}

	public static float convertMMToPx(float mm){
		return mm / PERCENT_MM_PX;
	}

	public static float convertPXToMM(float px){
		return px * PERCENT_MM_PX;
	}

	/**
	 * Scales a 96-dpi distance to 72-dpi points, e.g. 72 becomes 96.
	 */
	public static float convertCopyPageDis(float dis){
		return dis * PERCENT_DPI;
	}


	/*------------------ replace pdf page start ------------------*/
	
	public void copyPage(int sourcePageNum, int insertPageNum){
		// 从其他pdf复制页面插入到当前pdf
		PdfPage page = othersPdfDocument.getPage(insertPageNum).copyTo(pdfDocument);
		pdfDocument.addPage(sourcePageNum, page);
	}
	
	/**
	 * Later pages renumber after each removal, so remove several pages from the highest number
	 * down.
	 */
	public void removePage(int sourcePageNum){
		pdfDocument.removePage(sourcePageNum);
	} 
	
	public void replaceTable(TableConfig tableConfig){
		Table table = PDFTable.createTable(tableConfig);
		// The table's l and b are used as PDF coordinates as given, with no flip against the page
		// height.
		table.setFixedPosition(tableConfig.pageNumber, tableConfig.l, tableConfig.b, tableConfig.w);
		document.add(table);
	}

	public void replaceRegion(ReplaceRegion r) {
		Paragraph p = PDFParagraph.createParagraph(r, this);
		float w = r.w - ReplaceRegion.wDic;
		float left = r.left - ReplaceRegion.leftDic;
		// Flips the top-based bottom and nudges it by the shared offsets, e.g. page height 842,
		// r.bottom 100 gives 842 - 100 + 0.9 = 742.9, while left 50 becomes 49.8 and width 200
		// becomes 199.2.
		float bottom = pdfDocument.getPage(r.pageNumber).getPageSize().getHeight() - r.bottom + ReplaceRegion.bottomDic;
        p.setFixedPosition(r.pageNumber, left, bottom, w);
        document.add(p);
	}

	public void replaceRegion(int pageNumber, float h, float bottom , TableConfig.ParagraphConfig cell) {
		Paragraph p = PDFParagraph.createParagraph(cell.replaceRegion, cell, this, h);
		// Flips the top-based bottom with no offset; the text box then starts after paddingLeft
		// and narrows by both side paddings, e.g. left 40, padding 2 and 3, w 100 gives x 42 and
		// width 95.
		bottom = pdfDocument.getPage(pageNumber).getPageSize().getHeight() - bottom;
		p.setFixedPosition(pageNumber, cell.left + cell.paddingLeft, bottom, cell.w - cell.paddingLeft - cell.paddingRight);
		document.add(p);
	}

	public void replaceDescriptionRegion(int pageNumber,float bottom , TableConfig.ParagraphConfig cell) throws Exception{
		bottom = pdfDocument.getPage(pageNumber).getPageSize().getHeight() - bottom;
		// Places and adds the prebuilt paragraph itself, so the cell's Paragraph object is changed
		// and cannot be reused elsewhere.
		cell.replaceRegion.setFixedPosition(pageNumber, cell.left + cell.paddingLeft, bottom, cell.w - cell.paddingLeft - cell.paddingRight);
		document.add(cell.replaceRegion);
	}

	public Paragraph createOthersParagrap(ReplaceRegion r){
		return PDFParagraph.createOthersParagrap(r);
	}

	public PDFParagraph.ParagraphOthers createOthersDescriptionParagrap(ReplaceRegion r, boolean isPercent){
		return PDFParagraph.calParagrapHeight(r, PdfReplacer.this, isPercent);
	}

	public float getParagraphHeight(Paragraph p)
	{
		// Margins are zeroed on the caller's paragraph, so the measured height and the later drawn
		// height both exclude margins.
		p.setMargin(0);

		IRenderer paragraphRenderer = p.createRendererSubTree();
		// Lays out on page 1 in a 300 by 300 box, so the measured height cannot exceed 300.
		LayoutResult result = paragraphRenderer.setParent(document.getRenderer()).layout(
				new LayoutContext(new LayoutArea(1,  new Rectangle(300, 300))));

		return result.getOccupiedArea().getBBox().getHeight();

	}

	public float getParagraphHeight(Paragraph p, ReplaceRegion r)
	{
		p.setMargin(0);
		IRenderer paragraphRenderer = p.createRendererSubTree();
		RootRenderer render = document.getRenderer();
		// Uses the region's own width and page, with a 700-high box as the height ceiling.
		LayoutResult result = paragraphRenderer.setParent(render).layout(
				new LayoutContext(new LayoutArea(r.pageNumber,  new Rectangle(r.w, 700))));

		LayoutArea area = result.getOccupiedArea();
		Rectangle box = area.getBBox();

		return box.getHeight();
	}

	public float getParagraphHeight(Paragraph p, ReplaceRegion r, float w)
	{
		p.setMargin(0);
		IRenderer paragraphRenderer = p.createRendererSubTree();
		RootRenderer render = document.getRenderer();
		LayoutResult result = paragraphRenderer.setParent(render).layout(
				new LayoutContext(new LayoutArea(r.pageNumber,  new Rectangle(r.w + 20, 700))));

		LayoutArea area = result.getOccupiedArea();
		Rectangle box = area.getBBox();

		return box.getHeight();
	}
}
