/*
 * Checks what sendError writes for each module kind from the factory, and which exceptions come
 * from calling the module API out of order. module() initializes each new module on the shared out
 * buffer, so each case resets the buffer before building the next module. Batch modules answer
 * with the error alone, even after a row was written. Concurrent modules append the error after
 * whatever was already streamed.
 */
package oz.fx.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;

import org.junit.Test;

import oz.SdmReader;
import oz.XmlText;

/** sendError of each module, and the exceptions that misuse raises. */
public class FXDataModuleErrorTest {

	/**
	 * Shared by every module a test builds; reset between cases so each assertion sees one
	 * module's output only.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** A module with one set, initialized on out; with bind, also started with one row written. */
	private FXDataModule module(FXDataModule dm, boolean compress, boolean bind) throws Exception {
		// compress is passed through, which is why only the first batch case gunzips before
		// reading.
		dm.initialize(compress, out);
		dm.addDataSet("S");
		dm.addField("S", "f", Types.VARCHAR);
		if (bind) {
			dm.startBinding();
			dm.startSet("S");
			dm.setValue(1, "row");
			dm.completeRow();
		}
		return dm;
	}

	@Test
	public void batchModulesAnswerWithTheErrorAlone() throws Exception {
		module(FXDataModuleFactory.createBatchDataModule(), true, true).sendError("bad");
		SdmReader r = new SdmReader(SdmReader.gunzip(out.toByteArray()));
		assertEquals("OZERROR", r.prefix);
		assertEquals(2040, r.version);
		assertEquals("bad", r.error);

		out.reset();
		module(FXDataModuleFactory.createBatchXmlDataModule(), false, true).sendError("bad <1>");
		// A row was already completed, yet the XML batch output holds nothing but the error
		// element.
		assertEquals("OZDATA{OZERROR\"bad <1>\"}", XmlText.compact(out.toByteArray()));
	}

	@Test
	public void concurrentModulesSendTheErrorAfterWhatWasSent() throws Exception {
		module(FXDataModuleFactory.createConcurrentDataModule(), false, false).sendError("early");
		// With bind false nothing was streamed yet, so the error can be read as the whole SDM
		// answer.
		assertEquals("early", new SdmReader(out.toByteArray()).error);

		out.reset();
		module(FXDataModuleFactory.createConcurrentDataModule(), false, true).sendError("late");
		// Only the last three events are compared, so whatever the stream writes before the set
		// does not matter.
		List<String> events = SdmReader.concurrentEvents(out.toByteArray());
		assertEquals(List.of("set S", "row S [row]", "bind-error late"), events.subList(events.size() - 3, events.size()));

		out.reset();
		module(FXDataModuleFactory.createConcurrentXmlDataModule(), false, true).sendError("late");
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.startsWith("<?xml"));
		// The error element follows the row's column inside the open RECORD, and nothing after it
		// closes the document.
		assertTrue(xml, xml.endsWith("<RECORD>\r\n<COL>row</COL>\r\n<OZERROR>late</OZERROR>\r\n"));
	}

	@Test
	public void misuseRaisesTheModulesExceptions() throws Exception {
		FXDataModule dm = module(FXDataModuleFactory.createBatchDataModule(), false, false);
		// An empty set name is an argument error, and startSet before startBinding is a state
		// error.
		assertThrows(IllegalArgumentException.class, () -> dm.addDataSet(""));
		assertThrows(FXIllegalStateException.class, () -> dm.startSet("S"));
		dm.startBinding();
		assertThrows(FXIllegalStateException.class, () -> dm.startBinding());
		// After binding starts, a second startBinding is a state error and an unknown set name is
		// a metadata error.
		assertThrows(FXIllegalMetaDataException.class, () -> dm.startSet("Unknown"));

		FXDataModule typed = module(FXDataModuleFactory.createBatchDataModule(), false, false);
		// addField takes this type code without complaint; the metadata error surfaces only when
		// startBinding is called.
		typed.addField("S", "g", 12345);
		assertThrows(FXIllegalMetaDataException.class, () -> typed.startBinding());
	}
}
