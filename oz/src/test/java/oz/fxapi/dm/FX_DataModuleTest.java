/*
 * Builds FX_DataModule trees by hand (parameters, set metas, and records holding detail sets) and
 * checks what write produces. SDM output is read back with SdmReader, and XML output is compared
 * in compacted form. module() gives the shared master/detail fixture. write() resets the shared
 * buffer and gunzips when compress is set, so compressed and plain runs compare on the same bytes.
 * Further tests cover meta mismatches that must fail before any byte is written, error messages,
 * CLOB text, converter reuse and dates written from parallel threads.
 */
package oz.fxapi.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import oz.Parallel;
import oz.SdmReader;
import oz.XmlText;
import oz.fxapi.core.Converter;
import oz.fxapi.core.ConverterFactory;

public class FX_DataModuleTest {

	/**
	 * Reused by every write in a test; write() resets it, and the mismatch test relies on it
	 * staying empty.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * columnPairs alternates column name and value, so set("Car", "id", 1, "name", "A-car") yields
	 * one record with id 1 and name A-car.
	 */
	static FX_DataSet set(String name, Object... columnPairs) {
		FX_DataSet set = new FX_DataSet(name);
		FX_Record rec = new FX_Record();
		for (int i = 0; i < columnPairs.length; i += 2) rec.addColumn((String)columnPairs[i], columnPairs[i + 1]);
		set.addRecord(rec);
		return set;
	}

	/** Parameters, a master set Maker of two records, each holding a detail set Car. */
	static FX_DataModule module() {
		FX_DataModule dm = new FX_DataModule();
		dm.addParameter(new FX_Parameter("p1", Types.VARCHAR, "one"));
		dm.addParameter(new FX_Parameter("p2", Types.INTEGER, Integer.valueOf(2)));
		// A null value; XML writes it as an empty PARAM and SDM as a null in the OZParam row.
		dm.addParameter(new FX_Parameter("p3", Types.INTEGER, (Object)null));
		FX_DataSetMeta maker = new FX_DataSetMeta("Maker");
		maker.addDataFieldMeta(new FX_DataFieldMeta("name"));
		// The second argument names the master set, which lets Car sets sit inside Maker records.
		FX_DataSetMeta car = new FX_DataSetMeta("Car", "Maker");
		car.addDataFieldMeta(new FX_DataFieldMeta[] {new FX_DataFieldMeta("id", Types.INTEGER), new FX_DataFieldMeta("name")});
		dm.addDataSetMeta(maker);
		dm.addDataSetMeta(car);
		FX_DataSet makers = set("Maker", "name", "A");
		FX_Record b = new FX_Record();
		b.addColumn("name", "B");
		makers.addRecord(b);
		((FX_Record)makers.getRecords().get(0)).addDetailSet(set("Car", "id", 1, "name", "A-car"));
		b.addDetailSet(set("Car", "id", 2, "name", "B-car"));
		dm.addDataSet(makers);
		return dm;
	}

	byte[] write(FX_DataModule dm, boolean sdm, boolean compress) throws Exception {
		out.reset();
		dm.write(out, sdm, compress);
		// Returns the decompressed bytes when compress is set, so callers always inspect the plain
		// form.
		return compress ? SdmReader.gunzip(out.toByteArray()) : out.toByteArray();
	}

	@Test
	public void writesSdmModule() throws Exception {
		byte[] plain = write(module(), true, false);
		// Compression only wraps the stream: the gunzipped bytes must equal the uncompressed ones.
		assertArrayEquals(plain, write(module(), true, true));
		SdmReader r = new SdmReader(plain);
		assertEquals("OZBINDEDDATAMODULE", r.prefix);
		// Parameters are written as a set OZParam ahead of the data sets, followed by the sets in
		// meta order.
		assertEquals(List.of("OZParam", "Maker", "Car"), List.copyOf(r.masters.keySet()));
		assertEquals("Maker", r.masters.get("Car"));
		assertEquals(List.of(Arrays.asList("one", 2, null)), r.rows.get("OZParam"));
		assertEquals(List.of(List.of("A"), List.of("B")), r.rows.get("Maker"));
		assertEquals(List.of(List.of(1, "A-car"), List.of(2, "B-car")), r.rows.get("Car"));
		// Car is written in two parts of one row each, matching its two Maker records.
		assertEquals(List.of(1, 1), r.parts.get("Car"));
	}

	@Test
	public void writesXmlDocument() throws Exception {
		String expected = "OZDATA{VER\"2\" OZPARAMS{PARAM(p1,VARCHAR)\"one\" PARAM(p2,INTEGER)\"2\" PARAM(p3,INTEGER)}"
			+ " OZDATASETINFOS{DATASETINFO(Maker,){FIELDINFO{FIELD(name,VARCHAR)}}"
			+ " DATASETINFO(Car,Maker){FIELDINFO{FIELD(id,INTEGER) FIELD(name,VARCHAR)}}}"
			+ " OZDATARESULT{OZDATASET(Maker){RECORD{COL\"A\" OZDATASET(Car){RECORD{COL\"1\" COL\"A-car\"}}}"
			+ " RECORD{COL\"B\" OZDATASET(Car){RECORD{COL\"2\" COL\"B-car\"}}}}}}";
		assertEquals(expected, XmlText.compact(write(module(), false, false)));
		assertEquals(expected, XmlText.compact(write(module(), false, true)));
	}

