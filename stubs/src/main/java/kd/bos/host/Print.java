// Host stand-in: starts a print as the print service does. The print plug-ins of an entity are
// registered as "print.<entity>=class" (kd-plugins.properties); for the bill of the given id and
// a custom data source of the template (its name and fields) each plug-in's loadCustomData is
// called, and the rows they add are returned.
package kd.bos.host;

import java.util.Arrays;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class Print {

    public static List<DataRowSet> loadCustomData(String entity, Object billId, String dsName, String... queryFields) {
        DataRowSet mainRow = new DataRowSet();
        mainRow.put("id", new Field(billId));
        CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(dsName, Arrays.asList(queryFields), mainRow));
        for (AbstractPrintPlugin plugin : Registry.<AbstractPrintPlugin>create("print." + entity)) {
            plugin.loadCustomData(event);
        }
        return event.getCustomDataRows();
    }
}
