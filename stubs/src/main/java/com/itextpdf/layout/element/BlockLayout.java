// Stand-in for iText 7 (com.itextpdf; licence: not to be used in this project), written over Apache PDFBox 2.0.x.
// Own code with only the members that consultants_quoted/pdf and TenderPdfService call.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

/**
 * Lays out paragraphs, cells and tables into boxes (sizes first, positions when drawn) and draws them with PDFBox.
 * All sizes in points; y grows upwards as in PDF.
 */
public final class BlockLayout {

    static final float DEFAULT_FONT_SIZE = 12f;
    static final float DEFAULT_LEADING_FACTOR = 1.35f;
    /** slant of simulated italics (x shift per unit of height) */
    static final float ITALIC_SLANT = 0.21f;
    private static final float EPSILON = 0.001f;

    private BlockLayout() {
    }

    /**
     * Draws a block that has a fixed position (setFixedPosition) on its page.
     * @throws IllegalStateException the block has no fixed position (the stand-in does no page flow)
     */
    public static void drawFixed(BlockElement<?> element, PdfDocument pdf) {
        if (element.fixedPageNumber == null) {
            throw new IllegalStateException("this stand-in places elements at a fixed position only (setFixedPosition)");
        }
        Box box = layout(element, Style.defaults(), element.width);
        PdfPage page = pdf.getPage(element.fixedPageNumber);
        try {
            PDPageContentStream stream = pdf.contentStream(page);
            stream.saveGraphicsState();
            box.draw(new Canvas(stream, pdf), element.fixedLeft, element.fixedBottom + box.height);
            stream.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException("drawing into the PDF failed", e);
        }
    }

    static Box layout(BlockElement<?> element, Style inherited, float available) {
        if (element instanceof Table) {
            return layoutTable((Table) element, inherited, available);
        }
        return layoutBlock(element, inherited, available);
    }

    /** a paragraph or cell: text runs become lines, child blocks are stacked */
    static Block layoutBlock(BlockElement<?> e, Style inherited, float available) {
        Style style = inherited.with(e);
        Block block = new Block(e);
        block.width = e.width != null ? e.width : Math.max(0, available - e.marginLeft - e.marginRight);
        block.contentWidth = Math.max(0, block.width - e.paddingLeft - e.paddingRight);
        StringBuilder run = null;
        for (Object child : e.children) {
            if (child instanceof Text) {
                String t = ((Text) child).getText();
                if (run == null) {
                    run = new StringBuilder();
                }
                run.append(t == null ? "" : t);
            } else {
                if (run != null) {
                    block.items.add(Lines.of(run.toString(), style, leading(e, style), block.contentWidth));
                    run = null;
                }
                block.items.add(layout((BlockElement<?>) child, style, block.contentWidth));
            }
        }
        if (run != null) {
            block.items.add(Lines.of(run.toString(), style, leading(e, style), block.contentWidth));
        }
        for (Box item : block.items) {
            block.contentHeight += item.outerHeight();
        }
        float natural = e.paddingTop + block.contentHeight + e.paddingBottom;
        block.height = e.height != null ? Math.max(natural, e.height) : natural;
        return block;
    }

    static TableBox layoutTable(Table table, Style inherited, float available) {
        Style style = inherited.with(table);
        TableBox box = new TableBox(table);
        box.width = table.width != null ? table.width : Math.max(0, available - table.marginLeft - table.marginRight);
        box.columns = columnWidths(table, box.width);
        int cols = table.numColumns;
        // Every row is laid out in one piece with no check against the page's room, so a table
        // never splits across pages or breaks a row, whereas iText carries rows that do not fit
        // onto the next page.
        for (int start = 0; start < table.cells.size(); start += cols) {
            int end = Math.min(start + cols, table.cells.size());
            Block[] row = new Block[end - start];
            float rowHeight = 0;
            for (int i = start; i < end; i++) {
                row[i - start] = layoutBlock(table.cells.get(i), style, box.columns[i - start]);
                row[i - start].width = box.columns[i - start];
                rowHeight = Math.max(rowHeight, row[i - start].height);
            }
            for (Block cell : row) {
                cell.height = rowHeight;
            }
            box.rows.add(row);
            box.height += rowHeight;
        }
        return box;
    }

