// Stand-in for the form platform: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage
}
