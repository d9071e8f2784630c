// Stand-in for the form platform: listener of entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
