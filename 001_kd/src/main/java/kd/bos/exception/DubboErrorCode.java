package kd.bos.exception;

import com.alibaba.dubbo.rpc.RpcException;

/**
 * Error codes of the Dubbo plug-ins; the code is the one handed to {@link RpcException}.
 */
public enum DubboErrorCode {
    consumerProviderNetworkClose(RpcException.NETWORK_EXCEPTION);

    private final int code;

    DubboErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
