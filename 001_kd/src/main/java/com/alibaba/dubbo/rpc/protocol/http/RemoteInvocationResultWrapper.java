package com.alibaba.dubbo.rpc.protocol.http;

import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * A call's result together with the codec type that it is to be written back in.
 */
public class RemoteInvocationResultWrapper extends RemoteInvocationResult {
	private static final long serialVersionUID = 1L;

	private final RemoteInvocationResult result;
	private final String dataCodecType;

	public RemoteInvocationResultWrapper(RemoteInvocationResult result, String dataCodecType) {
		this.result = result;
		this.dataCodecType = dataCodecType;
	}

	public RemoteInvocationResult getResult() {
		return result;
	}

	public String getDataCodecType() {
		return dataCodecType;
	}
}
