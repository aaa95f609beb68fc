// Stand-in for the platform's MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
