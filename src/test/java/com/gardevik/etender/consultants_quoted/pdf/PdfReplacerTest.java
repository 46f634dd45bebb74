/*
 * Tests PdfReplacer on small PDFs that are built in a JUnit temp directory. Each source page is A4
 * and holds only an 8pt label naming its file and page. Each test drives the replacer in one of
 * three ways: a table, two cell regions, or a page swap with a second PDF. It then closes the
 * replacer and reloads the destination file with PDFBox text extraction to check order, placement
 * or page content. Each test gets a fresh Mockito storage mock, so the default font that the
 * region helper loads comes from a local TrueType file.
 */
package com.gardevik.etender.consultants_quoted.pdf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFCellAlign;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFFont;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFParagraph;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;

/**
 * 投标 PDF 导出 (TenderPdfService 所用的 PdfReplacer): 单元格文字写到模板页的指定位置、表格按行写出、
 * others 页面从另一个 PDF 复制进来. 默认字体 pdf_font_dir/Arial.ttf 由 DejaVuSans (fonts-dejavu-core) 提供.
 */
class PdfReplacerTest {

    /**
     * Absolute path on the test machine. Every region font comes from this file through the mocked
     * storage, so the tests need it installed.
     */
    private static final String DEFAULT_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * JUnit gives each test a fresh directory, so the source, others and dest files of one test
     * never clash with another's.
     */
    @TempDir
    Path dir;

    private StorageService storageService;

    @BeforeEach
    void fontDir() {
        // Only a call with exactly these two arguments is stubbed. Any other loadIndexFile call
        // gets Mockito's default null.
        storageService = mock(StorageService.class);
        when(storageService.loadIndexFile("Arial.ttf", "pdf_font_dir")).thenReturn(new FileSystemResource(DEFAULT_FONT));
    }

