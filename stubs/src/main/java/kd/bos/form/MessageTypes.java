// Stand-in for the form platform: kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
