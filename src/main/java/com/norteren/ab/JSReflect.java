/*
 * Lets page JavaScript reach Java objects by reflection through string ids. Each Java value
 * returned to the page is stored in a shared id-to-Info map and sent back as JSON holding either a
 * plain "value" or an "id". JSON arguments from the page are turned back into Java objects by the
 * same scheme. A call names an object by id, or a class by its full name, and then reads or writes
 * public fields, lists field or method names, invokes a method, or constructs an instance. Entries
 * not marked keep expire after fifteen minutes without use; a background thread started on the
 * first store removes them.
 */
package com.norteren.ab;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSReflect {
    private final Activity activity;
    private final WebView webView;

    /**
     * Registers the web view, its activity and Class.class under fixed ids with keep set, so they
     * never expire and JavaScript always has a starting point; the activity is resolved first
     * because getClassForName uses its class loader.
     */
    public JSReflect( WebView webView ) {
        this.webView = webView;
        this.activity = Utils.toActivity(webView.getContext());
        createInfo( "webView", webView, true );
        createInfo( "activity", activity, true );
        createInfo( "Class", Class.class, true );
    }

    /**
     * Registry of every object handed to JavaScript, keyed by id; putObject and the expirer lock
     * on this map while changing it.
     */
    private HashMap<String, Info> objects = new HashMap<String, Info>();
    /**
     * Counter for generated ids "id1", "id2" and so on; it only grows, so an id is not reused
     * within one instance.
     */
    private int idCount = 1;

    /**
     * Registry entry holding the object, whether it is pinned (keep), and the time after which the
     * expirer may drop it.
     */
    private static class Info {
        Info( String id, Object obj, boolean keep )
        {
            this.id = id;
            this.object = obj;
            this.keep = keep;
            touch();
        }

        /**
         * Fifteen minutes in milliseconds: 15*60*1000 = 900000.
         */
        static final long timeout = 15*60*1000;

        /**
         * Pushes expiry to one timeout from now; called on creation and on each lookup through
         * get.
         */
        void touch() {
            expireAt = System.currentTimeMillis() + timeout;
        }

        String id;
        Object object;
        boolean keep;
        long expireAt;
    }

    /**
     * True while an expirer thread runs, so putObject starts at most one at a time.
     */
    private boolean expirerRunning;

    /**
     * Storing and checking the expirer flag happen under one lock, so two concurrent stores cannot
     * start two expirer threads.
     */
    private void putObject( String id, Info info )
    {
        synchronized ( objects ) {
            objects.put( id, info );
            if ( !expirerRunning ) {
                expirerRunning = true;
                (new Thread( expirer )).start();
            }
        }
    }

    /**
     * Stores an object under a caller-chosen id; an existing entry with that id is replaced.
     */
    private Info createInfo( String id, Object obj, boolean keep ) {
        Info info = new Info( id, obj, keep );
        putObject( id, info );
        return info;
    }

    /**
     * Stores a value under a new generated id, unpinned, so it expires unless JavaScript calls
     * keep.
     */
    private Info createInfo( Object value ) {
        String id = "id"+ idCount++;
        Info info = new Info( id, value, false );
        putObject( id, info );
        return info;
    }

    /**
     * Each pass removes unpinned entries whose expiry has passed, then ends the thread if no
     * unpinned entries remain, otherwise sleeps one timeout plus a second. An entry can therefore
     * outlive its expiry by nearly one sleep: touched at t=0 it expires at 900000, survives a
     * sweep at 899000, and is removed at the next sweep at 1800000.
     */
    private Runnable expirer = new Runnable() {
        public void run() {
            for ( ; ; ) {
                synchronized ( objects ) {
                    long time = System.currentTimeMillis();
                    // Keys are copied first so entries can be removed while looping.
                    Object[] keys = objects.keySet().toArray();
                    boolean expiring = false;
                    for ( Object key : keys ) {
                        Info info = objects.get(key);
                        if ( info != null && !info.keep && info.expireAt < time )
                           objects.remove( key );
                        else if ( info != null && !info.keep )
                           expiring = true;
                    }
                    // The flag is cleared inside the lock, so a later putObject sees it false and
                    // starts a fresh thread.
                    if ( !expiring ) {
                        expirerRunning = false;
                        break;
                    }
                }
                // Sleeping outside the lock keeps lookups and stores from blocking during the
                // wait.
                try {
                    Thread.sleep(Info.timeout+1000);
                } catch (Throwable ex) {
                }
            }

            expirerRunning = false;
        }
    };

    /**
     * Loads and initializes the class through the activity's class loader; returns null if it is
     * not found.
     */
    private Class getClassForName( String classname ) {
        Class clazz = null;
        try {
            clazz = Class.forName( classname, true, activity.getClassLoader() );
        } catch (ClassNotFoundException e) {
        }
        return clazz;
    }

    /**
     * A registry hit refreshes the entry's expiry and returns its object; otherwise the id is
     * tried as a fully qualified class name, so "java.lang.Math" yields that Class object. If
     * neither matches, an Error is thrown.
     */
    private Object get( String id ) {
        Object obj;
        Info info;
        synchronized ( objects ) {
            info = objects.get( id );
        }
        if ( info == null ) {
            obj = getClassForName( id );
            if ( obj == null )
                throw new Error("No object for id=" + id);
        } else {
            info.touch();
            obj = info.object;
        }
        return obj;
    }

    /**
     * Encodes a result for JavaScript: null as {"value":null}; a Class as {"id":<class name>},
     * which get later resolves through getClassForName; strings, boxed integers, booleans and
     * characters as plain values; finite floats and doubles as doubles. Anything else, including
     * NaN or infinite numbers that JSON cannot hold, is stored under a new id and returned as
     * {"id":"idN"}.
     */
    private JSONObject makeValue( Object value ) {
        JSONObject jo;
        try {
            jo = new JSONObject();
            if ( value == null )
                jo.put( "value", JSONObject.NULL );
            else if ( value instanceof Class )
                jo.put( "id", ((Class)value).getName() );
            else {
                Class clazz = value.getClass();
                if ( clazz == String.class )
                    jo.put( "value", (String)value );
                else if ( clazz == Integer.class )
                    jo.put( "value", ((Integer)value).intValue() );
                else if ( clazz == Long.class )
                    jo.put( "value", ((Long)value).longValue() );
                else if ( clazz == Short.class )
                    jo.put( "value", ((Short)value).shortValue() );
                else if ( clazz == Character.class )
                    jo.put( "value", ((Character)value).charValue() );
                else if ( clazz == Byte.class )
                    jo.put( "value", ((Byte)value).byteValue() );
                else if ( clazz == Boolean.class )
                    jo.put( "value", ((Boolean)value).booleanValue() );
                else if ( ( clazz == Float.class || clazz == Double.class )
                        && !Double.isNaN( ((Number)value).doubleValue() ) && !Double.isInfinite( ((Number)value).doubleValue() ) )
                    jo.put( "value", ((Number)value).doubleValue() );
                else
                    jo.put("id", createInfo( value ).id );
            }
        } catch ( JSONException ex ) {
            // JSON failures are rethrown as the unchecked Error.
            throw new Error( ex );
        }
        return jo;
    }

    /**
     * Inverse of makeValue: an "id" key is resolved through get, otherwise "value" is used, with
     * JSON null mapped to Java null.
     */
    private Object valueToObject( JSONObject jo ) {
        Object value;
        try {
            if ( jo.has("id") )
                value = get( jo.getString("id") );
            else {
                value = jo.get("value");
                if ( value == JSONObject.NULL )
                    value = null;
                else if ( value instanceof Double ) {
                    // A double that differs from its float cast by less than 1e-6 is returned as a
                    // Float, so 2.5 becomes 2.5f, while 16777217.0 casts to 16777216f, differs by
                    // 1 and stays a Double.
                    double dv = (Double)value;
                    float fv = (float)dv;
                    double dcheck = dv - fv;
                    try {
                        if ( Math.abs(dcheck) < 1e-6 )
                            value = fv;
                    } catch ( Throwable tt ) {
                    }
                }
            }
        } catch ( JSONException ex ) {
            throw new Error( ex );
        }
        return value;
    }

    /**
     * Pins or unpins an entry so the expirer skips it or may drop it; unknown ids are ignored.
     */
    @JavascriptInterface
    public void keep( String id, boolean keep ) {
        Info info = objects.get(id);
        if ( info != null )
            info.keep = keep;
    }

    /**
     * Same effect as keep(id, false).
     */
    @JavascriptInterface
    public void doNotKeep( String id ) {
        Info info = objects.get(id);
        if ( info != null )
            info.keep = false;
    }

    @JavascriptInterface
    /**
     * Removes an entry, unless it is a "keep".
     */
    public void forget( String id ) {
        Info info = objects.get(id);
        // Pinned entries, including the three registered in the constructor, are left in place,
        // and unknown ids are ignored.
        if ( info != null && !info.keep ) {
            synchronized ( objects ) {
                objects.remove(id);
            }
        }
    }

    @JavascriptInterface
    /**
     * Removes all entries, except "keep"s.
     */
    public void forgetAll() {
        synchronized ( objects ) {
            // The key set is copied so removing entries does not disturb the iteration.
            ArrayList<String> list = new ArrayList<String>(objects.keySet());
            for ( String id : list ) {
                Info info = objects.get(id);
                if (  info != null && !info.keep )
                    objects.remove(id);
            }
        }
    }

    /**
     * For a class id this returns "java.lang.Class", because the stored object is the Class
     * itself.
     */
    @JavascriptInterface
    public String getClassName( String id ) {
        Object obj = get(id);
        return obj.getClass().getName();
    }

    /**
     * A Class id reads a static field with a null receiver; any other object reads the public
     * field of its runtime class. The result goes through makeValue, so an object value comes back
     * as a new id. Reflection failures are rethrown as Error.
     */
    @JavascriptInterface
    public String getField( String id, String field )  {
        Object obj = get(id);
        String out;
        try {
            Object result;
            if ( obj instanceof Class )
                result = ((Class)obj).getField(field).get(null);
            else
                result = obj.getClass().getField(field).get(obj);
            out = makeValue(result).toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
        return out;
    }

    /**
     * The value is a JSON object in makeValue form, such as {"value":3} or {"id":"id7"}, and is
     * decoded by valueToObject before the reflective set.
     */
    @JavascriptInterface
    public void setField( String id, String field, String value )  {
        Object obj = get(id);
        try {
            Object v = valueToObject( new JSONObject(value) );
            if ( obj instanceof Class )
                ((Class)obj).getField(field).set(null,v);
            else
                obj.getClass().getField(field).set(obj,v);
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * Returns a JSON array of public field names: only static ones for a Class id, and all public
     * ones of the runtime class otherwise.
     */
    @JavascriptInterface
    public String getFieldNames( String id )  {
        Object obj = get(id);
        String out;
        try {
            Field[] fields;
            JSONArray ja = new JSONArray();
            Field field;
            if ( obj instanceof Class ) {
                fields = ((Class) obj).getFields();
                for ( int i = 0; i < fields.length; i++ ) {
                    field = fields[i];
                    if ( Modifier.isStatic(field.getModifiers()) )
                        ja.put(field.getName());
                }
            } else {
                fields = obj.getClass().getFields();
                for ( int i = 0; i < fields.length; i++ ) {
                    ja.put(i, fields[i].getName());
                }
            }
            out = ja.toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
        return out;
    }

    /**
     * Same selection as getFieldNames but for public methods; overloaded names appear once per
     * overload, so names can repeat.
     */
    @JavascriptInterface
    public String getMethodNames( String id )  {
        Object obj = get(id);
        String out;
        try {
            Method[] methods;
            Method method;
            JSONArray ja = new JSONArray();
            if ( obj instanceof Class ) {
                methods = ((Class) obj).getMethods();
                for ( int i = 0; i < methods.length; i++ ) {
                    method = methods[i];
                    if ( Modifier.isStatic(method.getModifiers()) )
                        ja.put(method.getName());
                }
            } else {
                methods = obj.getClass().getMethods();
                for ( int i = 0; i < methods.length; i++ )
                    ja.put(i, methods[i].getName());
            }
            out = ja.toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
        return out;
    }


    /**
     * Extends Class.isAssignableFrom so a boxed argument also fits its primitive parameter, such
     * as Integer.class for int.class, since reflective calls take primitives boxed.
     */
    private boolean isAssignableFrom( Class clazz, Class fromClazz ) {
        return (
                (clazz == fromClazz)
                ||
                (clazz.isAssignableFrom(fromClazz))
                    ||
                (clazz == Integer.TYPE && fromClazz == Integer.class)
                    ||
                (clazz == Long.TYPE && fromClazz == Long.class)
                    ||
                (clazz == Boolean.TYPE && fromClazz == Boolean.class)
                    ||
                (clazz == Byte.TYPE && fromClazz == Byte.class)
                    ||
                (clazz == Short.TYPE && fromClazz == Short.class)
                    ||
                (clazz == Float.TYPE && fromClazz == Float.class)
                    ||
                (clazz == Double.TYPE && fromClazz == Double.class)
        );
    }


    /**
     * Returns the argument list adapted to the parameter types, or null if any argument does not
     * fit, which makes the caller try the next candidate. Conversions: int, long or double to
     * float; int, long or float to double; int to long; long to int by cast; int to byte; a
     * one-character string or an int to char; a JSONArray to String[]. A null fits only a
     * non-primitive parameter. Example: argument 3 for a long parameter becomes 3L.
     */
    private Object[] convertParams( Object[] params, Class[] paramClasses ) {
        Object[] outParams = new Object[ params.length ];
        for ( int i=0; i<params.length; i++ ) {
            Object o = params[i];
            Class pt = paramClasses[i];
            if ( o != null ) {
                if ( !isAssignableFrom( pt, o.getClass() ) ) {
                    // try to convert to a different type
                    if ( pt == Float.TYPE ) {
                        if ( o instanceof Integer )
                            o = ((Integer)o).floatValue();
                        else if ( o instanceof Long )
                            o = ((Long)o).floatValue();
                        else if ( o instanceof Double )
                            o = ((Double)o).floatValue();
                        else
                            return null;
                    } else if ( pt == Double.TYPE ) {
                        if ( o instanceof Integer )
                            o = ((Integer)o).doubleValue();
                        else if ( o instanceof Long )
                            o = ((Long)o).doubleValue();
                        else if ( o instanceof Float )
                            o = ((Float)o).doubleValue();
                        else
                            return null;
                    } else if ( pt == Long.TYPE ) {
                        if ( o instanceof Integer )
                            o = ((Integer)o).longValue();
                        else
                            return null;
                    } else if ( pt == Integer.TYPE ) {
                        if ( o instanceof Long )
                            o = (int)(((Long)o).longValue());
                        else
                            return null;
                    } else if ( pt == Byte.TYPE ) {
                        if ( o instanceof Integer )
                            o = (byte)(((Integer)o).intValue());
                        else
                            return null;
                    } else if ( pt == Character.TYPE ) {
                        if ( o instanceof String ) {
                            String sv = (String)o;
                            if ( sv.length() == 1 )
                                o = sv.charAt(0);
                            else
                                return null;
                        } else if ( o instanceof Integer )
                            o = (char)(((Integer)o).intValue());
                        else
                            return null;
                    } else if ( pt.isArray() && (o instanceof JSONArray) ) {
                        JSONArray ja = (JSONArray)o;
                        Class ctype = pt.getComponentType();
                        int n = ja.length();
                        // Only string-like component types are built, with each element taken
                        // through optString, so [1,true] becomes {"1","true"}.
                        if ( ctype == Object.class || ctype == String.class || ctype == CharSequence.class ) {
                            String[] res = new String[ n ];
                            for ( int t=0; t<n; t++ )
                                res[t] = ja.optString(t);
                            o = res;
                        } else {
                            Log.i("JSReflect", "Cannot convert JSONArray to array of " + ctype.getName());
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else if ( pt.isPrimitive() )
                return null;
            outParams[i] = o;
        }
        return outParams;
    }

    /**
     * Builds {"error": msg} for the page; if the put fails the result is an empty object.
     */
    private String makeErrorResult( String msg ) {
          JSONObject jeo = new JSONObject();
          try {
              jeo.put("error", msg);
          } catch ( Throwable ex ) {
          }
          return jeo.toString();
    }

    /**
     * Reports the innermost cause, so a reflective call failure shows the exception thrown by the
     * called method rather than its wrapper.
     */
    private String makeErrorResult( Throwable e ) {
        JSONObject jeo = new JSONObject();
        while ( e.getCause() != null )
            e = e.getCause();
        try {
            jeo.put("error", e.toString());
        } catch ( Throwable ex ) {
        }
        return jeo.toString();
    }

    /**
     * args is a JSON array of makeValue-style objects. For a Class id only static methods are
     * searched, with a null receiver; otherwise the public methods of the runtime class are
     * searched. The first method in getMethods order with matching name and arity whose arguments
     * convert is chosen, so among overloads the pick follows that order. The call runs on the UI
     * thread, its result is encoded by makeValue, and a missing method or a thrown exception comes
     * back as {"error":...}.
     */
    @JavascriptInterface
    public String invoke( String id, String methodName, String args ) {
        Log.i("JSReflect", "invoke id="+id+", name="+methodName+", args="+args);
        Object obj = get(id);
        try {
            JSONArray ja = new JSONArray( args );
            String out;
            int na = ja.length();
            Object[] params = new Object[na];
            for ( int i=0; i<na; i++ ) {
                JSONObject jo = ja.getJSONObject(i);
                params[i] = valueToObject(jo);
            }

            Method theMethod = null;
            Object[] outParams = null;
            if ( obj instanceof Class ) {
                Class clazz = (Class)obj;
                obj = null;
                Method[] methods = clazz.getMethods();
                for ( int i=0; i<methods.length; i++ ) {
                    Method method = methods[i];
                    if ( Modifier.isStatic(method.getModifiers()) && method.getName().equals(methodName) ) {
                        Class[] ma = method.getParameterTypes();
                        if ( ma.length == params.length ) {
                            outParams = convertParams( params, ma );
                            if ( outParams != null ) {
                                theMethod = method;
                                break;
                            }
                        }
                    }
                }
            } else {
                Class clazz = obj.getClass();
                Method[] methods = clazz.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.getName().equals(methodName)) {
                        Class[] ma = method.getParameterTypes();
                        if (ma.length == params.length) {
                            outParams = convertParams(params, ma);
                            if (outParams != null) {
                                theMethod = method;
                                break;
                            }
                        }
                    }
                }
            }

            if ( theMethod == null )
                out = makeErrorResult( new NoSuchMethodException(methodName) );
            else {
                final Method finalMethod = theMethod;
                final Object[] finalParams = outParams;
                final Object finalObj = obj;
                // A fresh sentinel marks the call as unfinished; null cannot be the marker because
                // a method may return null.
                Object dummy = new Object();
                invocationResult = dummy;
                invocationError = null;
                // The runnable stores the result or the error, then notifies under the JSReflect
                // monitor that the loop below waits on.
                activity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                try {
                                    invocationResult = finalMethod.invoke(finalObj, finalParams);
                                } catch (Throwable e) {
                                    invocationResult = null;
                                    invocationError = e;
                                } finally {
                                    synchronized ( JSReflect.this ) {
                                        JSReflect.this.notifyAll();
                                    }
                                }
                            }
                        } );

                // The sentinel is rechecked inside the lock before waiting, so a notify that lands
                // between the loop test and wait is not missed; interrupts are ignored and the
                // loop retries.
                for ( ; invocationResult == dummy; ) {
                    synchronized ( JSReflect.this ) {
                        if ( invocationResult == dummy )
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                Throwable err = invocationError;
                if ( err != null )
                    out = makeErrorResult( err );
                else
                    out = makeValue(invocationResult).toString();
            }

            return out;
        } catch ( Exception ex ) {
            // Failures from JSON parsing or from get are rethrown as Error instead of an error
            // result.
            throw new Error( ex );
        }
    }


    /**
     * Hand-off slots between the UI-thread runnable and the waiting caller, reset before each
     * call.
     */
    private Object invocationResult;
    private Throwable invocationError;

    /**
     * params uses the same format as invoke's args, and the first public constructor with matching
     * arity and convertible arguments is used. Unlike invoke, the constructor runs on the calling
     * thread, and every failure is caught, logged, saved for getLastError and returned as
     * {"error":...}. Success returns makeValue of the new object, usually {"id":"idN"}.
     */
    @JavascriptInterface
    public String newInstance( String className, String params ) {
        String out;
        try {
            Log.i("JSReflect", "newInstance class="+className+", params="+params);
            Class clazz = getClassForName( className );
            if ( clazz != null ) {
                JSONArray ja = new JSONArray( params );
                int n = ja.length();
                Object[] pa = new Object[n];
                for ( int i = 0; i<n; i++ ) {
                    JSONObject p = ja.getJSONObject( i );
                    pa[i] = valueToObject( p );
                }
                Constructor[] cts = clazz.getConstructors();
                Constructor constr = null;
                Object[] outParams = null;
                for ( int i=0; i<cts.length; i++ ) {
                    Constructor ct = cts[i];
                    Class[] ma = ct.getParameterTypes();
                    if ( ma.length == pa.length ) {
                        outParams = convertParams(pa, ma);
                        if ( outParams != null ) {
                            constr = ct;
                            break;
                        }
                    }
                }
                if ( constr == null ) {
                    out = makeErrorResult("No constructor found for given parameters, class="+className);
                } else {
                    Object obj = constr.newInstance(outParams);
                    JSONObject joResult = makeValue(obj);
                    Log.i("JSReflect", "newInstance result="+ joResult.toString() );
                    out = joResult.toString();
                }
            } else
                out = makeErrorResult("Class not found: "+ className);

        }
        catch (Throwable e) {
            Log.i("JSReflect", "newInstance error="+e.toString());
           lastError = e;
           out = makeErrorResult(e);
        }
        return out;
    }

    /**
     * Last exception caught by newInstance; no other method sets it.
     */
    private Throwable lastError;

    /**
     * Returns null until newInstance has failed once; a later success does not clear it.
     */
    @JavascriptInterface
    public String getLastError() {
        return lastError == null ? null : lastError.toString();
    }
}
