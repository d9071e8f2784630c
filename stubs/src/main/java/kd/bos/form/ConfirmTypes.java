// Stand-in for the form platform: kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