    /** the widest width asked for by the paragraphs of each column (plus cell padding), scaled to the table */
    static float[] columnWidths(Table table, float tableWidth) {
        int cols = table.numColumns;
        float[] asked = new float[cols];
        for (int i = 0; i < table.cells.size(); i++) {
            Cell cell = table.cells.get(i);
            for (Object child : cell.children) {
                BlockElement<?> b = (BlockElement<?>) child;
                if (b.width != null) {
                    float w = cell.paddingLeft + b.marginLeft + b.width + b.marginRight + cell.paddingRight;
                    asked[i % cols] = Math.max(asked[i % cols], w);
                }
            }
        }
        float sumAsked = 0;
        int unasked = 0;
        for (float w : asked) {
            sumAsked += w;
            if (w <= 0) {
                unasked++;
            }
        }
        float[] widths = new float[cols];
        if (unasked == cols) {
            java.util.Arrays.fill(widths, tableWidth / cols);
            return widths;
        }
        float scale = unasked == 0 || sumAsked > tableWidth ? tableWidth / sumAsked : 1f;
        float rest = Math.max(0, tableWidth - sumAsked * scale);
        for (int c = 0; c < cols; c++) {
            widths[c] = asked[c] > 0 ? asked[c] * scale : rest / unasked;
        }
        return widths;
    }

    static float leading(BlockElement<?> e, Style style) {
        if (e.fixedLeading != null) {
            return e.fixedLeading;
        }
        float factor = e.multipliedLeading != null ? e.multipliedLeading : DEFAULT_LEADING_FACTOR;
        return factor * style.fontSize;
    }

    /** resolved text properties */
    static final class Style {
        PdfFont font;
        float fontSize;
        Color fontColor;
        TextAlignment textAlignment;
        float characterSpacing;
        float wordSpacing;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean lineThrough;

        static Style defaults() {
            Style s = new Style();
            s.font = PdfFont.defaultFont();
            s.fontSize = DEFAULT_FONT_SIZE;
            s.fontColor = ColorConstants.BLACK;
            s.textAlignment = TextAlignment.LEFT;
            return s;
        }

        Style with(BlockElement<?> e) {
            Style s = new Style();
            s.font = e.font != null ? e.font : font;
            s.fontSize = e.fontSize != null ? e.fontSize : fontSize;
            s.fontColor = e.fontColor != null ? e.fontColor : fontColor;
            s.textAlignment = e.textAlignment != null ? e.textAlignment : textAlignment;
            s.characterSpacing = e.characterSpacing != null ? e.characterSpacing : characterSpacing;
            s.wordSpacing = e.wordSpacing != null ? e.wordSpacing : wordSpacing;
            s.bold = e.bold != null ? e.bold : bold;
            s.italic = e.italic != null ? e.italic : italic;
            s.underline = e.underline != null ? e.underline : underline;
            s.lineThrough = e.lineThrough != null ? e.lineThrough : lineThrough;
            return s;
        }

