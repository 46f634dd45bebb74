// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.kernel.font;

import com.itextpdf.io.font.FontProgram;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * A font as text is set in it: a font program plus an encoding, not tied to one PDF document. Widths are measured
 * on one shared copy of the font per (file, encoding); {@link #createFor(PDDocument)} gives the PDFBox font to draw
 * with in a given document. Its public methods serve this stand-in's layout code (the callers only pass fonts on).
 */
public class PdfFont {

    /** metrics per font file and encoding, shared by all PdfFont objects of that file */
    private static final Map<String, Metrics> METRICS = new ConcurrentHashMap<>();

    private static final PdfFont HELVETICA = new PdfFont(null, false);

    private final FontProgram program;
    private final boolean identityH;

    PdfFont(FontProgram program, boolean identityH) {
        this.program = program;
        this.identityH = identityH;
    }

    /** the font text is set in when no font is given: standard Helvetica (WinAnsi, not embedded) */
    public static PdfFont defaultFont() {
        return HELVETICA;
    }

    /** key under which a document keeps the PDFBox font it made for this font */
    public String cacheKey() {
        return program == null ? "Helvetica" : program.getPath() + (identityH ? "|Identity-H" : "|WinAnsi");
    }

    /** a PDFBox font for drawing in the given document (a new embedded font: callers cache it per document) */
    public PDFont createFor(PDDocument document) throws IOException {
        if (program == null) {
            return PDType1Font.HELVETICA;
        }
        if (identityH) {
            return PDType0Font.load(document, new ByteArrayInputStream(program.getData()), true);
        }
        return PDTrueTypeFont.load(document, new ByteArrayInputStream(program.getData()), WinAnsiEncoding.INSTANCE);
    }

    /** the text with every character the font cannot show replaced by '?', tabs by spaces, other controls dropped */
    public String sanitize(String text) {
        return metrics().sanitize(text);
    }

    /** advance width of the text (glyph widths only) at the given size, in points */
    public float getWidth(String text, float fontSize) {
        return metrics().width(text) * fontSize / 1000f;
    }

    /** height above the baseline, in points, at the given size */
    public float getAscent(float fontSize) {
        return metrics().ascent * fontSize / 1000f;
    }

    /** depth below the baseline, in points (negative), at the given size */
    public float getDescent(float fontSize) {
        return metrics().descent * fontSize / 1000f;
    }

    private Metrics metrics() {
        return METRICS.computeIfAbsent(cacheKey(), k -> new Metrics(this));
    }

    /** one measuring copy of a font; PDFBox fonts are not safe for concurrent use, so access is serialised */
    private static final class Metrics {
        private final PDFont font;
        private final float ascent;
        private final float descent;
        private final Map<Integer, Boolean> showable = new ConcurrentHashMap<>();

        Metrics(PdfFont owner) {
            try {
                // a private document that is never saved: it only carries the measuring font
                font = owner.program == null ? PDType1Font.HELVETICA
                        : owner.identityH
                        ? PDType0Font.load(new PDDocument(), new ByteArrayInputStream(owner.program.getData()), false)
                        : owner.createFor(new PDDocument());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PDFontDescriptor d = font.getFontDescriptor();
            float a = d == null ? 0 : d.getAscent();
            float de = d == null ? 0 : d.getDescent();
            ascent = a > 0 ? a : 800f;
            descent = de < 0 ? de : -200f;
        }

        synchronized float width(String text) {
            try {
                // A character the font lacks throws IllegalArgumentException here, unlike iText,
                // which does not throw; sanitize the text first.
                return font.getStringWidth(text);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        String sanitize(String text) {
            StringBuilder sb = new StringBuilder(text.length());
            text.codePoints().forEach(cp -> {
                if (cp == '\t') {
                    sb.append(' ');
                } else if (cp == '\n' || cp == ' ') {
                    sb.appendCodePoint(cp);
                } else if (Character.isISOControl(cp)) {
                    // \r and other controls take no room
                } else if (showable.computeIfAbsent(cp, this::canShow)) {
                    sb.appendCodePoint(cp);
                } else {
                    sb.append('?');
                }
            });
            return sb.toString();
        }

        private synchronized boolean canShow(int cp) {
            try {
                font.encode(new String(Character.toChars(cp)));
                return true;
            } catch (IllegalArgumentException | IOException e) {
                return false;
            }
        }
    }
}
