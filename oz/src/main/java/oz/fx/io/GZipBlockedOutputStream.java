/*
 * Buffers written bytes and compresses each full block of m_nBlockSize bytes as a separate gzip
 * member. Each member is written as a four-byte little-endian compressed length followed by the
 * compressed bytes. Every write appends to m_file, then CheckBlock drains whole blocks and keeps
 * any tail for later. flush compresses that tail as a shorter final frame, and flusheof also
 * writes an FF FF FF FF length as an end marker. close flushes and closes but writes no marker.
 */
package oz.fx.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class GZipBlockedOutputStream extends FilterOutputStream {
	/**
	 * GZip by this size.
	 */
	private int						m_nBlockSize;

	/**
	 * buffer with minimum blocksize.
	 */
	private ByteArrayOutputStream	m_file			= new ByteArrayOutputStream();

	public GZipBlockedOutputStream(OutputStream out) throws IOException {
		this(out, 4096);
	}

	/**
	 * nBlockSize must be positive, since CheckBlock divides by it; it also sets the gzip buffer
	 * size in Compress.
	 */
	public GZipBlockedOutputStream(OutputStream out, int nBlockSize) throws
	        IOException {
		super(out);
		this.m_nBlockSize = nBlockSize;
	}

	// ---------- override FilterOutputStream

	// must	override five methods.	both of FilterOutputStream.write() are not used.

	public void write(int value) throws IOException {
		try {
			m_file.write(value);
			CheckBlock();
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	public void write(byte[] buffer) throws IOException {
		try {
			// write all data into array.
			m_file.write(buffer);

			// try posted writings
			CheckBlock();
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	public void write(byte[] buffer, int offset, int len) throws IOException {
		try {
			// write all data into array.
			m_file.write(buffer, offset, len);

			// try posted writings
			CheckBlock();
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	public void flush() throws IOException {
		try {
			// CheckBlock first emits any full blocks, so what is compressed here is always shorter
			// than one block.
			if (0 < CheckBlock()) {
				byte[] buffer = m_file.toByteArray();
				WriteToOutput(Compress(buffer, 0, buffer.length));
				m_file.reset();
			}
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	public void flusheof() throws IOException {
		try {
			flush();

			// write end of gzipped file.
			// FF FF FF FF
			int len = 0xFFFFFFFF;

			byte[] buffer = new byte[4];
			buffer[0] = (byte) ( (len & 0x000000FF) >> 0);
			buffer[1] = (byte) ( (len & 0x0000FF00) >> 8);
			buffer[2] = (byte) ( (len & 0x00FF0000) >> 16);
			buffer[3] = (byte) ( (len & 0xFF000000) >> 24);

			out.write(buffer);

			out.flush();
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	public void close() throws IOException {
		try {
			// flush all remained data in array.
			flush();
			out.flush();

			out.close();
		}
		catch (IOException ex) {
			throw ex;
		}
	}

	// special methods
	protected int CheckBlock() throws IOException {
		// With a block size of 4096 and 10000 bytes buffered, two 4096-byte frames are written,
		// the last 1808 bytes are copied back into the reset buffer, and 1808 is returned.
		int len = m_file.size();
		int n = len / m_nBlockSize;   // must be integer
		byte[] buffer = null;

		if (0 < n) {
			buffer = m_file.toByteArray();

			int j;
			for (j = 0; j < n; j++) {
				WriteToOutput(Compress(buffer, j * m_nBlockSize, m_nBlockSize));
			}

			m_file.reset();
			j *= m_nBlockSize;

			if (0 < (len -= j)) {
				m_file.write(buffer, j, len);
			}
		}

		return len;
	}

	/**
	 * Length bytes are written low byte first, so a 300-byte payload gets the prefix 2C 01 00 00.
	 */
	protected int WriteToOutput(byte[] buffer) throws IOException {
		int len = buffer.length;

		byte[] compressedlen = new byte[4];
		compressedlen[0] = (byte) ( (len & 0x000000FF) >> 0);
		compressedlen[1] = (byte) ( (len & 0x0000FF00) >> 8);
		compressedlen[2] = (byte) ( (len & 0x00FF0000) >> 16);
		compressedlen[3] = (byte) ( (len & 0xFF000000) >> 24);

		try {
			out.write(compressedlen);
			out.write(buffer);
			out.flush();
		}
		catch (IOException ex) {
			throw ex;
		}

		return len;
	}

	protected byte[] Compress(byte[] buffer, int offset, int len) throws
	        IOException {
		if (0 >= buffer.length) {
			return null;
		}

		ByteArrayOutputStream outArray = new ByteArrayOutputStream();

		try {
			GZIPOutputStream outZip = new GZIPOutputStream(outArray,
			        this.m_nBlockSize);
			outZip.write(buffer, offset, len);
			outZip.close();
		}

		catch (IOException ex) {
			throw ex;
		}

		return outArray.toByteArray();
	}
}
