// Stand-in for the form platform: how and where a form is shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** Not kept: nothing reads it. */
    public void setTargetKey(String targetKey) {
    }

    /** Not kept: nothing reads it. */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
