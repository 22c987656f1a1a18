/*
 * Loads WEB-INF/resource/system.properties, located under the hrp.root system property, into a
 * shared static map at Spring startup and probes the configured database once. The probe builds a
 * Druid pool from the same properties and opens one connection to learn the database type from its
 * class name, then closes both. The result is kept in isConn, which LoadChdInfo reads before
 * running its license check, so this bean must be initialized first.
 */
package com.belvinia.base.startup;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Class Description: 系统启动加载
 */
public class LoadSystemInfo implements InitializingBean {
	private static Logger logger = Logger.getLogger(LoadSystemInfo.class);
	private static Map<String, String> hrpMap = new HashMap<String, String>();
	// webapp 根目录路径 方便读地址
	private static final String projectUrl = System.getProperty("hrp.root") + "\\";
	private static final String propertiesUrl = projectUrl + "WEB-INF\\resource\\system.properties";
	// 标志是否连接数据库成功
	private static boolean isConn = false;

	public void afterPropertiesSet() throws Exception {
		loadSystemProperties();
	}

	/**
	 * @description 加载系统数据源
	 */
	private void loadSystemProperties() {
		Properties pro = new Properties();
		try (InputStream is = new BufferedInputStream(new FileInputStream(propertiesUrl))) {
			pro.load(is);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or unreadable file aborts bean initialization instead of leaving an empty
			// map.
			throw new ExceptionInInitializerError(e);
		}
		Iterator<Entry<Object, Object>> it = pro.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Object, Object> entry = it.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			if (val == null) {
				val = "";
			}
			// Every key from the file is copied as a string, so hrpMap mirrors the file before the
			// derived entries below are added.
			hrpMap.put(key.toString(), val.toString());
		}
		logger.debug("-------------------------------系统启动中...-------------------------------");
		logger.debug("系统数据源文件加载成功.");
		// Written after the copy, so any hrpDatatype in the file is overwritten; it stays oracle
		// unless the probe recognises another driver.
		hrpMap.put("hrpDatatype", "oracle"); // 默认为oracle
		// isConn starts true and is cleared below when the probe fails, or when no url is set.
		isConn = true; // 标志是否连接数据库成功
		// 验证数据源连接
		if (hrpMap.get("url") != null && !hrpMap.get("url").equals("")) {
			Connection conn = null;
			DruidDataSource dataSource = null;
			try {
				// The whole properties file is handed to Druid; the pool and its connection are opened
				// only as a probe and closed in finally.
				dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(pro);
				conn = dataSource.getConnection();
				// The driver is recognised by its package name inside the connection's toString:
				// com.mysql.jdbc gives mysql, net.sourceforge.jtds.jdbc gives sqlserver, and
				// anything else keeps oracle.
				if (conn.toString().indexOf("com.mysql.jdbc") != -1) {
					hrpMap.put("hrpDatatype", "mysql");
				} else if (conn.toString().indexOf("net.sourceforge.jtds.jdbc") != -1) {
					hrpMap.put("hrpDatatype", "sqlserver");
				}
				isConn = true;
				logger.debug("系统数据源验证成功.");
			} catch (ClassNotFoundException e) {
				isConn = false;
				System.out.println("系统数据源验证失败.");
				logger.debug(e.getMessage(), e);
			} catch (SQLException e) {
				isConn = false;
				logger.debug(e.getMessage(), e);
				System.out.println("系统数据源验证失败.");
			} catch (Exception e) {
				isConn = false;
				logger.debug(e.getMessage(), e);
				System.out.println("系统数据源验证失败.");
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					// A failure to close the probe connection also counts as a failed connection,
					// even after a successful probe.
					isConn = false;
					logger.debug(e.getMessage(), e);
					System.out.println("系统数据源验证失败.");
				}
				if (dataSource != null) {
					dataSource.close();
				}
			}
		} else {
			// With no url key, or an empty one, no probe is made, and LoadChdInfo will then skip
			// its license check.
			isConn = false;
			System.out.println("请设置系统数据源.");
			logger.error("请设置系统数据源.");
		}
	}

	public static Map<String, String> getHrpMap() {
		return hrpMap;
	}

	/**
	 * Replaces the whole map seen by every later caller of getHrpMap.
	 */
	public static void setHrpMap(Map<String, String> hrpMap) {
		LoadSystemInfo.hrpMap = hrpMap;
	}

	/**
	 * Includes the trailing backslash; LoadChdInfo appends '/WEB-INF/License.xml' to it.
	 */
	public static String getProjectUrl() {
		return projectUrl;
	}

	public static String getPropertiesUrl() {
		return propertiesUrl;
	}

	public static boolean isConn() {
		return isConn;
	}
}
