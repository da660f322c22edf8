/*
 * Checks that a request read through the batch module and an element read by FXDataActionParser
 * both turn into the same list of expected lines. It also checks that a count that is not a
 * number, and an oversized zipped BLOB value, are refused. describe flattens each action into a
 * header line of set name, action type and ext, then one S line per source field and one D line
 * per target field, so both input paths are held to DataActions.EXPECTED.
 */
package oz.fx.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;

import oz.DataActions;
import oz.FakeRequest;

public class FXDataActionParserTest {

	static List<String> describe(FXDataAction[] actions) {
		List<String> lines = new ArrayList<>();
		for (FXDataAction a : actions) {
			lines.add(a.getDataSetName() + " " + a.getActionType() + " " + a.getExt());
			for (FXParameter p : a.getSourceFields()) lines.add("S " + DataActions.describe(p.getName(), p.getType(), p.getValue()));
			for (FXParameter p : a.getTargetFields()) lines.add("D " + DataActions.describe(p.getName(), p.getType(), p.getValue()));
		}
		return lines;
	}

	@Test
	public void requestActionsAreParsedWithTypedValues() throws Exception {
		FXDataModule dm = FXDataModuleFactory.createBatchDataModule();
		assertEquals(DataActions.EXPECTED, describe(dm.getDataAction(FakeRequest.of(DataActions.REQUEST))));
	}

	@Test
	public void elementActionsAreParsedWithTypedValues() throws Exception {
		assertEquals(DataActions.EXPECTED, describe(new FXDataActionParser().parse(DataActions.element())));
	}

	@Test
	public void badActionCountIsRefused() {
		// A non-numeric _OZ_DAC_CNT is expected to raise IllegalAccessException from this parser.
		assertThrows(IllegalAccessException.class, () -> new FXDataActionParser().parse(FakeRequest.of("_OZ_DAC_CNT", "two")));
	}

	@Test
	public void oversizedZippedValueIsRefused() {
		Exception e = assertThrows(Exception.class, () -> new FXDataActionParser().parse(FakeRequest.of("_OZ_DAC_CNT", "1", "0.SRC_CNT", "1",
			"0.SF_0", "Logo", "0.SFT_0", "BLOB", "0.SV_0", DataActions.OVERSIZED)));
		// Any exception type passes here, so the message check is what ties the failure to the
		// size limit.
		assertTrue(e.getMessage(), e.getMessage().contains("exceeds"));
	}
}
