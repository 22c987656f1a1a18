/*
 * Checks at servlet construction that the loaded key info has its time, name and vertype entries,
 * then prints the stored failure message or a success line, followed by any SQL load message.
 */
package com.belvinia.base.util.core;

import com.belvinia.base.startup.LoadChdInfo;
import com.belvinia.base.startup.LoadSqlFile;

import javax.servlet.http.HttpServlet;

/**
 * 启动时校验授权密钥信息并输出校验结果及SQL文件加载信息
 */
public class Coder1 extends HttpServlet {
	public Coder1() {
		// Only the first missing entry sets the failure message, and any non-empty message already
		// stored is still printed below instead of success.
		if (LoadChdInfo.getCt("time") == null) {
			LoadChdInfo.set$001("密钥验证失败.");
		} else if (LoadChdInfo.getCt("name") == null) {
			LoadChdInfo.set$001("密钥验证失败.");
		} else if (LoadChdInfo.getCt("vertype") == null) {
			LoadChdInfo.set$001("密钥验证失败.");
		}
		if (LoadChdInfo.get$001() != null
				&& !LoadChdInfo.get$001().equals("")) {
			System.out.println(LoadChdInfo.get$001());
		} else {
			System.out.println("密钥验证成功.");
		}
		if (LoadSqlFile.getSqlMsg() != null
				&& !LoadSqlFile.getSqlMsg().equals("")) {
			System.out.println(LoadSqlFile.getSqlMsg());
		}
	}
}
