// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.io.font;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

/** Reads TrueType font files (.ttf), once per file. */
public final class FontProgramFactory {

    private static final Map<String, FontProgram> CACHE = new ConcurrentHashMap<>();

    private FontProgramFactory() {
    }

    /**
     * @param fontPath path of a TrueType font file, e.g. /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
     * @throws IOException the file is missing or is not a TrueType font
     */
    public static FontProgram createFont(String fontPath) throws IOException {
        File file = new File(fontPath);
        // Only TrueType files are read: a standard font name such as Helvetica fails here with
        // FileNotFoundException, while iText accepts it.
        if (!file.isFile()) {
            throw new FileNotFoundException("font file not found: " + fontPath);
        }
        String key = file.getCanonicalPath();
        FontProgram program = CACHE.get(key);
        if (program == null) {
            byte[] data = Files.readAllBytes(file.toPath());
            // check now that it is a TrueType font, so a bad file fails here and not while writing a PDF
            try (TrueTypeFont ttf = new TTFParser().parse(new ByteArrayInputStream(data))) {
                if (ttf.getNumberOfGlyphs() <= 0) {
                    throw new IOException("font file has no glyphs: " + fontPath);
                }
            } catch (RuntimeException e) {
                throw new IOException("not a TrueType font: " + fontPath, e);
            }
            program = new FontProgram(key, data);
            FontProgram earlier = CACHE.putIfAbsent(key, program);
            if (earlier != null) {
                program = earlier;
            }
        }
        return program;
    }
}
