// Stand-in for the form platform: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
