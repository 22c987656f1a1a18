/*
 * Integration tests that start the web application's Spring context against a copy of the shipped
 * system.properties with one entry changed. They then check the connection flag, SQL file loading
 * and the licence refusal messages. Each start closes the previous context. Files written under
 * the project root stay between tests, so each test lays out the files it relies on.
 */
package com.belvinia.base.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvinia.base.util.core.Coder1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the web application's own applicationContext.xml on a folder laid out under hrp.root,
 * then reports as the servlet container does with new Coder1().
 */
public class StartupTest {
	/**
	 * All paths sit under LoadSystemInfo.getProjectUrl, the root the startup beans read.
	 */
	private static final File ROOT = new File(LoadSystemInfo.getProjectUrl());
	private static final File LICENSE = new File(ROOT, "WEB-INF/License.xml");
	private static final File SQL = new File(ROOT, "WEB-INF/resource/sql/mysql");

	private FileSystemXmlApplicationContext context;

	@After
	public void close() {
		if (context != null) {
			context.close();
		}
	}

	/** The shipped system.properties with one entry changed (key null for none). */
	private void start(String key, String value) throws Exception {
		// Closing first keeps at most one context open, so the previous start's beans shut down
		// before new ones initialise.
		close();
		Properties pro = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/resource/system.properties")) {
			pro.load(in);
		}
		if (key != null) {
			pro.setProperty(key, value);
		}
		// The edited file is written where LoadSystemInfo reads it, and mkdirs lets this work on a
		// fresh root.
		new File(LoadSystemInfo.getPropertiesUrl()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(LoadSystemInfo.getPropertiesUrl())) {
			pro.store(out, null);
		}
		context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void license(String softkey) throws Exception {
		write(LICENSE, "<sentinel_ldk:license xmlns:sentinel_ldk=\"urn:hrp:license\"><softkey>" + softkey
				+ "</softkey></sentinel_ldk:license>");
	}

	@Test
	public void settingsAndDataSource() throws Exception {
		// An empty url must leave isConn false, while the unchanged file must connect as mysql.
		start("url", "");
		assertFalse(LoadSystemInfo.isConn());

		start(null, null);
		assertTrue(LoadSystemInfo.isConn());
		assertEquals("mysql", LoadSystemInfo.getHrpMap().get("hrpDatatype"));
		assertEquals("com.mysql.jdbc.Driver", LoadSystemInfo.getHrpMap().get("driverClassName"));

		start("password", "wrong");
		assertFalse(LoadSystemInfo.isConn());

		// Setting initialSize to 20 is also expected to leave the connection check false.
		start("initialSize", "20");
		assertFalse(LoadSystemInfo.isConn());
	}

	@Test
	public void sqlFiles() throws Exception {
		// Emptying the folder makes a.sql its only file, so the message lists exactly what this
		// test wrote.
		SQL.mkdirs();
		for (File f : SQL.listFiles()) {
			f.delete();
		}
		// Dropping the table first lets this file run again on every later start without a
		// duplicate-table error.
		write(new File(SQL, "a.sql"), "DROP TABLE IF EXISTS t_sql_file;\nCREATE TABLE t_sql_file (id INT);\n");
		start(null, null);
		assertTrue(LoadSqlFile.getSqlMsg(), LoadSqlFile.getSqlMsg().contains("a.sql"));
		// Querying the new table proves the statements really ran, not only that the message names
		// the file.
		context.getBean("dataSource", DataSource.class).getConnection().createStatement()
				.executeQuery("select count(*) from t_sql_file").close();

		// b.sql sorts after a.sql, so a.sql runs again and then b.sql fails. The message must show
		// the failure word before b.sql.
		write(new File(SQL, "b.sql"), "CREATE TABLE t_broken (;");
		start(null, null);
		assertTrue(LoadSqlFile.getSqlMsg(), LoadSqlFile.getSqlMsg().matches(".*失败.*b\\.sql.*"));
	}

	@Test
	public void licenceRefusedAndReported() throws Exception {
		// A missing licence file and a well-formed file whose key cannot be verified each give
		// their own message, and both must also be reported as refused.
		LICENSE.delete();
		start(null, null);
		assertEquals("密钥文件无效.", LoadChdInfo.get$001());
		assertReportedRefusal();

		license("bm90IGEga2V5");
		start(null, null);
		assertEquals("密钥验证失败05.", LoadChdInfo.get$001());
		assertReportedRefusal();
	}

	private static void assertReportedRefusal() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so an exception from the
		// constructor cannot leave output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new Coder1();
		} finally {
			System.setOut(out);
		}
		// After a refusal, the printed output must begin with the refusal text, $chd must hold the
		// same text, there must be no time entry, and isPrint must be false.
		assertTrue(printed.toString("UTF-8").startsWith("密钥验证失败." + System.lineSeparator()));
		assertEquals("密钥验证失败.", LoadChdInfo.$chd());
		assertNull(LoadChdInfo.getCt("time"));
		assertFalse(LoadChdInfo.isPrint());
	}

	@Test
	public void readsLicenseNode() throws Exception {
		license("abc");
		// $G reads a slash-separated path in the licence XML and returns null for a node that is
		// absent.
		assertEquals("abc", LoadChdInfo.$G("sentinel_ldk:license/softkey"));
		assertNull(LoadChdInfo.$G("sentinel_ldk:license/module"));
	}
}
