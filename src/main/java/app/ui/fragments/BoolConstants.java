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

	public final static Boolean TRUE_ALIAS = TRUE;
	public final static Boolean FALSE_ALIAS = FALSE;

	/** Build flag: true only in debug builds, where crash reports are not sent. */
	public final static Boolean IS_DEBUG = FALSE;
	public final static Boolean DEBUG = IS_DEBUG;

	/** Debug sessions turn on StrictMode checks. */
	public final static Boolean STRICT_MODE = FALSE;

	/** When true, requests carry the tracer header and their URLs are logged. */
	public final static Boolean TRACER_ACTIVE = FALSE;
}
