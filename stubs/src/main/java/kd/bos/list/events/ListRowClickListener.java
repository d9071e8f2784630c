// Stand-in for the form platform: listener of list row clicks.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent e);
}
