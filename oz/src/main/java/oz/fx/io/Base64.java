package oz.fx.io;

/**
 * Base64 text of binary values, as the data modules and the data action parsers carry them.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Line breaks in the text are allowed.
	 */
	public static byte[] decode(byte[] text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
