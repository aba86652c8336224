/* Stand-in for the host platform: combo (choice) field, stored as text. */
package kd.bos.entity.property;

public class ComboProp extends TextProp {

    public ComboProp(String name, String column) {
        super(name, column);
    }
}
