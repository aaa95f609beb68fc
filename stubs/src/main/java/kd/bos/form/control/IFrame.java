// Stand-in for the platform's embedded page control: keeps the messages posted to the page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {

    public final List<IFrameMessage> postedMessages = new ArrayList<>();

    public void postMessage(IFrameMessage message) {
        postedMessages.add(message);
    }
}
