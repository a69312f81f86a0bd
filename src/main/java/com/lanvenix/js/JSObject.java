package com.lanvenix.js;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Wraps a JS object. Calls run with the object's own top-level scope, or the env's global when the
 * object has none, and enter a Context on the calling thread.
 */
public class JSObject {

	private Scriptable obj;
	private final JSEnv env;
	private final Scriptable scope;

	public JSObject(Scriptable obj, JSEnv env) {
		this.obj = obj;
		this.env = env;
		scope = obj != null && obj.getParentScope() != null ? ScriptableObject.getTopLevelScope(obj) : env.getScriptable();
	}

	public Object invoke(String fn, Object... args) {
		return JSEnv.call(env, scope, obj, fn, args, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T invoke(Class<T> type, String fn, Object... args) {
		return (T) JSEnv.call(env, scope, obj, fn, args, type);
	}

	/** A property that holds a function is called and its result used. */
	public String getString(String key) {
		return (String) JSEnv.call(env, scope, obj, key, null, String.class);
	}

	public boolean getBoolean(String key) {
		return (Boolean) JSEnv.call(env, scope, obj, key, null, Boolean.TYPE);
	}

	public boolean has(String key) {
		return obj != null && ScriptableObject.hasProperty(obj, key);
	}

	public <T> Iterator<T> iterate(Class<T> type, String key) {
		return list(type, JSEnv.call(env, scope, obj, key, null, Scriptable.class));
	}

	public <T> Iterator<T> iterate(Class<T> type) {
		return list(type, obj);
	}

	/** Converts the elements eagerly; a missing or null array gives an empty iterator. */
	@SuppressWarnings("unchecked")
	private <T> Iterator<T> list(Class<T> type, Object array) {
		List<T> list = new ArrayList<>();
		if (array instanceof Scriptable) JSEnv.run(cx -> {
			for (Object el : cx.getElements((Scriptable) array)) list.add((T) JSEnv.convert(el, type, env));
			return null;
		}, null);
		return list.iterator();
	}

	public void set(String key, Object value) {
		JSEnv.run(cx -> {
			ScriptableObject.putProperty(obj, key, JSEnv.toJS(value, scope));
			return null;
		}, null);
	}

	public Scriptable getScriptable() {
		return obj;
	}

	public static Scriptable newArray(Scriptable scope, Object[] elems) {
		return (Scriptable) JSEnv.run(cx -> cx.newArray(scope, elems), null);
	}

	public String toJSON() {
		return (String) JSEnv.run(cx -> String.valueOf(NativeJSON.stringify(cx, scope, obj, null, null)), null);
	}

	public JSObject newJSObject(String name) {
		return new JSObject((Scriptable) JSEnv.run(cx -> cx.newObject(scope), null), env);
	}

	/** Steps into the child object name when there is one, otherwise stays. */
	public void push(String name) {
		Object v = obj == null ? null : ScriptableObject.getProperty(obj, name);
		if (v instanceof Scriptable) obj = (Scriptable) v;
	}
}
