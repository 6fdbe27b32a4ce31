package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import kd.bos.service.DispatchService;
import kd.bos.service.InvokeService;

/**
 * Names the business service and method of a Dubbo call.
 */
public class DubboArgumentsParser {
    /**
     * For a call of the generic {@link InvokeService} / {@link DispatchService}, its first two arguments (service name
     * and method name); otherwise the simple name of the called interface and the method name.
     */
    public static String[] getServiceAndMethodName(Invoker<?> invoker, Invocation invocation) {
        Class<?> type = invoker.getInterface();
        Object[] args = invocation.getArguments();
        if ((type == InvokeService.class || type == DispatchService.class) && args != null && args.length >= 2
                && args[0] instanceof String && args[1] instanceof String) {
            return new String[] { (String) args[0], (String) args[1] };
        }
        return new String[] { type.getSimpleName(), invocation.getMethodName() };
    }
}
