/*
 * Fills a tender's PDF template with priced values and returns a FileCache whose zipPath points at
 * the result. exportPdf groups the caller's render cells by page, and breakdown cells by item. It
 * loads cell styles, column alignments and collection-summary styles from the report database,
 * then walks the element tree depth-first and writes rate, amount and breakdown text onto each
 * page through PdfReplacer. For tender versions at or above PdfConfig.DEFAULT_VERSION, pages with
 * an Others section are measured, split over template pages copied from a second source PDF, and
 * re-rendered through two intermediate files. Older versions stop writing a page's rows at its
 * first Others marker and zip the PDF with a Readme naming those pages. PdfConfig carries the
 * state shared by all these passes.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.pdf.PdfReplacer;
import com.gardevik.etender.consultants_quoted.pdf.dto.ReplaceRegion;
import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.ReportSqlSessionService;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCellAlign;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCellStyle;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCollectionSummary;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFCellAlign;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFFont;
import com.gardevik.etender.consultants_quoted.pdf.tool.PDFParagraph;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.OthersPDFRenderInfo;
import com.gardevik.etender.dto.PDFRenderInfo;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service that holds only its injected collaborators. exportPdf still writes static fields
 * on ReplaceRegion and ReportCellStyle, so exports run at the same time with different tender
 * versions share those settings.
 */
@Service
public class TenderPdfService {

    /**
     * Used only for the row-count mismatch message in dealReplaceRegionV2.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Creates the temporary and output files under "file-cache-dir", zips the legacy output and
     * supplies font resources to PDFFont.
     */
    private final StorageService storageService;
    /**
     * Runs the report-style SQL queries and maps each result row onto the given bean class.
     */
    private final ReportSqlSessionService reportSqlSessionService;

    /**
     * Scale factor that convertDpi applies to every coordinate, size and padding taken from render
     * info before it reaches the PDF; 200 becomes 150.
     */
    private static final float DEFAULT_PERCENT = 0.75f;

    /**
     * Constructor injection; both collaborators are required by exportPdf and the region builders.
     */
    public TenderPdfService(StorageService storageService, ReportSqlSessionService reportSqlSessionService){
        this.storageService = storageService;
        this.reportSqlSessionService = reportSqlSessionService;
    }

    /**
     * The tenderVersion string must have four dot-separated integer parts, because CheckVersion
     * parses it. bean supplies the source PDF, the render cells and, on the newer path, the Others
     * template PDF and its layout infos. elementTree gives page order and PDF page numbers, and
     * tenderTableData gives the row data per page id. The returned FileCache carries only the
     * output path.
     */
    public FileCache exportPdf(TenderProjectFilePageIndex bean, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tenderTableData, String tenderVersion) throws Exception {
        FileCache fileCache = FileCache.createInstance();
        List<PDFRenderInfo> infos = bean.pdfRenderInfo;
        File pdfSourceFile = bean.pdfSourceFile;
        Map<Integer, List<PDFRenderInfo>> pageRenderInfoMap = Maps.newHashMap();
        Map<Integer, List<PDFRenderInfo>> breakdownRenderInfoMap = Maps.newHashMap();
        // Breakdown cells are keyed by item id because dealNotOthers finds them through the
        // breakdown entries of a row. Every other cell is keyed by the page it sits on. Several
        // cells can share a key, so each key maps to a list in arrival order.
        infos.forEach(info ->{
            if(Objects.equal(info.itemTypeName, "breakdown")){
                List<PDFRenderInfo> ps = null;
                if(breakdownRenderInfoMap.containsKey(info.itemId)){
                    ps = breakdownRenderInfoMap.get(info.itemId);
                }else{
                    ps = Lists.newArrayList();
                    breakdownRenderInfoMap.put(info.itemId, ps);
                }
                ps.add(info);
            }else{
                List<PDFRenderInfo> pageValues = pageRenderInfoMap.get(info.pageId);
                if (pageValues == null) {
                    pageValues = Lists.newArrayList();
                    pageRenderInfoMap.put(info.pageId, pageValues);
                }
                pageValues.add(info);
            }
        });
        // Alignment per column header item id; when the join yields several rows for one header,
        // the later row replaces the earlier one in the map.
        Map<Integer, ReportCellAlign> reportCellAligns = convertReportCellAlignToMap(reportSqlSessionService.getDataFromConnection("SELECT rp.ItemID AS pageType,rph.ItemID as colItemId,rcs.Align,rph.Width,rph.Height FROM   ReportPage rp, ReportPageHeaders rph,ReportCellStyles rcs,ReportPageBody rpb WHERE  rp.ItemID = rph.ReportPageID AND rph.ItemID = rpb.ReportPageHeadersID AND rpb.ReportCellStylesID = rcs.ItemID", ReportCellAlign.class));
        // Only summary rows with RowNum 0 are read. They are keyed as pageType plus "_" plus the
        // lower-cased header name, for example pageType_amount1, which is the form
        // replaceCollectionRegion builds.
        Map<String, ReportCollectionSummary> reportCollectionSummarys = convertReportCollectionSummaryToMap(reportSqlSessionService.getDataFromConnection("SELECT re.Type AS pageType, re.Name as colName, re.reportCellStylesID, rcs.Align,rcs.FontName, rcs.FontSize, rcs.FontStyle, rcs.FontColor \r\n" +
                "FROM  (SELECT distinct rp.Type , rph.Name, rps.ItemID ,rps.ReportCellStylesID as reportCellStylesID\r\n" +
                "FROM   ReportPage rp, ReportPageSumary rps, ReportPageHeaders rph\r\n" +
                "WHERE  rp.ItemID = rph.ReportPageID AND rph.ItemID = rps.ReportPageHeadersID  AND rps.RowNum == 0) re, ReportCellStyles rcs\r\n" +
                "\t\t\tWHERE rcs.ItemID = re.ReportCellStylesID", ReportCollectionSummary.class));
        // Besides returning whether tenderVersion is at or above DEFAULT_VERSION, this call zeroes
        // the static ReplaceRegion offsets when it is, so it must run before any region is built.
        if(PdfConfig.checkVersion(tenderVersion)){
            Map<String, ReportCellStyle> reportCellStyles = null;
            // Newer tender versions also read a description alignment per item style. The static
            // isDscriptionAlign flag tells the region builders whether that value may override the
            // column alignment.
            if(PdfConfig.checkVersion(tenderVersion, ReportCellStyle.SOFT_VERSION_1)){
                reportCellStyles = convertReportCellStyleToMap(reportSqlSessionService.getDataFromConnection("SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.DescriptionAlign as descriptionAlign, ris.FontName, ris.FontSize, ris.FontStyle, ris.FontColor,rps.SpaceDifferItem FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps  WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID AND rps.ItemID = rp.ReportPageSettingID", ReportCellStyle.class));
                ReportCellStyle.isDscriptionAlign = true;
            }else{
                ReportCellStyle.isDscriptionAlign = false;
                reportCellStyles = convertReportCellStyleToMap(reportSqlSessionService.getDataFromConnection("SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.FontName, ris.FontSize, ris.FontStyle, ris.FontColor,rps.SpaceDifferItem FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps  WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID AND rps.ItemID = rp.ReportPageSettingID", ReportCellStyle.class));
            }
            // Two intermediate files are needed: the tree walk writes into the first, page
            // splitting copies the first into the second, and Others rendering copies the second
            // into pdfDestFile.
            File pdfMiddleDestFile1 = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
            File pdfMiddleDestFile2 = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
            // This replacer reads the Others template PDF as well, because removeAndCopyPage later
            // copies template pages from it.
            PdfReplacer pdfMiddleReplacer = createPdfReplacer(pdfSourceFile, bean.othersPdfSourceFile, pdfMiddleDestFile1);
            PdfConfig pdfConfig = new PdfConfig(elementTree, tenderTableData, pdfMiddleReplacer, pageRenderInfoMap, reportCellStyles, reportCellAligns, reportCollectionSummarys, breakdownRenderInfoMap);
            // This first walk fills pageIdMap from page id to PDF page number.
            // replaceBreakDownRegion needs that map during the second walk, so this call must come
            // first.
            loopTenderElementTree(elementTree, pdfConfig);
            // Everything set from here up to the second walk is read by dealReplaceRegionV2 or
            // dealOthers. pId is filled during the walk, and othersPageIds keeps the order in
            // which Others pages are found.
            AtomicInteger pId = new AtomicInteger();
            pdfConfig.pId = pId;
            pdfConfig.pdfSourceFile = pdfSourceFile;
            pdfConfig.othersPdfConfigMap = Maps.newHashMap();
            pdfConfig.pdfDestFile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
            pdfConfig.pdfMiddleDestFile1 = pdfMiddleDestFile1;
            pdfConfig.pdfMiddleDestFile2 = pdfMiddleDestFile2;
            pdfConfig.othersPageIds = Lists.newArrayList();
            pdfConfig.replaceRegionPageMap = Maps.newHashMap();
            // Second walk: fills each page's non-Others cells and registers the pages that hold an
            // Others section.
            loopTenderElementTree(elementTree, pdfConfig, pId);

            //处理others
            dealOthers(pdfConfig, bean);

            // On this path zipPath receives the path of the finished PDF itself.
            fileCache.zipPath = pdfConfig.pdfDestFile.getAbsolutePath();
        }else{
            // Legacy path: styles are read without description alignment, and the output goes to
            // Tender.pdf and Readme.txt in one fresh subdirectory so both can be zipped together.
            Map<String, ReportCellStyle> reportCellStyles = convertReportCellStyleToMap(reportSqlSessionService.getDataFromConnection("SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.FontName, ris.FontSize, ris.FontStyle, ris.FontColor,rps.SpaceDifferItem FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps  WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID AND rps.ItemID = rp.ReportPageSettingID", ReportCellStyle.class));
            String dir = ObjectId.id();
            File pdfDestFile = storageService.createFilePath("Tender.pdf", "file-cache-dir" + File.separator + dir);
            File othersReadMeFile = storageService.createFilePath("Readme.txt", "file-cache-dir" + File.separator + dir);
            List<String> othersReadMe = Lists.newArrayList();
            // Only the tender PDF is opened here; Others content is not rendered on this path.
            PdfReplacer pdfReplacer = createPdfReplacer(pdfSourceFile, pdfDestFile);
            PdfConfig pdfConfig = new PdfConfig(elementTree, tenderTableData, pdfReplacer, pageRenderInfoMap, reportCellStyles, reportCellAligns, reportCollectionSummarys, breakdownRenderInfoMap);
            // Builds pageIdMap, which breakdown rows on this path also need.
            loopTenderElementTree(elementTree, pdfConfig);
            AtomicInteger pId = new AtomicInteger();
            pdfConfig.pId = pId;
            // The walk collects the labels of pages that hold an Others marker into othersReadMe.
            loopTenderElementTree(elementTree, pdfConfig, pId, othersReadMe);
            // Closed before zipping so the PDF on disk is complete.
            pdfReplacer.close();

            File zipFile = storageService.createFilePath(ObjectId.id() + ".zip", "file-cache-dir" + File.separator + dir);
            // The Readme and zip are written only when a zip path could be created; otherwise
            // zipPath stays unset.
            if (zipFile != null) {
                writeOthersReadMe(othersReadMeFile, othersReadMe);
                storageService.zipFile(Lists.newArrayList(pdfDestFile, othersReadMeFile), zipFile);
                fileCache.zipPath = zipFile.getAbsolutePath();
            }
        }

        return fileCache;
    }


