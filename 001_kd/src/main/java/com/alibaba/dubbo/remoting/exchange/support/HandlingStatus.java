/*
 * Tracks, per client instance id, which request ids are being handled right now and which
 * responses are being held for that client. beginHandleRequest and endHandleRequest add and remove
 * a (client id, request id) entry stamped with its start time, and getProcessingList and
 * getHandlingCount read those entries. handleResponse appends to a per-client list,
 * getResponseList returns a copy and refreshes the client's touch time, and remove drops one
 * response. A single-thread timer, started when the class loads, discards the lists of clients not
 * touched within the timeout. All state is static, so every caller in the JVM shares it.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.exchange.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HandlingStatus {
	/**
	 * Keyed by client instance id, then request id; the value is the millisecond time handling
	 * began.
	 */
	private static ConcurrentTable<String, Long, Long> processingRequest = new ConcurrentTable<>();
	protected static final Logger logger = LoggerFactory.getLogger(HandlingStatus.class);
	
	public static final String DUBBOREQUESTIDKEY = "RPC.RequestId";
	private static Map<String, List<Response>> responses;
	/**
	 * Time of the client's last poll, or of its first held response if it never polled; the expiry
	 * sweep reads only this map.
	 */
	private static Map<String, Long> touchTime;
	//每隔一分钟删掉没有访问倒响应过期的客户端响应
	static {
		ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
		// The first sweep runs 300 seconds after class load, and later sweeps run every 60 seconds
		// on one thread.
		es.scheduleAtFixedRate(() -> removeExpiredClientResponse(), 300, 60, TimeUnit.SECONDS);
		responses = new ConcurrentHashMap<String, List<Response>>(); 
		touchTime = new ConcurrentHashMap<String, Long>();
	}

	
	/**
	 * 当前线程已经收到请求，但是还未开始处理
	 */
	public static void receiveHandleRequest(String clientInstanceId,long rid) {
		logger.debug("receiveHandleRequest requestId:" + clientInstanceId + "," + rid);
	}
	
	/**
	 * 当前线程项要开始处理一个请求
	 * @param rid
	 */
	public static void beginHandleRequest(String clientInstanceId,long rid) {
		logger.debug("beginHandleRequest requestId:" + clientInstanceId + "," + rid);
		processingRequest.put(clientInstanceId, rid, System.currentTimeMillis());
	}
	
	/**
	 * 当前线程已处理完一个请求
	 * @param rid
	 */
	public static void endHandleRequest(String clientInstanceId,long rid) {
		logger.debug("endHandleRequest requestId:" + clientInstanceId + "," + rid);
		processingRequest.remove(clientInstanceId, rid);
	}
	
	
	/**
	 * 当前线程正开始返回响应
	 * @param clientInstanceId
	 * @param rid
	 */
	public static void beginSyncResponse(String clientInstanceId,long rid) {
		logger.debug("beginSyncResponse requestId:" + clientInstanceId + "," + rid);
	}
	

	
	public static Long[] getProcessingList(String clientInstanceId) {
		Map<Long,Long> rows = processingRequest.row(clientInstanceId );
		// Only the request ids are returned; the start times are dropped.
		return rows.keySet().toArray(new Long[]{});
	}
	
	public static int getHandlingCount() {
		return processingRequest.size();
	}
	
	
	public static void handleResponse(String clientInstanceId,Response response) {
		// A client that never polls expires from its first response on.
		touchTime.putIfAbsent(clientInstanceId, System.currentTimeMillis());
		List<Response> responsels = getOrCreateClientResponses(clientInstanceId);
		responsels.add(response);
	}
	
	public static List<Response> getResponseList(String clientInstanceId) {
		// A poll counts as access even when nothing is held, which restarts the client's expiry
		// clock.
		touchTime.put(clientInstanceId, System.currentTimeMillis());
		List<Response> responseLs = responses.get(clientInstanceId);
		if(responseLs == null || responseLs.size() == 0)
			return Collections.emptyList();
		// Returns a copy, because the stored list is only synchronized per call and other threads
		// keep adding to it and removing from it.
		return new ArrayList<>(responseLs);
	}
	
	public static void remove(String clientInstanceId,Response r) {
		// An unknown client gets an empty list registered before the removal, instead of the
		// method returning early.
		List<Response> responsels = getOrCreateClientResponses(clientInstanceId);
		responsels.remove(r);
	}
	
	private static List<Response> getOrCreateClientResponses(String clientInstanceId) {
		// computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first responses for one
		// client share a single list.
		return responses.computeIfAbsent(clientInstanceId, k -> Collections.synchronizedList(new ArrayList<>()));
	}
	
	private static void removeExpiredClientResponse() {
		// The timeout is reread from the system property on every sweep. With the default of
		// 1,800,000 ms, a client last touched at time T is dropped at the first sweep after
		// T+1,800,000, which is up to 60 s later.
		long timeout = Integer.getInteger("dubbo.client.resend.timeout", 1800000);//30分钟
		touchTime.forEach((k,v) -> {
			if(System.currentTimeMillis() - v > timeout) {
				// The response list is removed before the touch time, and removal during
				// ConcurrentHashMap.forEach is permitted.
				responses.remove(k);
				touchTime.remove(k);
			}
		});
	}
}
