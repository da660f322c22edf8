/*
 * Exposes ByteArrayOutputStream's internal buffer without copying; only the first size() bytes are
 * valid.
 */
package oz.fx.io;

import java.io.ByteArrayOutputStream;

public class FXMemoryOutputStream
	extends ByteArrayOutputStream {
	public FXMemoryOutputStream() {
		super();
	}

	public byte[] getBuffer() {
		return buf;
	}
}
