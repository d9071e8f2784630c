// Stand-in for the form platform: the control of a decimal field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class DecimalEdit extends Control {
    private final IDataEntityProperty property;
    private boolean mustInput;

    public DecimalEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    /** The field's property in the form's entity type. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
