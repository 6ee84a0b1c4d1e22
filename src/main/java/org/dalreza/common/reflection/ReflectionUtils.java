package org.dalreza.common.reflection;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Reflection shortcuts for reading fields of objects.
 */
public class ReflectionUtils {

	private static final ReflectionUtils instance = new ReflectionUtils();

	private ReflectionUtils() {
	}

	public static ReflectionUtils getInstance() {
		return instance;
	}

	/**
	 * @return the fields declared in targetClass (not inherited ones) whose type implements
	 *         interfaceClass
	 */
	public Field[] getFieldsImplementingInterfaceClass(Class<?> targetClass, Class<?> interfaceClass) {
		Vector<Field> result = new Vector<Field>();
		for (Field declaredField : targetClass.getDeclaredFields()) {
			if (interfaceClass.isAssignableFrom(declaredField.getType())) {
				result.add(declaredField);
			}
		}
		return result.toArray(new Field[result.size()]);
	}

	/**
	 * Reads a field by name. The path may be dotted, such as "address.city"; names match ignoring
	 * case and only declared fields are searched. A null object, a null path, a null intermediate
	 * value or a missing field gives null.
	 */
	public Object getObjectValueFromFieldByName(Object objectInstance, String fieldNamePath) throws Exception {
		if (objectInstance == null) return null;
		if (fieldNamePath == null) return null;
		boolean toRecurse = fieldNamePath.contains(".");
		String localFieldName = toRecurse ? fieldNamePath.substring(0, fieldNamePath.indexOf('.')) : fieldNamePath;
		for (Field declaredField : objectInstance.getClass().getDeclaredFields()) {
			if (!declaredField.getName().equalsIgnoreCase(localFieldName)) continue;
			declaredField.setAccessible(true);
			if (toRecurse) {
				return getObjectValueFromFieldByName(declaredField.get(objectInstance), fieldNamePath.substring(fieldNamePath.indexOf('.') + 1));
			}
			return declaredField.get(objectInstance);
		}
		return null;
	}
}