    /**
     * Entry point for Others handling. It indexes the caller's Others layout infos by page id,
     * then measures and splits the pages, then renders them. The layout map is built only when
     * bean.othersPDFRenderInfos is present.
     */
    private void dealOthers(PdfConfig pdfConfig, TenderProjectFilePageIndex bean) throws IOException {
        if(bean.othersPDFRenderInfos != null){
            pdfConfig.othersPDFRenderInfoMap = Maps.newHashMap();
            bean.othersPDFRenderInfos.forEach(othersPDFRenderInfo -> {
                pdfConfig.othersPDFRenderInfoMap.put(othersPDFRenderInfo.pageId, othersPDFRenderInfo);
            });
        }
        CalPages(pdfConfig);
        renderOthersPdf(pdfConfig);
    }

    /**
     * Two passes over the same ordered page ids. The first measures every row and decides how many
     * rows go on each output page while the first replacer is still open, since measuring uses it.
     * After that replacer is closed, the second pass swaps each Others page for template copies.
     * pageIndex is shared across pages, so each page's start is shifted by the pages already
     * inserted before it.
     */
    private void CalPages(PdfConfig pdfConfig) throws IOException {
        AtomicInteger pageIndex = new AtomicInteger(0);
        pdfConfig.othersPageIds.forEach(pageId ->{
            PdfConfig.OthersPdfConfig othersPdfConfig = pdfConfig.othersPdfConfigMap.get(pageId);
            OthersPDFRenderInfo othersPDFRenderInfo = pdfConfig.othersPDFRenderInfoMap.get(pageId);
            CalPage(pdfConfig, othersPdfConfig, othersPDFRenderInfo);
            calPagingAlgorithm(pdfConfig, othersPdfConfig, othersPDFRenderInfo);
        });
        // Closing flushes the filled content into pdfMiddleDestFile1, which the next replacer
        // reads as its source.
        pdfConfig.pdfReplacer.close();
        pdfConfig.pdfReplacer.createOtherMiddlePdfReplacer(pdfConfig.pdfMiddleDestFile1, pdfConfig.pdfMiddleDestFile2);
        pdfConfig.othersPageIds.forEach(pageId ->{
            PdfConfig.OthersPdfConfig othersPdfConfig = pdfConfig.othersPdfConfigMap.get(pageId);
            OthersPDFRenderInfo othersPDFRenderInfo = pdfConfig.othersPDFRenderInfoMap.get(pageId);
            removeAndCopyPage(pdfConfig, othersPdfConfig, othersPDFRenderInfo, pageIndex);
        });
        // Closing writes the split document into pdfMiddleDestFile2, which renderOthersPdf opens
        // next.
        pdfConfig.pdfReplacer.close();
    }

    /**
     * Third stage: copies pdfMiddleDestFile2 into pdfDestFile and draws each Others page's
     * measured rows onto the pages removeAndCopyPage prepared.
     */
    private void renderOthersPdf(PdfConfig pdfConfig) throws IOException {
        pdfConfig.pdfReplacer = createPdfReplacer(pdfConfig.pdfMiddleDestFile2, pdfConfig.pdfDestFile);
        pdfConfig.othersPageIds.forEach(pageId ->{
            PdfConfig.OthersPdfConfig othersPdfConfig = pdfConfig.othersPdfConfigMap.get(pageId);
            OthersPDFRenderInfo othersPDFRenderInfo = pdfConfig.othersPDFRenderInfoMap.get(pageId);
            renderOthersPageWithParagraph(pdfConfig, othersPdfConfig, othersPDFRenderInfo);
        });
        pdfConfig.pdfReplacer.close();
    }

