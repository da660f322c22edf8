package oz.util;

/**
 * String helpers shared by the data modules, the data action parsers and the tag handlers.
 */
public final class OZString {

	private OZString() {
	}

	public static boolean isNullOrEmpty(String s) {
		return null == s || 0 == s.length();
	}
}
