/* Stand-in for the host platform: a tab control; its items are its tab pages. */
package kd.bos.form.container;

public class Tab extends Container {
}
