package com.lanvenix.js;

import com.lanvenix.logging.VLog;

import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

/**
 * A Rhino global scope of its own, a child of one sealed standard scope shared by all envs, with a
 * per-thread current object for push/reset. Every call enters a Context on the calling thread.
 */
public class JSEnv {

	private static final String TAG = "JSEnv";
	private static final WrapFactory WRAP = new WrapFactory();
	private static ScriptableObject standard;

	static {
		// Interpreted mode (no bytecode on Android) and Java strings reaching JS as JS strings.
		WRAP.setJavaPrimitiveWrap(false);
		if (!ContextFactory.hasExplicitGlobal()) ContextFactory.initGlobal(new ContextFactory() {
			@Override
			protected Context makeContext() {
				Context cx = super.makeContext();
				cx.setOptimizationLevel(-1);
				cx.setWrapFactory(WRAP);
				return cx;
			}
		});
	}

	private final Scriptable global = new NativeObject();
	private final ThreadLocal<Scriptable> path = new ThreadLocal<>();

	public JSEnv() {
		global.setPrototype(standard());
	}

	private static synchronized ScriptableObject standard() {
		if (standard == null) standard = (ScriptableObject) run(cx -> cx.initStandardObjects(null, true), null);
		return standard;
	}

	public Scriptable getScriptable() {
		return global;
	}

	public void eval(Reader r, String sourceName) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = r.read(buf)) != -1; ) sb.append(buf, 0, n);
		eval(sb.toString(), sourceName);
	}

	public void eval(String code, String sourceName) {
		run(cx -> cx.evaluateString(global, code, sourceName, 1, null), null);
	}

	/** Steps into name on the current object, or on the global when the current object lacks it. */
	public void push(String name) {
		Object v = ScriptableObject.getProperty(current(), name);
		if (!(v instanceof Scriptable)) v = ScriptableObject.getProperty(global, name);
		if (v instanceof Scriptable) path.set((Scriptable) v);
		else VLog.w(TAG, "push: no object " + name);
	}

	public void reset() {
		path.remove();
	}

	public Object invoke(String fn, Object... args) {
		return invokeAs(null, fn, args);
	}

	@SuppressWarnings("unchecked")
	public <T> T invoke(Class<T> type, String fn, Object... args) {
		return (T) invokeAs(type, fn, args);
	}

	private Object invokeAs(Class<?> type, String fn, Object[] args) {
		Scriptable self = path.get();
		if (self == null || !ScriptableObject.hasProperty(self, fn)) self = global;
		return call(this, global, self, fn, args, type);
	}

	private Scriptable current() {
		Scriptable s = path.get();
		return s != null ? s : global;
	}

	interface Body {
		Object run(Context cx);
	}

	/** Runs body in a Context entered on this thread; a JS error is logged and gives fallback. */
	static Object run(Body body, Object fallback) {
		Context cx = Context.enter();
		try {
			return body.run(cx);
		} catch (RhinoException e) {
			VLog.e(TAG, "JS error at " + e.sourceName() + ":" + e.lineNumber() + ": " + e.details() + "\n"
					+ e.getScriptStackTrace(), e.getCause());
			return fallback;
		} finally {
			Context.exit();
		}
	}

	/** Reads name on self and calls it (this = self) when it is a function; args null is a plain read. */
	static Object call(JSEnv env, Scriptable scope, Scriptable self, String name, Object[] args, Class<?> type) {
		return run(cx -> {
			Object v = self == null ? null : ScriptableObject.getProperty(self, name);
			if (v instanceof Function) {
				Object[] a = new Object[args == null ? 0 : args.length];
				for (int i = 0; i < a.length; i++) a[i] = toJS(args[i], scope);
				v = ((Function) v).call(cx, scope, self, a);
			} else if (args != null) {
				VLog.e(TAG, name + " is not a function");
				v = null;
			}
			return convert(v, type, env);
		}, convert(null, type, env));
	}

	static Object toJS(Object v, Scriptable scope) {
		return v instanceof JSObject ? ((JSObject) v).getScriptable() : Context.javaToJS(v, scope);
	}

	/** JS value to Java: type null gives the raw value, booleans are never null. */
	static Object convert(Object v, Class<?> type, JSEnv env) {
		if (v instanceof Wrapper) v = ((Wrapper) v).unwrap();
		if (v == Scriptable.NOT_FOUND || v == Undefined.instance) v = null;
		if (type == Boolean.TYPE || type == Boolean.class) return v != null && ScriptRuntime.toBoolean(v);
		if (v == null || type == Scriptable.class && !(v instanceof Scriptable)) return null;
		if (type == null || type == Scriptable.class) return v instanceof CharSequence ? v.toString() : v;
		if (type == String.class) return v instanceof Number ? ScriptRuntime.toString(v) : v.toString();
		if (type == JSObject.class) return v instanceof Scriptable ? new JSObject((Scriptable) v, env) : null;
		return Context.jsToJava(v, type);
	}
}
