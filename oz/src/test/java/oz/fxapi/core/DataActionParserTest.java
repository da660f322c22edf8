/*
 * Checks getDataAction of the fxapi data module. A fake request and an element must both flatten
 * to DataActions.EXPECTED, and malformed input must raise DACParseException. describe matches the
 * helper in the fx.dm parser test but reads values through getObject, so both APIs are held to the
 * same expected lines.
 */
package oz.fxapi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oz.DataActions;
import oz.FakeRequest;
import oz.fxapi.dm.FX_DataAction;
import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_Parameter;

public class DataActionParserTest {

	static List<String> describe(FX_DataAction[] actions) {
		List<String> lines = new ArrayList<>();
		for (FX_DataAction a : actions) {
			lines.add(a.getDataSetName() + " " + a.getActionType() + " " + a.getExt());
			for (FX_Parameter p : a.getSourceFields()) lines.add("S " + DataActions.describe(p.getName(), p.getType(), p.getObject()));
			for (FX_Parameter p : a.getTargetFields()) lines.add("D " + DataActions.describe(p.getName(), p.getType(), p.getObject()));
		}
		return lines;
	}

	@Test
	public void requestAndElementActionsAreParsedWithTypedValues() throws Exception {
		FX_DataModule dm = new FX_DataModule();
		assertEquals(DataActions.EXPECTED, describe(dm.getDataAction(FakeRequest.of(DataActions.REQUEST))));
		// One module instance parses both inputs in turn, so the second result must not be
		// affected by the first.
		assertEquals(DataActions.EXPECTED, describe(dm.getDataAction(DataActions.element())));
	}

	@Test
	public void badCountOrMissingFieldNameIsRefused() {
		FX_DataModule dm = new FX_DataModule();
		// Refused cases: a count that is not a number, and a count of 5 with no action entries
		// behind it.
		assertThrows(DACParseException.class, () -> dm.getDataAction(FakeRequest.of("_OZ_DAC_CNT", "x")));
		assertThrows(DACParseException.class, () -> dm.getDataAction(FakeRequest.of("_OZ_DAC_CNT", "5")));
		// The third refused case has a source value 0.SV_0 but no field name 0.SF_0.
		assertThrows(DACParseException.class, () -> dm.getDataAction(FakeRequest.of("_OZ_DAC_CNT", "1", "0.SRC_CNT", "1", "0.SV_0", "v")));
	}

	@Test
	public void oversizedZippedValueIsRefused() {
		// Only the exception type is checked here, not the message.
		assertThrows(DACParseException.class, () -> new FX_DataModule().getDataAction(FakeRequest.of("_OZ_DAC_CNT", "1", "0.SRC_CNT", "1",
			"0.SF_0", "Logo", "0.SFT_0", "BLOB", "0.SV_0", DataActions.OVERSIZED)));
	}
}
