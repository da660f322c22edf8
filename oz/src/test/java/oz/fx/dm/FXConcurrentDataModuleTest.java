/*
 * Sends FXBatchDataModuleTest's call sequence through the concurrent module and checks its events,
 * plain and compressed. Both forms must give the same header and events. Each set is announced at
 * its first start, and each binding ends with a last marker. Complete events for Car and Maker
 * come only after Maker's last binding, and Spare is announced and completed with no rows.
 */
package oz.fx.dm;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import oz.SdmReader;

public class FXConcurrentDataModuleTest {

	@Test
	public void concurrentModuleSendsHeaderThenMarkedSetsAndRows() throws Exception {
		// The start event joins a text, an int, a text and an int: "OZBINDEDDATAMODULE", 2040, an
		// empty text and 0 give "OZBINDEDDATAMODULE 20400".
		List<String> expected = List.of(
			"start OZBINDEDDATAMODULE 20400",
			"set OZParam", "row OZParam [one, 2]", "last OZParam", "complete OZParam",
			"set Maker", "row Maker [A]",
			"set Car", "row Car [65, A-car]", "last Car",
			"row Maker [B]", "row Car [66, B-car]", "last Car",
			"last Maker", "complete Car", "complete Maker",
			"set Spare", "complete Spare",
			"end");
		byte[] plain = FXBatchDataModuleTest.stream(FXDataModuleFactory.createConcurrentDataModule(), false);
		List<String> events = SdmReader.concurrentEvents(plain);
		// Each set appears as NAME/MASTER, with nothing after the slash when a set has no master.
		assertEquals("ORDINARYCONCURRENT OZParam/ Maker/ Car/Maker Spare/", events.get(0));
		assertEquals(expected, events.subList(1, events.size()));
		byte[] zipped = FXBatchDataModuleTest.stream(FXDataModuleFactory.createConcurrentDataModule(), true);
		events = SdmReader.concurrentEvents(zipped);
		assertEquals("COMPRESSEDCONCURRENT OZParam/ Maker/ Car/Maker Spare/", events.get(0));
		assertEquals(expected, events.subList(1, events.size()));
	}
}
