/*
 * Sends a receipt file to OcrServer and maps its JSON answer onto an OcrReceiptBean. errorCode and
 * description are copied as strings, and each element of the data array becomes one JSONObject in
 * the bean's data list, in order.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OcrServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.constants.OcrReceiptBean;

/**
 * 电子回单OCR识别服务：把回单文件发送到OCR服务，返回识别结果
 */
public class OcrServiceImpl {

    private static final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    public OcrReceiptBean getReceiptDetail(InputStream inputStream, String filePath) throws IOException {
        // The whole stream is read into memory before the call; it is not closed here.
        String answer = OcrServer.recognize(inputStream.readAllBytes(), filePath);
        // Logs the full raw answer with the file path.
        logger.info("OcrServiceImpl.getReceiptDetail filePath: " + filePath + ", answer: " + answer);
        JSONObject json = JSON.parseObject(answer);
        OcrReceiptBean bean = new OcrReceiptBean();
        bean.setErrorCode(json.getString("errorCode"));
        bean.setDescription(json.getString("description"));
        JSONArray data = json.getJSONArray("data");
        List<Object> receipts = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            receipts.add(data.getJSONObject(i));
        }
        bean.setData(receipts);
        return bean;
    }
}