    /**
     * Builds one TableConfig per output page from the measured rows and hands it to replaceTable.
     * pagesWithRows gives the row count per page, and a running sum of those counts picks each
     * page's slice of paragraphs.
     */
    private void renderOthersPageWithTable(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, OthersPDFRenderInfo othersPDFRenderInfo){
        AtomicInteger pageIndex = new AtomicInteger(0);
        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicBoolean isFirstPage = new AtomicBoolean(true);
        othersPDFRenderInfo.calDataTool.pagesWithRows.forEach(rows ->{
            rowIndex.addAndGet(rows);
            // startIndex and endIndex give a half-open slice; for counts [3,5] the first page
            // takes rows 0 to 3 and the second rows 3 to 8.
            int startIndex = rowIndex.get() - rows;
            int endIndex = rowIndex.get();

            TableConfig tableConfig = new TableConfig(othersPDFRenderInfo.calDataTool.startPageNo + pageIndex.get());
            tableConfig.rowSize = rows;
            List<OthersPDFRenderInfo.OtherBodyRenderInfo> pageParagraphs = othersPDFRenderInfo.calDataTool.paragraphs.subList(startIndex, endIndex);
            // The column count comes from the first row of the slice, so later rows are expected
            // to have no more cells than it.
            tableConfig.colSize = pageParagraphs.get(0).paragraphs.size();
            tableConfig.replaceRegions = new TableConfig.ParagraphConfig[tableConfig.rowSize][tableConfig.colSize];
            tableConfig.w = convertDpi(othersPDFRenderInfo.dataareaW);
            tableConfig.l = convertDpi(othersPDFRenderInfo.dataareaX);

            // The table height starts at 2 and adds each row's height plus 1; rows of 10 and 12
            // give 2+11+13=26. b then adds the scaled top offset of the data area.
            float h = 2;
            for(int row = 0; row < pageParagraphs.size(); row++){
                int size = pageParagraphs.get(row).paragraphs.size();
                h += pageParagraphs.get(row).h + 1;
                for(int col = 0; col < size; col++){
                    tableConfig.replaceRegions[row][col] = pageParagraphs.get(row).paragraphs.get(col);
                }
            }
            // Only the first output page starts at the heading's y; later pages start at the data
            // area's y.
            if(isFirstPage.get()){
                tableConfig.b = h + convertDpi(othersPDFRenderInfo.firstHeadingY);
                isFirstPage.set(false);
            }else{
                tableConfig.b = h + convertDpi(othersPDFRenderInfo.dataareaY);
            }

            // A failure on one page is printed and the loop goes on, so pageIndex still advances
            // and later pages keep their numbers.
            try {
                pdfConfig.pdfReplacer.replaceTable(tableConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageIndex.incrementAndGet();
        });
    }

    /**
     * Draws one Others page's measured rows cell by cell. It slices calDataTool.paragraphs by the
     * counts in pagesWithRows and places each slice on the output page at startPageNo plus its
     * index. After each slice it draws the pending collection summaries and the recorded
     * non-Others cells for that page.
     */
    private void renderOthersPageWithParagraph(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, OthersPDFRenderInfo othersPDFRenderInfo){
        AtomicInteger pageIndex = new AtomicInteger(0);
        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicBoolean isFirstPage = new AtomicBoolean(true);
        othersPDFRenderInfo.calDataTool.pagesWithRows.forEach(rows ->{
            rowIndex.addAndGet(rows);
            int startIndex = rowIndex.get() - rows;
            int endIndex = rowIndex.get();

            // With startPageNo 5, the third slice goes to page 7.
            int pageNumber = othersPDFRenderInfo.calDataTool.startPageNo + pageIndex.get();

            List<OthersPDFRenderInfo.OtherBodyRenderInfo> pageParagraphs = othersPDFRenderInfo.calDataTool.paragraphs.subList(startIndex, endIndex);

            // The first slice starts below the first heading's y and later slices start at the
            // data area's y, both scaled by convertDpi.
            float bottom = 0f;
            if(isFirstPage.get()){
                bottom = convertDpi(othersPDFRenderInfo.firstHeadingY);
                isFirstPage.set(false);
            }else{
                bottom = convertDpi(othersPDFRenderInfo.dataareaY);
            }
            for(int row = 0; row < pageParagraphs.size(); row++){
                int size = pageParagraphs.get(row).paragraphs.size();
                OthersPDFRenderInfo.OtherBodyRenderInfo otherBodyRenderInfo = pageParagraphs.get(row);
                // bottom grows before the row is drawn, so it marks the row's lower edge. From 30,
                // a row with h 12 and rowSpace 3 ends at 45, and a following row with h 10 and
                // rowSpace 2 ends at 57.
                bottom += otherBodyRenderInfo.h + otherBodyRenderInfo.rowSpace;
                for(int col = 0; col < size; col++){
                    TableConfig.ParagraphConfig cell = otherBodyRenderInfo.paragraphs.get(col);
                    try {
                        // Description cells go through replaceDescriptionRegion, which takes no
                        // row height. The other cells also receive the row height h to place
                        // themselves within the row.
                        if(cell.descriptionCol){
                            pdfConfig.pdfReplacer.replaceDescriptionRegion(pageNumber, bottom, cell);
                        }else{
                            pdfConfig.pdfReplacer.replaceRegion(pageNumber, otherBodyRenderInfo.h, bottom, cell);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Collection summaries kept back by replaceOthersCollectionRegion are drawn on the
            // first slice's page. The entry is then removed so later slices do not draw them
            // again.
            if(pdfConfig.othersCollectionMap.containsKey(othersPDFRenderInfo.pageId)){
                pdfConfig.othersCollectionMap.get(othersPDFRenderInfo.pageId).forEach(othersCollection -> {
                    othersCollection.pageNumber = pageNumber;
                    try {
                        pdfConfig.pdfReplacer.replaceRegion(othersCollection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                pdfConfig.othersCollectionMap.remove(othersPDFRenderInfo.pageId);
            }

            // removeAndCopyPage replaced the original page with a fresh template copy, so the
            // cells that replaceRegion and replaceBreakDownRegion already drew there are drawn
            // again from their recorded copies. Like the collection entry, this is done once, on
            // the first slice.
            if(pdfConfig.replaceRegionPageMap != null && pdfConfig.replaceRegionPageMap.containsKey(othersPDFRenderInfo.pageId)){
                pdfConfig.replaceRegionPageMap.get(othersPDFRenderInfo.pageId).forEach(replaceRegionPage -> {
                    replaceRegionPage.pageNumber = pageNumber;
                    try {
                        pdfConfig.pdfReplacer.replaceRegion(replaceRegionPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                pdfConfig.replaceRegionPageMap.remove(othersPDFRenderInfo.pageId);
            }

            pageIndex.incrementAndGet();
        });
    }

    /**
     * Greedy pagination over the measured rows. Each row takes its height plus row spacing from
     * the space left on the current page. When a row does not fit, a new page count is started. If
     * the overflowing row is a bill item and bill-item rows are pending, those rows move to the
     * new page with it, which keeps a run of bill items together. The result is pagesWithRows,
     * holding one row count per output page.
     */
    private void calPagingAlgorithm(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, OthersPDFRenderInfo othersPDFRenderInfo){
        //第一页，第二页，第三页，第*页的高度
        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicInteger pageIndex = new AtomicInteger(0);
        AtomicInteger billItemIndex = new AtomicInteger(0);
        AtomicDouble billItemH = new AtomicDouble(0);
        // The first page's slot is created up front, so set(pageIndex, …) always has a slot to
        // write into.
        othersPDFRenderInfo.calDataTool.pagesWithRows.add(0);
        // The first page loses the gap between the data area's top and the first heading. With
        // dataareaH 400, firstHeadingY 60 and dataareaY 40, it has (400-20)*0.75=285.
        othersPDFRenderInfo.calDataTool.originalAvailableHeight = convertDpi(othersPDFRenderInfo.dataareaH - (othersPDFRenderInfo.firstHeadingY - othersPDFRenderInfo.dataareaY));
        AtomicDouble leftAvailableHeight = new AtomicDouble(othersPDFRenderInfo.calDataTool.originalAvailableHeight);
        AtomicBoolean preIsHeading = new AtomicBoolean(false);
        othersPDFRenderInfo.calDataTool.paragraphs.forEach(p -> {
            // The main heading row keeps the rowSpace it already has. Every other row gets spacing
            // from calRowSpace, which depends on whether the previous row was a heading.
            if(!p.isMainHeading){
                p.rowSpace = p.calRowSpace(othersPDFRenderInfo, preIsHeading.get(), p.isHeading);
            }

            float h = p.h + p.rowSpace;
            preIsHeading.set(p.isHeading);

            // Worked case with 100 on the first page and 200 on later pages. An Others row of 30
            // leaves 70. A bill item of 40 leaves 30. A bill item of 50 does not fit, so a new
            // slot opens, the first page keeps 2-1=1 row, 160 is left, and the row count restarts
            // at 1. The result is [1,2].
            if(h > leftAvailableHeight.get()){
                    // A new slot is added for each row that overflows, including a row taller than
                    // a whole page, which then sits alone on its page.
                    othersPDFRenderInfo.calDataTool.pagesWithRows.add(0);
                // billItemIndex and billItemH sum the bill-item rows seen since the last carry.
                // They are reset only when a break carries them over, not when an Others row
                // appears.
                if(!p.isOthers && billItemIndex.get() > 0){
                    othersPDFRenderInfo.calDataTool.pagesWithRows.set(pageIndex.get(), rowIndex.get() - billItemIndex.get());
                    leftAvailableHeight.set(othersPDFRenderInfo.calDataTool.othersAvailableHeight - billItemH.get());
                    rowIndex.set(billItemIndex.get());
                    billItemIndex.set(0);
                    billItemH.set(0);
                }else{
                    // An Others row, or a break with no pending bill items, starts the new page
                    // empty with the full later-page height.
                    rowIndex.set(0);
                    leftAvailableHeight.set(othersPDFRenderInfo.calDataTool.othersAvailableHeight);
                }
                pageIndex.incrementAndGet();
            }
            // Only non-Others rows join the group that may be carried to the next page.
            if(!p.isOthers){
                billItemIndex.incrementAndGet();
                billItemH.addAndGet(h);
            }
            leftAvailableHeight.set(leftAvailableHeight.get() - h);
            rowIndex.incrementAndGet();
            // The current page's count is rewritten after every row, so the last slot is always up
            // to date when the loop ends.
            othersPDFRenderInfo.calDataTool.pagesWithRows.set(pageIndex.get(), rowIndex.get());
        });
    }

    /**
     * Turns an Others page's rows into measured paragraph rows in calDataTool. Collection rows (id
     * equal to collectionId) are skipped. Rows before the first row with flag 3 are ignored, the
     * flag-3 row is built as the heading, and every row after it is built as a body row. The
     * heading must come first because it sets fillMap, headingFill and firstHeadingY, which body
     * rows read.
     */
    private void CalPage(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, OthersPDFRenderInfo othersPDFRenderInfo){
        // Creates a fresh calDataTool, so every measuring pass starts with no rows.
        othersPDFRenderInfo.createCalDataTool();
        AtomicBoolean isOthersStart = new AtomicBoolean(false);
        othersPdfConfig.pageDatas.forEach(pageData -> {
            if(pageData.id == pageData.collectionId){
            }else {
                if(isOthersStart.get()){
                    calOthersNotHeading(pdfConfig, othersPdfConfig, pageData, othersPDFRenderInfo);
                }else{
                    // A missing flag counts as 0; the value is cast straight to int, so it must be
                    // stored as an Integer.
                    int flag = 0;
                    if(pageData.rowData.containsKey("flag")){
                        flag = (int)pageData.rowData.get("flag");
                    }
                    if(flag == 3){
                        isOthersStart.set(true);
                    }
                    // Checked again here so the flag-3 row is itself built as the heading in the
                    // same iteration.
                    if(isOthersStart.get()){
                        calOthersHeading(pdfConfig, othersPdfConfig, pageData, othersPDFRenderInfo);
                    }
                }
            }
        });
    }

    private void calOthersHeading(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, TenderProjectPageIndex.PageTreeData pageTreeData, OthersPDFRenderInfo othersPDFRenderInfo) {
        // Styles are keyed by the page type and the row's report item type, the key form
        // convertReportCellStyleToMap builds. The style may be null, and the region builders then
        // fall back to a default font.
        ReportCellStyle reportCellStyle = pdfConfig.reportCellStyles.get(othersPdfConfig.elementTree.pageType + "_" + pageTreeData.reportitemtype);
        calOthersHeadingRegion(pdfConfig, othersPdfConfig.colType, othersPDFRenderInfo, pageTreeData, reportCellStyle);
    }

    private void calOthersNotHeading(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, TenderProjectPageIndex.PageTreeData pageTreeData, OthersPDFRenderInfo othersPDFRenderInfo){
        ReportCellStyle reportCellStyle = pdfConfig.reportCellStyles.get(othersPdfConfig.elementTree.pageType + "_" + pageTreeData.reportitemtype);
        calOthersNotHeadingRegion(pdfConfig, othersPdfConfig.colType, othersPDFRenderInfo, pageTreeData, reportCellStyle);
    }

    /**
     * Builds the heading row of an Others section and stores the layout that body rows reuse. It
     * finds the page item whose billitemId matches the row's billitemid (the last match wins) and
     * indexes that item's fill cells by description. The description cell is measured as the main
     * heading and sets the section's first heading y. The bqcode cell gets its text, and every
     * other column is placed with empty text.
     */
    private void calOthersHeadingRegion(PdfConfig pdfConfig, TenderProjectPageIndex.ColType colType, OthersPDFRenderInfo othersPDFRenderInfo, TenderProjectPageIndex.PageTreeData pageData, ReportCellStyle reportCellStyle) {
        AtomicReference<PDFRenderInfo> headingRenderInfo = new AtomicReference<>();
        othersPDFRenderInfo.pageItems.forEach(pageItem -> {
            if(pageItem.billitemId == (int)pageData.rowData.get("billitemid")){
                headingRenderInfo.set(pageItem);
            }
        });
        Map<String, PDFRenderInfo.FillCell> fillMap = Maps.newHashMap();
        // A matching page item is required; fillMap, headingFill and firstHeadingY all come from
        // it.
        headingRenderInfo.get().fillcells.forEach(fill ->{
            fillMap.put(fill.description, fill);
        });
        othersPDFRenderInfo.calDataTool.fillMap = fillMap;
        OthersPDFRenderInfo.OtherBodyRenderInfo oBean = new OthersPDFRenderInfo.OtherBodyRenderInfo();
        oBean.paragraphs = Lists.newArrayList();
        othersPDFRenderInfo.calDataTool.paragraphs.add(oBean);
        colType.colModel.forEach(col -> {
            try {
                ReportCellAlign reportCellAlign = pdfConfig.reportCellAligns.get(colType.colItemIds.get(col));
                // This writes into the ReportCellAlign held in reportCellAligns, so later lookups
                // for the same column see the overridden alignment.
                if(Objects.equal(col, "description") && ReportCellStyle.isDscriptionAlign){
                    reportCellAlign.align = reportCellStyle.descriptionAlign;
                }
                if(reportCellAlign != null){
                    String text = null;
                    TableConfig.ParagraphConfig pc = new TableConfig.ParagraphConfig();
                    ReplaceRegion r = null;
                    if (Objects.equal("description", col)) {
                        pc.descriptionCol = true;
                        text = pageData.description;
                        // String.valueOf and stored data can both yield the literal text "null",
                        // which is shown as blank.
                        if(text == null || (Objects.equal(text, "null"))){
                            text = "";
                        }
                        PDFRenderInfo.FillCell headingFill = fillMap.get("description_sub_1");
                        othersPDFRenderInfo.calDataTool.headingFill = headingFill;
                        r = createReplaceRegion(1, text, headingFill, reportCellStyle, reportCellAlign);
                        PDFParagraph.ParagraphOthers p = pdfConfig.pdfReplacer.createOthersDescriptionParagrap(r, false);
                        // Body rows and the renderer start the first output page at this y.
                        othersPDFRenderInfo.firstHeadingY = headingFill.y;
                        pc.replaceRegion = p.p;
                        pc.v = r.v;
                        pc.w = r.w;
                        pc.left = r.left;
                        pc.paddingLeft = r.paddingLeft;
                        pc.paddingBottom = r.paddingBottom;
                        pc.paddingRight = r.paddingRight;
                        pc.paddingTop = r.paddingTop;
                        oBean.h = p.h;
                        oBean.isOthers = true;
                        oBean.isMainHeading = true;
                        oBean.isHeading = true;
                        oBean.spaceDifferItem = (float)reportCellStyle.spaceDifferItem;
                        // Heading line height is measured once per Others page with the sample
                        // "Ag". The trailing true flag marks that sample measurement, so
                        // calRowSpace has a heading line height to work with.
                        if(othersPDFRenderInfo.headingRowHeight == 0f){
                            PDFParagraph.ParagraphOthers calHeadingRow = pdfConfig.pdfReplacer.createOthersDescriptionParagrap(createReplaceRegion(1, "Ag", headingFill, reportCellStyle, reportCellAlign), true);
                            othersPDFRenderInfo.headingRowHeight = calHeadingRow.h;
                        }
                    } else {
                        if (Objects.equal("bqcode", col)) {
                            text = String.valueOf(pageData.rowData.get(col));
                        }else{
                            text = "";
                        }
                        // String.valueOf of a missing bqcode gives "null", which is blanked here.
                        if(text == null || (Objects.equal(text, "null"))){
                            text = "";
                        }
                        r = createReplaceRegion(text, fillMap.get(col), reportCellStyle, reportCellAlign);
                        Paragraph p = pdfConfig.pdfReplacer.createOthersParagrap(r);
                        pc.replaceRegion = p;
                        pc.v = r.v;
                        pc.w = r.w;
                        pc.left = r.left;
                        pc.paddingLeft = r.paddingLeft;
                        pc.paddingBottom = r.paddingBottom;
                        pc.paddingRight = r.paddingRight;
                        pc.paddingTop = r.paddingTop;
                    }
                    oBean.paragraphs.add(pc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds one measured body row of an Others section. reportitemtype below 7 gives a
     * sub-heading that reuses the heading's fill cell. Types 7 and above are bill items laid out
     * with the bill-item paddings. A row counts as Others when flag is 3 or 31 or a "source" key
     * is present, and only such rows are kept out of the bill-item grouping in calPagingAlgorithm.
     */
    private void calOthersNotHeadingRegion(PdfConfig pdfConfig, TenderProjectPageIndex.ColType colType, OthersPDFRenderInfo othersPDFRenderInfo, TenderProjectPageIndex.PageTreeData pageData, ReportCellStyle reportCellStyle) {
        AtomicInteger index = new AtomicInteger(0);
        OthersPDFRenderInfo.OtherBodyRenderInfo oBean = new OthersPDFRenderInfo.OtherBodyRenderInfo();
        oBean.paragraphs = Lists.newArrayList();
        othersPDFRenderInfo.calDataTool.paragraphs.add(oBean);
        Map<String, Integer> extendCols = colType.extendCols;
        AtomicInteger amountIndex = new AtomicInteger(0);
        AtomicInteger qtyIndex = new AtomicInteger(0);
        colType.colModel.forEach(col -> {
            try {
                ReportCellAlign reportCellAlign = pdfConfig.reportCellAligns.get(colType.colItemIds.get(col));
                if(Objects.equal(col, "description") && ReportCellStyle.isDscriptionAlign){
                    reportCellAlign.align = reportCellStyle.descriptionAlign;
                }
                if (reportCellAlign != null) {
                    String text = null;
                    int type = 0;
                    // Missing reportitemtype and flag default to 0, so such rows are built as
                    // sub-headings.
                    if(pageData.rowData.containsKey("reportitemtype")){
                        type = (int)pageData.rowData.get("reportitemtype");
                    }
                    int flag = 0;
                    if(pageData.rowData.containsKey("flag")){
                        flag = (int)pageData.rowData.get("flag");
                    }
                    boolean isOthers = false;
                    if((flag == 3 || flag == 31 || pageData.rowData.containsKey("source"))){
                        isOthers = true;
                    }
                    TableConfig.ParagraphConfig pc = new TableConfig.ParagraphConfig();
                    ReplaceRegion r = null;
                    if (Objects.equal("description", col)) {
                        pc.descriptionCol = true;
                        text = pageData.description;
                        if(text == null || (Objects.equal(text, "null"))){
                            text = "";
                        }
                        PDFParagraph.ParagraphOthers p = null;
                        if(type < 7){
                            oBean.isHeading = true;
                            // Sub-headings use the heading's fill cell and style geometry, so they
                            // line up with the main heading.
                            r = createReplaceRegion(1, text, othersPDFRenderInfo.calDataTool.headingFill, reportCellStyle, reportCellAlign);
                        }else{
                            // Bill items take the description_sub_1 geometry but their paddings
                            // come from the Others info's bill-item paddings.
                            r = createReplaceRegion(1, text, othersPDFRenderInfo, reportCellStyle, reportCellAlign,
                                    othersPDFRenderInfo.calDataTool.fillMap.get("description_sub_1"));
                        }
                        p = pdfConfig.pdfReplacer.createOthersDescriptionParagrap(r, false);
                        pc.replaceRegion = p.p;
                        pc.v = r.v;
                        pc.w = r.w;
                        pc.left = r.left;
                        pc.paddingLeft = r.paddingLeft;
                        pc.paddingBottom = r.paddingBottom;
                        pc.paddingRight = r.paddingRight;
                        pc.paddingTop = r.paddingTop;
                        oBean.h = p.h;
                        oBean.spaceDifferItem = (float)reportCellStyle.spaceDifferItem;
                        // Bill-item line height is measured once per Others page, from the first
                        // bill item, with the sample "Ag".
                        if(othersPDFRenderInfo.billitemRowHeight == 0f && type >= 7){
                            PDFParagraph.ParagraphOthers calBillitemRow = pdfConfig.pdfReplacer.createOthersDescriptionParagrap(createReplaceRegion(1, "Ag", othersPDFRenderInfo, reportCellStyle, reportCellAlign,
                                    othersPDFRenderInfo.calDataTool.fillMap.get("description_sub_1")), true);
                            othersPDFRenderInfo.billitemRowHeight = calBillitemRow.h;
                        }
                        if(isOthers){
                            oBean.isOthers = true;
                        }
                    } else{
                        String description = col;
                        // Rate cells show the adjusted net rate expression; numbers get thousand
                        // separators and a leading minus becomes parentheses.
                        if(description.contains("rate")){
                            text = String.valueOf(pageData.rowData.get("adjustnetrateexp"));
                            if(!StringUtils.isEmpty(text)){
                                if(Objects.equal(text, "null")){
                                    text = "";
                                }
                                if (DataUtil.isNumeric(text)) {
                                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                                    if(text != null && text.indexOf("-") > -1){
                                        text = formatNegativeText(text);
                                    }
                                }
                            }
                        }else if(description.contains("amount")){
                            // With extended columns, the n-th amount cell maps to amountN. When
                            // that mapping is not -1, it reads adjustnetamount_ plus the mapped
                            // index; when it is -1, it reads the plain adjustnetamount. The first
                            // amount cell takes amount1, the second amount2, and so on.
                            if(extendCols != null) {
                                String amountName = "amount" + (amountIndex.incrementAndGet());
                                if(-1 != extendCols.get(amountName)){
                                    //获取数据的单元格正常
                                    text = (String)pageData.rowData.get("adjustnetamount_" + extendCols.get(amountName));
                                    description = amountName;
                                }else{
                                    //获取数据的单元格错误使用默认的amount
                                    text = (String)pageData.rowData.get("adjustnetamount");
                                }
                            }else{
                                text = (String)pageData.rowData.get("adjustnetamount");
                            }
                            if(!StringUtils.isEmpty(text)){
                                if(Objects.equal(text, "null")){
                                    text = "";
                                }
                                if (DataUtil.isNumeric(text)) {
                                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                                    if(text != null && text.indexOf("-") > -1){
                                        text = formatNegativeText(text);
                                    }
                                }
                            }
                        }else if(description.contains("qty")){
                            // Quantity cells follow the same numbering through qtyN, but read qty_
                            // plus the mapped index with no -1 fallback.
                            if(extendCols != null) {
                                String qtyName = "qty" + (qtyIndex.incrementAndGet());
                                text = (String)pageData.rowData.get("qty_" + extendCols.get(qtyName));
                                description = qtyName;
                            }else{
                                text = (String)pageData.rowData.get("qty");
                            }
                            if(!StringUtils.isEmpty(text)){
                                if(Objects.equal(text, "null")){
                                    text = "";
                                }
                                if (DataUtil.isNumeric(text)) {
                                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                                    if(text != null && text.indexOf("-") > -1){
                                        text = formatNegativeText(text);
                                    }
                                }
                            }
                        }else{
                            // Any other column reads the row value under the column name; a
                            // missing value becomes "null" and is then blanked.
                            text = String.valueOf(pageData.rowData.get(description));
                        }
                        if(text == null || (Objects.equal(text, "null"))){
                            text = "";
                        }
                        Paragraph p = null;
                        // The fill cell is looked up by the original column name, even when
                        // amountN or qtyN replaced it for the data lookup.
                        if(type < 7){
                            r = createReplaceRegion(text, othersPDFRenderInfo.calDataTool.fillMap.get(col), reportCellStyle, reportCellAlign);
                        }else{
                            r = createReplaceRegionForOthers(1, text, othersPDFRenderInfo, reportCellStyle, reportCellAlign,
                                    othersPDFRenderInfo.calDataTool.fillMap.get(col));
                        }
                        p = pdfConfig.pdfReplacer.createOthersParagrap(r);
                        pc.replaceRegion = p;
                        pc.v = r.v;
                        pc.w = r.w;
                        pc.left = r.left;
                        pc.paddingLeft = r.paddingLeft;
                        pc.paddingBottom = r.paddingBottom;
                        pc.paddingRight = r.paddingRight;
                        pc.paddingTop = r.paddingTop;
                    }
                    oBean.paragraphs.add(pc);
                }
                index.incrementAndGet();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Appends an English note to the file, then one bullet line per page label in list order,
     * using CRLF line ends. An I/O failure is printed and not rethrown, so the caller still zips
     * whatever was written.
     */
    private void writeOthersReadMe(File file, List<String> contents){
        FileWriter fw = null;
        PrintWriter pw = null;
        try{
            // Opened in append mode, so text is added after anything already in the file.
            fw = new FileWriter(file, true);
            pw = new PrintWriter(fw);
            pw.print("\r\n");
            pw.print("Note：\r\n");
            pw.print("\r\n");
            pw.print("When exporting PDF files from E-tender, the Others-related content \r\n");
            pw.print("cannot be exported, so you need to fill in them manually. Please view \r\n");
            pw.print("the details of Others in the following pages:\r\n");
            pw.print("-------------------------------------------------------------------\r\n");
            pw.print("\r\n");
            for(String str : contents){
                pw.print("*  " + str + "\r\n");
            }
            pw.print("\r\n");
            pw.print("-------------------------------------------------------------------\r\n");
            pw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            // Closing the FileWriter also releases what the PrintWriter wrapped, and pw was
            // flushed before.
            try {
                if(fw != null){
                    fw.flush();
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mutable state passed through every pass of one export. elementTree and pId change as the
     * walk moves from page to page. The maps collect cells to draw later, and the file fields name
     * the stage files. Fields set outside the constructor (pId, files, othersPageIds,
     * othersPdfConfigMap, othersPDFRenderInfoMap) exist only on the newer path.
     */
    public static class PdfConfig{
        /**
         * Tender versions at or above this one take the newer path with Others splitting.
         */
        public static final String DEFAULT_VERSION = "0.0.0.4";
        public ElementTree elementTree;
        public TenderTableData tenderTableData;
        public Map<Integer, List<PDFRenderInfo>> pageRenderInfoMap;
        public PdfReplacer pdfReplacer;
        public Map<String, ReportCellStyle> reportCellStyles;
        public Map<Integer, ReportCellAlign> reportCellAligns;
        public AtomicInteger pId;
        public Map<String, ReportCollectionSummary> reportCollectionSummarys;
        public Map<Integer, List<PDFRenderInfo>> breakdownRenderInfoMap;
        /**
         * Counts per breakdown item id how many of its render cells have been used, so repeated
         * occurrences take successive cells.
         */
        public Map<Integer, Integer> breakdownRenderInfoIndexMap;
        public List<String> othersReadMe;
        /**
         * Others page ids in discovery order; splitting and rendering follow this order, which
         * keeps page shifts consistent.
         */
        public List<Integer> othersPageIds;
        public Map<Integer, OthersPdfConfig> othersPdfConfigMap;
        /**
         * Page id to PDF page number, filled by the first tree walk before any cell is drawn.
         */
        public Map<Integer, Integer> pageIdMap;
        public Map<Integer, OthersPDFRenderInfo> othersPDFRenderInfoMap;
        public File pdfDestFile;
        public File pdfMiddleDestFile1;
        public File pdfMiddleDestFile2;
        public File pdfSourceFile;
        /**
         * Collection-summary regions of Others pages, kept undrawn until the page's final number
         * is known.
         */
        public Map<Integer, List<ReplaceRegion>> othersCollectionMap;
        /**
         * Copies of the cells drawn on each page, keyed by page id, for redrawing after the page
         * is replaced. Initialized here, so the legacy path also records into it.
         */
        public Map<Integer, List<ReplaceRegion>> replaceRegionPageMap = Maps.newHashMap();

        /**
         * Per Others page: the page node, its row data and its columns, which CalPage needs to
         * measure rows.
         */
        public static class OthersPdfConfig{
            public ElementTree elementTree;
            public List<PageTreeData> pageDatas;
            public ColType colType;
            public List<TableConfig> tableConfigs;
            public OthersPDFRenderInfo othersPDFRenderInfo;

            public static OthersPdfConfig create(){
                return new OthersPdfConfig();
            }
        }

        public PdfConfig(ElementTree elementTree, TenderTableData tenderTableData,
                PdfReplacer pdfReplacer, Map<Integer, List<PDFRenderInfo>> pageRenderInfoMap, Map<String, ReportCellStyle> reportCellStyles,
                         Map<Integer, ReportCellAlign> reportCellAligns, Map<String, ReportCollectionSummary> reportCollectionSummarys,
                         Map<Integer, List<PDFRenderInfo>> breakdownRenderInfoMap){
            this.elementTree = elementTree;
            this.tenderTableData = tenderTableData;
            this.pageRenderInfoMap = pageRenderInfoMap;
            this.pdfReplacer = pdfReplacer;
            this.reportCellStyles = reportCellStyles;
            this.reportCellAligns = reportCellAligns;
            this.reportCollectionSummarys = reportCollectionSummarys;
            this.pageIdMap = Maps.newHashMap();
            this.breakdownRenderInfoMap = breakdownRenderInfoMap;
            this.breakdownRenderInfoIndexMap = Maps.newHashMap();
            this.othersCollectionMap = Maps.newHashMap();
        }

        /**
         * PDF page number of the page being walked now; only valid while elementTree points at a
         * page.
         */
        public int getPageNum() {
            return elementTree.pdfPageNo;
        }

        /**
         * Compares version with DEFAULT_VERSION. As a side effect it zeroes the four static
         * ReplaceRegion offsets when version is the same or newer. Those fields are static, so the
         * change holds for every later region in the process.
         */
        public static boolean checkVersion(String version){
            CheckVersion ver1 = new CheckVersion(version);
            CheckVersion ver2 = new CheckVersion(DEFAULT_VERSION);
            int re = ver1.compare(ver2);
            if(ver1.compare(ver2) >= 0){
                ReplaceRegion.bottomDic = 0f;
                ReplaceRegion.leftDic = 0f;
                ReplaceRegion.hDic = 0f;
                ReplaceRegion.wDic = 0f;
            }
            return re >= 0 ;
        }

        /**
         * Same comparison and side effect as the one-argument form, against any given version.
         */
        public static boolean checkVersion(String version1, String version2){
            CheckVersion ver1 = new CheckVersion(version1);
            CheckVersion ver2 = new CheckVersion(version2);
            int re = ver1.compare(ver2);
            if(ver1.compare(ver2) >= 0){
                ReplaceRegion.bottomDic = 0f;
                ReplaceRegion.leftDic = 0f;
                ReplaceRegion.hDic = 0f;
                ReplaceRegion.wDic = 0f;
            }
            return re >= 0 ;
        }

        /**
         * Four-part numeric version compared field by field from major to build.
         */
        public static class CheckVersion{
            int major;
            int minor;
            int revision;
            int build;

            public CheckVersion(String sver) {
                List<String> vers = Splitter.on(".").splitToList(sver);
                assert vers.size() == 4;
                major = Integer.parseInt(vers.get(0));
                minor = Integer.parseInt(vers.get(1));
                revision = Integer.parseInt(vers.get(2));
                build = Integer.parseInt(vers.get(3));
            }

            public int cmp(int v1, int v2){
                // Returns only the sign: cmp(3, 7) is -4/4 = -1, and cmp(7, 3) is 1.
                return v1 == v2 ? 0 : (v1 - v2)/Math.abs(v1 - v2);
            }

            public int compare(CheckVersion version) {
                int c = 0;
                c = cmp(this.major, version.major);
                if (c != 0) {
                    return  c;
                }
                c = cmp(this.minor, version.minor);
                if (c != 0) {
                    return  c;
                }
                c = cmp(this.revision, version.revision);
                if (c != 0) {
                    return  c;
                }
                c = cmp(this.build, version.build);
                return c;
            }
        }
    }

    /**
     * Legacy walk: visits pages depth-first in child order and fills each through
     * dealTenderSumBillItemV1. Children of a page node are not visited. pId takes the id of the
     * most recent top-level page (pid -1), which lets later pages with that pid reuse its rows.
     */
    private void loopTenderElementTree(ElementTree elementTree, PdfConfig pdfConfig, AtomicInteger pId, List<String> othersReadMe) throws Exception {
        if (elementTree.isPage) {
            if(elementTree.pid == -1){
                pId.set(elementTree.id);
            }
            pdfConfig.elementTree = elementTree;
            pdfConfig.othersReadMe = othersReadMe;
            dealTenderSumBillItemV1(pdfConfig);
        } else {
            if (elementTree.children != null) {
                for (int i = 0; i < elementTree.children.size(); i++) {
                    loopTenderElementTree(elementTree.children.get(i), pdfConfig, pId, othersReadMe);
                }
            }
        }
    }

    /**
     * Newer walk, with the same order and pId handling as the legacy one, filling pages through
     * dealTenderSumBillItemV2.
     */
    private void loopTenderElementTree(ElementTree elementTree, PdfConfig pdfConfig, AtomicInteger pId) throws Exception {
        if (elementTree.isPage) {
            if(elementTree.pid == -1){
                pId.set(elementTree.id);
            }
            pdfConfig.elementTree = elementTree;
            dealTenderSumBillItemV2(pdfConfig);
        } else {
            if (elementTree.children != null) {
                for (int i = 0; i < elementTree.children.size(); i++) {
                    loopTenderElementTree(elementTree.children.get(i), pdfConfig, pId);
                }
            }
        }
    }

    /**
     * Only records page id to PDF page number for every page node; it must run before either
     * filling walk.
     */
    private void loopTenderElementTree(ElementTree elementTree, PdfConfig pdfConfig) throws Exception {
        if (elementTree.isPage) {
            pdfConfig.pageIdMap.put(elementTree.id, elementTree.pdfPageNo);
        } else {
            if (elementTree.children != null) {
                for (int i = 0; i < elementTree.children.size(); i++) {
                    loopTenderElementTree(elementTree.children.get(i), pdfConfig);
                }
            }
        }
    }

    /**
     * Later rows with the same page type and item type replace earlier ones.
     */
    private Map<String, ReportCellStyle> convertReportCellStyleToMap(List<ReportCellStyle> reportCellStyleList){
        Map<String, ReportCellStyle> rcsMap = Maps.newHashMap();
        if(reportCellStyleList != null && reportCellStyleList.size() > 0){
            reportCellStyleList.forEach(reportCellStyle ->{
                rcsMap.put(reportCellStyle.pageType + "_" + reportCellStyle.reportItemType, reportCellStyle);
            });
        }
        return rcsMap;
    }

    /**
     * Keyed by column header item id, the value ColType.colItemIds maps column names to.
     */
    private Map<Integer, ReportCellAlign> convertReportCellAlignToMap(List<ReportCellAlign> reportCellAlignList){
        Map<Integer, ReportCellAlign> rcsMap = Maps.newHashMap();
        if(reportCellAlignList != null && reportCellAlignList.size() > 0){
            reportCellAlignList.forEach(reportCellAlign ->{
                rcsMap.put(reportCellAlign.colItemId, reportCellAlign);
            });
        }
        return rcsMap;
    }

    private Map<String, ReportCollectionSummary> convertReportCollectionSummaryToMap(List<ReportCollectionSummary> reportCollectionSummaryList){
        Map<String, ReportCollectionSummary> rcsMap = Maps.newHashMap();
        if(reportCollectionSummaryList != null && reportCollectionSummaryList.size() > 0){
            reportCollectionSummaryList.forEach(reportCollectionSummary ->{
                // colName is lower-cased so keys match the "amount" and "amountN" names built in
                // the collection builders.
                rcsMap.put(reportCollectionSummary.pageType + "_" + reportCollectionSummary.colName.toLowerCase(), reportCollectionSummary);
            });
        }
        return rcsMap;
    }

    /**
     * Pages without render cells are skipped.
     */
    private void dealTenderSumBillItemV1(PdfConfig pdfConfig) throws Exception {
        if(pdfConfig.pageRenderInfoMap.containsKey(pdfConfig.elementTree.id)){
            dealReplaceRegionV1(pdfConfig);
        }
    }

    private void dealTenderSumBillItemV2(PdfConfig pdfConfig) throws Exception {
        if(pdfConfig.pageRenderInfoMap.containsKey(pdfConfig.elementTree.id)){
            dealReplaceRegionV2(pdfConfig);
        }
    }

    /**
     * Legacy page filling. The page's cells are split into items by item id, its last collection
     * cell, and its amount-unit cells in order. Its rows are processed until the first Others
     * marker; later rows are skipped. A page that reached such a marker has its label added to the
     * Readme list.
     */
    private void dealReplaceRegionV1(PdfConfig pdfConfig){
        String pageId = String.valueOf(pdfConfig.elementTree.id);
        String pagePId = String.valueOf(pdfConfig.elementTree.pid);
        PageData pageDatas = pdfConfig.tenderTableData.pageDataMap.pageDatas.get(pageId);
        ColType colType = pdfConfig.tenderTableData.colTypeMap.pageDatas.get(pageId);
        List<PDFRenderInfo> pageRenderInfos = pdfConfig.pageRenderInfoMap.get(pdfConfig.elementTree.id);
        Map<Integer, PDFRenderInfo> itemMap = Maps.newHashMap();
        AtomicReference<PDFRenderInfo> collection = new AtomicReference<>(null);
        List<PDFRenderInfo> amountunitsList = Lists.newArrayList();
        Map<Integer, PDFRenderInfo> breakdownMap = Maps.newHashMap();
        if(pageRenderInfos != null && pageRenderInfos.size() > 0){
            pageRenderInfos.forEach(pageRenderInfo ->{
                if(Objects.equal(pageRenderInfo.itemTypeName, "item")){
                    itemMap.put(pageRenderInfo.itemId, pageRenderInfo);
                }else if(Objects.equal(pageRenderInfo.itemTypeName, "collection")){
                    collection.set(pageRenderInfo);
                }else if(Objects.equal(pageRenderInfo.itemTypeName, "amountunits")){
                    amountunitsList.add(pageRenderInfo);
                }else if(Objects.equal(pageRenderInfo.itemTypeName, "breakdown")){
                    breakdownMap.put(pageRenderInfo.itemId, pageRenderInfo);
                }
            });
        }
        PageData pagePData = null;
        // Parent rows are used only for a page whose parent is the current top-level page.
        if(pdfConfig.elementTree.pid == pdfConfig.pId.get()){
            pagePData = pdfConfig.tenderTableData.pageDataMap.pageDatas.get(pagePId);
        }
        // Parent rows are matched to child rows by index, so they are dropped when the counts
        // differ.
        if(pagePData != null && pageDatas != null && pagePData.pageDatas.size() != pageDatas.pageDatas.size()){
            pagePData = null;
        }
        PageData pagePDatas = pagePData;
        if(pageDatas != null){
            AtomicInteger indexP = new AtomicInteger(0);
            AtomicInteger pIndex = new AtomicInteger(0);
            AtomicBoolean isHaveOthers = new AtomicBoolean(false);
            pageDatas.pageDatas.forEach(pageData -> {
                if(!isHaveOthers.get()){
                    // indexP advances for every row, skipped ones too, so the parent row stays
                    // aligned with the child row.
                    dealNotOthers(isHaveOthers, pIndex, pdfConfig, pageData, pagePDatas != null ? pagePDatas.pageDatas.get(indexP.get()) : null, collection, itemMap, amountunitsList, colType);
                }
                indexP.incrementAndGet();
            });
            if(isHaveOthers.get()){
                pdfConfig.othersReadMe.add(pdfConfig.elementTree.label);
            }
        }
    }

    /**
     * Newer page filling. Unlike the legacy form, every row goes to dealNotOthers; after an Others
     * marker, only collection rows still produce regions. From the row after the marker on, the
     * page is registered for splitting, only once.
     */
    private void dealReplaceRegionV2(PdfConfig pdfConfig){
        String pageId = String.valueOf(pdfConfig.elementTree.id);
        String pagePId = String.valueOf(pdfConfig.elementTree.pid);
        PageData pageDatas = pdfConfig.tenderTableData.pageDataMap.pageDatas.get(pageId);
        ColType colType = pdfConfig.tenderTableData.colTypeMap.pageDatas.get(pageId);
        List<PDFRenderInfo> pageRenderInfos = pdfConfig.pageRenderInfoMap.get(pdfConfig.elementTree.id);
        Map<Integer, PDFRenderInfo> itemMap = Maps.newHashMap();
        AtomicReference<PDFRenderInfo> collection = new AtomicReference<>(null);
        List<PDFRenderInfo> amountunitsList = Lists.newArrayList();
        if(pageRenderInfos != null && pageRenderInfos.size() > 0){
            pageRenderInfos.forEach(pageRenderInfo ->{
                if(Objects.equal(pageRenderInfo.itemTypeName, "item")){
                    itemMap.put(pageRenderInfo.itemId, pageRenderInfo);
                }else if(Objects.equal(pageRenderInfo.itemTypeName, "collection")){
                    collection.set(pageRenderInfo);
                }else if(Objects.equal(pageRenderInfo.itemTypeName, "amountunits")){
                    amountunitsList.add(pageRenderInfo);
                }
            });
        }

        if(pageDatas != null){
            AtomicInteger indexP = new AtomicInteger(0);
            AtomicInteger pIndex = new AtomicInteger(0);
            AtomicBoolean isHaveOthers = new AtomicBoolean(false);
            PageData pagePData = null;
            if(pdfConfig.elementTree.pid == pdfConfig.pId.get()){
                pagePData = pdfConfig.tenderTableData.pageDataMap.pageDatas.get(pagePId);
            }
            // A count mismatch is logged with the page label, page number and source path, and the
            // parent rows are then ignored.
            if(pagePData != null && pagePData.pageDatas.size() != pageDatas.pageDatas.size()){
                log.info("pagePDatas size is wrong:label(" + pdfConfig.elementTree.label + "):pageno(" + pdfConfig.elementTree.pageno + "):pdfPath(" + (pdfConfig.pdfSourceFile != null ? pdfConfig.pdfSourceFile.getAbsolutePath() : "") + ")");
                pagePData = null;
            }
            PageData pagePDatas = pagePData;
            pageDatas.pageDatas.forEach(pageData -> {
                // Registration happens on the row after the one that set the flag. A page whose
                // marker is its final row is therefore not registered.
                if(isHaveOthers.get()){
                    dealOthersPdfConfig(colType, pdfConfig, pageDatas.pageDatas);
                }
                dealNotOthers(isHaveOthers, pIndex, pdfConfig, pageData, pagePDatas != null ? pagePDatas.pageDatas.get(indexP.get()) : null, collection, itemMap, amountunitsList, colType);
                indexP.incrementAndGet();
            });
            // Recorded cells are kept only for pages that will be replaced. The key equals
            // elementTree.id because these cells came from pageRenderInfoMap under that id.
            if(!isHaveOthers.get()){
                pdfConfig.replaceRegionPageMap.remove(pdfConfig.elementTree.id);
            }
        }
    }

    /**
     * The containsKey check keeps one config per page and one entry in othersPageIds, however many
     * rows follow the marker.
     */
    private void dealOthersPdfConfig(ColType colType, PdfConfig pdfConfig, List<PageTreeData> pageDatas) {
        if(!pdfConfig.othersPdfConfigMap.containsKey(pdfConfig.elementTree.id)){
            PdfConfig.OthersPdfConfig othersPdfConfig = PdfConfig.OthersPdfConfig.create();
            othersPdfConfig.colType = colType;
            othersPdfConfig.elementTree = pdfConfig.elementTree;
            othersPdfConfig.pageDatas = pageDatas;
            pdfConfig.othersPdfConfigMap.put(pdfConfig.elementTree.id, othersPdfConfig);
            pdfConfig.othersPageIds.add(pdfConfig.elementTree.id);
        }
    }

    /**
     * Fills one row. Flag 3 or 31 sets the shared Others flag, which stays set for the rest of the
     * page. Before that, type 9 rows fill breakdown cells, report item types 24 to 26 take
     * amount-unit cells, collection rows fill the summary, and other rows fill their item's rate
     * and amount cells. Once the flag is set, only the collection row is handled, and it is kept
     * for later drawing.
     */
    private void dealNotOthers(AtomicBoolean isHaveOthers, AtomicInteger pIndex, PdfConfig pdfConfig, PageTreeData pageData, PageTreeData pagePData, AtomicReference<PDFRenderInfo> collection, Map<Integer, PDFRenderInfo> itemMap, List<PDFRenderInfo> amountunitsList, ColType colType) {
        int type = 0;
        if(pageData.rowData.containsKey("type")){
            type = (int)pageData.rowData.get("type");
        }
        int flag = 0;
        if(pageData.rowData.containsKey("flag")){
            flag = (int)pageData.rowData.get("flag");
        }
        if((flag == 3 || flag == 31)){
            isHaveOthers.set(true);
        }
        if(!isHaveOthers.get()){
            if(type == 9){
                //breakdown
                List<Itembreakdown> breakdowns = JSON.parseArray(((JSONArray)pageData.rowData.get("description")).toJSONString(), Itembreakdown.class);
                for(int i=1;i<breakdowns.size();i++){
                    Integer itemID = breakdowns.get(i).itemID;
                    List<PDFRenderInfo> pdfRenderInfos = pdfConfig.breakdownRenderInfoMap.get(itemID);
                    if(pdfRenderInfos != null && pdfRenderInfos.size() > 0){
                        ReportCellStyle reportCellStyle = pdfConfig.reportCellStyles.get(pdfConfig.elementTree.pageType + "_" + 7);
                        // The style for report item type 7 is shared, so isLastOne is set for the
                        // last entry only and cleared right after the call.
                        if(reportCellStyle != null && i == breakdowns.size() - 1){
                            reportCellStyle.isLastOne = true;
                        }
                        if(pdfRenderInfos.size() == 1){
                            replaceBreakDownRegion(pdfConfig, colType, pdfRenderInfos.get(0), breakdowns.get(i), reportCellStyle, pageData.rowData.get("hasFormula"));
                        }else{
                            // An item with several cells uses them in turn: its first occurrence
                            // gets index 1 and takes cell 0, and its second takes cell 1.
                            Integer index = pdfConfig.breakdownRenderInfoIndexMap.get(itemID);
                            if(index == null){
                                index = 0;
                            }
                            index++;
                            replaceBreakDownRegion(pdfConfig, colType, pdfRenderInfos.get(index - 1), breakdowns.get(i), reportCellStyle, pageData.rowData.get("hasFormula"));
                            pdfConfig.breakdownRenderInfoIndexMap.put(itemID, index);
                        }
                        if(reportCellStyle != null){
                            reportCellStyle.isLastOne = false;
                        }
                    }
                }
            }else if(Objects.equal(pageData.reportitemtype, 24) || Objects.equal(pageData.reportitemtype, 25) || Objects.equal(pageData.reportitemtype, 26)){
                //amountunits
                PDFRenderInfo pdfRenderInfo = amountunitsList.get(pIndex.get());

                //合并单元行不填充
                if(!Objects.equal(pageData.reportitemtype, 24) && (pdfRenderInfo.needfill == null ||
                        ((pdfRenderInfo.needfill != null && pdfRenderInfo.needfill)))){
                    replaceCollectionRegion(pdfConfig, colType, pdfRenderInfo, pageData);
                }
                pIndex.incrementAndGet();
            }else{
                // A collection row has an id equal to its collectionId, and the page must have a
                // collection cell.
                if(pageData.id == pageData.collectionId && collection.get() != null && Objects.equal(collection.get().itemTypeName, "collection")){
                    PDFRenderInfo pdfRenderInfo = collection.get();
                    if(isHaveOthers.get()){
                        pdfRenderInfo.needfill = false;
                    }
                    // A needfill of null counts as true; only an explicit false skips the summary.
                    if(pdfRenderInfo.needfill == null || ((pdfRenderInfo.needfill != null && pdfRenderInfo.needfill))){
                        replaceCollectionRegion(pdfConfig, colType, pdfRenderInfo, pageData);
                    }
                }else{
                    // When parent rows line up, the parent row's id picks the render cell while
                    // the child row supplies the values.
                    int id = pagePData != null ? pagePData.id : pageData.id;
                    PDFRenderInfo pdfRenderInfo = itemMap.get(id);
                    if(pdfRenderInfo != null){
                        Integer pricetype = (Integer)pageData.rowData.get("pricetype");
                        // Rows with price type 3, 4 or 5 are left blank.
                        if(pricetype == null || (pricetype != null && pricetype != 3 && pricetype != 4 && pricetype != 5)){
                            ReportCellStyle reportCellStyle = pdfConfig.reportCellStyles.get(pdfConfig.elementTree.pageType + "_" + pageData.reportitemtype);
                            replaceRegion(pdfConfig, colType, pdfRenderInfo, pageData, reportCellStyle);
                        }
                    }
                }
            }
        }else{
            //处理others
            if(pageData.id == pageData.collectionId && collection.get() != null && Objects.equal(collection.get().itemTypeName, "collection")){
                PDFRenderInfo pdfRenderInfo = collection.get();
                if(pdfRenderInfo.needfill == null || ((pdfRenderInfo.needfill != null && pdfRenderInfo.needfill))){
                    replaceOthersCollectionRegion(pdfConfig, colType, pdfRenderInfo, pageData);
                }
            }
        }
    }

    /**
     * Writes one item row's cells. Only rate and amount cells get text; every other fill cell ends
     * up empty and is skipped. Each drawn cell is also recorded under its page id, as a separate
     * region object, so the Others renderer can redraw it later with a new page number.
     */
    private void replaceRegion(PdfConfig pdfConfig, ColType colType, PDFRenderInfo pdfRenderInfo, PageTreeData pageData, ReportCellStyle reportCellStyle){
        int pageNum = pdfConfig.getPageNum();
        Map<String, Integer> extendCols = colType.extendCols;
        AtomicInteger amountIndex = new AtomicInteger(0);
        pdfRenderInfo.fillcells.forEach(fillcell ->{
            String text = null;
            String description = fillcell.description;
            if(description.contains("rate")){
                text = String.valueOf(pageData.rowData.get("adjustnetrateexp"));
            }else if(description.contains("amount")){
                if(extendCols != null) {
                    String amountName = "amount" + (amountIndex.incrementAndGet());
                    // A -1 mapping means the extended column is absent, so the plain
                    // adjustnetamount is used and the alignment is looked up under the original
                    // cell name.
                    if(-1 != extendCols.get(amountName)){
                        //获取数据的单元格正常
                        text = (String)pageData.rowData.get("adjustnetamount_" + extendCols.get(amountName));
                        description = amountName;
                    }else{
                        //获取数据的单元格错误使用默认的amount
                        text = (String)pageData.rowData.get("adjustnetamount");
                    }
                }else{
                    text = (String)pageData.rowData.get("adjustnetamount");
                }
            }
            ReportCellAlign reportCellAlign = pdfConfig.reportCellAligns.get(colType.colItemIds.get(description));
            // Here the alignment override is applied only when an alignment exists, and it changes
            // the shared map entry as it does in the Others builders.
            if(reportCellAlign != null && Objects.equal(description, "description") && ReportCellStyle.isDscriptionAlign){
                reportCellAlign.align = reportCellStyle.descriptionAlign;
            }
            if(reportCellAlign != null){
                if(text == null || (Objects.equal(text, "null"))){
                    text = "";
                }
                // Numbers get thousand separators, then formatNegativeText wraps a leading minus
                // in parentheses.
                if (DataUtil.isNumeric(text)) {
                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                    if(text != null && text.indexOf("-") > -1){
                        text = formatNegativeText(text);
                    }
                }
                try {
                    if(!StringUtils.isEmpty(text)){
                        ReplaceRegion r = createReplaceRegion(pageNum, text, fillcell, reportCellStyle, reportCellAlign);
                        pdfConfig.pdfReplacer.replaceRegion(r);
                        if(pdfConfig.replaceRegionPageMap != null){
                            List<ReplaceRegion> replaceRegionPageList = pdfConfig.replaceRegionPageMap.get(pdfRenderInfo.pageId);
                            if(replaceRegionPageList == null){
                                replaceRegionPageList = Lists.newArrayList();
                                pdfConfig.replaceRegionPageMap.put(pdfRenderInfo.pageId, replaceRegionPageList);
                            }
                            // A second region is built so that setting its pageNumber later does
                            // not touch the region already drawn.
                            replaceRegionPageList.add(createReplaceRegion(pageNum, text, fillcell, reportCellStyle, reportCellAlign));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only a minus at position 0 is turned into parentheses: "-1,200.00" becomes "(1,200.00)", and
     * "1-2" is returned unchanged.
     */
    private String formatNegativeText(String text) {
        if(text.indexOf("-") != 0){
            return text;
        }
        String subString= text.substring(1);
        return "(" + subString + ")";
    }

    //replaceBreakDownRegion
    private void replaceBreakDownRegion(PdfConfig pdfConfig, ColType colType, PDFRenderInfo pdfRenderInfo, Itembreakdown breakdown, ReportCellStyle reportCellStyle, Object hasFormula){
        if(breakdown.rateType==4){
            return;
        }
        int pageNum = pdfConfig.pageIdMap.get(pdfRenderInfo.pageId);
        VerticalAlignment v = VerticalAlignment.TOP;
        pdfRenderInfo.fillcells.forEach(fillcell ->{
            ReportCellAlign reportCellAlign = pdfConfig.reportCellAligns.get(colType.colItemIds.get("markuprate"));
            if(reportCellAlign != null){
                String text = null;
                TextAlignment ta = null;
                if(fillcell.description.contains("percentage")){
                    text = breakdown.percentageExpr;
                    ta = TextAlignment.CENTER;
                } else if(fillcell.description.contains("rate")){
                    // The evaluated rate is shown when the row has a formula; otherwise the rate
                    // expression is shown.
                    if(hasFormula != null && (boolean)hasFormula){
                        text = breakdown.rate;
                    }else{
                        text = breakdown.rateExpr;
                    }
                    ta = TextAlignment.RIGHT;
                }
                if(text == null || (Objects.equal(text, "null"))){
                    text = "";
                }
                if (DataUtil.isNumeric(text)) {
                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                    if(text != null && text.indexOf("-") > -1){
                        text = formatNegativeText(text);
                    }
                }
                try {
                    if(!StringUtils.isEmpty(text)){
                        ReplaceRegion r = createReplaceRegion(pageNum, text, fillcell, reportCellStyle, ta, v);
                        // Marked as a collection region for PdfReplacer, as summary cells are.
                        r.isCollection = true;
                        pdfConfig.pdfReplacer.replaceRegion(r);
                        if(pdfConfig.replaceRegionPageMap != null){
                            List<ReplaceRegion> replaceRegionPageList = pdfConfig.replaceRegionPageMap.get(pdfRenderInfo.pageId);
                            if(replaceRegionPageList == null){
                                replaceRegionPageList = Lists.newArrayList();
                                pdfConfig.replaceRegionPageMap.put(pdfRenderInfo.pageId, replaceRegionPageList);
                            }
                            replaceRegionPageList.add(createReplaceRegion(pageNum, text, fillcell, reportCellStyle, ta, v));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes a collection row's amount cells with the summary style for that column. The style key
     * uses amountN when extended columns exist, even when the mapping is -1 and the plain amount
     * is read. When no summary style is found, the default font is used and no alignment is set.
     */
    private void replaceCollectionRegion(PdfConfig pdfConfig, ColType colType, PDFRenderInfo pdfRenderInfo, PageTreeData pageData){
        int pageNum = pdfConfig.getPageNum();
        Map<String, Integer> extendCols = colType.extendCols;
        AtomicInteger amountIndex = new AtomicInteger(0);
        pdfRenderInfo.fillcells.forEach(fillcell ->{
            String text = null;
            String description = fillcell.description;
            ReportCollectionSummary rcs = null;
            if(description.contains("amount")){
                if(extendCols != null) {
                    String amountName = "amount" + (amountIndex.incrementAndGet());
                    if(-1 != extendCols.get(amountName)){
                        //获取数据的单元格正常
                        text = (String)pageData.rowData.get("adjustnetamount_" + extendCols.get(amountName));
                        description = amountName;
                    }else{
                        //获取数据的单元格错误使用默认的amount
                        text = (String)pageData.rowData.get("adjustnetamount");
                    }
                    rcs = pdfConfig.reportCollectionSummarys.get(pdfConfig.elementTree.pageType + "_" + amountName);
                }else{
                    rcs = pdfConfig.reportCollectionSummarys.get(pdfConfig.elementTree.pageType + "_amount");
                    text = (String)pageData.rowData.get("adjustnetamount");
                }
                if(text == null || (Objects.equal(text, "null"))){
                    text = "";
                }
                if (DataUtil.isNumeric(text)) {
                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                    if(text != null && text.indexOf("-") > -1){
                        text = formatNegativeText(text);
                    }
                }
                try {
                    if(!StringUtils.isEmpty(text)){
                        ReplaceRegion r = createReplaceRegion(pageNum, text, fillcell, rcs);
                        r.isCollection = true;
                        pdfConfig.pdfReplacer.replaceRegion(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the same amount regions as replaceCollectionRegion but does not draw them. It stores
     * them by page id until renderOthersPageWithParagraph knows the page's final number. Here a -1
     * mapping falls back to the plain "amount" style key.
     */
    private void replaceOthersCollectionRegion(PdfConfig pdfConfig, ColType colType, PDFRenderInfo pdfRenderInfo, PageTreeData pageData){
        int pageNum = pdfConfig.getPageNum();
        Map<String, Integer> extendCols = colType.extendCols;
        AtomicInteger amountIndex = new AtomicInteger(0);
        pdfRenderInfo.fillcells.forEach(fillcell ->{
            String text = null;
            String description = fillcell.description;
            ReportCollectionSummary rcs = null;
            if(description.contains("amount")){
                if(extendCols != null) {
                    String amountName = "amount" + (amountIndex.incrementAndGet());
                    if(-1 != extendCols.get(amountName)){
                        //获取数据的单元格正常
                        text = (String)pageData.rowData.get("adjustnetamount_" + extendCols.get(amountName));
                    }else{
                        //获取数据的单元格错误使用默认的amount
                        amountName = "amount";
                        text = (String)pageData.rowData.get("adjustnetamount");
                    }
                    rcs = pdfConfig.reportCollectionSummarys.get(pdfConfig.elementTree.pageType + "_" + amountName);
                }else{
                    rcs = pdfConfig.reportCollectionSummarys.get(pdfConfig.elementTree.pageType + "_amount");
                    text = (String)pageData.rowData.get("adjustnetamount");
                }
                if(text == null || (Objects.equal(text, "null"))){
                    text = "";
                }
                if (DataUtil.isNumeric(text)) {
                    text = TenderAccuracyService.AccuracyTool.addThousandSeparator(text);
                    if(text != null && text.indexOf("-") > -1){
                        text = formatNegativeText(text);
                    }
                }
                try {
                    if(!StringUtils.isEmpty(text)){
                        ReplaceRegion r = createReplaceRegion(pageNum, text, fillcell, rcs);
                        r.isCollection = true;
                        List<ReplaceRegion> rs = null;
                        if(pdfConfig.othersCollectionMap.containsKey(pageData.pageId)){
                            rs = pdfConfig.othersCollectionMap.get(pageData.pageId);
                        }else{
                            rs = Lists.newArrayList();
                            pdfConfig.othersCollectionMap.put(pageData.pageId, rs);
                        }
                        rs.add(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces an Others page with fresh template pages: the original template first, then
     * others1, others2 and others3, then othersx for the fifth page onward. With pdfPageNo 5, a
     * shared pageIndex of 2 and three slices, copies go to pages 7, 8 and 9, and the shared index
     * rises to 4, which shifts every later Others page.
     */
    private void removeAndCopyPage(PdfConfig pdfConfig, PdfConfig.OthersPdfConfig othersPdfConfig, OthersPDFRenderInfo othersPDFRenderInfo, AtomicInteger pageIndex){
        try {
            int size = othersPDFRenderInfo.calDataTool.pagesWithRows.size();
            int pageNoIndex = othersPdfConfig.elementTree.pdfPageNo + (pageIndex.get());
            // The renderer places the first slice here.
            othersPDFRenderInfo.calDataTool.startPageNo = pageNoIndex;
            pdfConfig.pdfReplacer.removePage(pageNoIndex);
            pdfConfig.pdfReplacer.copyPage(pageNoIndex, othersPDFRenderInfo.originalNo);
            for(int i=1;i<size;i++){
                if(i==1){
                    pdfConfig.pdfReplacer.copyPage(pageNoIndex+i, othersPDFRenderInfo.others1No);
                }else if(i==2){
                    pdfConfig.pdfReplacer.copyPage(pageNoIndex+i, othersPDFRenderInfo.others2No);
                }else if(i==3){
                    pdfConfig.pdfReplacer.copyPage(pageNoIndex+i, othersPDFRenderInfo.others3No);
                }else{
                    pdfConfig.pdfReplacer.copyPage(pageNoIndex+i, othersPDFRenderInfo.othersxNo);
                }
                pageIndex.incrementAndGet();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a styled text region from a fill cell, scaling every measure by convertDpi. The
     * bottom is y plus h, so y 40 and h 20 give 45. Without a style it uses the default font at
     * size 10 and style 0, with no colour set. The alignment object must not be null.
     */
    private ReplaceRegion createReplaceRegion(int pageNum, String text, PDFRenderInfo.FillCell fillcell, ReportCellStyle reportCellStyle, ReportCellAlign reportCellAlign) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        r.pageNumber = pageNum;
        if(reportCellStyle==null || reportCellStyle == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, reportCellStyle, r);
            r.fontSize = reportCellStyle.fontSize;
            r.fontStyle = reportCellStyle.fontStyle;
            r.fontColor = reportCellStyle.fontColor;
        }
        r.ta = PDFCellAlign.createCellTextAlignment(reportCellAlign.align);
        r.v = PDFCellAlign.createCellVerticalAlignment(reportCellAlign.align);
        r.paddingLeft = TenderPdfService.convertDpi(fillcell.paddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(fillcell.paddingBottom);
        r.paddingRight = TenderPdfService.convertDpi(fillcell.paddingRight);
        r.paddingTop = TenderPdfService.convertDpi(fillcell.paddingTop);
        return r;
    }

    /**
     * Same as the first builder, except the paddings come from the Others info's bill-item
     * paddings rather than the fill cell.
     */
    private ReplaceRegion createReplaceRegion(int pageNum, String text, OthersPDFRenderInfo othersPDFRenderInfo, ReportCellStyle reportCellStyle, ReportCellAlign reportCellAlign, PDFRenderInfo.FillCell fillcell) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        r.pageNumber = pageNum;
        if(reportCellStyle==null || reportCellStyle == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, reportCellStyle, r);
            r.fontSize = reportCellStyle.fontSize;
            r.fontStyle = reportCellStyle.fontStyle;
            r.fontColor = reportCellStyle.fontColor;
        }
        r.ta = PDFCellAlign.createCellTextAlignment(reportCellAlign.align);
        r.v = PDFCellAlign.createCellVerticalAlignment(reportCellAlign.align);
        r.paddingLeft = TenderPdfService.convertDpi(othersPDFRenderInfo.billitemPaddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(othersPDFRenderInfo.billitemPaddingBottom);
        r.paddingRight = TenderPdfService.convertDpi(othersPDFRenderInfo.billitemPaddingRight);
        r.paddingTop = TenderPdfService.convertDpi(othersPDFRenderInfo.billitemPaddingTop);
        return r;
    }

    /**
     * Builds the same region as the first builder, with paddings from the fill cell; used for
     * non-description cells of bill-item rows.
     */
    private ReplaceRegion createReplaceRegionForOthers(int pageNum, String text, OthersPDFRenderInfo othersPDFRenderInfo, ReportCellStyle reportCellStyle, ReportCellAlign reportCellAlign, PDFRenderInfo.FillCell fillcell) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        r.pageNumber = pageNum;
        if(reportCellStyle==null || reportCellStyle == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, reportCellStyle, r);
            r.fontSize = reportCellStyle.fontSize;
            r.fontStyle = reportCellStyle.fontStyle;
            r.fontColor = reportCellStyle.fontColor;
        }
        r.ta = PDFCellAlign.createCellTextAlignment(reportCellAlign.align);
        r.v = PDFCellAlign.createCellVerticalAlignment(reportCellAlign.align);
        r.paddingLeft = TenderPdfService.convertDpi(fillcell.paddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(fillcell.paddingBottom);
        r.paddingRight = TenderPdfService.convertDpi(fillcell.paddingRight);
        r.paddingTop = TenderPdfService.convertDpi(fillcell.paddingTop);
        return r;
    }

    /**
     * Leaves pageNumber unset; the Others renderer passes the page number when it draws the
     * paragraph.
     */
    private ReplaceRegion createReplaceRegion(String text, PDFRenderInfo.FillCell fillcell, ReportCellStyle reportCellStyle, ReportCellAlign reportCellAlign) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        if(reportCellStyle==null || reportCellStyle == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, reportCellStyle, r);
            r.fontSize = reportCellStyle.fontSize;
            r.fontStyle = reportCellStyle.fontStyle;
            r.fontColor = reportCellStyle.fontColor;
        }
        r.ta = PDFCellAlign.createCellTextAlignment(reportCellAlign.align);
        r.v = PDFCellAlign.createCellVerticalAlignment(reportCellAlign.align);
        r.paddingLeft = TenderPdfService.convertDpi(fillcell.paddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(fillcell.paddingBottom);
        r.paddingRight = TenderPdfService.convertDpi(fillcell.paddingRight);
        r.paddingTop = TenderPdfService.convertDpi(fillcell.paddingTop);
        return r;
    }

    /**
     * Takes the alignments directly and reduces the bottom padding by 2 before scaling: 6 becomes
     * 4*0.75=3.
     */
    private ReplaceRegion createReplaceRegion(int pageNum, String text, PDFRenderInfo.FillCell fillcell, ReportCellStyle reportCellStyle, TextAlignment ta, VerticalAlignment v) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        r.pageNumber = pageNum;
        if(reportCellStyle==null || reportCellStyle == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, reportCellStyle, r);
            r.fontSize = reportCellStyle.fontSize;
            r.fontStyle = reportCellStyle.fontStyle;
            r.fontColor = reportCellStyle.fontColor;
        }
        r.ta = ta;
        r.v = v;
        r.paddingLeft = TenderPdfService.convertDpi(fillcell.paddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(fillcell.paddingBottom - 2);
        r.paddingRight = TenderPdfService.convertDpi(fillcell.paddingRight);
        r.paddingTop = TenderPdfService.convertDpi(fillcell.paddingTop);
        return r;
    }

    /**
     * Styled from a collection summary; text and vertical alignment are set only when the summary
     * exists.
     */
    private ReplaceRegion createReplaceRegion(int pageNum, String text, PDFRenderInfo.FillCell fillcell, ReportCollectionSummary rcs) throws Exception {
        ReplaceRegion r = new ReplaceRegion();
        r.t = text;
        r.w = TenderPdfService.convertDpi(fillcell.w);
        r.h = TenderPdfService.convertDpi(fillcell.h);
        r.left = TenderPdfService.convertDpi(fillcell.x);
        r.bottom = TenderPdfService.convertDpi(fillcell.y + fillcell.h);
        r.pageNumber = pageNum;
        if(rcs==null || rcs == null){
            r.f = PDFFont.createDefaultFont(storageService);
            r.fontSize = 10;
            r.fontStyle = 0;
        }else{
            r.f = PDFFont.createFont(storageService, rcs, r);
            r.fontSize = rcs.fontSize;
            r.fontStyle = rcs.fontStyle;
            r.fontColor = rcs.fontColor;
            r.ta = PDFCellAlign.createCellTextAlignment(rcs.align);
            r.v = PDFCellAlign.createCellVerticalAlignment(rcs.align);
        }
        r.paddingLeft = TenderPdfService.convertDpi(fillcell.paddingLeft);
        r.paddingBottom = TenderPdfService.convertDpi(fillcell.paddingBottom);
        r.paddingRight = TenderPdfService.convertDpi(fillcell.paddingRight);
        r.paddingTop = TenderPdfService.convertDpi(fillcell.paddingTop);
        return r;
    }

    /**
     * Scales render-info units by DEFAULT_PERCENT, so 80 gives 60.
     */
    public static float convertDpi(float f){
        return f * DEFAULT_PERCENT;
    }

    /**
     * Replacer that copies the source PDF into the destination with the regions applied once
     * closed.
     */
    private PdfReplacer createPdfReplacer(File pdfSourceFile, File pdfDestFile){
        return new PdfReplacer(pdfSourceFile, pdfDestFile);
    }

    /**
     * Replacer that can also copy template pages from the Others source PDF.
     */
    private PdfReplacer createPdfReplacer(File pdfSourceFile, File othersPdfSourceFile, File pdfDestFile){
        return new PdfReplacer(pdfSourceFile, othersPdfSourceFile, pdfDestFile);
    }

}
