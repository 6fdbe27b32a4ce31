package com.alibaba.dubbo.rpc.protocol.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * Reads the invoke context that a consumer sends along with a call over http: URL-encoded (UTF-8) name=value pairs
 * joined by '&amp;', e.g. {@code tenantId=t1&accountId=a1}.
 */
public class KdContextCodec {
	public static KDInvokeContext decode(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(urlDecode(name), urlDecode(value));
		}
		return new KDInvokeContext(values);
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
