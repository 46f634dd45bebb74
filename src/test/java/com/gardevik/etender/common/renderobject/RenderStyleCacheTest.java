/*
 * Checks that RenderStyleCache interns style parts. Each getter given equal arguments returns the
 * same instance, so a style built from identical parts is one shared object, while any differing
 * part gives a new one. Also checks how RenderColumnInfo numbers output columns once a column is
 * hidden.
 */
package com.gardevik.etender.common.renderobject;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * 样式缓存去重, 以及隐藏列后的输出列号
 */
class RenderStyleCacheTest {

    private final RenderStyleCache cache = new RenderStyleCache();

    /**
     * Builds a complete style in which only the background and the top border vary, so each
     * assertion changes exactly one part.
     */
    private RenderStyle style(String backgrand, RenderBorder.Style top) {
        return cache.getStyle(
            cache.getFont("Arial", 10, "#000000", true, false, false),
            cache.getBorder(RenderBorder.Style.THIN, top, RenderBorder.Style.THIN, RenderBorder.Style.THIN),
            cache.getNumberFormatter(2, false, true, true),
            cache.getAlign(RenderAlign.HorizontalStyle.CENTER, RenderAlign.VerticalStyle.CENTER, true),
            cache.getBackgrand(backgrand));
    }

    @Test
    void sameDefinitionGivesSameStyleAndAnyDifferenceGivesAnother() {
        RenderStyle a = style("#CEFFFF", RenderBorder.Style.THIN);

        // isSameAs compares identity: the second lookup must return the cached object, not an
        // equal copy.
        assertThat(style("#CEFFFF", RenderBorder.Style.THIN)).isSameAs(a);
        assertThat(style("#CEFFFF", RenderBorder.Style.NONE)).isNotSameAs(a);
        // A null background still yields a style, but its hashString differs, so the fill is part
        // of the key the style is cached under.
        assertThat(style(null, RenderBorder.Style.THIN).hashString()).isNotEqualTo(a.hashString());
        // The same four sides with two colours added must be a distinct cached border from the one
        // without colours.
        assertThat(cache.getBorder(RenderBorder.Style.NONE, RenderBorder.Style.THIN, RenderBorder.Style.NONE,
            RenderBorder.Style.THIN, "#C0C0C0", "#C0C0C0"))
            .isNotSameAs(cache.getBorder(RenderBorder.Style.NONE, RenderBorder.Style.THIN, RenderBorder.Style.NONE,
                RenderBorder.Style.THIN));
        assertThat(cache.getStringFormatter().getStyle()).isEqualTo(RenderFormatter.Style.STRING);
    }

    @Test
    void emptyBackgrandMeansNoFill() {
        assertThat(cache.getBackgrand("").getColor()).isNull();
        // Empty and null backgrounds resolve to one cached entry whose colour is null.
        assertThat(cache.getBackgrand("")).isSameAs(cache.getBackgrand(null));
    }

    @Test
    void hiddenColumnsAreSkippedInColumnNumbers() {
        RenderColumnInfo info = new RenderColumnInfo();
        info.appendColumn("sn", 8);
        info.appendColumn("description", 40);
        info.appendColumn("qty", 12);
        // Hides index 1, the description column, which shifts every later column left by one.
        info.setHidden(1, true);

        assertThat(info.getColNum(0)).isEqualTo(0);
        // Index 0 stays 0, index 1 is skipped, and index 2 becomes output column 1.
        assertThat(info.getColNum(2)).isEqualTo(1);
    }
}
