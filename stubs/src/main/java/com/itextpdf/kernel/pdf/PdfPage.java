// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** One page of a PdfDocument. */
public class PdfPage {

    /**
     * Page entries not carried over by copyTo: the page tree link, and the links into the source document's
     * annotation, article and structure trees (they would drag the source's other pages along). The inheritable
     * entries are set from the resolved values instead.
     */
    private static final Set<COSName> NOT_COPIED = new HashSet<>(Arrays.asList(COSName.PARENT, COSName.ANNOTS,
            COSName.B, COSName.STRUCT_PARENTS, COSName.RESOURCES, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ROTATE));

    final PdfDocument document;
    final PDPage page;

    PdfPage(PdfDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    /** the page's MediaBox */
    public Rectangle getPageSize() {
        PDRectangle box = page.getMediaBox();
        return new Rectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
    }

    /**
     * A copy of this page (content, resources, page boxes and rotation; no annotations) that belongs to the target
     * document but is not yet in its page list: add it with {@link PdfDocument#addPage(int, PdfPage)}.
     */
    public PdfPage copyTo(PdfDocument target) {
        try {
            PDFCloneUtility cloner = target.clonerFrom(document);
            COSDictionary source = page.getCOSObject();
            COSDictionary copy = new COSDictionary();
            for (Map.Entry<COSName, COSBase> entry : source.entrySet()) {
                // Annotations are dropped here, while iText's copyTo copies them with the page.
                if (!NOT_COPIED.contains(entry.getKey())) {
                    copy.setItem(entry.getKey(), cloner.cloneForNewDocument(entry.getValue()));
                }
            }
            copy.setItem(COSName.TYPE, COSName.PAGE);
            PDResources resources = page.getResources();
            if (resources != null) {
                copy.setItem(COSName.RESOURCES, cloner.cloneForNewDocument(resources.getCOSObject()));
            }
            copy.setItem(COSName.MEDIA_BOX, cloner.cloneForNewDocument(page.getMediaBox().getCOSArray()));
            copy.setItem(COSName.CROP_BOX, cloner.cloneForNewDocument(page.getCropBox().getCOSArray()));
            copy.setInt(COSName.ROTATE, page.getRotation());
            return new PdfPage(target, new PDPage(copy));
        } catch (IOException e) {
            throw new UncheckedIOException("copying a page failed", e);
        }
    }
}
