// Host stand-in for the OCR server of bank receipts. It reads the receipt fields from the file it
// is given, a plain UTF-8 text file:
//   - one "key: value" line per field; keys are the recognised fields famount, fcurrency,
//     fpayeeAccount, fpaymentAccount, ftradeDate, ftradeId, ftradeType, fabstract, ftradeNumber;
//   - a line "---" starts the next receipt of the same file; blank lines and lines starting with #
//     are skipped;
//   - a key it doesn't know gives that receipt the errorInfo "unknown field: <key>";
//   - every field is answered: a field with no line is empty text (read nothing).
// The answer is the server's JSON: {"errorCode": "0", "description": ..., "data": [{"errorInfo":
// "", "recongnizeDetail": {fields}}, ...]}; a file with no "key: value" line at all gets errorCode
// "1" (not a receipt).
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class OcrServer {

    private static final List<String> FIELDS = Arrays.asList("famount", "fcurrency", "fpayeeAccount", "fpaymentAccount",
            "ftradeDate", "ftradeId", "ftradeType", "fabstract", "ftradeNumber");

    public static String recognize(byte[] file, String fileName) {
        JSONArray data = new JSONArray();
        JSONObject receipt = null;
        for (String line : new String(file, StandardCharsets.UTF_8).split("\\r?\\n")) {
            line = line.trim();
            if (line.equals("---")) {
                receipt = null;
                continue;
            }
            int colon = line.indexOf(':');
            if (line.isEmpty() || line.startsWith("#") || colon <= 0) {
                continue;
            }
            if (receipt == null) {
                receipt = new JSONObject();
                receipt.put("errorInfo", "");
                JSONObject detail = new JSONObject();
                FIELDS.forEach(field -> detail.put(field, ""));
                receipt.put("recongnizeDetail", detail);
                data.add(receipt);
            }
            String key = line.substring(0, colon).trim();
            if (FIELDS.contains(key)) {
                receipt.getJSONObject("recongnizeDetail").put(key, line.substring(colon + 1).trim());
            } else {
                receipt.put("errorInfo", "unknown field: " + key);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("errorCode", data.isEmpty() ? "1" : "0");
        answer.put("description", data.isEmpty() ? "not a receipt: " + fileName : "recognised " + data.size() + " receipt(s)");
        answer.put("data", data);
        return answer.toJSONString();
    }
}
