// Stand-in for the platform's form control: the base of the controls a view hands out by key.
package kd.bos.form.control;

public class Control {
}
