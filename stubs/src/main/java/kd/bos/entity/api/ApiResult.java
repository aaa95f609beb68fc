// Stand-in for the platform's API result: the data a call answers.
package kd.bos.entity.api;

public class ApiResult {

    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
