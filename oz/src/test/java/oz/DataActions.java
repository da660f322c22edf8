/*
 * Describes two data actions, an UPDATE of SET_Car and an INSERT of SET_Maker, in both forms the
 * parsers read: flat request parameters and DATAACTIONINFO elements. EXPECTED lists each action
 * and its fields in the format that describe produces, so a test can parse either form and compare
 * the two line by line. Binary values are base64 data URLs, one plain and one gzipped.
 */
package oz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Test data: two data actions, as request parameters and as XML, and how both parse. */
public class DataActions {

	/**
	 * PLAIN has an empty media type and ZIPPED has the gzip one; by EXPECTED, they decode to
	 * "plain bytes" and "zipped bytes".
	 */
	static final String PLAIN = "data:;base64," + Base64.getEncoder().encodeToString("plain bytes".getBytes());
	static final String ZIPPED = "data:application/x-gzip-compressed;base64," + Base64.getEncoder().encodeToString(gzip("zipped bytes".getBytes()));
	/** A value that unzips to one byte more than a data action may hold. */
	public static final String OVERSIZED = "data:application/x-gzip-compressed;base64," + Base64.getEncoder().encodeToString(gzip(new byte[oz.fx.dm.FXDataActionParser.MAX_UNZIPPED_SIZE + 1]));

	/**
	 * Keys carry the action index as a prefix: SRC_CNT counts the SF/SFT/SV source triples and
	 * TRG_CNT counts the DF/DFT/DV target ones. Action 0's target has no DFT_0, and EXPECTED shows
	 * it as VARCHAR String.
	 */
	public static final String[] REQUEST = {
		"_OZ_DAC_CNT", "2",
		"0.DATASET", "SET_Car", "0.TYPE", "UPDATE", "0.EXT", "3",
		"0.SRC_CNT", "3",
		"0.SF_0", "CarID", "0.SFT_0", "INTEGER", "0.SV_0", "7",
		"0.SF_1", "Made", "0.SFT_1", "DATE", "0.SV_1", "2024-05-06",
		"0.SF_2", "Photo", "0.SFT_2", "VARBINARY", "0.SV_2", PLAIN,
		"0.TRG_CNT", "1",
		"0.DF_0", "CarName", "0.DV_0", "Roadster",
		"1.DATASET", "SET_Maker", "1.TYPE", "INSERT", "1.EXT", "",
		"1.SRC_CNT", "1",
		"1.SF_0", "Maker", "1.SFT_0", "VARCHAR", "1.SV_0", "Acme",
		"1.TRG_CNT", "2",
		"1.DF_0", "Logo", "1.DFT_0", "BLOB", "1.DV_0", ZIPPED,
		"1.DF_1", "Founded", "1.DFT_1", "INTEGER", "1.DV_1", "1901",
	};

	/**
	 * Each action gives one "DATASET TYPE EXT" line, then S lines for its sources and D lines for
	 * its targets; "SET_Maker INSERT " ends in a space because its EXT is empty.
	 */
	public static final List<String> EXPECTED = List.of(
		"SET_Car UPDATE 3",
		"S CarID INTEGER Integer 7", "S Made DATE Date 2024-05-06", "S Photo VARBINARY bytes plain bytes",
		"D CarName VARCHAR String Roadster",
		"SET_Maker INSERT ",
		"S Maker VARCHAR String Acme",
		"D Logo BLOB bytes zipped bytes", "D Founded INTEGER Integer 1901");

	/** The same actions as DATAACTIONINFO elements. */
	public static Element element() throws Exception {
		// Same fields in the same order as REQUEST; here the counts come from the number of S and
		// D children.
		String xml = "<DATAACTIONS>"
			+ "<DATAACTIONINFO DATASET=\"SET_Car\" TYPE=\"UPDATE\" EXT=\"3\">"
			+ "<S NAME=\"CarID\" TYPE=\"INTEGER\">7</S><S NAME=\"Made\" TYPE=\"DATE\">2024-05-06</S>"
			+ "<S NAME=\"Photo\" TYPE=\"VARBINARY\">" + PLAIN + "</S>"
			+ "<D NAME=\"CarName\" TYPE=\"VARCHAR\">Roadster</D></DATAACTIONINFO>"
			+ "<DATAACTIONINFO DATASET=\"SET_Maker\" TYPE=\"INSERT\" EXT=\"\">"
			+ "<S NAME=\"Maker\" TYPE=\"VARCHAR\">Acme</S>"
			+ "<D NAME=\"Logo\" TYPE=\"BLOB\">" + ZIPPED + "</D><D NAME=\"Founded\" TYPE=\"INTEGER\">1901</D>"
			+ "</DATAACTIONINFO></DATAACTIONS>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** One field as "NAME TYPE JAVA-CLASS VALUE", with bytes shown as text. */
	public static String describe(String name, int type, Object value) {
		String typeName = oz.fxapi.dm.FX_DataTypes.getDataType(type);
		// Bytes are shown as text, e.g. "Photo VARBINARY bytes plain bytes".
		if (value instanceof byte[]) return name + " " + typeName + " bytes " + new String((byte[])value);
		// For example "CarID INTEGER Integer 7"; value must not be null, since its class is read.
		return name + " " + typeName + " " + value.getClass().getSimpleName() + " " + value;
	}

	/**
	 * Closing the GZIPOutputStream before toByteArray writes the gzip trailer; the checked
	 * exception is wrapped so that static field initializers can call this.
	 */
	static byte[] gzip(byte[] bytes) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
				zip.write(bytes);
			}
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
