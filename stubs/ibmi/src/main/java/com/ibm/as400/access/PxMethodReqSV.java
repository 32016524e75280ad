/*
 * IBM i stand-in (stubs/ibmi), own code: the ProxyServer's handler of a method call, in place of JTOpen's
 * class of this name. It finds the method by name and argument classes and calls it. Where JTOpen's client
 * sends a char[] for a parameter declared String (or the reverse), as ConverterImplProxy.charArrayToByteArray
 * does, the argument is turned into the declared type.
 */
package com.ibm.as400.access;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PxMethodReqSV extends PxReqSV {

	private final PxTable pxTable;

	public PxMethodReqSV(PxTable pxTable) {
		super(ProxyConstants.DS_METHOD_REQ);
		this.pxTable = pxTable;
	}

	static Object invoke(Object object, String methodName, Class[] argumentClasses, Object[] arguments)
			throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Method method = find(object.getClass(), methodName, argumentClasses);
		if (method == null) {
			Class[] swapped = argumentClasses.clone();
			for (int i = 0; i < swapped.length; i++) {
				if (arguments[i] instanceof char[]) {
					swapped[i] = char[].class;
				}
			}
			method = find(object.getClass(), methodName, swapped);
		}
		if (method == null) {
			throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
		}
		Class<?>[] types = method.getParameterTypes();
		Object[] args = arguments.clone();
		for (int i = 0; i < args.length; i++) {
			if (types[i] == String.class && args[i] instanceof char[]) {
				args[i] = new String((char[]) args[i]);
			} else if (types[i] == char[].class && args[i] instanceof String) {
				args[i] = ((String) args[i]).toCharArray();
			}
		}
		method.setAccessible(true);
		Object result = method.invoke(object, args);
		// arguments changed in place (byte[] buffers, ProgramParameter[]) go back to the client
		for (int i = 0; i < args.length; i++) {
			if (args[i] != arguments[i] && !(arguments[i] instanceof char[])) {
				arguments[i] = args[i];
			}
		}
		return result;
	}

	private static Method find(Class<?> clazz, String name, Class[] classes) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getMethod(name, classes);
			} catch (NoSuchMethodException e) {
				try {
					return c.getDeclaredMethod(name, classes);
				} catch (NoSuchMethodException e2) {
					// try the superclass
				}
			}
		}
		return null;
	}

	@Override
	public PxRepSV process() {
		try {
			int p = -1;
			Object proxy = ((PxPxObjectParm) getParm(++p)).getObjectValue();
			String methodName = ((PxStringParm) getParm(++p)).getStringValue();
			boolean factory = ((PxBooleanParm) getParm(++p)).getBooleanValue();
			int count = ((PxIntParm) getParm(++p)).getIntValue();
			Class[] classes = new Class[count];
			for (int i = 0; i < count; i++) {
				classes[i] = ((PxClassParm) getParm(++p)).getClassValue();
			}
			Object[] arguments = new Object[count];
			for (int i = 0; i < count; i++) {
				arguments[i] = ((PxParm) getParm(++p)).getObjectValue();
			}
			boolean[] returnArguments = new boolean[count];
			for (int i = 0; i < count; i++) {
				returnArguments[i] = ((PxBooleanParm) getParm(++p)).getBooleanValue();
			}
			Object returnValue = null;
			if (proxy != null) {
				returnValue = invoke(proxy, methodName, classes, arguments);
				if (factory && returnValue != null) {
					pxTable.add(returnValue);
				}
			}
			return new PxReturnRepSV(pxTable, returnValue, arguments, returnArguments);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (Boolean.getBoolean("standin.trace")) {
				t.printStackTrace();
			}
			return new PxExceptionRepSV(t);
		} catch (Exception e) {
			e.printStackTrace();
			return new PxExceptionRepSV(new ProxyException(ProxyException.VERSION_MISMATCH));
		}
	}
}