        /** advance of the text: glyphs, character spacing after each character, word spacing at each space */
        float advance(String text) {
            int chars = text.codePointCount(0, text.length());
            int spaces = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    spaces++;
                }
            }
            return font.getWidth(text, fontSize) + characterSpacing * chars + wordSpacing * spaces;
        }
    }

    static final class Canvas {
        final PDPageContentStream stream;
        final PdfDocument pdf;

        Canvas(PDPageContentStream stream, PdfDocument pdf) {
            this.stream = stream;
            this.pdf = pdf;
        }

        void fill(Color color, float x, float y, float w, float h) throws IOException {
            float[] rgb = color.getColorValue();
            stream.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
            stream.addRect(x, y, w, h);
            stream.fill();
        }
    }

    abstract static class Box {
        float width;
        float height;
        float marginTop;
        float marginBottom;
        float marginLeft;
        float marginRight;

        float outerHeight() {
            return marginTop + height + marginBottom;
        }

        /** draws the border box with its top left corner at (x, top) */
        abstract void draw(Canvas canvas, float x, float top) throws IOException;
    }

    /** a paragraph or a cell */
    static final class Block extends Box {
        final BlockElement<?> element;
        final List<Box> items = new ArrayList<>();
        float contentWidth;
        float contentHeight;

        Block(BlockElement<?> element) {
            this.element = element;
            marginTop = element.marginTop;
            marginBottom = element.marginBottom;
            marginLeft = element.marginLeft;
            marginRight = element.marginRight;
        }

        @Override
        void draw(Canvas canvas, float x, float top) throws IOException {
            BlockElement<?> e = element;
            if (e.backgroundColor != null) {
                canvas.fill(e.backgroundColor, x, top - height, width, height);
            }
            float room = height - e.paddingTop - e.paddingBottom - contentHeight;
            float shift = 0;
            if (room > 0 && e.verticalAlignment == VerticalAlignment.MIDDLE) {
                shift = room / 2;
            } else if (room > 0 && e.verticalAlignment == VerticalAlignment.BOTTOM) {
                shift = room;
            }
            float y = top - e.paddingTop - shift;
            float left = x + e.paddingLeft;
            for (Box item : items) {
                y -= item.marginTop;
                item.draw(canvas, left + item.marginLeft, y);
                y -= item.height + item.marginBottom;
            }
            if (e.border != null) {
                e.border.drawAround(canvas.stream, x, top - height, width, height);
            }
        }
    }

    static final class TableBox extends Box {
        final Table table;
        float[] columns;
        final List<Block[]> rows = new ArrayList<>();

        TableBox(Table table) {
            this.table = table;
            marginTop = table.marginTop;
            marginBottom = table.marginBottom;
            marginLeft = table.marginLeft;
            marginRight = table.marginRight;
        }

        @Override
        void draw(Canvas canvas, float x, float top) throws IOException {
            if (table.backgroundColor != null) {
                canvas.fill(table.backgroundColor, x, top - height, width, height);
            }
            float y = top;
            for (Block[] row : rows) {
                float cx = x;
                for (int c = 0; c < row.length; c++) {
                    row[c].draw(canvas, cx, y);
                    cx += columns[c];
                }
                y -= row.length == 0 ? 0 : row[0].height;
            }
            if (table.border != null) {
                table.border.drawAround(canvas.stream, x, top - height, width, height);
            }
        }
    }

    /** one line: pieces that each end at a break opportunity (a word with its spaces, or one CJK character) */
    static final class Line {
        final List<String> pieces = new ArrayList<>();
        final List<Float> advances = new ArrayList<>();
        /** advance of everything but the spaces at the end of the line */
        float width;
        boolean lastOfParagraph;
    }

    /** the lines of a text run */
    static final class Lines extends Box {
        final Style style;
        final float leading;
        final List<Line> lines = new ArrayList<>();

        private Lines(Style style, float leading) {
            this.style = style;
            this.leading = leading;
        }

        /** breaks the text into lines of at most the given width; empty text gives no line */
        static Lines of(String text, Style style, float leading, float maxWidth) {
            Lines result = new Lines(style, leading);
            result.width = maxWidth;
            String clean = style.font.sanitize(text);
            if (!clean.isEmpty()) {
                for (String segment : clean.split("\n", -1)) {
                    result.breakSegment(segment, maxWidth);
                }
            }
            result.height = result.lines.size() * leading;
            return result;
        }

        private void breakSegment(String segment, float maxWidth) {
            Line line = new Line();
            float used = 0;
            for (String token : tokens(segment)) {
                String tight = stripTrailingSpaces(token);
                float tightWidth = style.advance(tight);
                if (!line.pieces.isEmpty() && used + tightWidth > maxWidth + EPSILON) {
                    finish(line);
                    line = new Line();
                    used = 0;
                }
                if (line.pieces.isEmpty() && tightWidth > maxWidth + EPSILON) {
                    // a word longer than the line: cut it where it reaches the edge
                    String rest = token;
                    while (style.advance(stripTrailingSpaces(rest)) > maxWidth + EPSILON) {
                        int cut = fittingPrefix(rest, maxWidth);
                        if (cut >= rest.length()) {
                            break;
                        }
                        Line part = new Line();
                        part.pieces.add(rest.substring(0, cut));
                        part.advances.add(style.advance(rest.substring(0, cut)));
                        finish(part);
                        rest = rest.substring(cut);
                    }
                    token = rest;
                }
                line.pieces.add(token);
                float advance = style.advance(token);
                line.advances.add(advance);
                used += advance;
            }
            line.lastOfParagraph = true;
            finish(line);
        }

        /** length (in chars) of the longest prefix that fits, at least one character */
        private int fittingPrefix(String s, float maxWidth) {
            int end = s.offsetByCodePoints(0, 1);
            while (end < s.length()) {
                int next = s.offsetByCodePoints(end, 1);
                if (style.advance(s.substring(0, next)) > maxWidth + EPSILON) {
                    break;
                }
                end = next;
            }
            return end;
        }

        private void finish(Line line) {
            int last = line.pieces.size() - 1;
            if (last >= 0) {
                String tight = stripTrailingSpaces(line.pieces.get(last));
                line.pieces.set(last, tight);
                line.advances.set(last, style.advance(tight));
            }
            for (float a : line.advances) {
                line.width += a;
            }
            lines.add(line);
        }

        @Override
        void draw(Canvas canvas, float x, float top) throws IOException {
            if (lines.isEmpty()) {
                return;
            }
            Style s = style;
            float ascent = s.font.getAscent(s.fontSize);
            float descent = s.font.getDescent(s.fontSize);
            // the glyph box (ascent to descent) is centred in the line's height
            float baselineFromTop = (leading - (ascent - descent)) / 2 + ascent;
            float[] rgb = s.fontColor.getColorValue();
            PDPageContentStream cs = canvas.stream;
            cs.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
            cs.setStrokingColor(rgb[0], rgb[1], rgb[2]);
            cs.setLineWidth(s.bold ? s.fontSize / 30f : 1f);
            cs.beginText();
            cs.setFont(canvas.pdf.font(s.font), s.fontSize);
            cs.setCharacterSpacing(s.characterSpacing);
            cs.setRenderingMode(s.bold ? RenderingMode.FILL_STROKE : RenderingMode.FILL);
            float[][] decorations = new float[lines.size()][];
            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                float baseline = top - i * leading - baselineFromTop;
                float free = width - line.width;
                float start = x;
                float gapExtra = 0;
                TextAlignment align = s.textAlignment == null ? TextAlignment.LEFT : s.textAlignment;
                if (align == TextAlignment.RIGHT) {
                    start = x + free;
                } else if (align == TextAlignment.CENTER) {
                    start = x + free / 2;
                } else if (align == TextAlignment.JUSTIFIED && !line.lastOfParagraph && line.pieces.size() > 1
                        && free > 0) {
                    gapExtra = free / (line.pieces.size() - 1);
                }
                float pos = start;
                for (int p = 0; p < line.pieces.size(); p++) {
                    String piece = line.pieces.get(p);
                    if (!piece.isEmpty()) {
                        cs.setTextMatrix(new Matrix(1, 0, s.italic ? ITALIC_SLANT : 0, 1, pos, baseline));
                        cs.showText(piece);
                    }
                    pos += line.advances.get(p) + gapExtra;
                }
                decorations[i] = new float[]{start, pos - gapExtra, baseline};
            }
            cs.endText();
            cs.setRenderingMode(RenderingMode.FILL);
            if (s.underline || s.lineThrough) {
                cs.setLineWidth(s.fontSize / 15f);
                for (float[] d : decorations) {
                    if (d[1] <= d[0]) {
                        continue;
                    }
                    if (s.underline) {
                        float y = d[2] - s.fontSize * 0.12f;
                        cs.moveTo(d[0], y);
                        cs.lineTo(d[1], y);
                    }
                    if (s.lineThrough) {
                        float y = d[2] + ascent * 0.3f;
                        cs.moveTo(d[0], y);
                        cs.lineTo(d[1], y);
                    }
                }
                cs.stroke();
            }
        }
    }

    /** pieces of a segment that end where a line may break: after spaces, and before and after CJK characters */
    static List<String> tokens(String segment) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int prev = -1;
        for (int i = 0; i < segment.length(); ) {
            int cp = segment.codePointAt(i);
            if (current.length() > 0) {
                // A line may break only after a space or before or after a CJK character; a hyphen
                // gives no break opportunity here, whereas iText's default split characters also
                // allow a break after '-'.
                boolean breakHere = (prev == ' ' && cp != ' ')
                        || (isCjk(cp) && prev != ' ')
                        || (isCjk(prev) && cp != ' ');
                if (breakHere) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            }
            current.appendCodePoint(cp);
            prev = cp;
            i += Character.charCount(cp);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    static boolean isCjk(int cp) {
        if (cp < 0x2E80) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || (cp >= 0x3000 && cp <= 0x303F) || (cp >= 0xFF00 && cp <= 0xFFEF);
    }

    static String stripTrailingSpaces(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }
}
