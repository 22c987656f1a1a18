/*
 * Validates the installation's license key once at Spring startup and then answers status queries
 * from other code. afterPropertiesSet reads the softkey node from WEB-INF/License.xml through $G
 * and decrypts it into a '|'-separated record. checkChdInit then compares that record's fields
 * with this machine's CPU id and MAC addresses, the optional module block in License.xml and the
 * expiry date. The outcome lives in static fields: errorMessage holds the failure, while
 * vertypeFlag and client hold key contents. $chd re-runs the expiry check on each call, and the
 * whole check runs only after LoadSystemInfo has set its connection flag.
 */
package com.belvinia.base.startup;

import com.belvinia.base.util.WisdomCloud;
import com.belvinia.base.util.core.BaseHardWareUtil;
import com.belvinia.base.util.core.Coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.InitializingBean;

public class LoadChdInfo implements InitializingBean {
	private static Logger logger = Logger.getLogger(LoadChdInfo.class);
	/**
	 * Parses the expiry field of the key; checkChdInit sets its time zone to GMT before any parse,
	 * so a date means midnight GMT at the start of that day.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static String errorMessage = null; // 错误信息
	private static String softKey = null; // 解密后的密钥信息
	private static int vertypeFlag = 1; // 版本标志：密钥中 vertype 为 true 时为 0，否则为 1
	/**
	 * Set only at the end of the hardware checks; checkExpiry uses it to decide whether a date
	 * that has not passed may clear errorMessage.
	 */
	private static boolean verified = false; // 密钥、硬件及产品信息是否验证通过

	/**
	 * Filled with the key's time, name and vertype fields only when the CPU and MAC checks pass,
	 * so it stays empty after any earlier failure; it is filled even when the key has expired.
	 */
	public static Map<String, String> client = new HashMap<String, String>(); // 证书中包含的信息

	/**
	 * isConn starts false and is set only by LoadSystemInfo's own afterPropertiesSet, so that bean
	 * must be initialized before this one or no check runs.
	 */
	public void afterPropertiesSet() throws Exception {
		String projectUrl = LoadSystemInfo.getProjectUrl();
		if (projectUrl == null) {
			logger.error("项目路径异常。");
			return;
		}
		if (!LoadSystemInfo.isConn()) {
			return;
		}
		checkChdInit();
	}

	/**
	 * 验证证书功能
	 */
	private void checkChdInit() {
		// Must happen before checkExpiry parses the date; the shared formatter keeps this zone for
		// every later $chd call.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			softKey = $G("sentinel_ldk:license/softkey");
		
			// A decryption failure yields null, which ends in the same failure as a record with
			// fewer than five '|' fields; at least five are needed because indexes 0 to 4 are read
			// below.
			softKey = decryptSoftKey(softKey);
			if (softKey == null || softKey.split("\\|").length < 5) {
				errorMessage = "密钥验证失败05.";
				logger.debug("密钥验证失败1.");
				return;
			}
			// Only a seven-field key carries a product at index 5, so the module check runs only
			// then; keys with five or six fields skip it.
			if (softKey.split("\\|").length == 7) {
				if (!checkProductModule()) {
					errorMessage = "密钥验证失败.产品不符合.";
					return;
				}
			}

		} catch (FileNotFoundException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败2.";
			return;
		} catch (DocumentException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败3.";
			return;
		} catch (UnsupportedEncodingException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败4.";
			return;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败5.";
			return;
		}
		logger.debug(new StringBuilder("CPUID：").append(BaseHardWareUtil.getGPUID()).toString());

		// Field 0 is the CPU id with hyphens removed, compared case-sensitively: 'AB-12-CD' must
		// equal 'AB12CD' exactly.
		if (!softKey.split("\\|")[0].replace("-", "").equals(BaseHardWareUtil.getGPUID())) {
			errorMessage = "密钥验证失败6.";
			return;
		}

		// Field 1 is a comma-separated list of allowed MAC addresses; one case-insensitive match
		// against the primary local MAC, or else against any address from getMACAddress, is
		// enough.
		String mac = softKey.split("\\|")[1];
		boolean isMac = false;
		try {
			String localmac = BaseHardWareUtil.getLocalMAC();
			if (localmac != null && !localmac.trim().equals("")) {
				logger.debug(new StringBuilder("MAC地址：").append(localmac).toString());
				for (int i = 0; i < mac.split(",").length; i++) {
					if (mac.split(",")[i].equalsIgnoreCase(BaseHardWareUtil.getLocalMAC())) {
						isMac = true;
						break;
					}
				}
			}
			// The fallback runs when the primary MAC is blank or not listed, and it tries every
			// interface address against every allowed entry.
			if (!isMac) {
				List<String> lstMac = BaseHardWareUtil.getMACAddress();
				if (lstMac != null && lstMac.size() > 0) {
					for (int i = 0; i < mac.split(",").length; i++) {
						for (String macaddr : lstMac) {
							if (mac.split(",")[i].equalsIgnoreCase(macaddr)) {
								isMac = true;
								break;
							}
						}
						if (isMac) {
							break;
						}
					}
				}
			}
		} catch (SocketException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败7.";
			return;
		} catch (UnknownHostException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败8.";
			return;
		}
		if (!isMac) {
			errorMessage = "密钥验证失败9.";
			logger.debug("密钥验证失败9.");
			return;
		}
		
