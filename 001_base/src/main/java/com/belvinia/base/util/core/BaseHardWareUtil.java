/*
 * Reads machine identifiers: the MAC addresses of all network interfaces, or of the one that holds
 * the local host address. Each is formatted as upper-case hex pairs joined by hyphens. It also
 * reads a processor id on Windows, or the machine id elsewhere. isMac compares a comma-separated
 * list against every local address, ignoring case.
 */
package com.belvinia.base.util.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

/**
 * 硬件信息
 */
public class BaseHardWareUtil {

	/**
	 * @param mac 逗号分隔的MAC地址，不区分大小写，一个匹配即可
	 * @return 是否包含本机的MAC地址
	 */
	public static boolean isMac(String mac) throws SocketException {
		List<String> lstMac = getMACAddress();
		// Entries are compared untrimmed, so a space after a comma keeps that entry from matching.
		for (String m : mac.split(",")) {
			for (String macaddr : lstMac) {
				if (m.equalsIgnoreCase(macaddr)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return 所有网卡的MAC地址
	 */
	public static List<String> getMACAddress() throws SocketException {
		List<String> lstMac = new ArrayList<String>();
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis.hasMoreElements()) {
			// Interfaces with no hardware address return null and are left out.
			byte[] mac = nis.nextElement().getHardwareAddress();
			if (mac != null) {
				lstMac.add(toMac(mac));
			}
		}
		return lstMac;
	}

	/**
	 * @return 本机地址所在网卡的MAC地址，没有时返回 null
	 */
	public static String getLocalMAC() throws SocketException, UnknownHostException {
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		byte[] mac = ni == null ? null : ni.getHardwareAddress();
		return mac == null ? null : toMac(mac);
	}

	private static String toMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			// Bytes 0x0A and 0xFF give "0A-FF"; a negative byte still prints as two unsigned hex
			// digits.
			sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * @return 本机CPU序列号，读不到时返回空串
	 */
	public static String getGPUID() {
		try {
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				Scanner sc = new Scanner(Runtime.getRuntime().exec(new String[] { "wmic", "cpu", "get", "ProcessorId" }).getInputStream());
				sc.next(); // 标题行 ProcessorId
				// If nothing follows the header, the result is an empty string.
				return sc.hasNext() ? sc.next().trim() : "";
			}
			// Any other system reads /etc/machine-id. Any failure, such as a missing command or
			// file, yields an empty string.
			return new String(Files.readAllBytes(Paths.get("/etc/machine-id")), "UTF-8").trim();
		} catch (Exception e) {
			return "";
		}
	}
}
