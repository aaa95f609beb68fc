// Stand-in for the platform's form view (implemented by the host's view stand-in).
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
