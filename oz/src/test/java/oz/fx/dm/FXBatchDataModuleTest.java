/*
 * Checks the batch SDM module through FXDataModule calls in the order a caller makes them:
 * initialize, parameters, sets and fields, startBinding, startSet/setValue/completeRow/endSet,
 * endBinding, finish. stream and oneColumn build modules that SdmReader decodes, and
 * FXConcurrentDataModuleTest reuses stream. Further tests cover boolean and date values, identical
 * output across threads, and the long-length form of writeUTF2.
 */
package oz.fx.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import oz.Parallel;
import oz.SdmReader;
import oz.fx.io.FXDataOutputStream;

public class FXBatchDataModuleTest {

	/** Drives a module as a caller does: two parameters, a detail set nested in two master rows, and a set never started. */
	static byte[] stream(FXDataModule dm, boolean compress) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dm.initialize(compress, out);
		dm.addParameter("p1", Types.VARCHAR, "one");
		// Given as text but read back as Integer 2, so the value follows the parameter's type.
		dm.addParameter("p2", Types.INTEGER, "2");
		dm.addDataSet("Maker");
		dm.addField("Maker", "name", Types.VARCHAR);
		// Car names Maker as its master and is started inside each Maker row, so each Maker row
		// gets its own Car part.
		dm.addDataSet("Car", "Maker");
		dm.addField("Car", "id", Types.INTEGER);
		dm.addField("Car", "name", Types.VARCHAR);
		// Spare is declared but never started; it must still be listed, with no rows.
		dm.addDataSet("Spare");
		dm.addField("Spare", "note", Types.VARCHAR);
		dm.startBinding();
		dm.startSet("Maker");
		for (String maker : new String[] {"A", "B"}) {
			// Columns are counted from 1.
			dm.setValue(1, maker);
			dm.completeRow();
			dm.startSet("Car");
			// A char for an INTEGER field: 'A' reads back as 65 and 'B' as 66.
			dm.setValue(1, maker.charAt(0));
			dm.setValue(2, maker + "-car");
			dm.completeRow();
			dm.endSet("Car");
		}
		dm.endSet("Maker");
		dm.endBinding();
		dm.finish();
		return out.toByteArray();
	}

	@Test
	public void batchModuleReadsBackPlainAndCompressed() throws Exception {
		byte[] plain = stream(FXDataModuleFactory.createBatchDataModule(), false);
		byte[] zipped = stream(FXDataModuleFactory.createBatchDataModule(), true);
		// The compressed output must be exactly the gzip of the plain output.
		assertArrayEquals(plain, SdmReader.gunzip(zipped));

		SdmReader r = new SdmReader(plain);
		assertEquals("OZBINDEDDATAMODULE", r.prefix);
		assertEquals(2040, r.version);
		// OZParam comes first and holds the parameters as one row.
		assertEquals(Arrays.asList("OZParam", "Maker", "Car", "Spare"), List.copyOf(r.masters.keySet()));
		assertEquals("Maker", r.masters.get("Car"));
		assertEquals(List.of(Arrays.asList("one", 2)), r.rows.get("OZParam"));
		assertEquals(List.of(List.of("A"), List.of("B")), r.rows.get("Maker"));
		assertEquals(List.of(List.of(65, "A-car"), List.of(66, "B-car")), r.rows.get("Car"));
		// Car was bound twice, one row each time.
		assertEquals(List.of(1, 1), r.parts.get("Car"));
		assertEquals(List.of(), r.rows.get("Spare"));
	}

	/** One set S of one field of the given type, holding the value in 20 rows. */
	static byte[] oneColumn(FXDataModule dm, int type, Object value) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dm.initialize(out);
		dm.addDataSet("S");
		dm.addField("S", "f", type);
		dm.startBinding();
		dm.startSet("S");
		for (int i = 0; i < 20; i++) {
			dm.setValue(1, value);
			dm.completeRow();
		}
		dm.endSet("S");
		dm.endBinding();
		dm.finish();
		return out.toByteArray();
	}

	@Test
	public void booleanObjectsAreWrittenAsText() throws Exception {
		byte[] sdm = oneColumn(FXDataModuleFactory.createBatchDataModule(), Types.BOOLEAN, Boolean.TRUE);
		// The BOOLEAN field takes SdmReader's text branch, so Boolean.TRUE reads back as "true".
		assertEquals(Collections.nCopies(20, List.of("true")), new SdmReader(sdm).rows.get("S"));
	}

	@Test
	public void datesGivenAsTextParseAlikeInParallelModules() throws Exception {
		// Each key gives its own date, e.g. k=2 gives "2012-03-12"; four threads build 200 modules
		// each, and the bytes must equal those of a run alone.
		Parallel.check(k -> oneColumn(FXDataModuleFactory.createBatchDataModule(), Types.DATE, "20" + (10 + k) + "-0" + (1 + k) + "-1" + k));
	}

	@Test
	public void stringsOf65535BytesTakeTheLongLengthForm() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FXDataOutputStream(out).writeUTF2("a".repeat(65535));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		// A 65535-byte string is written as the unsigned short 65535, an int length, then the
		// bytes, so 2 + 4 + 65535 bytes in all.
		assertEquals(65535, in.readUnsignedShort());
		assertEquals(65535, in.readInt());
		assertEquals(6 + 65535, out.size());
	}
}
