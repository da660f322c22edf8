package oz.fx.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

import org.junit.Test;

import oz.Parallel;
import oz.SdmReader;
import oz.XmlText;

public class FXXmlDataModuleTest {

	@Test
	public void xmlModulesWriteParametersSetInfosAndNestedData() throws Exception {
		String expected = "OZDATA{VER\"2\" OZPARAMS{PARAM(p1,VARCHAR)\"one\" PARAM(p2,INTEGER)\"2\"}"
			+ " OZDATASETINFOS{DATASETINFO(Maker,){FIELDINFO{FIELD(name,VARCHAR)}}"
			+ " DATASETINFO(Car,Maker){FIELDINFO{FIELD(id,INTEGER) FIELD(name,VARCHAR)}}"
			+ " DATASETINFO(Spare,){FIELDINFO{FIELD(note,VARCHAR)}}}"
			+ " OZDATARESULT{OZDATASET(Maker){RECORD{COL\"A\" OZDATASET(Car){RECORD{COL\"65\" COL\"A-car\"}}}"
			+ " RECORD{COL\"B\" OZDATASET(Car){RECORD{COL\"66\" COL\"B-car\"}}}}}}";
		for (boolean concurrent : new boolean[] {false, true}) {
			assertEquals(expected, XmlText.compact(FXBatchDataModuleTest.stream(new FXXmlDataModule(concurrent), false)));
			assertEquals(expected, XmlText.compact(SdmReader.gunzip(FXBatchDataModuleTest.stream(new FXXmlDataModule(concurrent), true))));
		}
	}

	@Test
	public void xmlTextIsEscaped() throws Exception {
		FXDataModule dm = FXDataModuleFactory.createBatchXmlDataModule();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dm.initialize(out);
		dm.addParameter("p", Types.VARCHAR, "a<b>&\"c\u0001\td");
		dm.addDataSet("S");
		dm.addField("S", "f", Types.VARCHAR);
		dm.startBinding();
		dm.startSet("S");
		dm.setValue(1, "x&y");
		dm.completeRow();
		dm.endSet("S");
		dm.endBinding();
		dm.finish();
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains(">a&lt;b&gt;&amp;&quot;c&#1;\td</PARAM>"));
		assertTrue(xml, xml.contains("<COL>x&amp;y</COL>"));
	}

	@Test
	public void datesFormatAlikeInParallelModules() throws Exception {
		Parallel.check(k -> FXBatchDataModuleTest.oneColumn(FXDataModuleFactory.createBatchXmlDataModule(), Types.DATE, java.sql.Date.valueOf("20" + (10 + k) + "-0" + (1 + k) + "-1" + k)));
	}
}
