/*
 * Checks the product key stored in WEB-INF/License.xml once the data source check has passed, and
 * exposes the outcome through static state that other code reads later. checkChdInit reads the
 * softkey node through $G, decrypts it into a pipe-separated record, and requires field 1 to pass
 * BaseHardWareUtil.isMac. Optionally, the key's hospital and product must also match a module
 * block. It then records the expiry outcome in errorMsg and copies record fields into clientInfo.
 * $chd re-runs the expiry check on each call, so a key can expire while the application is
 * running.
 */
package com.belvinia.base.startup;

import com.belvinia.base.util.DateUtil;
import com.belvinia.base.util.WisdomCloud;
import com.belvinia.base.util.core.BaseHardWareUtil;
import com.belvinia.base.util.core.Coder;
import com.belvinia.hrp.sys.service.base.SysConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.InitializingBean;
import org.xml.sax.SAXException;

/**
 * 验证产品信息
 */
public class LoadChdInfo implements InitializingBean {
	private static Logger logger = Logger.getLogger(LoadChdInfo.class);

	/**
	 * Shared by every expiry check; checkChdInit switches it to GMT before the first parse.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Null or empty means no failure is recorded; $chd reports that as "0$".
	 */
	private static String errorMsg = null;

	/**
	 * Holds the decrypted pipe-separated key record once checkChdInit has run, and null before
	 * that.
	 */
	private static String softInfo = null;

	//版本标识：vertype为true时为0，默认1
	private static int verFlag = 1;

	//密钥、硬件及产品信息是否验证通过
	private static boolean verified = false;
	
	/**
	 * Filled only after a fully verified key: time, name and vertype always, plus fwtime and
	 * isprint for a 9-field record.
	 */
	private static Map<String,String> clientInfo = new HashMap<String,String>();
	
	@Resource(name = "sysConfigService")
	private final SysConfigService sysConfigService = null;

	public void afterPropertiesSet() throws Exception {
		// Depends on LoadSystemInfo having loaded first; while isConn is still false the key is
		// never checked and verified stays false.
		if(LoadSystemInfo.getProjectUrl()==null){
			logger.error("项目路径异常。");			
			return;
		}
		if(!LoadSystemInfo.isConn()){
			return;
		}
		checkChdInit();
	}

