/*
 * Builds a sample tender package: several files are written to a temporary directory, and three of
 * them are zipped into one AES-encrypted archive. write derives a header from the file password.
 * It prepends that header to the AES-encrypted JSON document and to the AES-encrypted zip of a
 * SQLite database built from a bundled SQL script, then renders a two-page PDF. The JSON page
 * items, the fill-cell coordinates and the PDF text positions all come from
 * billPageRows/othersPageRows and the shared column and row constants, so moving a row's line or a
 * column offset moves all three together.
 */
package com.gardevik.etender.consultants_quoted;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.gardevik.etender.common.aes.AES;
import com.google.common.hash.Hashing;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * 一个小的招标文件 (.bqd), 内容与 TBQ 客户端导出的一样 (见 TenderFileConvertTask、TenderJsonFileConvertor、ImportTenderServiceImp):
 * <ul>
 * <li>.bqd = zip4j 加密 zip (AES-256, 密码 {@value #ZIP_PASSWORD}, 即 TaskServiceImp 解压所用的密码), 内含</li>
 * <li>TenderDocument.TBQE: 1 字节 16 + md5(AES(文件密码)) + AES(TenderDocument.json)</li>
 * <li>TenderDocument.TBQX: 同样的头 + AES(zip(project.db)), project.db 是报表版式表 (project-db.sql)</li>
 * <li>TenderReport.pdf: 招标方打印的清单表 (无单价金额), 导出 PDF 时在 pagefillcell 给出的位置填入单价与金额</li>
 * </ul>
 * 一个分部 (Bill No. 1), 两页: 第 1 页一个标题、三条清单项, 其中两条有单价分析 (breakdown, 一条的合计行带公式);
 * 第 2 页一个 "其他" (others) 标题, 承包商可在其下添加自己的条目。
 * <p>
 * 手工试用: {@code java -cp target/test-classes:target/classes:$(cat target/cp.txt)
 * com.gardevik.etender.consultants_quoted.SampleTender sample.bqd [文件密码]} 写出一个 .bqd, 再在前端或用
 * POST /server/api/tender/upload (password=文件密码, file=sample.bqd) 导入。
 */
public final class SampleTender {

    /** TaskServiceImp 解压 .bqd 所用的 zip 密码 (代码中的占位值) */
    public static final String ZIP_PASSWORD = "YOUR_ZIP_PASSWORD";

    /**
     * File password used by main when no second argument is given.
     */
    public static final String DEFAULT_PASSWORD = "tender-123";

    /** 投标文件版本 (header.version), 0.0.0.4 起 PDF 导出为单个 PDF (含 others 页) */
    public static final String TENDER_VERSION = "0.0.0.4";

    /** TBQ 客户端版本 (header.tbqcversion) */
    public static final String SOFT_VERSION = "4.3.0.6662";

    /**
     * Page ids: each pageitem row's pageid, each pagetree page itemid and each fill-cell info's
     * pageid is one of these two values.
     */
    public static final int BILL_PAGE = 100;
    public static final int OTHERS_PAGE = 101;

    /**
     * Row texts shared by the JSON pageitems and the printed PDF, so the printed sheet shows the
     * same wording as the document.
     */
    public static final String HEADING = "EXCAVATION AND CONCRETE";
    public static final String TOPSOIL = "Excavate topsoil to reduce levels";
    public static final String CONCRETE = "Concrete grade C30 in foundations";
    public static final String FORMWORK = "Formwork to sides of foundations";
    public static final String OTHERS = "OTHER ITEMS (contractor to list)";
    public static final String CARRIED = "Carried to Collection";

    /** tbq 清单 id (billitemid) */
    public static final int TOPSOIL_ID = 502;
    public static final int CONCRETE_ID = 503;
    public static final int FORMWORK_ID = 505;
    /**
     * Breakdown rows carry their own billitemid; their billitempid points at the priced item they
     * analyse (CONCRETE_ID and FORMWORK_ID respectively).
     */
    public static final int BREAKDOWN_ID = 504;
    public static final int FORMULA_BREAKDOWN_ID = 506;
    public static final int OTHERS_ID = 511;

    /** 表格版式 (96 dpi 像素, 自页面左上角): 列 x 与宽, 行高 */
    static final int[] COL_X = {40, 100, 400, 450, 530, 620};
    /**
     * Widths pair by index with COL_X, so each column ends where the next begins, e.g. rate spans
     * 530 + 90 = 620, where amount starts.
     */
    static final int[] COL_W = {60, 300, 50, 80, 90, 120};
    /**
     * Parallel to COL_X; fill cells use index 4 for markuprate/rate and index 5 for amount.
     */
    static final String[] COL_NAME = {"sn", "description", "unit", "qty", "markuprate", "amount"};
    static final String[] COL_TITLE = {"Item", "Description", "Unit", "Qty", "Rate", "Amount"};
    /**
     * Top of the column-title row; row n of the bill starts one ROW_H further down per line, see
     * lineY.
     */
    static final int HEADER_Y = 120;
    static final int ROW_H = 30;
    /** 第 1 页的清单行数 (其后一行是页合计) */
    static final int BILL_PAGE_LINES = 10;

    /**
     * Static helpers only; never instantiated.
     */
    private SampleTender() {
    }

    /**
     * args[0] is the output path (default sample.bqd), args[1] the file password (default
     * DEFAULT_PASSWORD).
     */
    public static void main(String[] args) throws Exception {
        File bqd = new File(args.length > 0 ? args[0] : "sample.bqd");
        write(bqd, args.length > 1 ? args[1] : DEFAULT_PASSWORD, "Sample Tender");
        System.out.println("written " + bqd.getAbsolutePath());
    }

    /**
     * 写出 .bqd (每次新的 projectguid, 可重复导入)
     *
     * @param password 文件密码 (导入时 upload 的 password 参数)
     */
    public static File write(File bqd, String password, String projectName) throws Exception {
        // Delegates with a random projectGuid; calling the four-argument overload with a fixed
        // guid keeps the project and varies only the file guid created in tenderDocument.
        return write(bqd, password, projectName, UUID.randomUUID().toString());
    }

    /** 写出招标文件 projectGuid 的一个新版本 (新的文件 guid) */
    public static File write(File bqd, String password, String projectName, String projectGuid) throws Exception {
        // Intermediate files live in a temp directory that the finally block empties and removes
        // whether or not writing succeeds.
        Path work = Files.createTempDirectory("sample-tender");
        try {
            AES aes = new AES();
            // The same header prefixes both TBQE and TBQX, so both carry the same password check.
            byte[] head = passwordHead(aes, password);

            // The JSON is pretty-printed and encoded as UTF-8 before AES encryption.
            String json = JSON.toJSONString(tenderDocument(projectName, projectGuid), SerializerFeature.PrettyFormat);
            File tbqe = work.resolve("TenderDocument.TBQE").toFile();
            Files.write(tbqe.toPath(), concat(head, aes.encrypt(json.getBytes(StandardCharsets.UTF_8))));

            File db = work.resolve("project.db").toFile();
            projectDb(db);
            File dbZip = work.resolve("project.zip").toFile();
            // project.db is first zipped without a password (null), then the zip bytes are
            // AES-encrypted; only the outer archive uses zip encryption.
            zip(dbZip, null, List.of(db));
            File tbqx = work.resolve("TenderDocument.TBQX").toFile();
            Files.write(tbqx.toPath(), concat(head, aes.encrypt(Files.readAllBytes(dbZip.toPath()))));

            File pdf = work.resolve("TenderReport.pdf").toFile();
            tenderReport(pdf);

            // The old file is removed first so zip4j builds a fresh archive instead of adding
            // entries to an existing one.
            Files.deleteIfExists(bqd.toPath());
            zip(bqd, ZIP_PASSWORD, List.of(tbqe, tbqx, pdf));
            return bqd;
        } finally {
            // Only direct children are deleted, which covers everything write creates (TBQE,
            // project.db, project.zip, TBQX, PDF); the directory must be empty before File.delete
            // can remove it.
            for (File f : work.toFile().listFiles()) {
                f.delete();
            }
            work.toFile().delete();
        }
    }

    /** 文件头: 长度 16 + md5(AES(密码)), TenderFileConvertTask 以此校验导入密码 */
    private static byte[] passwordHead(AES aes, String password) {
        // Hashes the AES-encrypted password bytes, not the password itself; the leading length
        // byte is the digest length, 16 for MD5.
        byte[] md5 = Hashing.md5().hashBytes(aes.encrypt(password.getBytes())).asBytes();
        return concat(new byte[]{(byte) md5.length}, md5);
    }

    /**
     * Returns a new array holding a then b, e.g. 1 length byte + 16 digest bytes gives the 17-byte
     * header.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * With a null password this yields a plain deflate zip; otherwise every entry is AES-256
     * encrypted with that password.
     */
    private static void zip(File target, String password, List<File> files) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }
        // addFiles in this zip4j API takes an ArrayList, hence the copy of the immutable List.of
        // input.
        new ZipFile(target).addFiles(new ArrayList<>(files), parameters);
    }

    // ---------------------------------------------------------------- TenderDocument.json

    /** 清单页上的一行 (pageitem) 及其在打印页上的行号 */
    private static final class Row {
        final int itemId;
        final int reportItemType;
        final String sn;
        final String description;
        final int line;
        /**
         * JSONObject(true) keeps insertion order, so keys serialize in the order they are put.
         */
        final JSONObject data = new JSONObject(true);

        Row(int itemId, int pageId, int reportItemType, String sn, String description, int line) {
            this.itemId = itemId;
            this.reportItemType = reportItemType;
            this.sn = sn;
            this.description = description;
            this.line = line;
            data.put("itemid", itemId);
            data.put("recno", line + 1);
            data.put("reportitemtype", reportItemType);
            // TBQ 写描述的格式: [{"description": ...}]
            JSONArray descriptions = new JSONArray();
            descriptions.add(one("description", description));
            data.put("description", descriptions);
            data.put("pageid", pageId);
            data.put("sn", sn);
        }

        /**
         * Heading 501 has parent 0, items have parent 501, and breakdown rows have their item as
         * parent.
         */
        Row bill(int billItemId, int billItemPid, int rateType) {
            data.put("billitemid", billItemId);
            data.put("billitempid", billItemPid);
            data.put("ratetype", rateType);
            return this;
        }

        /**
         * Rate and amount start empty; they are left for the contractor to fill.
         */
        Row qty(String unit, String qty) {
            data.put("unit", unit);
            data.put("qty", qty);
            data.put("markuprate", "");
            data.put("amount", "");
            return this;
        }
    }

    private static List<Row> billPageRows() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(1001, BILL_PAGE, 3, "A", HEADING, 0).bill(501, 0, 1));
        rows.add(new Row(1002, BILL_PAGE, 7, "A.1", TOPSOIL, 1).bill(TOPSOIL_ID, 501, 1).qty("m3", "120"));
        rows.add(new Row(1003, BILL_PAGE, 7, "A.2", CONCRETE, 2).bill(CONCRETE_ID, 501, 1).qty("m3", "45.5"));
        Row breakdown = new Row(1004, BILL_PAGE, 16, "", "Rate build-up", 3).bill(BREAKDOWN_ID, CONCRETE_ID, 1);
        breakdown.data.put("unit", "m3");
        breakdown.data.remove("description");// 单价分析行没有描述, 显示的是 itembreakdown
        breakdown.data.put("itembreakdown", breakdownRows("m3"));
        rows.add(breakdown);
        rows.add(new Row(1005, BILL_PAGE, 7, "A.3", FORMWORK, 6).bill(FORMWORK_ID, 501, 1).qty("m2", "60"));
        Row formula = new Row(1006, BILL_PAGE, 16, "", "Rate build-up", 7).bill(FORMULA_BREAKDOWN_ID, FORMWORK_ID, 1);
        formula.data.put("unit", "m2");
        formula.data.remove("description");
        JSONArray formulaRows = breakdownRows("m2");
        // 合计行有公式参数: 合计 = L + M (由前端计算, 保存在 rate 中)
        formulaRows.getJSONObject(formulaRows.size() - 1).put("rateexprparams", "[\"L\",\"M\"]");
        formula.data.put("itembreakdown", formulaRows);
        rows.add(formula);
        return rows;
    }

    private static List<Row> othersPageRows() {
        List<Row> rows = new ArrayList<>();
        Row others = new Row(1011, OTHERS_PAGE, 6, "B", OTHERS, 0).bill(OTHERS_ID, 0, 1);
        others.data.put("flag", 3);
        rows.add(others);
        return rows;
    }

    /** 单价分析: 表头行, 人工、材料, 合计行 (合计即上一级清单项的单价) */
    private static JSONArray breakdownRows(String unit) {
        JSONArray rows = new JSONArray();
        rows.add(breakdownRow(1, 17, "", "Rate build-up", 0, ""));
        rows.add(breakdownRow(2, 18, "L", "Labour", 1, unit));
        rows.add(breakdownRow(3, 18, "M", "Materials", 1, unit));
        rows.add(breakdownRow(4, 19, "", "Total rate", 1, unit));
        return rows;
    }

    /**
     * ratetype is stored as a string here, unlike the integer ratetype on pageitem rows; unit and
     * applyunit always get the same value.
     */
    private static JSONObject breakdownRow(int itemId, int itemType, String item, String description, int rateType, String unit) {
        JSONObject row = new JSONObject(true);
        row.put("itemid", itemId);
        row.put("itemtype", itemType);
        row.put("item", item);
        row.put("description", description);
        row.put("percentageexpr", "");
        row.put("rateexpr", "");
        row.put("ratetype", String.valueOf(rateType));
        row.put("unit", unit);
        row.put("applyunit", unit);
        return row;
    }

    private static int lineY(int line) {
        return HEADER_Y + ROW_H * (line + 1);
    }

    /**
     * The document is an array of two single-key objects, header then content; content holds
     * floatformat, pagetree, pageitem and pagefillcell in that order.
     */
    static JSONArray tenderDocument(String projectName, String projectGuid) {
        JSONObject header = new JSONObject(true);
        header.put("version", TENDER_VERSION);
        header.put("tbqcversion", SOFT_VERSION);
        header.put("projectguid", projectGuid);
        // A new random guid per call makes every written file distinct even when projectGuid is
        // reused.
        header.put("guid", UUID.randomUUID().toString());
        header.put("projectname", projectName);
        header.put("type", 1);
        header.put("user", "consultant@example.com");
        header.put("datetime", "2026-01-05 09:30:00");

        JSONArray content = new JSONArray();
        content.add(one("floatformat", accuracy()));
        content.add(one("pagetree", pageTree()));
        JSONArray items = new JSONArray();
        // Bill-page rows come before others-page rows in the pageitem list.
        billPageRows().forEach(r -> items.add(r.data));
        othersPageRows().forEach(r -> items.add(r.data));
        content.add(one("pageitem", items));
        content.add(one("pagefillcell", fillCells()));

        JSONArray document = new JSONArray();
        document.add(one("header", header));
        document.add(one("content", content));
        return document;
    }

    private static JSONObject one(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    /**
     * Rate, quantity and amount are all displayed with two decimals.
     */
    private static JSONObject accuracy() {
        JSONObject accuracy = new JSONObject(true);
        accuracy.put("BillItem_MkUpRate", decimals(2));
        accuracy.put("BillItem_Qty", decimals(2));
        accuracy.put("BillItem_Amount", decimals(2));
        return accuracy;
    }

    private static JSONObject decimals(int n) {
        JSONObject o = new JSONObject(true);
        o.put("DisplayDecimal", n);
        o.put("FormulaMode", 0);
        return o;
    }

    /**
     * Root itemid 1 with itempid -1 holds one bill (itemid 2), whose pages list contains both
     * pages; their recno/pdfpageno of 1 and 2 match the page order tenderReport prints.
     */
    private static JSONObject pageTree() {
        JSONObject root = new JSONObject(true);
        root.put("itemid", 1);
        root.put("itempid", -1);
        root.put("reporttype", 0);
        root.put("billelementid", 0);
        root.put("description", "Sample project");

        JSONObject bill = new JSONObject(true);
        bill.put("itemid", 2);
        bill.put("itempid", 1);
        bill.put("reporttype", 1);
        bill.put("billelementid", 10);
        bill.put("description", "Bill No. 1 - Substructure");
        bill.put("recno", 1);
        JSONArray pages = new JSONArray();
        pages.add(page(BILL_PAGE, "Bill No. 1 - Substructure", "1", 1));
        pages.add(page(OTHERS_PAGE, "Bill No. 1 - Others", "2", 2));
        bill.put("pages", pages);

        JSONArray children = new JSONArray();
        children.add(bill);
        root.put("children", children);
        return root;
    }

    /**
     * Column headers get itemids 11–16 and colnum 0–5, all in rownum 0, one per COL_NAME entry.
     */
    private static JSONObject page(int id, String description, String pageNo, int pdfPageNo) {
        JSONObject page = new JSONObject(true);
        page.put("itemid", id);
        page.put("itempid", -1);
        page.put("pagetype", 2);
        page.put("description", description);
        page.put("recno", pdfPageNo);
        page.put("pagekind", 1);
        JSONArray header = new JSONArray();
        for (int i = 0; i < COL_NAME.length; i++) {
            JSONObject col = new JSONObject(true);
            col.put("itemid", 11 + i);
            col.put("name", COL_NAME[i]);
            col.put("value", COL_TITLE[i]);
            col.put("colnum", i);
            col.put("rownum", 0);
            col.put("mergeid", -1);
            col.put("visible", true);
            col.put("expandcolumnid", 0);
            header.add(col);
        }
        page.put("pageheader", header);
        page.put("pageno", pageNo);
        page.put("pagefooter", one("description", CARRIED));
        page.put("pdfpageno", pdfPageNo);
        return page;
    }

    /** 导出 PDF 时填写的格子: 清单项的单价与金额、单价分析各行的单价、页合计的金额 */
    private static JSONArray fillCells() {
        JSONArray infos = new JSONArray();
        for (Row row : billPageRows()) {
            // Type-7 rows are priced items: rate and amount cells on their own line.
            if (row.reportItemType == 7) {
                JSONArray cells = new JSONArray();
                cells.add(cell("markuprate", 4, row.line));
                cells.add(cell("amount", 5, row.line));
                infos.add(fillInfo(row.data.getIntValue("billitemid"), row.itemId, "item", 1, cells));
            } else if (row.reportItemType == 16) {
                JSONArray breakdown = row.data.getJSONArray("itembreakdown");
                for (int i = 1; i < breakdown.size(); i++) {
                    JSONArray cells = new JSONArray();
                    cells.add(cell("rate", 4, row.line + i - 1));
                    infos.add(fillInfo(row.data.getIntValue("billitemid"), breakdown.getJSONObject(i).getIntValue("itemid"),
                            "breakdown", 16, cells));
                }
            }
        }
        // The page total goes in the amount column on the line after the bill lines, with
        // billitemid and itemid both 0.
        JSONArray total = new JSONArray();
        total.add(cell("amount", 5, BILL_PAGE_LINES));
        infos.add(fillInfo(0, 0, "collection", 13, total));
        return infos;
    }

    /**
     * Every fill info is placed on BILL_PAGE with needfill 1; the others page gets none.
     */
    private static JSONObject fillInfo(int billItemId, int itemId, String typeName, int type, JSONArray cells) {
        JSONObject info = new JSONObject(true);
        info.put("billitemid", billItemId);
        info.put("itemid", itemId);
        info.put("pageid", BILL_PAGE);
        info.put("itemtype", type);
        info.put("itemtypename", typeName);
        info.put("needfill", 1);
        info.put("fillcells", cells);
        return info;
    }

    private static JSONObject cell(String description, int col, int line) {
        JSONObject cell = new JSONObject(true);
        cell.put("coord_X", COL_X[col]);
        cell.put("coord_Y", lineY(line));
        cell.put("coord_W", COL_W[col]);
        cell.put("coord_H", ROW_H);
        cell.put("padding_left", 3);
        cell.put("padding_right", 3);
        cell.put("padding_top", 2);
        cell.put("padding_bottom", 2);
        cell.put("description", description);
        return cell;
    }

    // ---------------------------------------------------------------- project.db, TenderReport.pdf

    private static void projectDb(File db) throws IOException, SQLException {
        // Loaded from the test classpath, relative to its root.
        String script = Resources.toString(Resources.getResource("consultants_quoted/project-db.sql"), StandardCharsets.UTF_8);
        // The jdbc:sqlite URL needs a SQLite JDBC driver on the classpath; SQLite creates the
        // database file when it is absent.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             Statement statement = connection.createStatement()) {
            // (?m) makes ^ and $ match per line, so whole lines starting with -- are removed
            // before splitting on semicolons; blank segments are skipped.
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /** 招标方打印的清单 (无单价与金额): 第 1 页清单, 第 2 页 others */
    private static void tenderReport(File pdf) throws IOException {
        // try-with-resources closes the document after save.
        try (PDDocument document = new PDDocument()) {
            List<Row> billRows = billPageRows();
            printPage(document, "Bill No. 1 - Substructure", billRows, BILL_PAGE_LINES);
            printPage(document, "Bill No. 1 - Others", othersPageRows(), 1);
            document.save(pdf);
        }
    }

    private static void printPage(PDDocument document, String title, List<Row> rows, int collectionLine) throws IOException {
        // Each call adds one A4 page, so pages appear in call order.
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        float height = page.getMediaBox().getHeight();
        try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
            text(cs, height, PDType1Font.HELVETICA_BOLD, 12, COL_X[0], 80, title);
            for (int i = 0; i < COL_TITLE.length; i++) {
                text(cs, height, PDType1Font.HELVETICA_BOLD, 9, COL_X[i] + 3, HEADER_Y + 19, COL_TITLE[i]);
            }
            for (Row row : rows) {
                // 19 px puts the text baseline inside the 30 px row.
                int y = lineY(row.line) + 19;
                // Breakdown rows print only the descriptions of entries 1 onward, indented 15 px,
                // on the same lines fillCells uses, and skip the item, unit and qty columns.
                if (row.reportItemType == 16) {
                    JSONArray breakdown = row.data.getJSONArray("itembreakdown");
                    for (int i = 1; i < breakdown.size(); i++) {
                        text(cs, height, PDType1Font.HELVETICA, 9, COL_X[1] + 15, lineY(row.line + i - 1) + 19,
                                breakdown.getJSONObject(i).getString("description"));
                    }
                    continue;
                }
                text(cs, height, PDType1Font.HELVETICA, 9, COL_X[0] + 3, y, row.sn);
                // Priced items use the regular font; headings are bold.
                text(cs, height, row.reportItemType == 7 ? PDType1Font.HELVETICA : PDType1Font.HELVETICA_BOLD, 9,
                        COL_X[1] + 3, y, row.description);
                // Headings have no unit, so they print no unit or quantity.
                if (row.data.containsKey("unit")) {
                    text(cs, height, PDType1Font.HELVETICA, 9, COL_X[2] + 3, y, row.data.getString("unit"));
                    text(cs, height, PDType1Font.HELVETICA, 9, COL_X[3] + 3, y, row.data.getString("qty"));
                }
            }
            text(cs, height, PDType1Font.HELVETICA_BOLD, 9, COL_X[1] + 3, lineY(collectionLine) + 19, CARRIED);
        }
    }

    private static void text(PDPageContentStream cs, float pageHeight, PDType1Font font, float size, int xPx, int yPx, String text)
            throws IOException {
        // Empty or null texts, such as a row without an sn, are skipped rather than written.
        if (text == null || text.isEmpty()) {
            return;
        }
        cs.beginText();
        cs.setFont(font, size);
        // Multiplying by 0.75 converts 96 dpi pixels to 72 dpi points, and y is flipped because
        // PDF measures from the bottom edge: 169 px → 126.75 pt from the top → about 715.14 on an
        // A4 page 841.89 pt high.
        cs.newLineAtOffset(xPx * 0.75f, pageHeight - yPx * 0.75f);
        cs.showText(text);
        cs.endText();
    }
}
