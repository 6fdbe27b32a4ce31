/*
 * A Spring HTTP invoker exporter that reads a RemoteInvocation, invokes the target and writes the
 * result, with a codec type steering both directions. The request's "DATACODEC_TYPE_KEY" header
 * picks how the arguments are decoded. The invocation's attribute of the same name picks how the
 * result is written and is echoed back in the response header. For non-binary codecs the arguments
 * arrive as byte arrays and are decoded by that codec's serializer. A consumer context attribute,
 * when present, is decoded and put into ThreadTruck only for the duration of the call.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.service.InvokeService;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;
import org.springframework.web.util.NestedServletException;

/**
 * 在原始基础上增加读写数据时按编码类型判断是否采用二进制序列化方式。
 */
public class ExtHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

	@Override
	protected RemoteInvocationResult invokeAndCreateResult(RemoteInvocation invocation, Object targetObject) {
		String kdInvokeContext = (String)invocation.getAttribute("CONSUMER_KDINVOKECONTEXT_KEY");
		if(kdInvokeContext!=null){
			KDInvokeContext ctx = KdContextCodec.decode(kdInvokeContext);
			try{
				ThreadTruck.put("PROVIDER_KDINVOKECONTEXT_KEY", ctx);
				return super.invokeAndCreateResult(invocation, targetObject);
			}finally{
				ThreadTruck.remove("PROVIDER_KDINVOKECONTEXT_KEY");
			}
		} else {
			return super.invokeAndCreateResult(invocation, targetObject);
		}
	}
	
	/**
	 * Reads the call through Dubbo's {@link CodebaseAwareObjectInputStream}, as Dubbo's own exporter does: it refuses
	 * the classes on Dubbo's blacklist ({@code dubbo.security.serialization.blacklist}) when
	 * {@code dubbo.security.serialization.check} is true, and reads every other class.
	 */
	@Override
	protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
		return new CodebaseAwareObjectInputStream(is, getBeanClassLoader(), isAcceptProxyClasses());
	}

	protected RemoteInvocation doReadRemoteInvocation(ObjectInputStream ois, String codecType)
	        throws IOException, ClassNotFoundException {
		boolean isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(codecType);
		KServiceSerialization serializer = KServiceSerializationFactory.getSerializer(codecType);
		// The RemoteInvocation itself is always read with Java serialization; only its arguments
		// depend on the codec.
		Object obj = ois.readObject();
		if (!(obj instanceof RemoteInvocation)) {
			throw new RemoteException("Deserialized object needs to be assignable to type [" 
						+ RemoteInvocation.class.getName() + "]: " 
						+ ClassUtils.getDescriptiveType(obj));
		}
		RemoteInvocation remoteInvocation = (RemoteInvocation) obj;
		// With a non-binary codec, each non-null argument must be a byte[] holding that argument
		// in the codec's format, and it is decoded to its declared parameter type.
		if(!isBinaryCodec){
			Object[] args = remoteInvocation.getArguments();
			Class<?>[] types = remoteInvocation.getParameterTypes();
			// In the generic service form, args[0] is the service name, args[1] the method name
			// and args[2] an Object[] of the real parameters, so the first decoding gives those
			// parameters only loose types.
			boolean isInvokeService = InvokeService.class.getName().equals(remoteInvocation.getAttribute("invokeInterfaceKey"));
			if(isInvokeService) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						args[i] = serializer.deserialize(new ByteArrayInputStream((byte[])args[i]), types[i]);
					}
				}
				String serviceName = (String) args[0];
				String methodName = (String) args[1];
				Object[] parms = (Object[]) args[2];
				if (parms != null) {
					MServiceFactory.getServiceDefine(serviceName);
					Object serviceObject = MServiceFactory.getService(serviceName);
					// The target method is matched by name and parameter count.
					Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), methodName, parms.length);
					Class<?>[] paramTypes = method.getParameterTypes();
					for(int i =0;i<parms.length;i++) {
						if(parms[i]!=null) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// Each parameter is re-encoded, then decoded against the resolved
							// method's own parameter type, so it reaches the method in exactly the
							// type it declares.
							serializer.serialize(parms[i], out);
							parms[i] = serializer.deserialize(new ByteArrayInputStream(out.toByteArray()), paramTypes[i]);
						}
					}
				}
			} else {
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						args[i] = serializer.deserialize(new ByteArrayInputStream((byte[])args[i]), types[i]);
					}
				}
			}
			
		}
		return remoteInvocation;
	}

	@Override
	protected void writeRemoteInvocationResult(
			HttpServletRequest request, HttpServletResponse response, 
			RemoteInvocationResult result, OutputStream os) throws IOException {
		// The header has to be added before super writes the body, because the body write can
		// commit the response.
		if (result instanceof RemoteInvocationResultWrapper) {
			String dataCodecType = ((RemoteInvocationResultWrapper)result).getDataCodecType();
			response.addHeader("DATACODEC_TYPE_KEY", dataCodecType);
		} 
		super.writeRemoteInvocationResult(request, response, result, os);
	}

	protected void doWriteRemoteInvocationResult(RemoteInvocationResult result, ObjectOutputStream oos)
	        throws IOException {
		boolean isBinaryCodec = false;
		String dataCodecType = null;
		if (result instanceof RemoteInvocationResultWrapper) {
			dataCodecType = ((RemoteInvocationResultWrapper)result).getDataCodecType();
			// The wrapper is unwrapped so that only the plain result reaches the stream.
			result = ((RemoteInvocationResultWrapper)result).getResult();
			isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(dataCodecType);
			if (isBinaryCodec) {
				oos.writeObject(result);
			} else {
				// The codec writes into the object stream, so the client must decode with the
				// codec named in the response header.
				KServiceSerializationFactory.getSerializer(dataCodecType).serialize(result, oos);
			}
		} else {
			// A result without a codec wrapper is written as a plain Java object.
			oos.writeObject(result);
		}
	}

	protected RemoteInvocation readRemoteInvocation(HttpServletRequest request, InputStream is) 
			throws IOException, ClassNotFoundException {

		// Goes through the createObjectInputStream override above, after Spring's
		// decorateInputStream hook.
		ObjectInputStream ois = createObjectInputStream(decorateInputStream(request, is));
		try {
			String codecType = request.getHeader("DATACODEC_TYPE_KEY");
			return doReadRemoteInvocation(ois, codecType);
		}
		finally {
			// Closed in finally, so the stream is released even when decoding fails.
			ois.close();
		}
	}

	@Override
	public void handleRequest(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			// Spring's readRemoteInvocation(request) delegates to the two-argument overload above,
			// which reads the request's codec header.
			RemoteInvocation invocation = readRemoteInvocation(request);
			RemoteInvocationResult result = invokeAndCreateResult(invocation, getProxy());
			// The reply codec comes from the invocation's attribute, not the request header, so
			// the two can differ, and it is null when the attribute is unset.
			String dataCodecType = (String)invocation.getAttribute("DATACODEC_TYPE_KEY");
			// The wrapper carries the codec type through writeRemoteInvocationResult to
			// doWriteRemoteInvocationResult.
			writeRemoteInvocationResult(request, response, new RemoteInvocationResultWrapper(result,dataCodecType));
		}
		catch (ClassNotFoundException ex) {
			throw new NestedServletException("Class not found during deserialization", ex);
		}
	}
}
