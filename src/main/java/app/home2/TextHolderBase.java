/*
 * Gives subclasses one protected text field, which starts null; the class has no methods.
 */
package app.home2;

public class TextHolderBase {
    protected String text;
}
