// Stand-in for the form platform: the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The live selection (header pks and entry pks of the checked rows). */
    ListSelectedRowCollection getSelectedRows();

    /** Reads the rows again (setFilter fires again). */
    void refresh();
}
