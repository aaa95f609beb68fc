// Host stand-in: the start of the example. Loads records from a JSON data file into the store,
// runs one operation on records of one entity through its registered plug-ins, and prints the
// OperationResult and the records of the data file's entities after it.
// Arguments: <data.json> <entity> <operation> <id>[,<id>...]
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class Start {

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Store.loadJson(json);
        Object[] ids = Arrays.stream(args[3].split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationEngine.execute(args[2], args[1], ids, OperateOption.create());
        System.out.println(result);
        for (String entity : JSONObject.parseObject(json).keySet()) {
            for (DynamicObject record : Store.load(entity, null)) {
                System.out.println(record);
            }
        }
    }
}
