// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * An existing PDF opened for reading (reader only) or for changing (reader and writer: written to the writer's file
 * on close). Pages are numbered from 1. What is drawn on a page goes into a content stream appended after the
 * page's own content, so it shows on top of it.
 */
public class PdfDocument implements Closeable {

    private final PDDocument document;
    private final PdfWriter writer;
    /** open content streams by page dictionary */
    private final Map<COSDictionary, PDPageContentStream> contentStreams = new IdentityHashMap<>();
    /** fonts made for this document, by PdfFont.cacheKey() */
    private final Map<String, PDFont> fonts = new HashMap<>();
    /** one cloner per source document, so resources shared by copied pages are copied once */
    private final Map<PdfDocument, PDFCloneUtility> cloners = new IdentityHashMap<>();
    private boolean closed;

    /** opens a PDF for reading only (for copying its pages into another document) */
    public PdfDocument(PdfReader reader) throws IOException {
        this(reader, null);
    }

    public PdfDocument(PdfReader reader, PdfWriter writer) throws IOException {
        this.document = PDDocument.load(reader.getData());
        this.writer = writer;
        if (writer != null && document.isEncrypted()) {
            // an opened (owner-password-less) encrypted PDF is written back without its encryption
            document.setAllSecurityToBeRemoved(true);
        }
    }

    /** the size of pages this stand-in would add; it adds no blank pages, so this is A4 */
    public PageSize getDefaultPageSize() {
        return PageSize.A4;
    }

    /** @param pageNum 1 .. number of pages */
    public PdfPage getPage(int pageNum) {
        checkOpen();
        return new PdfPage(this, document.getPage(pageIndex(pageNum, document.getNumberOfPages())));
    }

    /**
     * Puts a page made by PdfPage.copyTo(this) at position index (1 .. number of pages + 1); the page that was
     * there and the ones after it move back by one.
     */
    public PdfPage addPage(int index, PdfPage page) {
        checkOpen();
        if (page.document != this) {
            throw new IllegalArgumentException("the page belongs to another document: copy it with copyTo first");
        }
        PDPageTree pages = document.getPages();
        int count = pages.getCount();
        int at = pageIndex(index, count + 1);
        flushContent();
        if (at == count) {
            pages.add(page.page);
        } else {
            pages.insertBefore(page.page, pages.get(at));
        }
        return page;
    }

    /** @param pageNum 1 .. number of pages */
    public void removePage(int pageNum) {
        checkOpen();
        int at = pageIndex(pageNum, document.getNumberOfPages());
        flushContent();
        document.removePage(at);
    }

    /** ends what was drawn, writes the document to the writer's file (if any) and releases it */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            closeContentStreams();
            if (writer != null) {
                document.save(writer.getFile());
            }
        } finally {
            document.close();
        }
    }

    /* ---- for the stand-in's layout code ---- */

    /** the content stream that draws on top of the given page of this document */
    public PDPageContentStream contentStream(PdfPage page) throws IOException {
        checkOpen();
        if (page.document != this) {
            throw new IllegalArgumentException("the page belongs to another document");
        }
        COSDictionary key = page.page.getCOSObject();
        PDPageContentStream stream = contentStreams.get(key);
        if (stream == null) {
            // append, compressed, and reset the graphics state the page's own content leaves behind
            stream = new PDPageContentStream(document, page.page, PDPageContentStream.AppendMode.APPEND, true, true);
            contentStreams.put(key, stream);
        }
        return stream;
    }

    /** the PDFBox font for the given font in this document, made once per document */
    public PDFont font(PdfFont font) throws IOException {
        PDFont f = fonts.get(font.cacheKey());
        if (f == null) {
            f = font.createFor(document);
            fonts.put(font.cacheKey(), f);
        }
        return f;
    }

    PDFCloneUtility clonerFrom(PdfDocument source) {
        checkOpen();
        return cloners.computeIfAbsent(source, s -> new PDFCloneUtility(document));
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("the document is closed");
        }
    }

    private static int pageIndex(int pageNum, int max) {
        if (pageNum < 1 || pageNum > max) {
            throw new IndexOutOfBoundsException("page " + pageNum + " (1.." + max + ")");
        }
        return pageNum - 1;
    }

    private void flushContent() {
        try {
            closeContentStreams();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void closeContentStreams() throws IOException {
        List<PDPageContentStream> open = new ArrayList<>(contentStreams.values());
        contentStreams.clear();
        for (PDPageContentStream stream : open) {
            stream.close();
        }
    }
}
