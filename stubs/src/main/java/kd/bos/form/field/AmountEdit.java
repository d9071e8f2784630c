// Stand-in for the form platform: the control of a price or amount field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AmountEdit extends DecimalEdit {
    public AmountEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
