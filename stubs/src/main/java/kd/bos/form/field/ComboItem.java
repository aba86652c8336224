/* Stand-in for the host platform: one choice of a combo or filter column. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String value;

    private LocaleString caption;

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption == null ? value : value + " " + caption;
    }
}
