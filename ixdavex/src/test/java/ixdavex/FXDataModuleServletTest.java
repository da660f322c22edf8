/*
 * Starts an in-memory H2 database that is loaded from the web app's ozwork.sql script and three
 * Car rows, points the odbc.ozwork system property at it, and runs FXDataModuleServlet in an
 * embedded Jetty server. Each test sends GET or POST requests through fetch and decodes the
 * replies with SdmReader or XmlText. fetch stores the last response code in the shared static
 * status, so a test must read status before its next fetch.
 */
package ixdavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.SdmReader;
import oz.XmlText;

public class FXDataModuleServletTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM, so the
	 * servlet's own connections see the same tables and rows as this one.
	 */
	private static final String DB = "jdbc:h2:mem:servlettest;DB_CLOSE_DELAY=-1";
	private static Server server;
	private static Connection db;
	/**
	 * Response code of the most recent fetch, overwritten by every call.
	 */
	private static int status;

	@BeforeClass
	public static void start() throws Exception {
		db = DriverManager.getConnection(DB);
		// The path is relative to the working directory, so these tests must run from the ixdavex
		// module folder.
		db.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/ozwork.sql")), StandardCharsets.UTF_8));
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO Car (Maker, CarID, CarName) VALUES (?, ?, ?)")) {
			// Rows are inserted out of order (Beta first, then A2 before A1), so the sorted order
			// that MAKERS and CARS expect cannot come from insertion order.
			for (String[] row : new String[][] {{"Beta", "B1", "Coupe"}, {"Alpha", "A2", "Wagon"}, {"Alpha", "A1", "Roadster"}}) {
				// JDBC parameters count from 1, hence i + 1.
				for (int i = 0; i < 3; i++) insert.setString(i + 1, row[i]);
				insert.executeUpdate();
			}
		}
		// Set before the server starts; the unconfigured-source test clears this property and
		// restores it in its finally block.
		System.setProperty("odbc.ozwork", DB);
		// Port 0 lets the system pick a free port, and fetch reads the chosen one back from
		// server.getURI().
		server = new Server(new java.net.InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(FXDataModuleServlet.class, "/FXDataModuleServlet");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		db.close();
	}

	/**
	 * For GET the query goes into the URL, and for POST it goes into the body. Replies with a code
	 * of 400 or above are read from the error stream, because HttpURLConnection throws on
	 * getInputStream for those codes; for example, fetch("GET", "type=csv") returns the body of
	 * the 500 reply.
	 */
	static byte[] fetch(String method, String query) throws Exception {
		URL url = new URL("http://localhost:" + server.getURI().getPort() + "/FXDataModuleServlet" + ("GET".equals(method) ? "?" + query : ""));
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestMethod(method);
		if ("POST".equals(method)) {
			con.setDoOutput(true);
			con.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
		}
		status = con.getResponseCode();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The expected rows, sorted by Maker and then by CarID.
	 */
	static final List<List<String>> MAKERS = List.of(List.of("Alpha"), List.of("Beta"));
	static final List<List<String>> CARS = List.of(List.of("Alpha", "A1", "Roadster"), List.of("Alpha", "A2", "Wagon"), List.of("Beta", "B1", "Coupe"));

	@Test
	public void sdmRepliesCarryMakersAndCars() throws Exception {
		// Identical checks run on the plain reply and on the gunzipped compressed one. Only param1
		// is given, so the second and third OZParam texts end in null.
		for (byte[] reply : new byte[][] {fetch("GET", "type=sdm&param1=a"), SdmReader.gunzip(fetch("GET", "type=sdm&compressed=true&param1=a"))}) {
			SdmReader r = new SdmReader(reply);
			assertEquals(List.of(Arrays.asList("The first parameter is a", "The second parameter is null", "The third parameter is null")), r.rows.get("OZParam"));
			assertEquals(MAKERS, r.rows.get("SET_Maker"));
			assertEquals(CARS, r.rows.get("SET_Car"));
		}
		// containsAll rather than equals, so start, set, last and complete events may also appear
		// among these.
		List<String> events = SdmReader.concurrentEvents(fetch("POST", "type=sdm&concurrent=true"));
		assertTrue(events.toString(), events.containsAll(List.of("row SET_Maker [Alpha]", "row SET_Maker [Beta]",
			"row SET_Car [Alpha, A1, Roadster]", "row SET_Car [Alpha, A2, Wagon]", "row SET_Car [Beta, B1, Coupe]", "end")));
	}

	@Test
	public void xmlReplyCarriesMakersAndCars() throws Exception {
		String xml = XmlText.compact(fetch("POST", "type=xml&param1=a"));
		assertTrue(xml, xml.contains("OZPARAMS{PARAM(param1,VARCHAR)\"The first parameter is a\""));
		assertTrue(xml, xml.contains("OZDATARESULT{OZDATASET(SET_Maker){RECORD{COL\"Alpha\"} RECORD{COL\"Beta\"}}"
			+ " OZDATASET(SET_Car){RECORD{COL\"Alpha\" COL\"A1\" COL\"Roadster\"} RECORD{COL\"Alpha\" COL\"A2\" COL\"Wagon\"}"
			+ " RECORD{COL\"Beta\" COL\"B1\" COL\"Coupe\"}}}"));
	}

	@Test
	public void missingOrUnknownTypeIsRefused() throws Exception {
		// A missing type and an unknown type must both give 500.
		fetch("GET", "param1=a");
		assertEquals(500, status);
		fetch("GET", "type=csv");
		assertEquals(500, status);
	}

	@Test
	public void unconfiguredDataSourceIsAnsweredWithTheModuleError() throws Exception {
		// With no data source configured, the reply is still 200 but carries an OZERROR module
		// naming ozwork, in both formats.
		System.clearProperty("odbc.ozwork");
		try {
			SdmReader r = new SdmReader(fetch("GET", "type=sdm"));
			assertEquals(200, status);
			assertEquals("OZERROR", r.prefix);
			assertTrue(r.error, r.error.contains("ozwork"));
			assertEquals("OZDATA{OZERROR\"" + r.error + "\"}", XmlText.compact(fetch("GET", "type=xml")));
		} finally {
			System.setProperty("odbc.ozwork", DB);
		}
	}
}
