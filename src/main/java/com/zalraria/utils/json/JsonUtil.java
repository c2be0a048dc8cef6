/*
 * Reads JSON through org.json. It offers null-tolerant getters for single values and a reflective
 * mapper that creates an object with its no-argument constructor and fills its fields. fromJson
 * walks the class and its superclasses and picks each field's key. It passes the raw value to
 * convert, which coerces it to the field type and calls fromJson again for nested objects. List
 * fields are filled element by element using the list's type argument.
 */
package com.zalraria.utils.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON工具类
 */
public class JsonUtil {

	/**
	 * @return 键对应的文本值，键不存在或值为null时返回null
	 */
	public static String getJsonValue(JSONObject json, String key) {
		// A missing key and a JSON null both count as absent. Any other value is returned through
		// toString, so numbers and nested objects come back as text.
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.opt(key).toString();
	}

	public static boolean getJsonBooleanValue(JSONObject json, String key) {
		// A null object gives false; otherwise optBoolean's own coercion applies.
		return json != null && json.optBoolean(key);
	}

	public static long getJsonLongValue(JSONObject json, String key) {
		return json == null ? 0 : json.optLong(key);
	}

	public static <T> T fromJson(String json, Class<T> clazz) throws JSONException {
		return fromJson(new JSONObject(json), clazz);
	}

	/**
	 * 按字段的JsonColumn名（没有时用字段名）把JSON的值填入新建的对象
	 */
	public static <T> T fromJson(JSONObject json, Class<T> clazz) {
		try {
			// Needs a declared no-argument constructor, which may be private. If none exists, the
			// reflective exception is rethrown below as IllegalArgumentException naming the class.
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			T obj = constructor.newInstance();
			// Walks up to but not including Object, so inherited fields are filled too. A subclass
			// field and a superclass field with the same name are each set from the same key.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Static, final and synthetic fields are never written.
					if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
						continue;
					}
					JsonColumn column = field.getAnnotation(JsonColumn.class);
					String key = column != null ? column.name() : field.getName();
					// Absent or JSON-null keys leave the field at whatever the constructor set.
					if (json.isNull(key)) {
						continue;
					}
					field.setAccessible(true);
					Object value = json.opt(key);
					if (value instanceof JSONArray && field.getType() == List.class) {
						// List<T>字段：逐个元素按T转换
						Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
						List<Object> list = new ArrayList<Object>();
						for (int i = 0; i < ((JSONArray) value).length(); i++) {
							list.add(convert(((JSONArray) value).opt(i), itemType));
						}
						field.set(obj, list);
					} else {
						// Every other value, including a JSONArray for a field that is not a List,
						// goes through convert with the declared field type.
						field.set(obj, convert(value, field.getType()));
					}
				}
			}
			return obj;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("JSON转换失败：" + clazz.getName(), e);
		}
	}

	/**
	 * Strings come from toString. Numbers come from a Number or from parsing the trimmed text, so
	 * "42 " gives 42 and "abc" throws NumberFormatException. A boolean is true only for Boolean
	 * true or text equal to "true" ignoring case. A JSONObject is mapped with fromJson unless the
	 * target type already accepts it. Anything else is returned unchanged.
	 */
	private static Object convert(Object value, Class<?> type) {
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString());
		}
		if (value instanceof JSONObject && !type.isInstance(value)) {
			return fromJson((JSONObject) value, type);
		}
		return value;
	}
}
