// Stand-in for the platform's message to an embedded page (IFrame control).
package kd.bos.entity;

public class IFrameMessage {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
