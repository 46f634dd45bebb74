// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The source of an existing PDF. The file is read into memory at once, so no file stays open (a PdfDocument that is
 * only read from is never closed by its callers) and a document may be written back to the file it came from.
 */
public class PdfReader {

    private final byte[] data;

    public PdfReader(File file) throws IOException {
        this.data = Files.readAllBytes(file.toPath());
    }

    byte[] getData() {
        return data;
    }
}