	private void checkChdInit() {
		// Reset first so that a failed re-run cannot keep an earlier success.
		verified = false;
		// Makes the expiry date parse in GMT, so a key lasts until 23:59:59 GMT on its last day.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			softInfo = $G("sentinel_ldk:license/softkey");
			if (softInfo == null) {
				errorMsg = "密钥文件无效.";
				logger.debug("密钥文件无效.");
				return;
			} else {
				softInfo = decryptSoft(softInfo);
			}
			// At least five fields are needed because indexes 1 to 4 are read below; a failed
			// decryption also lands here as null.
			if (softInfo == null||softInfo.split("\\|").length<5) {
				errorMsg = "密钥验证失败05.";
				logger.debug("密钥验证失败" + "1" + ".");
				return;
			}
			// The product match is enforced only when the record has exactly seven fields; records
			// of other lengths skip it.
			if(softInfo.split("\\|").length==7){
				if(!checkProduct()){
					errorMsg = "密钥验证失败.产品不符合.";
					return;
				}
			}
		} catch (FileNotFoundException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败2.";

			return;
		} catch (DocumentException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败3.";

			return;
		} catch (UnsupportedEncodingException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败4.";
			return;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败5.";
			return;
		}
		String mac = softInfo.split("\\|")[1];
		boolean isMac = false;
		try {
			isMac = BaseHardWareUtil.isMac(mac);
		} catch (SocketException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败7.";
			return;

		}
		if (!isMac) {
			errorMsg = "密钥验证失败9.";
			logger.debug("密钥验证失败" + "9" + ".");
			return;
		}
		if (softInfo.split("\\|")[4].equals("true")) {
			verFlag =0;
		}
		verified = true;
		// Runs after verified is set so that an unexpired date can clear errorMsg.
		checkExpiry();
		clientInfo.put("time", softInfo.split("\\|")[2]);
		clientInfo.put("name", softInfo.split("\\|")[3]);
		clientInfo.put("vertype", softInfo.split("\\|")[4]);
		if(softInfo.split("\\|").length==9){
			clientInfo.put("fwtime", softInfo.split("\\|")[7]);
			clientInfo.put("isprint", softInfo.split("\\|")[8]);
		}
		// The year/month and system parameter caches are loaded only when the key is verified.
		sysConfigService.queryYearMonthInit(null);
		sysConfigService.querySysParaInit(null);
	}

	/**
	 * 创建不解析外部实体的读取器
	 */
	private static SAXReader newSecureReader() {
		// If the parser rejects a feature, the error is logged and the reader is still returned
		// with that feature at its default.
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.debug(e.getMessage(), e);
		}
		return saxReader;
	}

	/**
	 * 读取节点
	 * 
	 * @param xmlPath
	 *            xml路径
	 * @return 节点值
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	public static String $G(String xmlPath) throws FileNotFoundException, DocumentException {
		// Re-reads the whole file on every call; returns null when the file is missing or the path
		// matches nothing, and otherwise the text of the first match.
		File file = new File(LoadSystemInfo.getProjectUrl()+"/WEB-INF/License.xml");
		if (!file.exists()) {
			return null;
		}
		SAXReader saxReader = newSecureReader();
		Document document = saxReader.read(new FileInputStream(file));
		List<Element> contentList = new ArrayList<Element>();
		contentList = document.selectNodes(xmlPath);
		if (contentList != null && contentList.size() > 0) {
			return contentList.get(0).getText();
		}
		return null;
	}

	/**
	 * 解密
	 * 
	 * @param s
	 *            字符串
	 * @return 解密后的字符串，发生异常返回null
	 */
	private String decryptSoft(String s) {
		try {
			WisdomCloud wc = new WisdomCloud();
			// The input goes through WisdomCloud.decrypt, then Coder.decryptBASE64, and is read as
			// UTF-8; any exception turns into null for the caller to reject.
			return new String(Coder.decryptBASE64(wc.decrypt(s)), "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 验证有效期
	 */
	private static void checkExpiry() {
		if (softInfo == null || softInfo.equals("")||softInfo.split("\\|").length<5) {
			logger.debug("密钥验证失败GD01.");
			return;
		}
		try {
			long nowTime=new Date().getTime();
			// The date in field 2 gets " 23:59:59" appended, so the key is still valid for the
			// whole of its last day.
			long infoTime=dateFormat.parse(softInfo.split("\\|")[2]+" 23:59:59").getTime();
			if(nowTime>infoTime){
				errorMsg = "密钥验证失败.超过有效期."+softInfo.split("\\|")[2];
				logger.debug("密钥验证失败.超过有效期."+softInfo.split("\\|")[2]);
			}else if(verified){
				// An unexpired date clears errorMsg only for a key that passed checkChdInit's checks.
				errorMsg =null;
			}
		}catch (NumberFormatException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败2.";

		}catch (ParseException e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败2.";

		}catch (Exception e) {
			logger.debug(e.getMessage(), e);
			errorMsg = "密钥验证失败2.";

		}
	}
	
	public static String $chd(){
		checkExpiry();
		if(errorMsg==null ||errorMsg.equals("")){
			return "0$";
		}else{
			return errorMsg;
		}		
	}
	
	
	/**
	 * 检测产品信息
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static boolean checkProduct() throws UnsupportedEncodingException, Exception{
		String module= $G("sentinel_ldk:license/module");
		if (module == null ||module.equals("")) {
			return false;
		}
		String infoXml=new String(Coder.decryptBASE64(module), "UTF-8");
		if (infoXml == null ||infoXml.equals("")) {
			return false;
		}
		// Wrapped in a single root element because the decoded module text may hold several
		// sibling elements, which alone would not parse as a document.
		infoXml="<?xml version=\"1.0\" encoding=\"utf-8\"?><root>"+infoXml+"</root>";
		Document document = newSecureReader().read(new StringReader(infoXml));
		Element content =null;
		content = (Element)document.selectSingleNode("/root/hospital");
		if(content==null){
			logger.debug("密钥验证失败.GP02.");
			return false;
		} 
		logger.debug(content.getTextTrim());
		// The hospital must equal field 3 of the key record exactly after trimming.
		if(!content.getTextTrim().equals(softInfo.split("\\|")[3])){
			logger.debug("密钥验证失败.单位不符合.");
			return false;
		} 
		content = (Element)document.selectSingleNode("/root/product");
		if(content==null){
			logger.debug("密钥验证失败.GP01.");
			return false;
		} 
		logger.debug(content.getTextTrim());
		// Index 5 is safe here because the caller runs this only for seven-field records.
		if(!content.getTextTrim().equals(softInfo.split("\\|")[5])){
			logger.debug("密钥验证失败.产品不符合."+"："+softInfo.split("\\|")[5]);
			return false;
		}
		return true;
	}

	public static String get$001() {
		return errorMsg;
	}

	public static void set$001(String err) {
		errorMsg=err;
	}

	public static int get$100() {
		return verFlag;
	}

	public static void set$100(int verflag) {
		verFlag=verflag;
	}

	public static boolean isPrint(){
		String fwtime=clientInfo.get("fwtime");
		if(fwtime==null ||fwtime.equals("")){
			return false;//不允许打印
		}
		// The remaining checks run only when DateUtil.isDiffFromToday accepts fwtime with offset
		// 0.
		if(!DateUtil.isDiffFromToday(fwtime,0)){
			return false;
		}
		String isprint=clientInfo.get("isprint");
		if(isprint==null ||isprint.equals("false")){
			return false;//不允许打印
		}
		 String date = DateUtil.getSysDate();
		 // The date with hyphens removed is read as an integer, so if getSysDate returns only
		 // digits and hyphens, its parity is that of its last digit.
		 if(Integer.parseInt(date.replace("-", ""))%2==0){
			 return true;
		 }
		return false;
	}
	
	/**
	 * Returns null for a missing or blank entry, and otherwise the stored value untrimmed.
	 */
	public static String getCt(String param){
		if(clientInfo==null || clientInfo.get(param)==null){
			return null; 
		 }else{
		     if(clientInfo.get(param).trim().equals("")){
					return null; 
			 }else{
				return clientInfo.get(param);	
		     }
		 }
	}
}
