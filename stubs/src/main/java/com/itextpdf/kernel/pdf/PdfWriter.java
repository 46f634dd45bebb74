// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.FileNotFoundException;

/** The destination file of a PdfDocument; the document is written there when it is closed. */
public class PdfWriter {

    private final File file;

    public PdfWriter(File file) throws FileNotFoundException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory()) {
            throw new FileNotFoundException("no directory for " + file);
        }
        // iText opens the file here; this waits for close.
        this.file = file;
    }

    File getFile() {
        return file;
    }
}
