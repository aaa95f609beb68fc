// Stand-in for the platform's validator results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(v -> all.addAll(v.getAllErrorInfo()));
        return all;
    }

    public Set<Object> getErrorPkIds() {
        Set<Object> ids = new LinkedHashSet<>();
        getAllErrorInfo().forEach(info -> ids.add(info.getPkValue()));
        return ids;
    }
}
