// Stand-in for the platform's basedata (picker) field: openPicker() tells the before-F7
// listeners with the list parameters the picker would open with.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<Consumer<BeforeF7SelectEvent>> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(Consumer<BeforeF7SelectEvent> listener) {
        listeners.add(listener);
    }

    public ListShowParameter openPicker() {
        ListShowParameter parameter = new ListShowParameter();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        listeners.forEach(l -> l.accept(event));
        return parameter;
    }
}
