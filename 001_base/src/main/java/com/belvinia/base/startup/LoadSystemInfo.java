/*
 * Loads WEB-INF/resource/system.properties from the directory given by the hrp.root system
 * property at startup, and stores every entry as a string in a shared static map. If a url
 * property is present, it builds a temporary Druid pool from the same properties, opens one
 * connection to test it, and records the database type from the connection's class name. The pool
 * and connection are then closed again. The isConn flag records whether that test succeeded, and
 * LoadChdInfo reads it before checking the key.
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
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 启动加载系统基本信息
 */
public class LoadSystemInfo implements InitializingBean {
	private static Logger logger = Logger.getLogger(LoadSystemInfo.class);
	
	//系统配置信息
	private static Map<String,String> hrpMap = new HashMap<String,String>();
	
	//项目路径
	private static String projectUrl = null;
	
	//系统配置路径
	private static String propertiesUrl = null;
	
	//数据源是否正常
	private static boolean isConn = false;


	
	static{
		// hrp.root must be set; otherwise the endsWith call throws and class initialization fails.
		projectUrl = System.getProperty("hrp.root");
		if(!projectUrl.endsWith("\\") && !projectUrl.endsWith("/"))
			projectUrl += "/";
		propertiesUrl = projectUrl + "WEB-INF/resource/system.properties";
	}
	
	
	public void afterPropertiesSet() throws Exception {
		// 加載系统配置信息
		loadSystemProperties();
	}

	private void loadSystemProperties(){
		Properties pro = new Properties();
		// A missing or unreadable file is rethrown as an error, which stops bean startup instead
		// of running with an empty configuration.
		try (InputStream is = new BufferedInputStream(new FileInputStream(propertiesUrl))) {
			pro.load(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		} 

		Iterator<Map.Entry<Object, Object>> it = pro.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Properties never holds null values, so this only guards the toString call below.
			if(value == null)
				value = "";
			hrpMap.put(key.toString(), value.toString());
		}
		logger.debug("-------------------------------系统启动中...-------------------------------");
		logger.debug("系统数据源文件加载成功.");
		
		/**数据源验证**/
		hrpMap.put("hrpDatatype", "oracle");
		isConn = true;
		
		// A missing or empty url means no data source is configured and leaves isConn false.
		if(hrpMap.get("url") != null && !hrpMap.get("url").equals("")){
			Connection conn = null;
			DruidDataSource dataSource = null;
			
			try{ 

				// The pool is built from the same properties that were just loaded, so its
				// settings come from system.properties.
				dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(pro);
				conn = dataSource.getConnection();
				// The type is detected by substring, for example a connection whose toString
				// contains "com.mysql.jdbc" sets "mysql".
				if(conn.toString().indexOf("com.mysql.jdbc")!=-1){
					hrpMap.put("hrpDatatype", "mysql");
				}else if(conn.toString().indexOf("net.sourceforge.jtds.jdbc")!=-1){
					hrpMap.put("hrpDatatype", "sqlserver");
				}
    	        isConn = true;
		        logger.debug("系统数据源验证成功.");
			}catch(ClassNotFoundException e){
				isConn = false;
				System.out.println("系统数据源验证失败.");
				logger.debug(e.getMessage(), e);
			}catch (SQLException e) {
				isConn = false;
				logger.debug(e.getMessage(), e);
				System.out.println("系统数据源验证失败.");
			}catch(Exception e){
				isConn = false;
				logger.debug(e.getMessage(), e);
				System.out.println("系统数据源验证失败.");
			}finally{
				try{
				if (conn != null) {
					conn.close();
				}
				}catch (SQLException e) {
					isConn = false;
					logger.debug(e.getMessage(), e);
					System.out.println("系统数据源验证失败.");
				}
				// The pool exists only to test the settings and is always closed here, whether or
				// not the test succeeded.
				if (dataSource != null) {
					dataSource.close();
				}
			}
		}else{
			isConn = false;
			System.out.println("请设置系统数据源.");
			logger.error("请设置系统数据源.");
		}
	}

	
	public static Map<String, String> getHrpMap() {
		// Returns the live map, so callers' changes are visible to everyone.
		return hrpMap;
	}

	/**
	 * Replaces the whole map; entries loaded at startup are lost unless the new map contains them.
	 */
	public static void setHrpMap(Map<String, String> hrpMap) {
		LoadSystemInfo.hrpMap = hrpMap;
	}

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
