/*
 * Tests that the two startup beans declared in startup-context.xml load settings and refuse
 * licences when started from a classpath context. Each start uses 001_base's shipped properties
 * with one entry changed. The context is closed right away, since the checks read static state the
 * beans leave behind.
 */
package com.belvinia.base.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the two beans as a host application's context declares them, on files laid out at the
 * paths this module's LoadSystemInfo reads.
 */
public class StartupTest {
	private static final File LICENSE = new File(LoadSystemInfo.getProjectUrl() + "/WEB-INF/License.xml");

	/** 001_base's shipped system.properties with one entry changed (key null for none). */
	private static void start(String key, String value) throws Exception {
		Properties pro = new Properties();
		// This relative path only resolves when tests run from this module's folder, next to
		// 001_base.
		try (FileInputStream in = new FileInputStream("../001_base/src/main/webapp/WEB-INF/resource/system.properties")) {
			pro.load(in);
		}
		if (key != null) {
			pro.setProperty(key, value);
		}
		new File(LoadSystemInfo.getPropertiesUrl()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(LoadSystemInfo.getPropertiesUrl())) {
			pro.store(out, null);
		}
		new ClassPathXmlApplicationContext("startup-context.xml").close();
	}

	@Test
	public void settingsAndDataSource() throws Exception {
		// The expected backslashes tie this check to Windows-style path separators.
		assertTrue(LoadSystemInfo.getPropertiesUrl().endsWith("\\WEB-INF\\resource\\system.properties"));
		start("url", "");
		assertFalse(LoadSystemInfo.isConn());
		start(null, null);
		assertTrue(LoadSystemInfo.isConn());
		assertEquals("mysql", LoadSystemInfo.getHrpMap().get("hrpDatatype"));
		start("initialSize", "20");
		assertFalse(LoadSystemInfo.isConn());
	}

	@Test
	public void licenceRefused() throws Exception {
		// A missing file must yield the refusal message ending in 2, while an unverifiable key
		// must yield the one ending in 05.
		LICENSE.delete();
		start(null, null);
		assertEquals("密钥验证失败2.", LoadChdInfo.$chd());

		LICENSE.getParentFile().mkdirs();
		Files.write(LICENSE.toPath(), ("<sentinel_ldk:license xmlns:sentinel_ldk=\"urn:hrp:license\">"
				+ "<softkey>bm90IGEga2V5</softkey></sentinel_ldk:license>").getBytes("UTF-8"));
		start(null, null);
		assertEquals("密钥验证失败05.", LoadChdInfo.$chd());
	}
}
