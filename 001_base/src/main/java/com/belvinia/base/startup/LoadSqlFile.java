/*
 * On bean start, runs every .sql file in the folder named after the configured database type, in
 * file-name order. Each file is split on semicolons and the non-blank pieces are executed over one
 * shared statement. Nothing runs when the system has no connection or the folder holds no such
 * files. The outcome is kept in a static message that getSqlMsg returns.
 */
package com.belvinia.base.startup;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 启动执行数据库类型对应的SQL文件
 */
public class LoadSqlFile implements InitializingBean {
	private static Logger logger = Logger.getLogger(LoadSqlFile.class);

	//SQL文件加载信息，没有执行时为null
	private static String sqlMsg = null;

	@Resource(name = "dataSource")
	private DataSource dataSource;

	public void afterPropertiesSet() throws Exception {
		// Reset first so a later start never reports the previous run's result; null means nothing
		// was executed.
		sqlMsg = null;
		if (!LoadSystemInfo.isConn()) {
			return;
		}
		File[] files = new File(LoadSystemInfo.getProjectUrl() + "WEB-INF/resource/sql/"
				+ LoadSystemInfo.getHrpMap().get("hrpDatatype")).listFiles((dir, name) -> name.endsWith(".sql"));
		if (files == null || files.length == 0) {
			return;
		}
		// Sorting by path fixes the run order, e.g. a.sql runs before b.sql.
		Arrays.sort(files);
		StringBuilder loaded = new StringBuilder();
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			for (File file : files) {
				try {
					// The piece after the last semicolon is usually only whitespace, which the
					// blank check skips.
					for (String sql : new String(Files.readAllBytes(file.toPath()), "UTF-8").split(";")) {
						if (!sql.trim().equals("")) {
							stmt.execute(sql);
						}
					}
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
					sqlMsg = "SQL文件加载失败：" + file.getName() + "，" + e.getMessage();
					// The first failing statement ends the whole run: later files are not executed
					// and the message names only the failing file.
					return;
				}
				loaded.append(" ").append(file.getName());
			}
		}
		sqlMsg = "SQL文件加载成功：" + loaded.toString().trim();
	}

	public static String getSqlMsg() {
		return sqlMsg;
	}
}
