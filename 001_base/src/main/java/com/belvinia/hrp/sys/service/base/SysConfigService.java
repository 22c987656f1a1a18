/*
 * Copies the newest accounting year and month, and every system parameter, into the shared map
 * from LoadSystemInfo.getHrpMap. SQL errors are only logged at debug level, which leaves the map
 * as it was.
 */
package com.belvinia.hrp.sys.service.base;

import com.belvinia.base.startup.LoadSystemInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 加载系统会计年月及系统参数
 */
public class SysConfigService {
	private static Logger logger = Logger.getLogger(SysConfigService.class);

	@Resource(name = "dataSource")
	private DataSource dataSource;

	/**
	 * 最新的会计年月放入系统配置信息
	 */
	public void queryYearMonthInit(Map<String, Object> entityMap) {
		// Sorting by year, then month, descending with limit 1 picks the latest period. An empty
		// table leaves acc_year and acc_month unchanged.
		try (Connection conn = dataSource.getConnection();
				ResultSet rs = conn.createStatement().executeQuery(
						"select acc_year, acc_month from sys_year_month order by acc_year desc, acc_month desc limit 1")) {
			if (rs.next()) {
				LoadSystemInfo.getHrpMap().put("acc_year", rs.getString("acc_year"));
				LoadSystemInfo.getHrpMap().put("acc_month", rs.getString("acc_month"));
			}
		} catch (SQLException e) {
			logger.debug(e.getMessage(), e);
		}
	}

	/**
	 * 系统参数放入系统配置信息
	 */
	public void querySysParaInit(Map<String, Object> entityMap) {
		try (Connection conn = dataSource.getConnection();
				ResultSet rs = conn.createStatement().executeQuery("select para_code, para_value from sys_para")) {
			while (rs.next()) {
				// Parameter codes share the map with every other key, so a code named acc_year
				// would replace that entry. A repeated code keeps the value of the last row read.
				LoadSystemInfo.getHrpMap().put(rs.getString("para_code"), rs.getString("para_value"));
			}
		} catch (SQLException e) {
			logger.debug(e.getMessage(), e);
		}
	}
}
