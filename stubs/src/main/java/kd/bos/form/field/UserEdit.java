/* Stand-in for the host platform: a user field. */
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
