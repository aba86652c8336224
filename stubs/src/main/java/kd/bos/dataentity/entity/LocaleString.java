/* Stand-in for the host platform: a text in the current language (one language here). */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
