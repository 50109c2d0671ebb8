// Host stand-in: the control of a field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private DynamicProperty property;
    private LocaleString caption;
    private final List<Tips> tips = new ArrayList<>();
    private boolean mustInput;

    public DynamicProperty getProperty() {
        return property;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
        this.caption = property.getDisplayName();
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
