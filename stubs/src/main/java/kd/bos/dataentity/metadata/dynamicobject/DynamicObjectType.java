// Stand-in for the platform's DynamicObjectType: the entity key, its table (alias) and the
// properties known from the metadata file and from the records stored.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return Store.tableOf(name);
    }

    public boolean isEntry(String property) {
        return Store.isEntry(name, property);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String property : Store.propertiesOf(name)) {
            properties.add(() -> property);
        }
        return properties;
    }

    public static class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
        private static final long serialVersionUID = 1L;

        public boolean containsKey(String name) {
            return stream().anyMatch(p -> p.getName().equals(name));
        }
    }
}
