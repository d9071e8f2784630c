// Stand-in for the form platform: listener called after rows were picked in an F7 lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
