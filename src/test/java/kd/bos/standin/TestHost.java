/*
 * Test helper that builds a list view for a list plugin directly, running its set-up events
 * without going through the open check.
 */
package kd.bos.standin;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/** Test set-up: a list whose preOpenForm refuses (the mall licence), set up behind that refusal as if it were open. */
public final class TestHost {
    private TestHost() {
    }

    /** registerListener → ... → afterBindData, as Host.openList does after preOpenForm. */
    public static ListView setUpList(String billFormId, AbstractListPlugin plugin, ListShowParameter param) {
        // A null parameter gets a fresh ListShowParameter; a passed one is changed in place, with
        // both form ids set to billFormId.
        ListShowParameter shown = param == null ? new ListShowParameter() : param;
        shown.setBillFormId(billFormId);
        shown.setFormId(billFormId);
        ListView view = new ListView(billFormId, plugin, shown, null);
        // build() runs the plugin's set-up events; the returned view then reflects what they did.
        view.build();
        return view;
    }
}