	@Test
	public void writesDatesGivenAsTextLikeDateValues() throws Exception {
		FX_DataModule dm = new FX_DataModule();
		FX_DataSetMeta meta = new FX_DataSetMeta("When");
		meta.addDataFieldMeta(new FX_DataFieldMeta[] {new FX_DataFieldMeta("d", Types.DATE), new FX_DataFieldMeta("t", Types.TIME), new FX_DataFieldMeta("ts", Types.TIMESTAMP)});
		dm.addDataSetMeta(meta);
		// The first record gives the values as text and the second as java.sql values; both must
		// produce the same columns.
		FX_DataSet when = set("When", "d", "2026-12-17", "t", "10:11:12", "ts", "2026-12-17T10:11:12");
		when.addRecord((FX_Record)set("When", "d", Date.valueOf("2026-12-17"), "t", Time.valueOf("10:11:12"), "ts", Timestamp.valueOf("2026-12-17 10:11:12")).getRecords().get(0));
		dm.addDataSet(when);
		String cols = "RECORD{COL\"2026-12-17\" COL\"10:11:12\" COL\"2026-12-17T10:11:12\"}";
		String xml = XmlText.compact(write(dm, false, false));
		// Compared from OZDATASET(When) onward, skipping the header and field infos.
		assertEquals("OZDATASET(When){" + cols + " " + cols + "}}}", xml.substring(xml.indexOf("OZDATASET(When)")));
	}

	@Test
	public void modulesThatDoNotMatchTheirMetasAreRefused() {
		FX_DataModule noMeta = module();
		noMeta.addDataSet(set("Other", "name", "x"));
		FX_DataModule unknownField = module();
		((FX_Record)((FX_DataSet)unknownField.getDataSets().get(0)).getRecords().get(0)).addColumn("color", "red");
		FX_DataModule wrongMaster = module();
		// Part's meta names Car as its master, but the Part set is attached to a Maker record.
		wrongMaster.addDataSetMeta(new FX_DataSetMeta("Part", "Car"));
		((FX_Record)((FX_DataSet)wrongMaster.getDataSets().get(0)).getRecords().get(0)).addDetailSet(new FX_DataSet("Part"));
		for (FX_DataModule dm : new FX_DataModule[] {noMeta, unknownField, wrongMaster}) {
			assertThrows(FX_UnmatchingMetaException.class, () -> dm.write(out, true, false));
			// out is never reset in the loop, so a size of 0 each time shows that none of the
			// three cases wrote anything before failing.
			assertEquals(0, out.size());
		}
	}

	@Test
	public void sendsErrorMessageAsSdmOrXml() throws Exception {
		for (boolean compress : new boolean[] {false, true}) {
			out.reset();
			new FX_DataModule().sendErrorMessage(out, true, compress, "failed");
			byte[] sdm = compress ? SdmReader.gunzip(out.toByteArray()) : out.toByteArray();
			assertEquals("failed", new SdmReader(sdm).error);
			out.reset();
			new FX_DataModule().sendErrorMessage(out, false, compress, "failed <here>");
			byte[] xml = compress ? SdmReader.gunzip(out.toByteArray()) : out.toByteArray();
			assertEquals("OZERROR\"failed <here>\"", XmlText.compact(xml));
		}
	}

	/** One set S of one field of the given type, holding the value in the given number of records. */
	static FX_DataModule oneColumn(int type, Object value, int records) {
		FX_DataModule dm = new FX_DataModule();
		FX_DataSetMeta meta = new FX_DataSetMeta("S");
		meta.addDataFieldMeta(new FX_DataFieldMeta("f", type));
		dm.addDataSetMeta(meta);
		FX_DataSet set = set("S", "f", value);
		// Adds the same record object again, so records=20 yields twenty references to one
		// FX_Record.
		for (int i = 1; i < records; i++) set.addRecord((FX_Record)set.getRecords().get(0));
		dm.addDataSet(set);
		return dm;
	}

	@Test
	public void clobTextIsWrittenAsSdmAndXml() throws Exception {
		assertEquals(List.of(List.of("long text")), new SdmReader(write(oneColumn(Types.CLOB, "long text", 1), true, false)).rows.get("S"));
		String xml = XmlText.compact(write(oneColumn(Types.CLOB, "long text", 1), false, false));
		assertTrue(xml, xml.endsWith("OZDATASET(S){RECORD{COL\"long text\"}}}}"));
	}

	@Test
	public void oneSdmConverterWritesAModuleAsANewConverterDoes() throws Exception {
		Converter used = ConverterFactory.createConverter(true);
		// The first convert, on the larger module, may leave state in the converter; the second
		// output must still match a fresh converter's bytes byte for byte.
		used.convert(new ByteArrayOutputStream(), false, module());
		used.convert(out, false, oneColumn(Types.VARCHAR, "x", 1));
		ByteArrayOutputStream fresh = new ByteArrayOutputStream();
		ConverterFactory.createConverter(true).convert(fresh, false, oneColumn(Types.VARCHAR, "x", 1));
		assertArrayEquals(fresh.toByteArray(), out.toByteArray());
	}

	@Test
	public void datesFormatAlikeInParallelXmlConverters() throws Exception {
		Parallel.check(k -> {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			// k varies the date per thread; k=2 gives "2012-03-12".
			oneColumn(Types.DATE, Date.valueOf("20" + (10 + k) + "-0" + (1 + k) + "-1" + k), 20).write(xml, false, false);
			return xml.toByteArray();
		});
	}
}
