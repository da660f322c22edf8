package oz.fxapi.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import oz.fx.io.FXDataOutputStream;

/**
 * Wraps the converters' target stream, in gzip when compression is asked for.
 */
public class FX_StreamFactory {

	public static OutputStream getOutputStream(OutputStream out, boolean compress) throws IOException {
		return compress ? new GZIPOutputStream(out) : out;
	}

	public static FXDataOutputStream getFXOutputStream(OutputStream out, boolean compress) throws IOException {
		return new FXDataOutputStream(getOutputStream(out, compress));
	}
}
