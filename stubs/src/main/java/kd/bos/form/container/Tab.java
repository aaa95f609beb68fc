// Stand-in for the platform's tab control: select(tabKey) tells the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private final List<Consumer<TabSelectEvent>> listeners = new ArrayList<>();

    public void addTabSelectListener(Consumer<TabSelectEvent> listener) {
        listeners.add(listener);
    }

    public void select(String tabKey) {
        listeners.forEach(l -> l.accept(new TabSelectEvent(this, tabKey)));
    }

    public static class TabSelectEvent extends java.util.EventObject {
        private static final long serialVersionUID = 1L;
        private final String tabKey;

        public TabSelectEvent(Object source, String tabKey) {
            super(source);
            this.tabKey = tabKey;
        }

        public String getTabKey() {
            return tabKey;
        }
    }
}
