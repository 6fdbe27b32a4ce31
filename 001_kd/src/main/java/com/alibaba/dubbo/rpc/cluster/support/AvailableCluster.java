/*
 * Sends each call to the first invoker in the list that reports itself available, and never uses
 * the load balancer. If none is available, it parks the thread about 100 ms and scans once more.
 * If that also fails, it throws an RpcException whose message lists every invoker's
 * "default.instance.id" URL parameter. removeIpAndPort is a private helper that masks the first
 * host-and-port-like match in a string.
 */
package com.alibaba.dubbo.rpc.cluster.support;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.DubboErrorCode;
import kd.bos.util.resource.Resources;

public class AvailableCluster implements Cluster {
	public final static String NAME = "available";

	@Override
	public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
		return new AbstractClusterInvoker<T>(directory) {
			@Override
			public Result doInvoke(Invocation invocation, List<Invoker<T>> invokers, LoadBalance loadbalance)
					throws RpcException {
				// List order alone decides which invoker is tried, so the first available one
				// takes every call.
				for (final Invoker<T> invoker : invokers) {
					if (invoker.isAvailable()) {
						return invoker.invoke(invocation);
					}
				}
				
				//如果第一次没有可用的invoke,则等待100毫秒，再检查一次
				LockSupport.parkNanos(100*1000*1000L);
				
				for (final Invoker<T> invoker : invokers) {
					if (invoker.isAvailable()) {
						return invoker.invoke(invocation);
					}
				}
				List<String> mserviceInstanceIdList =new ArrayList<>(invokers.size());
				for (Invoker<T> invoker : invokers) {
					// A missing parameter adds null, which prints as "null" in the message.
					mserviceInstanceIdList.add(invoker.getUrl().getParameter("default.instance.id"));
				}
				String message = Resources.getString("服务不可用, invoker列表为:","AvailableCluster_0", "bos-mservice-dubbox")+mserviceInstanceIdList;
				throw new RpcException(DubboErrorCode.consumerProviderNetworkClose.getCode(), message);
			}
		};
	}

	/**
	 * 去掉ipv4 和 端口
	 */
	private String removeIpAndPort(String oldStr) {
		// The bracket is a character class, so it matches one character from that set rather than
		// the prefix. Then come one to six word groups of up to 30 characters each, optionally
		// joined by dots, a colon and digits. For "x/h1.h2:80" the match is "/h1.h2:80", and the
		// result is "x********".
		String regex= "([zookeeper://])(\\w{1,30}(\\.)?){1,6}:(\\d+)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(oldStr);
		if (matcher.find()) {
			// Only the first match is found, but replace() masks every occurrence of that exact
			// text.
			return oldStr.replace(matcher.group(), "********");
		}
		return oldStr;
	}
}
