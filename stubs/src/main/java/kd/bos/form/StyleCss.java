// Stand-in for the form platform: size of a form shown inline.
package kd.bos.form;

/** Width and height are not kept: nothing reads them. */
public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
