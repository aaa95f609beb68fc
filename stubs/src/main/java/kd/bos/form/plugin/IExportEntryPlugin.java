// Stand-in for the platform's export plug-in: told of each row before it is written to the file.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {

    default void beforeExportEntry(BeforeExportEntryEvent e) {
    }
}
