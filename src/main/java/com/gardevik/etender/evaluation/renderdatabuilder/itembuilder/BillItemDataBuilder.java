/*
 * Turns one row of bill data into styled render cells, one nested builder per column kind: serial
 * number, codes, description and breakdown, page references, quantity, per-user rate and amount,
 * low/high markers, remarks and benchmark differences. build stores the row's report item type in
 * the builder's Context and then calls doBuild, which writes cells through createCell. The style
 * overrides (font, border, background, alignment, formatter) decide from that type and from
 * per-cell flags that doBuild sets on the Context just before each createCell call. So build must
 * run before doBuild for every row. Params holds the shared render collections and per-sheet
 * inputs, and builds the PriceCompare and BenchmarkCompare helpers that the comparison columns
 * query.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.itembuilder;

import com.gardevik.etender.common.cons.TBQReportItemType;
import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderCell;
import com.gardevik.etender.common.renderobject.RenderColumnInfo;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderMergeInfo;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.BenchmarkCompare;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.HeaderData;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.PriceCompare;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The type arguments tie every subclass to the Params and Context defined at the bottom of this
 * class, so subclasses can reach their fields directly.
 */
public abstract class BillItemDataBuilder
    extends ColumnDataBuilder<BillItemDataBuilder.Params, BillItemDataBuilder.Context> {

    protected BillItemDataBuilder(Params params) {
        // Each builder instance owns one Context for its whole life, so a value set while building
        // one cell stays in place for the following cells of the same builder until something
        // overwrites it.
        super(params, new Context());
    }

    @Override
    public void build(int row, Map<String, Object> rowData) {
        // This runs before doBuild because doBuild and every style override read
        // context.reportItemType, which stays -1 until the first row is set.
        this.context.setRowData(rowData);
        doBuild(row, rowData);
    }

    /**
     * Implementations write this row's cells for their column or columns, and update Context
     * fields before each createCell call that depends on them.
     */
    protected abstract void doBuild(int row, Map<String, Object> rowData);

    // Number of digits after the last decimal point of the raw value
    protected int getNoneAccuracy(Map<String, Object> rowData, String key) {
        // Counts the characters after the last dot in the string. For example, "12.345" gives 6 -
        // 2 - 1 = 3, "7" gives 0, "1.2.3" gives 1 because lastIndexOf is used, and "5." gives 0.
        String value = getString(rowData, key);
        int dotpos = value.lastIndexOf(".");
        if (dotpos == -1) {
            return 0;
        } else {
            return (value.length() - dotpos - 1);
        }

    }

    @Override
    protected boolean isFontBold() {
        // Bold applies to types 0 to 6 and 12 to 15, plus any type that
        // TBQReportItemType.isTotalUnit accepts.
        int reportitemtype = context.reportItemType;
        return reportitemtype == 0 ||
            reportitemtype == 1 ||
            reportitemtype == 2 ||
            reportitemtype == 3 ||
            reportitemtype == 4 ||
            reportitemtype == 5 ||
            reportitemtype == 6 ||
            reportitemtype == 12 ||
            reportitemtype == 13 ||
            reportitemtype == 14 ||
            reportitemtype == 15 ||
            TBQReportItemType.isTotalUnit(reportitemtype);
    }

    @Override
    protected boolean isFontUnderline() {
        int reportitemtype = context.reportItemType;
        // This is the same fixed list as isFontBold without type 13. Total-unit types are not
        // underlined unless they fall in this list.
        return reportitemtype == 0 ||
            reportitemtype == 1 ||
            reportitemtype == 2 ||
            reportitemtype == 12 ||
            reportitemtype == 14 ||
            reportitemtype == 15 ||
            reportitemtype == 3 ||
            reportitemtype == 4 ||
            reportitemtype == 5 ||
            reportitemtype == 6;
    }

    @Override
    protected boolean isFontItalic() {
        int reportitemtype = context.reportItemType;
        // Only types 8, 9 and 10 are italic. No other style rule in this base class mentions them.
        return reportitemtype == 8 ||
            reportitemtype == 9 ||
            reportitemtype == 10;
    }

    @Override
    protected RenderBorder getBorder() {
        int reportitemtype = context.reportItemType;
        // All four sides start THIN and each branch turns some off. Ordinary rows reach the else
        // branch and keep only the left and right lines.
        RenderBorder.Style left = RenderBorder.Style.THIN;
        RenderBorder.Style top = RenderBorder.Style.THIN;
        RenderBorder.Style right = RenderBorder.Style.THIN;
        RenderBorder.Style bottom = RenderBorder.Style.THIN;

        // Type 13 keeps top and bottom, 1029 keeps only the top, and 26 keeps only the bottom.
        // Types 24 and 25 draw no border at all.
        if (reportitemtype == 13) {
            left = RenderBorder.Style.NONE;
            right = RenderBorder.Style.NONE;
        } else if (reportitemtype == 1029) {
            left = RenderBorder.Style.NONE;
            right = RenderBorder.Style.NONE;
            bottom = RenderBorder.Style.NONE;
        } else if (reportitemtype == 26) {
            left = RenderBorder.Style.NONE;
            top = RenderBorder.Style.NONE;
            right = RenderBorder.Style.NONE;
        } else if (reportitemtype == 24 || reportitemtype == 25) {
            left = RenderBorder.Style.NONE;
            top = RenderBorder.Style.NONE;
            right = RenderBorder.Style.NONE;
            bottom = RenderBorder.Style.NONE;
        } else {
            top = RenderBorder.Style.NONE;
            bottom = RenderBorder.Style.NONE;
        }
        return renderStyleCache.getBorder(left, top, right, bottom);
    }

    @Override
    protected RenderBackgrand getBackgrand() {
        int reportitemtype = context.reportItemType;
        // Only type 13 and total-unit rows get a colour. Every other row passes null to
        // renderStyleCache.getBackgrand.
        String color = null;
        if (reportitemtype == 13 ||
            TBQReportItemType.isTotalUnit(reportitemtype)) {
            color = getCollectionColor(reportitemtype);
        }
        return renderStyleCache.getBackgrand(color);
    }

    private String getCollectionColor(int reportitemtype) {
        // With ONEBILLONESHEET export, type 13 rows take one of three colours by pageKind (3, 2,
        // anything else), and total-unit rows take a fourth colour. Any other export type uses a
        // single colour for both.
        if (this.params.exportExcelType == ExportExcelTypeVM.ExportExcelType.ONEBILLONESHEET) {
            if (reportitemtype == 13) {
                if (this.params.pageKind == 3) {
                    return "#FAE3B4";
                } else if (this.params.pageKind == 2) {
                    return "#D5E7C2";
                } else {
                    return "#DBF0FF";
                }
            }
            return "#F7E8FF";
        }
        return "#BDD9EF";
    }

    public static class SN extends BillItemDataBuilder {
        public SN(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            int reportitemtype = this.context.reportItemType;
            // Type 13 rows get an empty serial number cell whatever the row holds.
            if (reportitemtype == 13) {
                createCell(row, "sn", "");
                return;
            }

            String value = getString(rowData, "sn");
            // A value of the form "id:rest" has its id replaced by the matching user column's
            // indexShowName. With user "u7" shown as "A", "u7:2" becomes "A:2". Only the second
            // split piece is kept, so "u7:2:9" also becomes "A:2". When no userId matches, the
            // value is written unchanged.
            if (value.contains(":")) {
                List<String> names = Splitter.on(":").splitToList(value);
                for (UserColName userColumn : this.params.userColumns) {
                    if (userColumn.userId.equals(names.get(0))) {
                        if (names.size() > 1) {
                            value = userColumn.indexShowName + ":" + names.get(1);
                        } else {
                            value = userColumn.indexShowName + ":";
                        }
                        break;
                    }
                }
            }
            createCell(row, "sn", value);
        }
    }

    public static class BQCode extends BillItemDataBuilder {
        public BQCode(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            // The value is copied unchanged from the "bqcode" key into the column of the same
            // name.
            String value = getString(rowData, "bqcode");
            createCell(row, "bqcode", value);
        }
    }

    public static class Description extends BillItemDataBuilder {
        public Description(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            // The text comes straight from the "description" key. Only the alignment is special
            // for this column.
            createCell(row, "description", getString(rowData, "description"));
        }


        @Override
        protected RenderAlign getAlign() {
            int reportitemtype = this.context.reportItemType;
            // Type 13 rows are centred and all other rows are left aligned, always vertically
            // centred.
            RenderAlign.HorizontalStyle horizontal = (reportitemtype == 13) ? RenderAlign.HorizontalStyle.CENTER : RenderAlign.HorizontalStyle.LEFT;
            return renderStyleCache.getAlign(horizontal,
                RenderAlign.VerticalStyle.CENTER, true);
        }
    }

    public static class Breakdown extends Description {
        public Breakdown(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            int reportitemtype = this.context.reportItemType;
            // Types 17, 18 and 19 spread over five breakdown columns. Only bd.desc.3 goes through
            // getNegativeValue, and only type 17 fills bd.desc.5.
            if (reportitemtype == 17 ||
                reportitemtype == 19 ||
                reportitemtype == 18) {
                createCell(row, "bd.desc.1", getString(rowData, "bd.desc.1"));
                createCell(row, "bd.desc.2", getString(rowData, "bd.desc.2"));
                createCell(row, "bd.desc.3", getNegativeValue(rowData, "bd.desc.3"));
                createCell(row, "bd.desc.4", getString(rowData, "bd.desc.4"));
                if (reportitemtype == 17) {
                    createCell(row, "bd.desc.5", getString(rowData, "bd.desc.5"));
                } else {
                    createCell(row, "bd.desc.5", "");
                }
            } else {
                // Other rows put the description in the first breakdown column, blank the rest,
                // and merge the row from the "description" column index through the "bd.desc.5"
                // column index.
                createCell(row, "bd.desc.1", getString(rowData, "description"));
                createCell(row, "bd.desc.2", "");
                createCell(row, "bd.desc.3", "");
                createCell(row, "bd.desc.4", "");
                createCell(row, "bd.desc.5", "");
                renderMergeInfo.append(row, this.headerData.getIndex("description"), row, this.headerData.getIndex("bd.desc.5"));
            }
        }

        @Override
        protected void createCell(int row, String colModel, Object value) {
            // Both fields are set before delegating. getAlign uses the flag to treat bd.desc.2
            // apart from the other columns, and getFormatter always sees 2 decimals for every
            // breakdown cell.
            this.context.isBreakdownDesc = colModel.equals("bd.desc.2");
            this.context.accuracy = 2;
            super.createCell(row, colModel, value);
        }

        @Override
        protected RenderFormatter getFormatter() {
            return getFormatter(this.context.accuracy, false);
        }

        @Override
        protected RenderAlign getAlign() {
            int reportitemtype = this.context.reportItemType;
            // For type 18, every column except bd.desc.2 is centred. bd.desc.2 falls back to
            // Description's rule, which is left aligned because 18 is not 13.
            if (reportitemtype == 17 ||
                reportitemtype == 19 ||
                (reportitemtype == 18 && !this.context.isBreakdownDesc)) {
                return renderStyleCache.getAlign(RenderAlign.HorizontalStyle.CENTER, RenderAlign.VerticalStyle.CENTER, true);
            } else {
                return super.getAlign();
            }
        }

        @Override
        protected boolean isFontBold() {
            int reportitemtype = this.context.reportItemType;
            // Types 17 and 19 are forced bold. Type 18 and all others follow the base list.
            if (reportitemtype == 17 ||
                reportitemtype == 19) {
                return true;
            } else {
                return super.isFontBold();
            }
        }

        @Override
        protected RenderBorder getBorder() {
            int reportitemtype = this.context.reportItemType;
            // Breakdown rows get a full thin grid. Other rows keep the base border rules.
            if (reportitemtype == 17 ||
                reportitemtype == 19 ||
                reportitemtype == 18) {
                return renderStyleCache.getBorder(RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN);
            } else {
                return super.getBorder();
            }
        }
    }

    public static class PageNo extends BillItemDataBuilder {
        public PageNo(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            // The raw object under "linkpage" is passed as is, not converted through getString
            // like the other text columns.
            createCell(row, "linkpage", rowData.get("linkpage"));
        }
    }

    public static class PageRef extends BillItemDataBuilder {
        public PageRef(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            int reportitemtype = this.context.reportItemType;
            String value = "";
            // A page number is shown only for type 7, types that TBQReportItemType.isBreakDown
            // accepts, and type 12. Every other row gets an empty cell.
            if (reportitemtype == 7 ||
                TBQReportItemType.isBreakDown(reportitemtype) ||
                reportitemtype == 12
                ) {
                value = getString(rowData, "pageno");
            }
            createCell(row, "pageref", value);
        }

        @Override
        protected RenderBorder getBorder() {
            int reportItemType = this.context.reportItemType;
            // For total-unit rows, a thin right line is added to whatever the base rules gave.
            RenderBorder border = super.getBorder();
            if (TBQReportItemType.isTotalUnit(reportItemType)) {
                return renderStyleCache.getBorder(
                    border.getLeft(),
                    border.getTop(),
                    RenderBorder.Style.THIN,
                    border.getBottom());
            }
            return border;
        }
    }

    public static class TradeCode extends BillItemDataBuilder {
        public TradeCode(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            // The value is copied unchanged from the "tradeCode" key.
            String value = getString(rowData, "tradeCode");
            createCell(row, "tradeCode", value);
        }
    }

    public static class ElementCode extends BillItemDataBuilder {
        public ElementCode(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            // The value is copied unchanged from the "elementCode" key.
            String value = getString(rowData, "elementCode");
            createCell(row, "elementCode", value);
        }
    }

    public static class Unit extends BillItemDataBuilder {
        public Unit(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            // The value is copied unchanged from the "unit" key.
            String value = getString(rowData, "unit");
            createCell(row, "unit", value);
        }
    }

    public static class Qty extends BillItemDataBuilder {
        public Qty(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            // The base quantity goes in the "qty" column, then one cell per quantity extend
            // column, read from "qty_" plus the extend id. For example, id 4 reads "qty_4".
            createCell(row, rowData, "qty", "qty");

            for (HeaderData.ExtendColumn ec : headerData.getQtyExtendColumns()) {
                createCell(row, rowData, ec.getColModel(), "qty_" + ec.getExtendId());
            }
        }

        private void createCell(int row, Map<String, Object> rowData, String colModel, String key) {
            // Decimals are counted on the raw source string, so the formatter shows as many digits
            // as the data had. For example, "3.50" gives 2.
            this.context.accuracy = getNoneAccuracy(rowData, key);
            createCell(row, colModel, getNegativeValue(rowData, key));
        }

        @Override
        protected RenderFormatter getFormatter() {
            return getFormatter(this.context.accuracy, false);
        }
    }

    private static abstract class PriceCompareColumn extends BillItemDataBuilder {
        protected PriceCompareColumn(Params params) {
            super(params);
        }

        @Override
        protected RenderBackgrand getBackgrand() {
            // An unquoted cell wins over a mark colour, and a mark colour wins over the base
            // background.
            if (this.context.isUnQuoted) {
                return renderStyleCache.getBackgrand("#fe9770");
            } else if (this.context.markColor != null) {
                return renderStyleCache.getBackgrand(this.context.markColor);
            } else {
                return super.getBackgrand();
            }
        }

        @Override
        protected RenderBorder getBorder() {
            RenderBorder border = super.getBorder();

            // Highlighted cells get thin top and bottom lines with the two colour values given
            // here. Left and right come from the base border.
            if (this.context.isUnQuoted ||
                this.context.markColor != null) {
                return renderStyleCache.getBorder(
                    border.getLeft(),
                    RenderBorder.Style.THIN,
                    border.getRight(),
                    RenderBorder.Style.THIN,
                    "#C0C0C0",
                    "#C0C0C0");
            }
            return border;
        }
    }

    public static class Rate extends PriceCompareColumn {
        public Rate(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            int reportitemtype = this.context.reportItemType;
            String rowId = getString(rowData, "rowId");
            // The accuracy is looked up once per row under "MARKUPRATE" and shared by every user's
            // rate cell.
            int accuracy = this.params.accuracyTool.getAccuracy("MARKUPRATE");
            this.context.accuracy = accuracy;
            for (UserColName user : this.params.userColumns) {
                // Each user's figures sit in a nested map stored under that user's index key in
                // the row. The cast is unchecked.
                Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
                // The flag is passed so getNegativeValue can report a percentage value. Its final
                // state is copied into the Context below for getFormatter.
                AtomicBoolean percentage = new AtomicBoolean();
                Object value = getNegativeValue(userIndexMap, "adjustnetrateexp", percentage);
                // Type 17 rows show an empty rate, but the unquoted and mark flags are still
                // worked out for styling.
                if (reportitemtype == 17) {
                    value = "";
                }

                // These three fields must be set before createCell because getBackgrand, getBorder
                // and getFormatter read them for this user's cell.
                this.context.isUnQuoted = params.priceCompare.isRateUnQuoted(reportitemtype, rowData, user);
                this.context.markColor = params.priceCompare.getRateMarkColor(rowData, user, rowId, "notExtendColor");
                this.context.isPercentageValue = percentage.get();
                createCell(row, user.index + "." + "rate", value);
            }
        }

        @Override
        protected RenderFormatter getFormatter() {
            return getFormatter(this.context.accuracy, this.context.isPercentageValue);
        }

        @Override
        protected boolean isFontBold() {
            // This replaces the base bold list completely: rate cells are bold only on type 19
            // rows.
            return this.context.reportItemType == 19;
        }

        @Override
        protected RenderBorder getBorder() {
            int reportItemType = this.context.reportItemType;
            RenderBorder border = super.getBorder();
            // Total-unit rows force thin left, top and bottom lines. The right line comes from the
            // highlight and base rules.
            if (TBQReportItemType.isTotalUnit(reportItemType)) {
                return renderStyleCache.getBorder(
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    border.getRight(),
                    RenderBorder.Style.THIN);
            }
            return border;
        }
    }

    public static class Amount extends PriceCompareColumn {
        public Amount(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            int reportitemtype = this.context.reportItemType;
            String rowId = getString(rowData, "rowId");
            // The "AMOUNT" accuracy is set once per row. The helper below replaces it only on type
            // 24 rows, and the next row resets it here.
            int accuracy = this.params.accuracyTool.getAccuracy("AMOUNT");
            this.context.accuracy = accuracy;
            for (UserColName user : this.params.userColumns) {
                Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);

                // -1 is passed as the extend index for the two base amount columns.
                this.context.isUnQuoted = params.priceCompare.isAmountUnQuoted(reportitemtype, rowData, user, -1);
                this.context.markColor = params.priceCompare.getAmountMarkColor(rowData, user, rowId, "notExtendColor");
                // The same "adjustnetamount" value fills both the "adjustnetamount" and "amount"
                // columns, with the same flags.
                createCell(row, userIndexMap, user.index + "." + "adjustnetamount", "adjustnetamount");
                createCell(row, userIndexMap, user.index + "." + "amount", "adjustnetamount");

                for (HeaderData.ExtendColumn ec : headerData.getAmountExtendColumns()) {
                    String colModel = user.index + "." + ec.getColModel();
                    String extendColName = "adjustnetamount_" + ec.getExtendId();

                    // Extend id -1 maps to the unsuffixed key. Other ids read "adjustnetamount_"
                    // plus the id, for example 5 gives "adjustnetamount_5".
                    if (ec.getExtendId() == -1) {
                        extendColName = "adjustnetamount";
                    }
                    int extendIndex = headerData.getExtendIndex(ec.getExtendId());

                    // The flags are recomputed for each extend column, which overwrites those used
                    // for the base columns. The next user resets them at the top of the loop.
                    this.context.isUnQuoted = params.priceCompare.isAmountUnQuoted(reportitemtype, rowData, user, extendIndex);
                    this.context.markColor = params.priceCompare.getAmountMarkColor(rowData, user, rowId, extendColName);
                    createCell(row, userIndexMap, colModel, extendColName);
                }
            }
        }

        private void createCell(int row, Map<String, Object> rowData, String colModel, String key) {
            // The map here is the user's nested map. On type 24 rows, each cell's decimals come
            // from its raw string, and that count carries into later cells of the row.
            int reportitemtype = this.context.reportItemType;
            if (reportitemtype == 24) {
                this.context.accuracy = getNoneAccuracy(rowData, key);
            }
            createCell(row, colModel, getNegativeValue(rowData, key));
        }

        @Override
        protected RenderFormatter getFormatter() {
            return getFormatter(this.context.accuracy, false);
        }

        @Override
        protected RenderBorder getBorder() {
            int reportitemtype = this.context.reportItemType;
            // Types 13, 1029, 24, 25 and 26 return fixed borders without calling super, so the
            // grey highlight edges from PriceCompareColumn are not applied to them.
            if (reportitemtype == 13) {
                return renderStyleCache.getBorder(RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN);
            } else if (reportitemtype == 1029 ||
                reportitemtype == 24 ||
                reportitemtype == 25) {
                return renderStyleCache.getBorder(RenderBorder.Style.NONE,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN);
            } else if (reportitemtype == 26) {
                return renderStyleCache.getBorder(RenderBorder.Style.NONE,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.NONE,
                    RenderBorder.Style.THIN);
            } else {
                return super.getBorder();
            }
        }
    }

    public static class DotS extends PriceCompareColumn {
        public DotS(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            int reportitemtype = this.context.reportItemType;
            // Set 0 holds the column models to mark low and set 1 those to mark high. A model
            // found in both is marked low because set 0 is checked first.
            List<Set<String>> models = params.priceCompare.getMinMaxColModel(reportitemtype, rowData);

            for (UserColName user : this.params.userColumns) {
                String colModel = user.index + "." + "s";
                String value = "";
                // The "pte" column never gets a marker and always resets the mark to NONE.
                if (user.index.equals("pte")) {
                    this.context.minMaxMark = Context.MinMaxMark.NONE;
                } else if (models.get(0).contains(colModel)) {
                    value = "\u2193";
                    this.context.minMaxMark = Context.MinMaxMark.LOW;
                } else if (models.get(1).contains(colModel)) {
                    value = "\u2191";
                    this.context.minMaxMark = Context.MinMaxMark.HIGH;
                }
                createCell(row, colModel, value);
            }
        }

        @Override
        protected String getFontColor() {
            // High and low marks each get their own font colour. Other cells use the inherited
            // colour.
            if (this.context.minMaxMark == Context.MinMaxMark.HIGH) {
                return "#FF0000";
            } else if (this.context.minMaxMark == Context.MinMaxMark.LOW) {
                return "#008000";
            }
            return super.getFontColor();
        }

        @Override
        protected RenderBorder getBorder() {
            int reportItemType = this.context.reportItemType;
            RenderBorder border = super.getBorder();
            // Total-unit rows add thin top and bottom lines and keep the sides from the highlight
            // and base rules.
            if (TBQReportItemType.isTotalUnit(reportItemType)) {
                return renderStyleCache.getBorder(
                    border.getLeft(),
                    RenderBorder.Style.THIN,
                    border.getRight(),
                    RenderBorder.Style.THIN);
            }
            return border;
        }
    }

    public static class Remarks extends BillItemDataBuilder {
        public Remarks(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {

            // The prefix depends only on the row, so it is built once and put in front of every
            // user's remark.
            String prefix = getValuePrefix(rowData);

            for (UserColName user : this.params.userColumns) {
                Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);

                // Each user's remark is read from that user's nested map.
                String value = getString(userIndexMap, "remark");
                createCell(row, user.index + "." + "remark", prefix + value);
            }
        }

        @Override
        protected RenderAlign getAlign() {
            int reportitemtype = this.context.reportItemType;
            RenderAlign.HorizontalStyle horizontal = RenderAlign.HorizontalStyle.LEFT;
            // Type 13 and total-unit rows are centred. All other rows are left aligned.
            if (reportitemtype == 13 ||
                TBQReportItemType.isTotalUnit(reportitemtype)) {
                horizontal = RenderAlign.HorizontalStyle.CENTER;
            }
            return renderStyleCache.getAlign(horizontal, RenderAlign.VerticalStyle.CENTER, true);
        }

        private String getValuePrefix(Map<String, Object> rowData) {
            int pricetype = getInteger(rowData, "pricetype");
            int itemType = getInteger(rowData, "itemType");
            int flag = getInteger(rowData, "flag");

            String prefix = "";
            // Price types 2 to 7 each add one bracketed tag. Any other value adds nothing.
            switch (pricetype) {
                case 2:
                    prefix = "[Rate Only]";
                    break;
                case 3:
                    prefix = "[Fixed Amount]";
                    break;
                case 4:
                    prefix = "[Fixed Rate]";
                    break;
                case 5:
                    prefix = "[Empty Price]";
                    break;
                case 6:
                    prefix = "[Amount Only]";
                    break;
                case 7:
                    prefix = "[Prime Cost Sum]";
                    break;
                default:
                    prefix = "";
                    break;
            }

            // The "[Others]" tag goes before the price tag. For example, pricetype 3 with flag 3
            // gives "[Others][Fixed Amount]".
            if (itemType == 3 ||
                itemType == StaticConsts.OTHERS ||
                flag == 3 ||
                flag == StaticConsts.OTHERS) {
                prefix = "[Others]" + prefix;
            }
            return prefix;
        }

        @Override
        protected RenderBorder getBorder() {
            int reportitemtype = this.context.reportItemType;
            // Total-unit rows get a full thin grid.
            if (TBQReportItemType.isTotalUnit(reportitemtype)) {
                return renderStyleCache.getBorder(RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN);
            } else {
                return super.getBorder();
            }
        }
    }

    private static abstract class CompareBenchmark extends BillItemDataBuilder {
        protected CompareBenchmark(Params params) {
            super(params);
        }

        protected void doBuild(int row, Map<String, Object> rowData, boolean isPercent) {
            // For each user, the base column is built first with a null extend column, then one
            // column per amount extend column. benchmarkCompare supplies both the column model and
            // the value.
            for (UserColName user : this.params.userColumns) {
                String colModel = this.params.benchmarkCompare.getColModel(user, null, isPercent);
                Object value = this.params.benchmarkCompare.getValue(rowData, user, this.context.reportItemType, null, isPercent);
                createCell(row, colModel, value);

                for (HeaderData.ExtendColumn ec : headerData.getAmountExtendColumns()) {
                    colModel = this.params.benchmarkCompare.getColModel(user, ec, isPercent);
                    value = this.params.benchmarkCompare.getValue(rowData, user, this.context.reportItemType, ec, isPercent);
                    createCell(row, colModel, value);
                }
            }
        }

        @Override
        protected void createCell(int row, String colModel, Object value) {
            int reportitemtype = this.context.reportItemType;
            // Type 24 rows are always blanked here, whatever value benchmarkCompare returned.
            if (reportitemtype == 24) {
                value = "";
            }
            super.createCell(row, colModel, value);
        }

        @Override
        protected RenderFormatter getFormatter() {
            return getFormatter(this.context.accuracy, this.context.isPercentageValue);
        }

        @Override
        protected RenderBorder getBorder() {
            int reportitemtype = this.context.reportItemType;
            // Type 13 and total-unit rows get a full thin grid.
            if (reportitemtype == 13 || TBQReportItemType.isTotalUnit(reportitemtype)) {
                return renderStyleCache.getBorder(RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN,
                    RenderBorder.Style.THIN);

            } else {
                return super.getBorder();
            }
        }
    }

    public static class Difference extends CompareBenchmark {
        public Difference(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            // The difference uses "AMOUNT" accuracy and plain number formatting.
            this.context.accuracy = this.params.accuracyTool.getAccuracy("AMOUNT");
            this.context.isPercentageValue = false;
            super.doBuild(row, rowData, false);
        }
    }

    public static class DifferencePercent extends CompareBenchmark {
        public DifferencePercent(Params params) {
            super(params);
        }

        @Override
        public void doBuild(int row, Map<String, Object> rowData) {
            // Percentages are fixed at 2 decimals with percentage formatting.
            this.context.accuracy = 2;
            this.context.isPercentageValue = true;
            super.doBuild(row, rowData, true);
        }
    }

    public static class Params extends ColumnDataBuilder.Params {
        private List<UserColName> userColumns;
        private int pageKind;
        private EvaluationAccuracyService.AccuracyTool accuracyTool;
        private PriceCompare priceCompare;
        private BenchmarkCompare benchmarkCompare;
        private ExportExcelTypeVM.ExportExcelType exportExcelType;


        /**
         * billMark is not kept. It is used only to build the two compare helpers, and its
         * benchmarkInfo field is read, so it must not be null.
         */
        public Params(
            RenderStyleCache renderStyleCache,
            RenderColumnInfo renderColumnInfo,
            RenderMergeInfo renderMergeInfo,
            List<RenderCell> renderCells,
            HeaderData headerData,
            List<UserColName> userColumns,
            int pageKind,
            EvaluationAccuracyService.AccuracyTool accuracyTool,
            BillMark billMark,
            ExportExcelTypeVM.ExportExcelType exportExcelType) {
            super(renderStyleCache,
                renderColumnInfo,
                renderMergeInfo,
                renderCells,
                headerData);
            this.userColumns = userColumns;
            this.pageKind = pageKind;
            this.accuracyTool = accuracyTool;
            // Both helpers are built once per Params, so every builder sharing this Params queries
            // the same instances.
            this.priceCompare = new PriceCompare(userColumns, headerData, billMark);
            this.benchmarkCompare = new BenchmarkCompare(headerData, userColumns, billMark.benchmarkInfo);
            this.exportExcelType = exportExcelType;
        }

    }

    public static class Context implements ColumnDataBuilder.Context {
        /**
         * DotS records which marker its last cell received, and its font colour follows that.
         */
        public enum MinMaxMark {
            NONE,
            LOW,
            HIGH
        }

        /**
         * This stays -1 until the first setRowData call, so no listed type matches before then.
         */
        private int reportItemType = -1;
        private String markColor = null;
        private MinMaxMark minMaxMark = MinMaxMark.NONE;
        private int accuracy = 0;
        private boolean isBreakdownDesc = false;
        private boolean isUnQuoted = false;
        private boolean isPercentageValue = false;

        public void setRowData(Map<String, Object> rowData) {
            // The value is cast to Integer and unboxed. A missing key throws NullPointerException,
            // and a non-Integer value throws ClassCastException.
            this.reportItemType = (Integer) rowData.get("reportitemtype");
        }

    }

}
