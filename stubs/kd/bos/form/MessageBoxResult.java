// Host stand-in: the user's answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
