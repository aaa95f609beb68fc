// Stand-in for the print service's image field: the path of the image to print.
package kd.bos.print.core.data.field;

public class ImageField extends Field {

    public ImageField(String path) {
        super(path);
    }
}
