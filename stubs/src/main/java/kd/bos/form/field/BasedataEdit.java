// Stand-in for the form platform: the control of a basedata field, with its F7 lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {
    private final IDataEntityProperty property;
    private boolean mustInput;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return beforeF7ViewDetailListeners;
    }
}
