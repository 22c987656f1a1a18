/*
 * Date helpers on ISO yyyy-MM-dd strings, measured against today's date in the default time zone.
 */
package com.belvinia.base.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * @return 系统日期 yyyy-MM-dd
	 */
	public static String getSysDate() {
		return LocalDate.now().toString();
	}

	/**
	 * @return date(yyyy-MM-dd)是否在今天之后至少days天
	 */
	public static boolean isDiffFromToday(String date, int days) {
		// A past date gives a negative count, so it fails any check with days of zero or more.
		return ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date)) >= days;
	}
}
