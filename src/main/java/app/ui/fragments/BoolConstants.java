package app.ui.fragments;

/**
 * TRUE and FALSE hold the very same boxed instances as TRUE_VALUE and FALSE_VALUE, so == between
 * the pairs holds.
 */
public final class BoolConstants {
	public final static Boolean TRUE_VALUE = Boolean.TRUE;
	public final static Boolean FALSE_VALUE = Boolean.FALSE;

	public final static Boolean TRUE = TRUE_VALUE;
	public final static Boolean FALSE = FALSE_VALUE;
}
