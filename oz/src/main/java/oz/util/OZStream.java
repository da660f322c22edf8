package oz.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.GZIPOutputStream;

import oz.fx.io.FXDataOutputStream;

/**
 * Stream helpers.
 */
public final class OZStream {

	private OZStream() {
	}

	/**
	 * Flushes the stream, and finishes a gzip stream, also one wrapped in an FXDataOutputStream, so
	 * that the output ends as a whole gzip member. The stream itself stays open. Called in finally
	 * blocks, sometimes with null, so a failure is printed and not thrown.
	 */
	public static void flush(OutputStream os) {
		if (null == os)
			return;
		try {
			os.flush();
			OutputStream inner = os instanceof FXDataOutputStream ? ((FXDataOutputStream)os).getOriginalOutputStream() : os;
			if (inner instanceof GZIPOutputStream)
				((GZIPOutputStream)inner).finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the reader to its end and returns its characters in the platform default charset.
	 */
	public static byte[] extract(Reader reader) throws IOException {
		StringWriter text = new StringWriter();
		reader.transferTo(text);
		return text.toString().getBytes();
	}

	/**
	 * Reads the stream to its end and returns its bytes.
	 */
	public static byte[] extract(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