    @Test
    void tableRowsReadBackInOrder() throws Exception {
        File source = blankPdf("source.pdf", 1);
        File dest = dir.resolve("dest.pdf").toFile();
        // Two rows of three cells. Text extraction is expected to join a row's cells with single
        // spaces, for example "Item Description Amount".
        String[][] texts = {{"Item", "Description", "Amount"}, {"A1", "Excavation in rock", "1,234.50"}};
        // The column widths add up to 40 + 200 + 80 = 320, the same as table.w below.
        float[] widths = {40, 200, 80};
        TableConfig table = new TableConfig(1);
        table.rowSize = 2;
        table.colSize = 3;
        table.l = 50;
        table.b = 600;
        table.w = 320;
        table.replaceRegions = new TableConfig.ParagraphConfig[2][3];
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // Each cell gets its column's width and height 0. The cell config copies w from
                // the region so the two widths agree.
                ReplaceRegion r = region(texts[row][col], widths[col], 0);
                TableConfig.ParagraphConfig cell = new TableConfig.ParagraphConfig();
                cell.replaceRegion = PDFParagraph.createOthersParagrap(r);
                cell.w = r.w;
                table.replaceRegions[row][col] = cell;
            }
        }

        PdfReplacer replacer = new PdfReplacer(source, dest);
        replacer.replaceTable(table);
        replacer.close();

        try (PDDocument pdf = PDDocument.load(dest)) {
            String text = new PDFTextStripper().getText(pdf);
            // containsSubsequence only requires both rows to appear in this order in the page
            // text. The header must come out before the data row, with each row's cells in column
            // order on one line.
            assertThat(text).containsSubsequence("Item Description Amount", "A1 Excavation in rock 1,234.50");
        }
    }

    @Test
    void regionTextLandsInItsCellWrappedAndAligned() throws Exception {
        File source = blankPdf("source.pdf", 1);
        File dest = dir.resolve("dest.pdf").toFile();
        // 与 TenderPdfService.createReplaceRegion 相同的约定: left/bottom 自页面左上角量起, bottom = y + h
        ReplaceRegion description = region("Provide and lay 150 mm concrete to slab", 120, 40);
        // With bottom = y + h, this 120 x 40 cell spans x 100..220 and y 200..240, measured from
        // the top-left corner.
        description.left = 100;
        description.bottom = 240;
        // A 120 x 20 cell at left 300 and bottom 240 spans x 300..420 and y 220..240. Right
        // alignment must push its text into the right half.
        ReplaceRegion amount = region("1,234.50", 120, 20);
        amount.ta = PDFCellAlign.createCellTextAlignment(PDFCellAlign.CellAlign.AlignRight.getValue());
        amount.left = 300;
        amount.bottom = 240;

        PdfReplacer replacer = new PdfReplacer(source, dest);
        replacer.replaceRegion(description);
        replacer.replaceRegion(amount);
        replacer.close();

        try (PDDocument pdf = PDDocument.load(dest)) {
            PDFTextStripperByArea areas = new PDFTextStripperByArea();
            // Each area adds a 2pt margin around its cell, here 98..222 by 198..242.
            // PDFTextStripperByArea also measures y from the top of the page.
            areas.addRegion("description", new Rectangle2D.Float(98, 198, 124, 44));
            // The amount cell is split at x 360 into two 62pt halves, 298..360 and 360..422, so
            // the check can tell left-aligned text from right-aligned text.
            areas.addRegion("amountLeftHalf", new Rectangle2D.Float(298, 218, 62, 24));
            areas.addRegion("amountRightHalf", new Rectangle2D.Float(360, 218, 62, 24));
            // A full-width band from the page top down to 190, above both cells. The source's own
            // label sits 20pt above the bottom edge, outside every area, so it never shows up in
            // these checks.
            areas.addRegion("above", new Rectangle2D.Float(0, 0, 595, 190));
            areas.extractRegions(pdf.getPage(0));
            // 120pt 宽放不下一行, 折成多行, 都在单元格内
            assertThat(areas.getTextForRegion("description").trim().split("\\R")).hasSizeGreaterThan(1);
            // Collapsing whitespace rejoins the wrapped lines, which proves no word was lost or
            // clipped by the wrapping.
            assertThat(areas.getTextForRegion("description").replaceAll("\\s+", " ").trim())
                    .isEqualTo("Provide and lay 150 mm concrete to slab");
            assertThat(areas.getTextForRegion("amountRightHalf").trim()).isEqualTo("1,234.50");
            // With right alignment and a 2pt right padding, nothing of the amount may reach the
            // left half.
            assertThat(areas.getTextForRegion("amountLeftHalf").trim()).isEmpty();
            assertThat(areas.getTextForRegion("above").trim()).isEmpty();
        }
    }

    @Test
    void othersPageIsReplacedByThePageOfTheOthersPdf() throws Exception {
        // Every page label names its file and page number, so the result shows where each page
        // came from.
        File source = blankPdf("source.pdf", 2);
        File others = blankPdf("others.pdf", 3);
        File dest = dir.resolve("dest.pdf").toFile();

        // TenderPdfService.removeAndCopyPage: 去掉第 2 页, 换上 others.pdf 的第 3 页
        PdfReplacer replacer = new PdfReplacer(source, others, dest);
        // Page numbers here are 1-based, as the assertions below show. The old page 2 goes first,
        // and then page 3 of others.pdf is put at position 2.
        replacer.removePage(2);
        replacer.copyPage(2, 3);
        replacer.close();

        try (PDDocument pdf = PDDocument.load(dest)) {
            // One page was removed and one inserted, so the count stays at 2.
            assertThat(pdf.getNumberOfPages()).isEqualTo(2);
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertThat(stripper.getText(pdf).trim()).isEqualTo("others.pdf page 3");
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            // Page 1 of the source must come through untouched.
            assertThat(stripper.getText(pdf).trim()).isEqualTo("source.pdf page 1");
        }
    }

    /**
     * Builds a region on page 1 with the default font at size 10, left and top alignment, and 2pt
     * of padding on each side. Callers set left and bottom themselves and may replace ta.
     */
    private ReplaceRegion region(String text, float w, float h) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = w;
        r.h = h;
        r.pageNumber = 1;
        r.f = PDFFont.createDefaultFont(storageService);
        r.fontSize = 10;
        r.ta = PDFCellAlign.createCellTextAlignment(PDFCellAlign.CellAlign.AlignLeft.getValue());
        r.v = PDFCellAlign.createCellVerticalAlignment(PDFCellAlign.CellAlign.AlignTop.getValue());
        r.paddingLeft = 2;
        r.paddingRight = 2;
        return r;
    }

    /**
     * Writes an A4 PDF whose pages each show "<name> page <i>" at (20, 20) in 8pt Helvetica. The
     * counter starts at 1 so the labels match the 1-based page numbers the tests check.
     */
    private File blankPdf(String name, int pages) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                // try-with-resources closes each page's content stream before the next page is
                // added and before the document is saved.
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 8);
                    cs.newLineAtOffset(20, 20);
                    cs.showText(name + " page " + i);
                    cs.endText();
                }
            }
            pdf.save(file);
        }
        return file;
    }
}
