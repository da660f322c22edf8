/*
 * Builds an outgoing data module from two queries over an ODBC source and streams it as the HTTP
 * response, for both GET and POST. process reads the "type" and "compressed" parameters and picks
 * a binary ("sdm") or XML module; processDataModuleEx then initializes the module on the response
 * stream, opens two connections, adds three request-derived parameters and declares two data sets.
 * Rows from each query are bound inside a startSet/endSet pair, between startBinding and
 * endBinding, and finish is called last. Connection or query failures are sent through the
 * module's sendError instead of being thrown.
 */
package ixdavex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.fx.dm.FXDataModule;
import oz.fx.dm.FXDataModuleFactory;
import oz.util.OZSQL;

public class FXDataModuleServlet extends HttpServlet 
{
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, java.io.IOException 
	{
		process(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException 
	{
		process(request, response);
	}

	private void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException 
	{
		String type = request.getParameter("type");
		// Only the text "true", in any case, enables compression; a missing parameter gives false.
		boolean compressed = "true".equalsIgnoreCase(request.getParameter("compressed"));

		// Checked before the try, so this exception is thrown as is, without a printed stack
		// trace.
		if (null == type || 0 == type.length())
			throw new ServletException("Operation type not specified.");
		
		try 
		{
			if ("sdm".equalsIgnoreCase(type) )
				processDataModuleEx(request, response, true, compressed);
			else if ("xml".equalsIgnoreCase(type) )
				processDataModuleEx(request, response, false, compressed);
			else
				throw new ServletException("Unknown operation code; " + type);
		} 
		catch (Exception e) 
		{
			// Every failure inside the try, including the unknown-type exception, is rethrown as a
			// new ServletException carrying only the message.
			e.printStackTrace();
			throw new ServletException( e.getMessage() );
		}
	}

	private void processDataModuleEx(
			HttpServletRequest request, 
			HttpServletResponse response, 
			boolean sdm, 
			boolean compressed) throws Exception
	{
		boolean bConcurrent = "true".equalsIgnoreCase(request.getParameter("concurrent"));
		Connection conn1 = null;
		Connection conn2 = null;
		Driver driver;
		FXDataModule dm = null;
		if (sdm)
		{
			if (bConcurrent)
				dm = FXDataModuleFactory.createConcurrentDataModule();
			else
				dm = FXDataModuleFactory.createBatchDataModule();
		}
		else
			dm = FXDataModuleFactory.createBatchXmlDataModule();
		// The module is bound to the response stream before connecting, so a connection failure
		// below can still be reported through sendError.
		dm.initialize(compressed, response.getOutputStream());

		try
		{
			Properties properties = new Properties();
			driver = (Driver)Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
			conn1 = driver.connect("jdbc:odbc:ozwork", properties);
			conn2 = driver.connect("jdbc:odbc:ozwork", properties);
		}
		catch(Exception ex)
		{
			dm.sendError(ex.getMessage());
			// Either connection may still be null here if the first connect failed.
			OZSQL.close(conn1);
			OZSQL.close(conn2);
			return;
		}
        
		// A missing request parameter is concatenated as the text "null", giving "The first
		// parameter is null".
		dm.addParameter("param1", Types.VARCHAR, "The first parameter is " + request.getParameter("param1"));
		dm.addParameter("param2", Types.VARCHAR, "The second parameter is " + request.getParameter("param2"));
		dm.addParameter("param3", Types.VARCHAR, "The third parameter is " + request.getParameter("param3"));

		// Sets and fields are declared before startBinding; field order sets the indexes used by
		// setValue, so in SET_Car Maker is 1, CarID 2 and CarName 3.
		dm.addDataSet( "SET_Maker" );
		dm.addField( "SET_Maker", "Maker", Types.VARCHAR );
		dm.addDataSet( "SET_Car" );
		dm.addField( "SET_Car", "Maker", Types.VARCHAR );
		dm.addField( "SET_Car", "CarID", Types.VARCHAR );
		dm.addField( "SET_Car", "CarName", Types.VARCHAR );


		Statement stat1 = null;
		Statement stat2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		try
		{
			stat1 = conn1.createStatement();
			stat2 = conn2.createStatement();
			dm.startBinding();

			rs1 = stat1.executeQuery("SELECT Maker FROM Car GROUP BY Maker ORDER BY Maker ASC");
			dm.startSet("SET_Maker");
			while ( rs1.next() ) 
			{
				dm.setValue( 1, rs1.getString( 1 ) );
				dm.completeRow();
			}
			dm.endSet("SET_Maker");

			// rs1 is still open here, which is why this query runs on its own second connection
			// and statement.
			rs2 = stat2.executeQuery("SELECT Maker, CarID, CarName FROM Car ORDER BY Maker, CarID ASC");
			dm.startSet("SET_Car");
			while ( rs2.next() ) 
			{
				// j is both the result-set column and the field index, so the SELECT column order
				// must match the field order.
				for ( int j = 1; j <= 3; j++ )
					dm.setValue( j, rs2.getString( j ) );
				dm.completeRow();
			}
			dm.endSet("SET_Car");
		}
		catch(Exception ex)
		{
			dm.sendError(ex.getMessage());
			// The finally block still closes everything, but endBinding and finish are skipped
			// after an error.
			return;
		}
		finally
		{
			// statements and result sets stay null when their creation or query failed
			if (rs1 != null)
				rs1.close();
			if (rs2 != null)
				rs2.close();
			if (stat1 != null)
				stat1.close();
			if (stat2 != null)
				stat2.close();
			OZSQL.close(conn1);
			OZSQL.close(conn2);
		}

		dm.endBinding();
        dm.finish();

        System.out.println ("Success to create data module");
	}

}
