/*
 * Renders charts from the first table of a result JSON and embeds them as pictures in an Excel
 * sheet below a given row. For each chart, JFreeCharExcel writes a PNG into the storage Temp
 * folder under a name built from the current time. show loads that file through StorageService,
 * re-encodes it to bytes, anchors it in the sheet and deletes the file.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.excel.JFreeCharExcel;
import com.gardevik.etender.common.storage.StorageService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.springframework.stereotype.Service;

@Service
public class EtenderJFreeCharExcel {

    private final StorageService storageService;

    private final JFreeCharExcel pm;


	public EtenderJFreeCharExcel(StorageService storageService,JFreeCharExcel pm) {
		this.storageService = storageService;
		this.pm = pm;
    } 


    public void show(Workbook wb, Sheet sheet, int rowIndex, JSONObject finalData) {
        File f1 = null;
        BufferedImage image2 = null;
        BufferedImage image5 = null;
        BufferedImage image = null;
        File f2 = null;
        File f3 = null;
        try{
            Drawing<?> patriarch = sheet.createDrawingPatriarch();

            // finalData must hold a tables JSON array whose first element carries discount, datas
            // and columns arrays; if any of these is missing, the step fails and the catch below
            // takes over.
            JSONArray finalColls = JSON.parseArray(finalData.getString("tables"));
            JSONObject finalColl = finalColls.getJSONObject(0);
            JSONArray discountArray = JSON.parseArray(finalColl.getString("discount"));
            JSONArray datasArray = JSON.parseArray(finalColl.getString("datas"));
            JSONArray columns = JSON.parseArray(finalColl.getString("columns"));



            String barName =System.currentTimeMillis()+"";

            pm.makeBarChart(discountArray, datasArray, barName);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            f1 = storageService.loadFile(barName+".png", "/Temp").getFile();
            image2 = ImageIO.read(f1);
            ImageIO.write(image2,"png", bos);

            // The bar chart spans columns 1 to 2 and rows rowIndex+4 to rowIndex+24; the line
            // chart below it uses rows +28 to +51, which leaves a gap between them.
            XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) 1, rowIndex+4, (short) 2, rowIndex+24);

            patriarch.createPicture(anchor, wb.addPicture(bos.toByteArray(), Workbook.PICTURE_TYPE_JPEG));


            String brokenName =System.currentTimeMillis()+"";

            pm.makeLineAndShapeChart(discountArray, datasArray, columns,brokenName);

            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            f2 = storageService.loadFile(brokenName+".png", "/Temp").getFile();
            image5 = ImageIO.read(f2);
            ImageIO.write(image5,"png", bos2);

            XSSFClientAnchor anchor2 = new XSSFClientAnchor(0, 0, 0, 0, (short) 1, rowIndex+28, (short) 2, rowIndex+51);

            patriarch.createPicture(anchor2, wb.addPicture(bos2.toByteArray(), Workbook.PICTURE_TYPE_JPEG));

            String ciName =System.currentTimeMillis()+"";

            pm.makePieChart(discountArray, datasArray, columns, ciName);
            /// 打印饼图
            rowIndex +=3;
            // After rowIndex was raised by 3, the pie charts occupy rows +58 to +73 of the
            // original rowIndex. The first pie gets one column and each later pie gets four, with
            // len moving past each span plus one. Example: pies start at columns 1, 3 and 8 and
            // end at 2, 7 and 12.
            int len = 1;
            for(int i=0; i<discountArray.size(); i++){
                JSONObject discount = discountArray.getJSONObject(i);
                ByteArrayOutputStream bos3 = new ByteArrayOutputStream();
                // There is one pie file per discount entry, named by its index value followed by
                // ciName, and each file is deleted right after its picture is inserted.
                f3 = storageService.loadFile(discount.getString("index")+ciName+".png","/Temp").getFile();
                image = ImageIO.read(f3);
                ImageIO.write(image,"png", bos3);

                XSSFClientAnchor anchor3 = new XSSFClientAnchor(0, 0, 0, 0,  (short) len, rowIndex+55,  (short)len+(i==0?1:4), rowIndex+70);

                patriarch.createPicture(anchor3, wb.addPicture(bos3.toByteArray(), Workbook.PICTURE_TYPE_JPEG));
                len +=(i == 0?1:4)+1;
                f3.delete();
            }

        }catch (Exception e){
            // Errors are printed and swallowed, so pictures added before a failure stay in the
            // sheet and the caller gets no signal.
            e.printStackTrace();
        }finally {
            // The finally block removes the bar and line chart files even when a later step
            // failed.
            if (f2 != null) {
                f2.delete();
            }
            if (f1 != null) {
                f1.delete();
            }
        }
    }

}