		// Field 4 must be exactly the string 'true' to switch vertypeFlag to 0.
		if(softKey.split("\\|")[4].equals("true")){
			vertypeFlag = 0;
		}
		// errorMessage can be non-null here only if it was set before this method ran, for example
		// through set$001; verified then stays false, and checkExpiry will not clear that message.
		verified = (errorMessage == null);
		checkExpiry();

		client.put("time", softKey.split("\\|")[2]);
		client.put("name", softKey.split("\\|")[3]);
		client.put("vertype", softKey.split("\\|")[4]);
	}

	/**
	 * 
	 * @description 读取 License.xml 中指定节点的值
	 * @param xmlPath
	 *            xml路径
	 * @return 第一个匹配节点的文本，没有匹配时返回 null
	 */
	public static String $G(String xmlPath) throws FileNotFoundException, DocumentException {
		// Opens and parses License.xml on every call, using the project root plus /WEB-INF, so
		// each lookup reflects the file's current contents.
		SAXReader saxReader = new SAXReader();
		Document document = saxReader.read(new FileInputStream(new File(LoadSystemInfo.getProjectUrl() + "/WEB-INF/License.xml")));
		List<Element> contentList = new ArrayList<Element>();
		contentList = document.selectNodes(xmlPath);
		if (contentList == null || contentList.size() <= 0)
			return null;
		return contentList.get(0).getText();
	}

	/**
	 * 解密Chd
	 * 
	 * @return 解密后的字符串，失败时返回 null
	 */
	private String decryptSoftKey(String SoftKey) {
		try {
			// Two stages: WisdomCloud.decrypt runs first, then its result is Base64-decoded and
			// read as UTF-8; any exception in either stage returns null instead of propagating.
			WisdomCloud wc = new WisdomCloud();
			return new String(Coder.decryptBASE64(wc.decrypt(SoftKey)), "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 过期时间验证.
	 */
	private static void checkExpiry() {
		// Returns without touching errorMessage when there is no usable key, which is the case
		// when checkChdInit failed before decryption or never ran.
		if (softKey == null || softKey.equals("") || softKey.split("\\|").length < 5) {
			logger.debug("密钥验证失败GD01.");
			return;
		}
		try {
			Date date = new Date();
			// The key counts as expired once the current instant passes midnight GMT at the start
			// of the date in field 2, so it is already expired during that day.
			if (date.getTime() > dateFormat.parse(softKey.split("\\|")[2]).getTime()) {
				errorMessage = new StringBuilder("密钥验证失败.超过有效期.").append(softKey.split("\\|")[2]).toString();
				logger.debug(new StringBuilder("密钥验证失败.超过有效期.").append(softKey.split("\\|")[2]).toString());
			} else if (verified) {
				errorMessage = null;
			}
		} catch (NumberFormatException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败2.";
		} catch (ParseException e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败2.";
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			errorMessage = "密钥验证失败2.";
		}
	}

	/**
	 * @return 验证失败时返回错误信息，否则返回 "0$"
	 */
	public static String $chd() {
		// Re-evaluates expiry on each call, so a long-running process starts returning the expiry
		// message once the date passes; an empty message counts as success.
		checkExpiry();
		if (errorMessage != null && !errorMessage.equals("")) {
			return errorMessage;
		}
		return "0$";
	}

	/**
	 * 产品模块授权.
	 * 
	 * @throws Exception
	 */
	private static boolean checkProductModule() throws UnsupportedEncodingException, Exception {
		
		String infoXml = $G("sentinel_ldk:license/module");
		if (infoXml == null || infoXml.equals("")) {
			return false;
		}
		// The module node is Base64 text that decodes to an XML fragment; it is wrapped in a root
		// element so that several sibling elements parse as one document.
		infoXml = new String(Coder.decryptBASE64(infoXml), "UTF-8");
		if (infoXml == null || infoXml.equals("")) {
			return false;
		}
		infoXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>").append(infoXml).append("</root>").toString();
		// 读取字符串，生成dom树
		Document document = DocumentHelper.parseText(infoXml);// 创建一个org.dom.document对象
		Element content = null;
		// 单位信息
		content = (Element) document.selectSingleNode("/root/hospital");
		if (content == null) {
			logger.debug("密钥验证失败.GP02.");
			return false;
		}
		logger.debug(content.getTextTrim());
		// The hospital element must equal key field 3 and the product element must equal field 5;
		// only the XML text is trimmed before each comparison.
		if (!content.getTextTrim().equals(softKey.split("\\|")[3])) {
			logger.debug("密钥验证失败.单位不符合.");
			return false;
		}
		// 产品信息
		content = (Element) document.selectSingleNode("/root/product");
		if (content == null) {
			logger.debug("密钥验证失败.GP01.");
			return false;
		}
		logger.debug(content.getTextTrim());
		if (!content.getTextTrim().equals(softKey.split("\\|")[5])) {
			logger.debug(new StringBuilder("密钥验证失败.产品不符合.：").append(softKey.split("\\|")[5]).toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns errorMessage as last set by checkChdInit, checkExpiry or set$001, without re-running
	 * the expiry check that $chd performs.
	 */
	public static String get$001() {
		return errorMessage;
	}

	public static void set$001(String errorMessage) {
		LoadChdInfo.errorMessage = errorMessage;
	}

	public static int get$100() {
		return vertypeFlag;
	}

	public static void set$100(int vertypeFlag) {
		LoadChdInfo.vertypeFlag = vertypeFlag;
	}

}
