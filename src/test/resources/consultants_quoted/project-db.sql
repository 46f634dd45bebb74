-- 招标文件 project.db (SQLite) 中 TenderPdfService / ReportSqlSessionService 读取的报表版式表, 示例招标文件用 (SampleTender)
-- 报表 (ReportPage) 的 Type 是页面类型 (pagetype, 2 = 清单页); 列头 (ReportPageHeaders) 的 ItemID 与 TenderDocument.json 里 pageheader 的 itemid 一致
-- Align: 0x1 左 0x2 右 0x4 水平居中, 0x80 垂直居中; FontStyle: 0x1 粗体 0x2 斜体

CREATE TABLE ReportPageSetting (ItemID INTEGER PRIMARY KEY, PaperHeight REAL, PaperWidth REAL, Margin TEXT, HeaderHeight REAL, FooterHeight REAL, SpaceDifferItem REAL);
CREATE TABLE ReportPage (ItemID INTEGER PRIMARY KEY, Type INTEGER, Name TEXT, ReportPageSettingID INTEGER);
CREATE TABLE ReportPageHeaders (ItemID INTEGER PRIMARY KEY, ReportPageID INTEGER, Name TEXT, Value TEXT, Width REAL, Height REAL);
CREATE TABLE ReportCellStyles (ItemID INTEGER PRIMARY KEY, Align INTEGER, FontName TEXT, FontSize REAL, FontStyle INTEGER, FontColor TEXT);
CREATE TABLE ReportPageBody (ItemID INTEGER PRIMARY KEY, ReportPageHeadersID INTEGER, ReportCellStylesID INTEGER);
CREATE TABLE ReportPageSumary (ItemID INTEGER PRIMARY KEY, ReportPageHeadersID INTEGER, ReportCellStylesID INTEGER, RowNum INTEGER);
CREATE TABLE ReportItemStyles (ItemID INTEGER PRIMARY KEY, Type INTEGER, DescriptionAlign INTEGER, FontName TEXT, FontSize REAL, FontStyle INTEGER, FontColor TEXT);
CREATE TABLE ReportItemsStyleRelation (ItemID INTEGER PRIMARY KEY, ReportPageID INTEGER, ReportItemsStyleID INTEGER);

INSERT INTO ReportPageSetting VALUES (1, 297, 210, '15,15,15,15', 20, 15, 1.0);
INSERT INTO ReportPage VALUES (1, 2, 'Bill of Quantities', 1);

INSERT INTO ReportPageHeaders VALUES (11, 1, 'sn', 'Item', 60, 30);
INSERT INTO ReportPageHeaders VALUES (12, 1, 'description', 'Description', 300, 30);
INSERT INTO ReportPageHeaders VALUES (13, 1, 'unit', 'Unit', 50, 30);
INSERT INTO ReportPageHeaders VALUES (14, 1, 'qty', 'Qty', 80, 30);
INSERT INTO ReportPageHeaders VALUES (15, 1, 'markuprate', 'Rate', 90, 30);
INSERT INTO ReportPageHeaders VALUES (16, 1, 'amount', 'Amount', 120, 30);

INSERT INTO ReportCellStyles VALUES (1, 129, 'Arial', 9, 0, '#000000');
INSERT INTO ReportCellStyles VALUES (2, 130, 'Arial', 9, 0, '#000000');
INSERT INTO ReportCellStyles VALUES (3, 132, 'Arial', 9, 0, '#000000');
INSERT INTO ReportCellStyles VALUES (4, 130, 'Arial', 9, 1, '#000000');

INSERT INTO ReportPageBody VALUES (1, 11, 3);
INSERT INTO ReportPageBody VALUES (2, 12, 1);
INSERT INTO ReportPageBody VALUES (3, 13, 3);
INSERT INTO ReportPageBody VALUES (4, 14, 2);
INSERT INTO ReportPageBody VALUES (5, 15, 2);
INSERT INTO ReportPageBody VALUES (6, 16, 2);

-- 页面合计行 (Carried to Collection) 的金额格
INSERT INTO ReportPageSumary VALUES (1, 16, 4, 0);

-- 各类清单行的字体: 3 一级标题, 6 其他标题, 7 清单项, 13 收集项, 16 单价分析 (人材机)
INSERT INTO ReportItemStyles VALUES (1, 3, 129, 'Arial', 9, 1, '#000000');
INSERT INTO ReportItemStyles VALUES (2, 6, 129, 'Arial', 9, 1, '#000000');
INSERT INTO ReportItemStyles VALUES (3, 7, 129, 'Arial', 9, 0, '#000000');
INSERT INTO ReportItemStyles VALUES (4, 13, 129, 'Arial', 9, 1, '#000000');
INSERT INTO ReportItemStyles VALUES (5, 16, 129, 'Arial', 9, 0, '#000000');

INSERT INTO ReportItemsStyleRelation VALUES (1, 1, 1);
INSERT INTO ReportItemsStyleRelation VALUES (2, 1, 2);
INSERT INTO ReportItemsStyleRelation VALUES (3, 1, 3);
INSERT INTO ReportItemsStyleRelation VALUES (4, 1, 4);
INSERT INTO ReportItemsStyleRelation VALUES (5, 1, 5);
