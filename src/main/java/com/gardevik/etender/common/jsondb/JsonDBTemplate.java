/*
 * Subclasses jsondb-core's template so a database opens with an explicit set of entity classes,
 * not a package scan. The constructor runs the parent with a package that yields nothing. It then
 * reaches into the parent's private collection map by reflection and registers, for each class,
 * metadata whose accessor lookup walks the class hierarchy. Finally it reloads the files so they
 * are read against those collections. The reflection depends on the parent keeping a field named
 * cmdMap.
 */
package com.gardevik.etender.common.jsondb;

import io.jsondb.CollectionMetaData;
import io.jsondb.DefaultSchemaVersionComparator;
import io.jsondb.InvalidJsonDbApiUsageException;
import io.jsondb.annotation.Document;
import io.jsondb.crypto.ICipher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * jsondb-core 的 JsonDBTemplate, 加上评标库用到的三点:
 * <ul>
 * <li>按给定的实体类集合打开库(不扫描包): 当前版本用 evaluation.domain 的类,
 * 历史版本用 upgradedomain.versions 的 *_vN 类, 同一个集合名在不同版本对应不同的类;</li>
 * <li>实体类可以继承 @Document、@Id、@Secret 字段和它们的 getter/setter
 * (*_vN 类都是从上一版本或 UpgradeBaseObject 继承来的);</li>
 * <li>{@link #remove(Object)} 按对象的类找集合, {@link #getCollectionClazz(String)} 按集合名找实体类.</li>
 * </ul>
 */
public class JsonDBTemplate extends io.jsondb.JsonDBTemplate {

	/**
	 * 父类构造时按包扫描 @Document 类; 这个包不存在, 扫描结果为空, 集合都由构造参数的类集合登记
	 */
	private static final String NO_SCAN_PACKAGE = JsonDBTemplate.class.getPackage().getName() + ".noscan";

	/**
	 * 集合名 -> 实体类
	 */
	private final Map<String, Class<?>> collectionClasses = new HashMap<>();

	/**
	 * @param dbFilesLocation 库文件所在目录
	 * @param entityClasses   库里的实体类(带 @Document, 可以是继承来的), 一个集合名只能对应一个类
	 * @param cipher          加密 @Secret 字段用, null 表示不加密
	 */
	public JsonDBTemplate(String dbFilesLocation, Set<Class<?>> entityClasses, ICipher cipher) {
		super(dbFilesLocation, NO_SCAN_PACKAGE, cipher);
		// One comparator instance is shared by every collection for schema-version comparisons.
		Comparator<String> schemaComparator = new DefaultSchemaVersionComparator();
		Map<String, CollectionMetaData> cmdMap = collectionMetaDataMap();
		for (Class<?> clazz : entityClasses) {
			Document document = clazz.getAnnotation(Document.class);
			if (document == null) {
				// A class without @Document aborts construction before the files are reloaded.
				throw new InvalidJsonDbApiUsageException("Class " + clazz.getName() + " has no @Document annotation");
			}
			String collection = document.collection();
			// putIfAbsent returns the class already registered. The same class twice passes; two
			// different classes for one collection name throw.
			Class<?> other = collectionClasses.putIfAbsent(collection, clazz);
			if (other != null && other != clazz) {
				throw new InvalidJsonDbApiUsageException("Collection " + collection + " is mapped by both "
						+ other.getName() + " and " + clazz.getName());
			}
			// Writes into the parent's own map, which replaces any metadata the parent created for
			// this collection.
			cmdMap.put(collection, new InheritedCollectionMetaData(collection, clazz, document.schemaVersion(),
					schemaComparator));
		}
		// 父类构造时集合表是空的, 登记完集合后再读一次库文件
		reLoadDB();
	}

	/**
	 * 按对象的类(@Document 的集合名)删除对象
	 */
	public <T> T remove(Object objectToRemove) {
		// Checked before getClass, which would otherwise throw a NullPointerException.
		if (objectToRemove == null) {
			throw new InvalidJsonDbApiUsageException("Null Object cannot be removed from DB");
		}
		return remove(objectToRemove, getCollectionName(objectToRemove.getClass()));
	}

	/**
	 * 集合对应的实体类, 库里没有这个集合时返回 null
	 */
	public Class<?> getCollectionClazz(String collectionName) {
		// Knows only the classes passed to the constructor.
		return collectionClasses.get(collectionName);
	}

	/**
	 * 父类的集合表(私有字段 cmdMap). 父类的事件监听也持有这个 Map, 所以只能往里添加, 不能换成新的 Map
	 */
	@SuppressWarnings("unchecked")
	private Map<String, CollectionMetaData> collectionMetaDataMap() {
		try {
			// Looks the field up on the jsondb-core class itself, not on this subclass, because
			// getDeclaredField does not search superclasses.
			Field field = io.jsondb.JsonDBTemplate.class.getDeclaredField("cmdMap");
			field.setAccessible(true);
			return (Map<String, CollectionMetaData>) field.get(this);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// A jsondb-core build without this field fails here, during construction.
			throw new IllegalStateException("jsondb-core JsonDBTemplate has no accessible cmdMap field", e);
		}
	}

	/**
	 * jsondb-core 的 CollectionMetaData 只在继承链最顶层的类里找 getter/setter,
	 * 对 *_vN 这种继承来的实体类找不到 @Id 和 @Secret 字段的存取方法. 这里沿整个继承链找, 子类的方法优先.
	 */
	static class InheritedCollectionMetaData extends CollectionMetaData {
		private final Map<String, Method> getters = new HashMap<>();
		private final Map<String, Method> setters = new HashMap<>();

		InheritedCollectionMetaData(String collectionName, Class<?> clazz, String schemaVersion,
				Comparator<String> comparator) {
			super(collectionName, clazz, schemaVersion, comparator);
			// Walks from the entity class up to Object. computeIfAbsent keeps the first entry per
			// field name, so a field redeclared in a subclass hides the parent's one.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					String name = field.getName();
					// Field "id" gives getId and setId. A primitive boolean "active" gives
					// isActive; a Boolean wrapper still uses the get prefix.
					String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
					String getterName = (field.getType() == boolean.class ? "is" : "get") + cap;
					// The search starts from clazz, not c, so an override in the subclass wins.
					// When no method is found, computeIfAbsent stores nothing and the lookup
					// returns null.
					getters.computeIfAbsent(name, n -> findMethod(clazz, getterName, 0));
					setters.computeIfAbsent(name, n -> findMethod(clazz, "set" + cap, 1));
				}
			}
		}

		/**
		 * 从 clazz 往上找名字和参数个数相符的方法, 子类的优先
		 */
		private static Method findMethod(Class<?> clazz, String name, int parameterCount) {
			// Matches on name and parameter count only. Among overloads with equal arity, the
			// first in getDeclaredMethods order wins, and that order is not specified.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.getName().equals(name) && method.getParameterCount() == parameterCount
							&& !method.isBridge()) {
						// Private and protected accessors can then be invoked.
						method.setAccessible(true);
						return method;
					}
				}
			}
			return null;
		}

		@Override
		public Method getIdAnnotatedFieldGetterMethod() {
			// The @Id field name still comes from the parent's metadata; only the lookup of its
			// accessor is replaced.
			String idField = getIdAnnotatedFieldName();
			return idField == null ? null : getters.get(idField);
		}

		@Override
		public Method getIdAnnotatedFieldSetterMethod() {
			String idField = getIdAnnotatedFieldName();
			return idField == null ? null : setters.get(idField);
		}

		@Override
		public Method getGetterMethodForFieldName(String fieldName) {
			// Returns null for a field without an accessor or a field not found on the class.
			return getters.get(fieldName);
		}

		@Override
		public Method getSetterMethodForFieldName(String fieldName) {
			return setters.get(fieldName);
		}
	}
}
