/*
 * Checked exception raised by DataActionParser when request parameters or XML values are
 * malformed.
 */
package oz.fxapi.core;

public class DACParseException
	extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -438187656832330156L;

	public DACParseException() {
	}

	public DACParseException(String msg) {
		super(msg);
	}
}
