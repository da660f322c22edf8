package oz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Test helper: reads back a batch SDM module ("ByteArraySet") and decodes every row by its field types. */
public class SdmReader {
	public String prefix;
	public int version;
	/** Set name to master name, in the order the module lists them. */
	public final Map<String, String> masters = new LinkedHashMap<>();
	/** Set name to its rows, each row as the decoded values of its fields. */
	public final Map<String, List<List<Object>>> rows = new LinkedHashMap<>();
	/** Set name to the row count of each time the set was bound. */
	public final Map<String, List<Integer>> parts = new LinkedHashMap<>();
	public String error;

	public static byte[] gunzip(byte[] bytes) throws IOException {
		return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
	}

	public SdmReader(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		prefix = in.readUTF();
		version = in.readInt();
		if ("OZERROR".equals(prefix)) {
			error = in.readUTF();
			expectEnd(in);
			return;
		}
		in.readUTF();
		in.readInt();
		Map<String, int[]> types = new LinkedHashMap<>();
		int sets = in.readInt();
		for (int s = 0; s < sets; s++) {
			String name = in.readUTF();
			if (!"ByteArraySet".equals(in.readUTF())) throw new IOException("protocol of " + name);
			masters.put(name, in.readUTF());
			int[] t = new int[in.readInt()];
			for (int f = 0; f < t.length; f++) {
				in.readInt();
				t[f] = in.readInt();
				in.readUTF();
				in.readBoolean();
			}
			types.put(name, t);
			in.readInt();
			List<Integer> counts = new ArrayList<>();
			for (int i = in.readInt(); i > 0; i--) {
				in.readInt();
				counts.add(in.readInt());
				in.readUTF();
			}
			parts.put(name, counts);
		}
		int bodyLength = in.readInt();
		Map<String, List<int[]>> records = new LinkedHashMap<>();
		for (String name : parts.keySet()) {
			List<int[]> list = new ArrayList<>();
			for (int c : parts.get(name))
				for (int r = 0; r < c; r++) list.add(new int[] {in.readInt(), in.readInt()});
			records.put(name, list);
		}
		byte[] body = new byte[bodyLength];
		in.readFully(body);
		expectEnd(in);
		for (String name : records.keySet()) {
			List<List<Object>> list = new ArrayList<>();
			for (int[] rec : records.get(name)) {
				DataInputStream row = new DataInputStream(new ByteArrayInputStream(body, rec[1], rec[0]));
				list.add(readRow(row, types.get(name)));
				expectEnd(row);
			}
			rows.put(name, list);
		}
	}

	/**
	 * Reads a concurrent SDM module, plain or compressed, into one line per event: its kind with the
	 * set names and masters, then "start", "set NAME", "row NAME [values]", "last NAME",
	 * "complete NAME", "end", "error MESSAGE", "bind-error MESSAGE". A row's set is found by the
	 * high byte of its set id, which a set gets at its first "set" event.
	 */
	public static List<String> concurrentEvents(byte[] bytes) throws IOException {
		List<String> events = new ArrayList<>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		String kind = in.readUTF();
		StringBuilder header = new StringBuilder(kind);
		for (int i = in.readInt(); i > 0; i--) header.append(' ').append(in.readUTF()).append('/').append(in.readUTF());
		events.add(header.toString());
		if ("COMPRESSEDCONCURRENT".equals(kind)) {
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			byte[] len = new byte[4];
			while (in.read(len) == 4) {
				byte[] block = new byte[(len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24];
				in.readFully(block);
				all.write(gunzip(block));
			}
			in = new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
		} else if (!"ORDINARYCONCURRENT".equals(kind)) throw new IOException(kind);
		Map<String, int[]> types = new LinkedHashMap<>();
		Map<Integer, String> ids = new LinkedHashMap<>();
		String announced = null;
		for (int marker; (marker = in.read()) != -1;) {
			switch (marker) {
				case 0x10:
					events.add("start " + in.readUTF() + " " + in.readInt() + in.readUTF() + in.readInt());
					break;
				case 0x11:
					announced = in.readUTF();
					in.readUTF(); in.readUTF(); in.readUTF();
					int[] t = new int[in.readInt()];
					for (int f = 0; f < t.length; f++) {
						in.readInt(); t[f] = in.readInt(); in.readUTF(); in.readBoolean();
					}
					types.put(announced, t);
					in.readInt();
					if (in.readInt() != 0) throw new IOException("rows in a concurrent header");
					events.add("set " + announced);
					break;
				case 0x12: case 0x13:
					int base = in.readInt() >>> 24;
					if (!ids.containsKey(base)) ids.put(base, announced);
					String name = ids.get(base);
					if (marker == 0x13) {
						events.add("last " + name);
						break;
					}
					byte[] row = new byte[in.readInt()];
					in.readFully(row);
					DataInputStream rin = new DataInputStream(new ByteArrayInputStream(row));
					events.add("row " + name + " " + readRow(rin, types.get(name)));
					expectEnd(rin);
					break;
				case 0x14: events.add("complete " + in.readUTF()); break;
				case 0x15: events.add("end"); break;
				case 0x1A:
					in.readInt(); in.readUTF(); in.readInt();
					events.add("bind-error " + in.readUTF());
					break;
				default:
					throw new IOException("marker " + marker);
			}
		}
		return events;
	}

	static void expectEnd(InputStream in) throws IOException {
		if (in.read() != -1) throw new IOException("bytes left over");
	}

	/** Decodes one row written by the modules' writeData, or by SDMConverter. */
	public static List<Object> readRow(DataInputStream in, int[] types) throws IOException {
		List<Object> row = new ArrayList<>();
		for (int type : types) row.add(readValue(in, type));
		return row;
	}

	static Object readValue(DataInputStream in, int type) throws IOException {
		switch (type) {
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			case Types.NUMERIC: case Types.DECIMAL:
				return in.readUTF();
			case Types.BIT:
				return in.readBoolean();
			case Types.TINYINT: case Types.SMALLINT:
				return in.readInt();
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				long l = in.readLong();
				return l == Long.MIN_VALUE ? null : l;
		}
		if (in.readBoolean()) return null;
		switch (type) {
			case Types.INTEGER: return in.readInt();
			case Types.BIGINT: return in.readLong();
			case Types.FLOAT: case Types.DOUBLE: return in.readDouble();
			case Types.REAL: return in.readFloat();
			default: return in.readUTF();
		}
	}
}
