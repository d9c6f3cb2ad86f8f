package com.yh.crashsdk.util;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;

/**
 * 工具
 *
 */
public class BeanUtil {

	/**
	 * 复制bean属性
	 * @param source
	 * @param target
	 */
	public static <T, S> T copyProperties(S source, T target) throws Exception {
		Class<?> sourceClass = source.getClass();
		Class<?> targetClass = target.getClass();

		// Only fields declared directly on each class are matched by name. Inherited fields are
		// not copied, and static fields and source fields the target lacks are skipped.
		Field[] sourceField = sourceClass.getDeclaredFields();
		for (Field field : sourceField) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			String fieldName = field.getName();
			Field targetField;
			try {
				targetField = targetClass.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				continue;
			}
			field.setAccessible(true);
			targetField.setAccessible(true);
			// Values are assigned as they are, with no conversion. If a value's type does not fit
			// the target field, set throws and the exception goes to the caller.
			targetField.set(target, field.get(source));
		}
		return target;
	}

	/**
	 * 遍历某个对象
	 * 
	 * @param obj
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	public static Map circulate(Object obj, Map params) {
		if (obj == null) {
			return params;
		}
		// 公共参数
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			try {
				// 得到此属性的值
				Object value = field.get(obj);
				String name = field.getName();

				// 只遍历String & Long类型的
				if (value instanceof Long && !Objects.equals(value, 0L)) {
					YLog.d("公共参数覆盖:" + name + ":" + value);
					params.put(name, value);
				} else if (value instanceof String && !TextUtils.isEmpty((String) value)) {
					YLog.d("公共参数覆盖:" + name + ":" + value);
					params.put(name, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return params;
	}
}
