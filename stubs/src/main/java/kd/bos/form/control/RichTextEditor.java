// Stand-in for the form platform: a rich text editor; its text is what the user sees and types.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text = "";

    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
