/*
 * Extends DataOutputStream with two string encodings, and both treat null as the empty string.
 * writeString writes an int char count, then each UTF-16 char as two big-endian bytes. writeUTF2
 * writes a modified-UTF-8 body, and its length prefix widens from two to six bytes when the body
 * reaches 65535 bytes.
 */
package oz.fx.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FXDataOutputStream
	extends DataOutputStream {
	public FXDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Returns the underlying stream given to the constructor; bytes written to it directly bypass
	 * this wrapper.
	 */
	public OutputStream getOriginalOutputStream() {
		return out;
	}

	public final int writeString(String text) throws IOException {
		if (null == text) {
			text = "";
		}
		int len = text.length();
		writeInt(len);

		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			write( (c >>> 8) & 0xFF);
			write( (c >>> 0) & 0xFF);
		}
		// The returned count covers only the character bytes, not the four-byte length prefix: for
		// "ab" it is 4 while 8 bytes are written.
		return len * 2;
	}

	//  Variation of writeUTF(), but it can be used when strlen of text is long.
	public final void writeUTF2(String str) throws IOException {
		if (null == str) {
			str = "";
		}

		// calculate encoded length in bytes
		int     utflen = 0;
		int     len    = str.length();
		char    character;
		char[]  array   = new char[len];
		int     i       = 0;
		str.getChars(0, len, array, 0);

		for (i = 0; i < len; i++) {
			character = array[i];
			if ( (character >= 0x0001) && (character <= 0x007F)) {
				utflen++;
			}
			else if (character > 0x07FF) {
				utflen += 3;
			}
			else {
				utflen += 2;
			}
		}

		byte[]  buffer = null;
		int     pos    = 0;
		// At 65535 bytes or more the two-byte prefix cannot hold the length, so FF FF is written
		// as a marker, followed by a four-byte big-endian length; 70000 bytes gives FF FF 00 01 11
		// 70.
		if (utflen >= 65535) {
			buffer = new byte[utflen + 6];
			int     magic_code = 65535;
			buffer[pos++] = (byte) ( (magic_code >>> 8) & 0xFF);
			buffer[pos++] = (byte) ( (magic_code >>> 0) & 0xFF);
			buffer[pos++] = (byte) ( (utflen >>> 24) & 0xFF);
			buffer[pos++] = (byte) ( (utflen >>> 16) & 0xFF);
			buffer[pos++] = (byte) ( (utflen >>> 8) & 0xFF);
			buffer[pos++] = (byte) ( (utflen >>> 0) & 0xFF);
		}
		else {
			buffer = new byte[utflen + 2];
			buffer[pos++] = (byte) ( (utflen >>> 8) & 0xFF);
			buffer[pos++] = (byte) ( (utflen >>> 0) & 0xFF);
		}

		for (i = 0; i < len; i++) {
			character = array[i];
			if ( (character >= 0x0001) && (character <= 0x007F)) {
				buffer[pos++] = (byte) character;
			}
			else if (character > 0x07FF) {
				buffer[pos++] = (byte) (0xE0 | ( (character >> 12) & 0x0F));
				buffer[pos++] = (byte) (0x80 | ( (character >> 6) & 0x3F));
				buffer[pos++] = (byte) (0x80 | ( (character >> 0) & 0x3F));
			}
			else {
				buffer[pos++] = (byte) (0xC0 | ( (character >> 6) & 0x1F));
				buffer[pos++] = (byte) (0x80 | ( (character >> 0) & 0x3F));
			}
		}

		write(buffer);
	}
}
