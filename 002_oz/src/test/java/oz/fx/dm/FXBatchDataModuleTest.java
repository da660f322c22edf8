package oz.fx.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import oz.SdmReader;

public class FXBatchDataModuleTest {

	/** Drives a module as a caller does: two parameters, a detail set nested in two master rows, and a set never started. */
	static byte[] stream(FXDataModule dm, boolean compress) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dm.initialize(compress, out);
		dm.addParameter("p1", Types.VARCHAR, "one");
		dm.addParameter("p2", Types.INTEGER, "2");
		dm.addDataSet("Maker");
		dm.addField("Maker", "name", Types.VARCHAR);
		dm.addDataSet("Car", "Maker");
		dm.addField("Car", "id", Types.INTEGER);
		dm.addField("Car", "name", Types.VARCHAR);
		dm.addDataSet("Spare");
		dm.addField("Spare", "note", Types.VARCHAR);
		dm.startBinding();
		dm.startSet("Maker");
		for (String maker : new String[] {"A", "B"}) {
			dm.setValue(1, maker);
			dm.completeRow();
			dm.startSet("Car");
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
		assertArrayEquals(plain, SdmReader.gunzip(zipped));

		SdmReader r = new SdmReader(plain);
		assertEquals("OZBINDEDDATAMODULE", r.prefix);
		assertEquals(2040, r.version);
		assertEquals(Arrays.asList("OZParam", "Maker", "Car", "Spare"), List.copyOf(r.masters.keySet()));
		assertEquals("Maker", r.masters.get("Car"));
		assertEquals(List.of(Arrays.asList("one", 2)), r.rows.get("OZParam"));
		assertEquals(List.of(List.of("A"), List.of("B")), r.rows.get("Maker"));
		assertEquals(List.of(List.of(65, "A-car"), List.of(66, "B-car")), r.rows.get("Car"));
		assertEquals(List.of(1, 1), r.parts.get("Car"));
		assertEquals(List.of(), r.rows.get("Spare"));
	}
}
