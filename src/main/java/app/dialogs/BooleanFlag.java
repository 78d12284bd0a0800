/*
 * Mutable boolean holder whose public field callers read and set directly.
 */
package app.dialogs;

public class BooleanFlag {
    public boolean enabled;

    public BooleanFlag(boolean val) {
        enabled = val;
    }
}
