/*
 * Serves the tag.jsp and tagex.jsp pages and checks that they send the same two-level Maker/Car
 * module with one INTEGER parameter. Query flags choose between SDM and XML, plain and gzip, and
 * batch and concurrent output. SDM replies are decoded with SdmReader and XML replies are
 * compacted with XmlText. The error test drives the pages' failure paths through the column and
 * fail parameters, and it expects an error module even then.
 */
package ixdavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.SdmReader;
import oz.XmlText;

/** The JSP pages of src/test/webapp, run by Jetty's JSP container with the library's TLDs. */
public class TagLibraryTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(new java.net.InetSocketAddress("localhost", 0));
		// Annotation scanning, which also runs ServletContainerInitializers such as the JSP
		// engine's, has to join Jetty's default configuration list before the web app context is
		// built.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext context = new WebAppContext("src/test/webapp", "/");
		// The test class path wins over the web app's own, so the pages use the same library
		// classes as the tests.
		context.setParentLoaderPriority(true);
		// the library's jar (or classes folder) is on the test class path; its TLDs are found there
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/oz-[^/]*\\.jar$|.*/oz/target/classes/?$");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Every request is a GET that must answer 200, error cases included; compressed=true means the
	 * whole body is gzip and is unzipped here.
	 */
	static byte[] fetch(String page, String query, boolean compressed) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL("http://localhost:" + server.getURI().getPort() + "/" + page + "?" + query).openConnection();
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			byte[] bytes = in.readAllBytes();
			return compressed ? SdmReader.gunzip(bytes) : bytes;
		}
	}

	/**
	 * Car records sit inside each Maker record, and Car's DATASETINFO names Maker as its master;
	 * p1 is given as INTEGER 7.
	 */
	static final String XML = "OZDATA{VER\"2\" OZPARAMS{PARAM(p1,INTEGER)\"7\"}"
		+ " OZDATASETINFOS{DATASETINFO(Maker,){FIELDINFO{FIELD(name,VARCHAR)}}"
		+ " DATASETINFO(Car,Maker){FIELDINFO{FIELD(id,INTEGER) FIELD(name,VARCHAR)}}}"
		+ " OZDATARESULT{OZDATASET(Maker){RECORD{COL\"A\" OZDATASET(Car){RECORD{COL\"1\" COL\"A-car\"}}}"
		+ " RECORD{COL\"B\" OZDATASET(Car){RECORD{COL\"2\" COL\"B-car\"}}}}}}";

	static void assertSdm(byte[] reply) throws Exception {
		SdmReader r = new SdmReader(reply);
		// SdmReader decodes p1 and Car's id as Integer, so the rows hold 7, 1 and 2 as numbers,
		// not text.
		assertEquals(List.of(List.of(7)), r.rows.get("OZParam"));
		assertEquals(List.of(List.of("A"), List.of("B")), r.rows.get("Maker"));
		assertEquals(List.of(List.of(1, "A-car"), List.of(2, "B-car")), r.rows.get("Car"));
	}

	@Test
	public void tagPageSendsTheModuleInEveryFormat() throws Exception {
		for (boolean compressed : new boolean[] {false, true}) {
			String z = "&compressed=" + compressed;
			assertSdm(fetch("tag.jsp", "sdm=true" + z, compressed));
			assertEquals(XML, XmlText.compact(fetch("tag.jsp", "sdm=false" + z, compressed)));
		}
	}

	@Test
	public void tagexPageStreamsTheModuleInEveryFormat() throws Exception {
		for (boolean compressed : new boolean[] {false, true}) {
			String z = "&compressed=" + compressed;
			assertSdm(fetch("tagex.jsp", "sdm=true&concurrent=false" + z, compressed));
			assertEquals(XML, XmlText.compact(fetch("tagex.jsp", "sdm=false" + z, compressed)));
		}
		// false is passed although the page compresses, because concurrentEvents unzips
		// COMPRESSEDCONCURRENT blocks itself; containsAll leaves room for the header and set
		// events.
		List<String> events = SdmReader.concurrentEvents(fetch("tagex.jsp", "sdm=true&concurrent=true&compressed=true", false));
		assertTrue(events.toString(), events.containsAll(List.of("row OZParam [7]", "row Maker [A]", "row Car [1, A-car]",
			"row Maker [B]", "row Car [2, B-car]", "complete Car", "complete Maker", "end")));
	}

	@Test
	public void errorTagsAnswerWhenThePageFails() throws Exception {
		// column=X and fail=1 make the pages fail; each failure must still reach the client as a
		// readable error module.
		assertEquals("The data module could not be sent.", new SdmReader(fetch("tag.jsp", "sdm=true&compressed=false&column=X", false)).error);
		assertEquals("OZERROR\"The data module could not be sent.\"", XmlText.compact(fetch("tag.jsp", "sdm=false&compressed=false&column=X", false)));
		assertEquals("Stopped by the page.", new SdmReader(fetch("tagex.jsp", "sdm=true&concurrent=false&compressed=false&fail=1", false)).error);
		List<String> events = SdmReader.concurrentEvents(fetch("tagex.jsp", "sdm=true&concurrent=true&compressed=false&fail=1", false));
		// In concurrent mode the rows already sent stay in the stream, so the stream must end with
		// the first Car row, its last marker, and then the bind-error.
		assertEquals(List.of("row Car [1, A-car]", "last Car", "bind-error Stopped by the page."), events.subList(events.size() - 3, events.size()));
	}
}
