package org.dalreza.common.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Reflection helper for annotated fields.
 */
public class AnnotationUtils {

	private static final AnnotationUtils instance = new AnnotationUtils();

	private AnnotationUtils() {
	}

	public static AnnotationUtils getInstance() {
		return instance;
	}

	/**
	 * Finds the fields of the target's class, superclasses included, that carry the given annotation.
	 * The fields of the class come first, then those of each superclass.
	 *
	 * @param annotation the annotation to look for
	 * @param target the object whose class is scanned
	 * @return the annotated fields, empty if none
	 */
	public Field[] getFieldForAnnotation(Class<? extends Annotation> annotation, Object target) {
		Vector<Field> result = new Vector<Field>();
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotation)) {
					result.add(field);
				}
			}
		}
		return result.toArray(new Field[result.size()]);
	}
}
