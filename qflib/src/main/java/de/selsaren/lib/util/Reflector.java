/*
 * Static helpers invoke methods, read and write fields and build instances through
 * java.lang.reflect, taking either a target instance or, for static members, a Class. Each
 * operation has a throwing form and a safe form that catches any Throwable, logs it at level 5 and
 * returns null or does nothing. With force false only public members are found, inherited ones
 * included. With force true the declared members of the class, then of each superclass, are
 * searched and made accessible for that one access. Shorter overloads pass null arrays for no
 * arguments, wrap one argument, or default force to false.
 */
package de.selsaren.lib.util;

import de.selsaren.lib.log.QFLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Abstract and holding only static operations, so it is used through its static methods and cannot
 * be instantiated itself.
 */
public abstract class Reflector {
    /**
     * Shared by every method; an entry is written only when the level field is at or above the
     * number tested, 7 for call traces and 5 for swallowed exceptions.
     */
    private static final QFLogger logger;
    static{
        // Created once when the class is initialised and named with this class's fully qualified
        // name.
        logger=new QFLogger("de.selsaren.lib.util.Reflector");
    }
    public Reflector() {
        // Because the class is abstract, this runs only while a subclass is being constructed; it
        // does nothing but write a level-7 trace.
        if(logger.level>=7){
            logger.lvlBuild(7,"Reflector.Reflector()",50).log();
        }
    }

    //reflect.call(Object,String,Class[],Object[],boolean)
    public static Object call(Object obj,String methodName,final Class<?>[] pt,final Object[] pv,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        // The guard keeps the addDetail chain, including the parameter arrays, from being built
        // unless the logger is at level 7 or higher.
        if(logger.level>=7){
            logger.lvlBuild(7,"call(Object,String,Class[],Object[],boolean)",81)
                .addDetail("instance",obj)
                .addDetail("name",methodName)
                .addDetail("parameterTypes",pt)
                .addDetail("parameterValues", pv)
                .addDetail("forceAccess",force)
                .log();
        }
        // The lookup starts at the runtime class of obj, so obj must not be null: getClass on null
        // throws NullPointerException, which the safe wrappers turn into a null result.
        Class<?> cl=obj.getClass();
        if(force){
            // Climbs the superclass chain because getDeclaredMethod only sees methods declared in
            // exactly one class. For example, a private helper declared in parent P of runtime
            // class C fails on C and is found on P in the second pass, so a same-signature method
            // lower in the chain wins.
            while(true){
                try{
                    openModule(cl);
                    // getDeclaredMethod treats a null pt as an empty array, so the no-argument
                    // overloads find a method without parameters.
                    Method m=cl.getDeclaredMethod(methodName, pt);
                    // Remembers the prior flag so that only a flag this code turned on is turned
                    // off again afterwards.
                    boolean access=m.isAccessible();
                    try{
                        if(!access){
                            m.setAccessible(true);
                        }
                        // The return value is computed before the finally block runs, so resetting
                        // accessibility does not change the result. An exception thrown by the
                        // target method arrives wrapped in InvocationTargetException and
                        // propagates without any superclass being tried.
                        return m.invoke(obj, pv);
                    }finally{
                        if(!access){
                            m.setAccessible(false);
                        }
                    }
                }catch(NoSuchMethodException e){
                    // Once Object itself has been searched without a match, the last
                    // NoSuchMethodException is rethrown to end the walk.
                    if((cl==Object.class)){
                        throw e;
                    }else cl=cl.getSuperclass();
                }
            }
        }else{ //where !force
            openModule(cl);
            // getMethod finds only public methods, declared here or inherited from superclasses
            // and interfaces, so no accessibility change is made. The declaring class may then
            // differ from cl and is opened as well.
            Method m=cl.getMethod(methodName, pt);
            if(cl!=m.getDeclaringClass()){
                openModule(m.getDeclaringClass()); // for superclass(es)
            }
            // Invocation runs with the normal access checks; IllegalAccessException and
            // InvocationTargetException go to the caller.
            return m.invoke(obj, pv);
        }
    }
    // reflect.call(Object,String,Class[],Object[])
    public static Object call(Object obj,String methodName,Class<?>[] pt,final Object[] pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        return call(obj, methodName, pt, pv,false);
    }
    // reflect.call(Object,String,boolean)
    public static Object call(Object obj,String methodName,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        // Null arrays select a no-argument method: the lookup treats null types as empty, and
        // invoke accepts null arguments when the method takes none.
        return call(obj, methodName, (Class<?>[])null, (Object[])null, force);
    }
    // reflect.call(Object,String)
    public static Object call(Object obj,String methodName) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        return call(obj, methodName, (Class<?>[])null, (Object[])null, false);
    }
    
    // reflect.call(Object,String,Class,Object,boolean)
    public static Object call(Object obj,String methodName,Class<?> pt,final Object pv,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        // Wraps the single type and value into one-element arrays, so a null pv passes a null
        // argument. A primitive parameter must be named by its primitive class, such as int.class,
        // while pv is the boxed value, which invoke unboxes.
        return call(obj, methodName, new Class<?>[]{pt}, new Object[]{pv}, force);
    }
    
    // reflect.call(Object,String,Class,Object)
    public static Object call(Object obj,String methodName,Class<?> pt,final Object pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
    {
        return call(obj, methodName, new Class<?>[]{pt}, new Object[]{pv}, false);
    }
    
    // reflect.safecall(Object,String,Class[],Object[],boolean)
    public static Object safeCall(Object obj,String methodName,Class<?>[] pt,final Object[] pv,boolean force)
    {
        try
        {
            // Any Throwable is caught, including the NullPointerException from a null obj. A null
            // result can therefore mean a failure, a method that returned null, or a void method,
            // whose invoke result is null.
            return call(obj, methodName, pt, pv, force);
        }
        catch (Throwable e)
        {
            // Failures are recorded only at level 5 or higher; below that they are dropped
            // silently.
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String,Class[],Object[],boolean)",301)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }
    
    // reflect.safecall(Object,String,Class[],Object[])
    public static Object safeCall(Object obj,String methodName,Class<?>[] pt,final Object[] pv)
    {
        try
        {
            // Force is fixed to false, so only public methods are reachable through this wrapper.
            return call(obj, methodName, pt, pv, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String,Class[],Object[])",330)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }
    
    // reflect.safecall(Object,String,boolean)
    public static Object safeCall(Object obj,String methodName,boolean force)
    {
        try
        {
            // Covers the no-argument lookup in either mode; a void method also yields null here.
            return call(obj, methodName, (Class<?>[])null, (Object[])null, force);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String,boolean)",360)
                    .add("ex", e)
                    .log();
             }
            return null;
        }
    }
    
    // reflect.safecall(Object,String)
    public static Object safeCall(Object obj,String methodName)
    {
        try
        {
            return call(obj, methodName, (Class<?>[])null, (Object[])null, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String)",384)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }
    
    // reflect.safecall(Object,String,Class,Object,boolean)
    public static Object safeCall(Object obj,String methodName,Class<?> pt,final Object pv,boolean force)
    {
        try
        {
            // Wraps one argument into arrays; a lookup or invocation failure returns null just as
            // a genuine null result does.
            return call(obj, methodName,new Class<?>[]{pt}, new Object[]{pv}, force);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String,Class,Object,boolean)",419)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }
    
    // reflect.safecall(Object,String,Class,Object)
    public static Object safeCall(Object obj,String methodName,Class<?> pt,final Object pv)
    {
        try
        {
            // Public-only form of the single-argument safe call.
            return call(obj, methodName,new Class<?>[]{pt}, new Object[]{pv}, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCall(Object,String,Class,Object)",448)
                    .add("ex", e)
                    .log();
             }
            return null;
        }
    }

    /**
     * Retrieve the value of a field of an instance, looked up in the given class.
     * When force is true, the declared fields of the class and its superclasses
     * are searched and made accessible for the read.
     * @param obj the target instance
     * @param cl the class in which the field is looked up
     * @param fieldName the fieldname ( this is not the classname ) 
     * @param force whether non-public fields may be accessed
     * @return the value of the Field
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static Object get(Object obj,Class<?> cl,String fieldName, boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
    {
        if(logger.level>=7){
           logger.lvlBuild(7,"get(Object,Class,String,boolean)",479)
               .addDetail("instance",obj)
               .addDetail("cl", cl)
               .addDetail("name", fieldName)
               .addDetail("forceAccess",force)
               .log();
        }
        if(force){
            while(true){
                try{
                    // cl need not be the runtime class of obj. Passing a superclass starts the
                    // search there and reaches a field hidden by a same-named field in a subclass,
                    // since each pass looks at one class only.
                    openModule(cl);
                    Field f=cl.getDeclaredField(fieldName);
                    boolean access=f.isAccessible();
                    try{
                        if(!access){
                            f.setAccessible(true);
                        }
                        // Field.get boxes primitive values, e.g. an int field holding 3 comes back
                        // as Integer 3. obj must be an instance of the declaring class, otherwise
                        // an unchecked IllegalArgumentException escapes.
                        return f.get(obj);
                    }finally{
                        if(!access){
                            f.setAccessible(false);
                        }
                    }
                }catch(NoSuchFieldException e){
                    // After Object, which declares no fields, has been tried, the last
                    // NoSuchFieldException is rethrown.
                    if((cl==Object.class)){
                        throw e;
                    }else cl=cl.getSuperclass();
                }
            }
        }else{ //where !force
            openModule(cl);
            // getField finds public fields of cl, its superclasses and its interfaces, so a public
            // interface constant is reachable too; for a static field Field.get ignores obj.
            Field f=cl.getField(fieldName);
            if(cl!=f.getDeclaringClass()){
                openModule(f.getDeclaringClass()); // for superclass(es)
            }
            return f.get(obj);
        }
    }
    
    /* *
     * get the value of a field of this object,
     * with enabled access to non-public fields when force is true
     * 
     * @param obj the target instance  for an field
     * @param fieldName the name of the field ( this is NOT the classname )
     * @param force whether non-public fields may be accessed
     * @return the value of the field
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static Object get(Object obj,String fieldName, boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException {
        // Starts from the runtime class, so a private field declared in a superclass is reached
        // only when force walks the chain; obj must not be null.
        return get(obj,obj.getClass(),fieldName, force);
    }
    
    /* *
     * get the value of a public field of this object
     * without enabled access 
     * 
     * @param obj the target instance  for an field
     * @param fieldName the name of the field ( this is NOT the classname )
     * @return the value of the field
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static Object get(Object obj,String fieldName) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException {
       // Without force only public fields resolve, so a private field fails with
       // NoSuchFieldException even when it is declared in obj's own class.
       return get(obj,obj.getClass(),fieldName, false);
    }
    
    /**
     * Returns null both on any failure and when the field really holds null; primitive fields come
     * back boxed.
     */
    public static Object safeGet(Object obj,String fieldName,boolean force) {
        try {
            return get(obj, fieldName, force);
        } catch (Throwable e) {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeGet(Object,String,boolean)",596)
                    .add("ex",e)
                    .log();
            }
            return null;
        }
    }

    /**
     * Public fields only; failures are logged at level 5 and yield null.
     */
    public static Object safeGet(Object obj,String fieldName) {
        try {
            return get(obj, fieldName, false);
        } catch (Throwable e) {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeGet(Object,String)",619)
                .add("ex", e)
                .log();
            }
            return null;
        }
    }
    
    /* *
     * set the value of a field of an instance, looked up in the given class
     * and, when force is true, its superclasses
     * 
     * @param obj the target instance  for an field
     * @param cl the class in which the field is looked up
     * @param fieldName the name of the field ( this is NOT the classname )
     * @param value the value to set for the field
     * @param force if access to an private field is needed.
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static void set(Object obj,Class<?> cl,String fieldName,Object value, boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
    {
        if(logger.level>=7){
            logger.lvlBuild(7,"set(Object,Class,String,Object,boolean)",649)
                .addDetail("instance",obj)
                .addDetail("cl", cl)
                .addDetail("name", fieldName)
                .addDetail("value", value)
                .addDetail("forceAccess", force)
                .log();
        }
        if(force){
            while(true){
                try{
                    openModule(cl);
                    // As with get, the search starts at cl and climbs, and the first class
                    // declaring the name wins, so a shadowing subclass field is written rather
                    // than the superclass one.
                    Field f=cl.getDeclaredField(fieldName);
                    boolean access=f.isAccessible();
                    try{
                        if(!access){
                            f.setAccessible(true);
                        }
                        // Field.set unboxes wrappers for primitive fields, e.g. Integer 5 into an
                        // int field. It throws IllegalArgumentException for a mismatched type or
                        // for null on a primitive, and static final fields refuse the write even
                        // when made accessible.
                        f.set(obj,value);
                        // Returning inside the try still runs the finally, so the accessibility
                        // flag is reset after the write.
                        return;
                    }finally{
                        if(!access){
                            f.setAccessible(false);
                        }
                    }
                }catch(NoSuchFieldException e){
                    if((cl==Object.class)){
                        throw e;
                    }else cl=cl.getSuperclass();
                }
            }
        }else{ //where !force
            openModule(cl);
            // Public fields only; a public final field throws IllegalAccessException here because
            // no accessibility override is made.
            Field f=cl.getField(fieldName);
            if(cl!=f.getDeclaringClass()){
                openModule(f.getDeclaringClass()); // for superclass(es)
            }
            f.set(obj,value);
            return;
        }
    }
    
    /* *
     * set the value of a field of this object,
     * with enabled access to non-public fields when force is true
     * 
     * @param obj the target instance  for an field
     * @param fieldName the name of the field ( this is NOT the classname )
     * @param value the value to set for the field
     * @param force whether non-public fields may be accessed
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static void set(Object obj,String fieldName,Object value, boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException {
        set(obj, obj.getClass(), fieldName,value,force);
    }
    
    /* *
     * set the value of a public field of this object
     * without enabled access 
     * 
     * @param obj the target instance  for an field
     * @param fieldName the name of the field ( this is NOT the classname )
     * @param value the value to set for the field
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     */
    public static void set(Object obj,String fieldName,Object value) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException {
        set(obj, obj.getClass(), fieldName,value,false);
    } 
    
    /* *
     * safe set the value of a field of this object,
     * with enabled access to non-public fields when force is true;
     * failures are logged and ignored
     * 
     * @param obj the target instance  for an field
     * @param fieldName the name of the field ( this is NOT the classname )
     * @param value the value to set for the field
     * @param force whether non-public fields may be accessed
     */
    public static void safeSet(Object obj,String fieldName,Object value, boolean force) {
        // The caller gets no sign of whether the write happened; a failure is visible only in the
        // level-5 log.
        try {
            set(obj, fieldName,value,force);
        } catch (Throwable e) {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeSet(Object,String,Object,boolean)",766)
                    .add("ex", e)
                    .log();
            }
        }
    }

    public static void safeSet(Object obj,String fieldName,Object value) {
        // Public fields only; any failure is logged at level 5 and otherwise ignored.
        try {
            set(obj, fieldName,value,false);
        } catch (Throwable e) {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeSet(Object,String,Object)",788)
                       .add("ex", e)
                       .log();
            }
        }
    }
    

  //reflect.call(Class,String,Class[],Object[],boolean)
    public static Object call(Class<?> cl,String methodName,final Class<?>[] pt,final Object[] pv,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        if(logger.level>=7){
            // Same trace as the instance form, with the class recorded in place of an instance.
            logger.lvlBuild(7,"call(Class,String,Class[],Object[],boolean)",819)
                    .addDetail("cl",cl)
                    .addDetail("name",methodName)
                    .addDetail("parameterTypes",pt)
                    .addDetail("parameterValues", pv)
                    .addDetail("forceAccess",force)
                    .log();
        }
        if(force){
            while(true){
                try{
                    openModule(cl);
                    // Same declared-member search as the instance form, but invoke receives a null
                    // receiver, so only static methods succeed. An instance method found this way
                    // throws NullPointerException, and the finally block still resets access.
                    Method m=cl.getDeclaredMethod(methodName, pt);
                    boolean access=m.isAccessible();
                    try{
                        if(!access){
                            m.setAccessible(true);
                        }
                        return m.invoke(null, pv);
                    }finally{
                        if(!access){
                            m.setAccessible(false);
                        }
                    }
                }catch(NoSuchMethodException e){
                    // Ends the walk after Object, by the same rule as the instance form.
                    if((cl==Object.class)){
                        throw e;
                    }else cl=cl.getSuperclass();
                }
            }
        }else{ //where !force
            openModule(cl);
            // getMethod also returns public static methods inherited from superclasses, but static
            // interface methods are not inherited, so one declared on an interface is found only
            // when cl is that interface.
            Method m=cl.getMethod(methodName, pt);
            if(cl!=m.getDeclaringClass()){
                openModule(m.getDeclaringClass()); // for superclass(es)
            }
            // invoke ignores the null receiver for static methods.
            return m.invoke(null, pv);
        }
            }
        // reflect.call(Class,String,Class[],Object[])
    public static Object call(Class<?> cl,String methodName,Class<?>[] pt,final Object[] pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        return call(cl, methodName, pt, pv,false);
            }
        // reflect.call(Class,String,boolean)
    public static Object call(Class<?> cl,String methodName,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        // Looks up a parameterless static method, e.g. passing a class and "reset" runs that
        // class's static reset().
        return call(cl, methodName, (Class<?>[])null, (Object[])null, force);
            }
        // reflect.call(Class,String)
    public static Object call(Class<?> cl,String methodName) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        return call(cl, methodName, (Class<?>[])null, (Object[])null, false);
            }

        // reflect.call(Class,String,Class,Object,boolean)
    public static Object call(Class<?> cl,String methodName,Class<?> pt,final Object pv,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        // As with the instance form, a primitive parameter needs its primitive class in pt and a
        // boxed value in pv.
        return call(cl, methodName, new Class<?>[]{pt}, new Object[]{pv}, force);
            }

        // reflect.call(Class,String,Class,Object)
    public static Object call(Class<?> cl,String methodName,Class<?> pt,final Object pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException
            {
        return call(cl, methodName, new Class<?>[]{pt}, new Object[]{pv}, false);
            }

        // reflect.safecall(Class,String,Class[],Object[],boolean)
    public static Object safeCall(Class<?> cl,String methodName,Class<?>[] pt,final Object[] pv,boolean force)
            {
            try
            {
                // Same catch-all contract as the instance forms: any Throwable becomes a level-5
                // entry and a null result.
                return call(cl, methodName, pt, pv, force);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String,Class[],Object[],boolean)",1037)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

        // reflect.safecall(Class,String,Class[],Object[])
    public static Object safeCall(Class<?> cl,String methodName,Class<?>[] pt,final Object[] pv)
            {
            try
            {
                // Public static methods only; failures become null.
                return call(cl, methodName, pt, pv, false);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String,Class[],Object[])",1066)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

        // reflect.safecall(Class,String,boolean)
    public static Object safeCall(Class<?> cl,String methodName,boolean force)
            {
            try
            {
                // Parameterless static method in either mode; a void method also yields null.
                return call(cl, methodName, (Class<?>[])null, (Object[])null, force);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String,boolean)",1096)
                        .add("ex", e)
                            .log();
                }
                return null;
            }
            }

        // reflect.safecall(Class,String)
    public static Object safeCall(Class<?> cl,String methodName)
            {
            try
            {
                return call(cl, methodName, (Class<?>[])null, (Object[])null, false);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String)",1120)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

        // reflect.safecall(Class,String,Class,Object,boolean)
    public static Object safeCall(Class<?> cl,String methodName,Class<?> pt,final Object pv,boolean force)
            {
            try
            {
                // Single-argument static call whose failures are logged and returned as null.
                return call(cl, methodName,new Class<?>[]{pt}, new Object[]{pv}, force);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String,Class,Object,boolean)",1155)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

        // reflect.safecall(Class,String,Class,Object)
    public static Object safeCall(Class<?> cl,String methodName,Class<?> pt,final Object pv)
            {
            try
            {
                return call(cl, methodName,new Class<?>[]{pt}, new Object[]{pv}, false);
            }
            catch (Throwable e)
            {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeCall(Class,String,Class,Object)",1184)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

    //Creation
    public static Object createInstance(Class<?> cl,Class<?>[]pt,Object[]pv,boolean force)throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        if(logger.level>=7){
            logger.lvlBuild(7,"createInstance(Class,Class[],Object[],boolean)",1214)
                .addDetail("cl", cl)
                .addDetail("parameterTypes",pt)
                .addDetail("parameterValues",pv)
                .addDetail("forceAccess",force)
                .log();
        }
        if(force){
            // The loop runs at most once, because a missing constructor is rethrown below rather
            // than retried on a superclass.
            while(true){
                try{
                    openModule(cl);
                    // getDeclaredConstructor sees every constructor of cl whatever its modifier,
                    // so force can reach a private one; a null pt selects the no-argument
                    // constructor.
                    Constructor<?> con=cl.getDeclaredConstructor(pt);
                    boolean access=con.isAccessible();
                    try{
                        if(!access){
                            con.setAccessible(true);
                        }
                        // newInstance throws InstantiationException when cl is abstract; an
                        // exception from the constructor body arrives as
                        // InvocationTargetException.
                        return con.newInstance(pv);
                    }finally{
                        if(!access){
                            con.setAccessible(false);
                        }
                    }
                }catch(NoSuchMethodException e){
                    // Constructors are not inherited: a superclass constructor would give an
                    // instance of that superclass, not of cl.
                    throw e;
                }
            }
        }else{ //where !force
            openModule(cl);
            // getConstructor returns only public constructors declared by cl itself, since
            // constructors are never inherited.
            Constructor<?> con=cl.getConstructor(pt);
            if(cl!=con.getDeclaringClass()){
                openModule(con.getDeclaringClass()); // for superclass(es)
            }
            return con.newInstance(pv);
        }
    }
    // reflect.createInstance(Class,Class[],Object[])
    public static Object createInstance(Class<?> cl,Class<?>[] pt,final Object[] pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        return createInstance(cl, pt, pv,false);
    }
    // reflect.createInstance(Class,boolean)
    public static Object createInstance(Class<?> cl,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        // Null arrays pick the no-argument constructor, e.g. createInstance(ArrayList.class)
        // yields an empty ArrayList.
        return createInstance(cl, (Class<?>[])null, (Object[])null, force);
    }
    // reflect.createInstance(Class)
    public static Object createInstance(Class<?> cl) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        return createInstance(cl, (Class<?>[])null, (Object[])null, false);
    }

    // reflect.createInstance(Class,Class,Object,boolean)
    public static Object createInstance(Class<?> cl,Class<?> pt,final Object pv,boolean force) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        // pt must equal the declared parameter type exactly: a constructor taking Object is not
        // found through String.class, even though a String value would be accepted.
        return createInstance(cl, new Class<?>[]{pt}, new Object[]{pv}, force);
    }

    // reflect.createInstance(Class,Class,Object)
    public static Object createInstance(Class<?> cl,Class<?> pt,final Object pv) throws IllegalAccessException,NoSuchMethodException,InvocationTargetException,InstantiationException
    {
        return createInstance(cl, new Class<?>[]{pt}, new Object[]{pv}, false);
    }

    // reflect.safeCreateInstance(Class,Class[],Object[],boolean)
    public static Object safeCreateInstance(Class<?> cl,Class<?>[] pt,Object[] pv,boolean force)
    {
        try
        {
            // InstantiationException is absorbed too, so an abstract class yields null rather than
            // an error.
            return createInstance(cl, pt, pv, force);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class,Class[],Object[],boolean)",1406)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }

    // reflect.safeCreateInstance(Class,Class[],Object[])
    public static Object safeCreateInstance(Class<?> cl,Class<?>[] pt,final Object[] pv)
    {
        try
        {
            // Public constructors only; any failure gives null.
            return createInstance(cl, pt, pv, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class,Class[],Object[])",1430)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }

    // reflect.safeCreateInstance(Class,boolean)
    public static Object safeCreateInstance(Class<?> cl,boolean force)
    {
        try
        {
            // No-argument constructor in either mode, with failures turned into null.
            return createInstance(cl, (Class<?>[])null, (Object[])null, force);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class,boolean)",1459)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }

    // reflect.safeCreateInstance(Class)
    public static Object safeCreateInstance(Class<?> cl)
    {
        try
        {
            return createInstance(cl, (Class<?>[])null, (Object[])null, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class)",1483)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }

    // reflect.safeCreateInstance(Class,Class,Object,boolean)
    public static Object safeCreateInstance(Class<?> cl,Class<?> pt,final Object pv,boolean force)
    {
        try
        {
            // Single-argument constructor; pt must still match the declared type exactly, or the
            // result is null.
            return createInstance(cl, new Class<?>[]{pt}, new Object[]{pv}, force);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class,Class,Object,boolean)",1513)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }

    // reflect.safeCreateInstance(Class,Class,Object)
    public static Object safeCreateInstance(Class<?> cl,Class<?> pt,Object pv)
    {
        try
        {
            return createInstance(cl, new Class<?>[]{pt}, new Object[]{pv}, false);
        }
        catch (Throwable e)
        {
            if(logger.level>=5){
                logger.lvlBuild(5,"safeCreateInstance(Class,Class,Object)",1538)
                    .add("ex", e)
                    .log();
            }
            return null;
        }
    }
    /**
     * Reads a static field with the same class-then-superclass search as the instance form.
     * Field.get receives null as its object, so an instance field found here throws
     * NullPointerException.
     */
    public static Object get(Class<?> cl,String fieldName,boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
    {
            if(logger.level>=7){
                logger.lvlBuild(7, "get(Class,String,boolean)", 1568)
                    .addDetail("cl", cl).addDetail("name",fieldName).addDetail("forceAccess",force)
                    .log();
            }
            if(force){
                while(true){
                    try{
                        openModule(cl);
                        Field f=cl.getDeclaredField(fieldName);
                        boolean access=f.isAccessible();
                        try{
                            if(!access){
                                f.setAccessible(true);
                            }
                            // Static primitive values come back boxed, e.g. a static long holding
                            // 42 returns Long 42.
                            return f.get(null);
                        }finally{
                            if(!access){
                                f.setAccessible(false);
                            }
                        }
                    }catch(NoSuchFieldException e){
                        if((cl==Object.class)){
                            throw e;
                        }else cl=cl.getSuperclass();
                    }
                }
            }else{ //where !force	
                    openModule(cl);
                // Without force the public field may be declared on cl, a superclass or an
                // interface, yet only cl is passed to openModule here.
                return cl.getField(fieldName).get(null);
            }
            }

    /**
     * Public static fields only.
     */
    public static Object get(Class<?> cl,String fieldName) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
            {
        return get(cl,fieldName, false);
            }

    /**
     * Null is returned both for a failure and for a static field whose value is null.
     */
    public static Object safeGet(Class<?> cl,String fieldName,boolean force) {
            try {
                    return get(cl, fieldName, force);
            } catch (Throwable e) {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeGet(Class,String,boolean)",1650)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

    public static Object safeGet(Class<?> cl,String fieldName) {
            try {
                    return get(cl, fieldName, false);
            } catch (Throwable e) {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeGet(Class,String)",1673)
                        .add("ex", e)
                        .log();
                }
                return null;
            }
            }

    /**
     * Writes a static field, searching declared fields up the superclass chain when forced; value
     * must be assignable to the field type or unboxable to it.
     */
    public static void set(Class<?> cl,String fieldName,Object value, boolean force) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
            {
            if(logger.level>=7){
                logger.lvlBuild(7, "set(Class,String,Object,boolean)", 1702)
                    .addDetail("cl", cl).addDetail("name",fieldName).addDetail("value", value).addDetail("forceAccess",force)
                    .log();
            }
            if(force){
                while(true){
                    try{
                        openModule(cl);
                        Field f=cl.getDeclaredField(fieldName);
                        boolean access=f.isAccessible();
                        try{
                            if(!access){
                                f.setAccessible(true);
                            }
                            // The null object argument means only static fields can be written
                            // this way.
                            f.set(null,value);
                            return;
                        }finally{
                            if(!access){
                                f.setAccessible(false);
                            }
                        }
                    }catch(NoSuchFieldException e){
                        if((cl==Object.class)){
                            throw e;
                        }else cl=cl.getSuperclass();
                    }
                }
            }else{ //where !force	
                openModule(cl);
                // A public static final field is rejected here with IllegalAccessException.
                cl.getField(fieldName).set(null,value);
            }
            }

    /**
     * Public static fields only; the write fails for any non-public field.
     */
    public static void set(Class<?> cl,String fieldName,Object value) throws IllegalAccessException,NoSuchFieldException,InvocationTargetException
            
            {
        set(cl, fieldName,value,false);
            }
    /**
     * Exceptions from set are logged at level 5 and otherwise discarded.
     */
    public static void safeSet(Class<?> cl,String fieldName,Object value, boolean force) {
            try {
                    set(cl, fieldName,value,force);
            } catch (Throwable e) {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeSet(Class,String,Object,boolean)",1783)
                        .add("ex", e)
                        .log();
                }

            }
            }

    /**
     * Public-only static write whose failures are only logged.
     */
    public static void safeSet(Class<?> cl,String fieldName,Object value) {
            try {
                    set(cl, fieldName,value,false);
            } catch (Throwable e) {
                if(logger.level>=5){
                    logger.lvlBuild(5,"safeSet(Class,String,Object)",1804)
                            .add("ex", e).log();
                }
            }
            }

    /**
     * Appends the JVM type descriptor of c to buf: one letter for a primitive or void, one '[' per
     * array dimension, and for a class an L, its slash-separated name and a ';'. For example,
     * String[] gives [Ljava/lang/String;.
     */
    private static void getDescriptor(StringBuffer buf, Class<?> c) {
        if(logger.level>=7){
            logger.lvlBuild(7,"getDescriptor(StringBuffer,Class<?>)",1819)
                    .addDetail("buf", buf)
                    .addDetail("c", c)
                    .log();
        }
            // Primitive types
            char bt;

            // Each pass peels one array dimension: for int[][] it appends '[' twice, then reaches
            // int and returns after 'I', giving [[I.
            do {
                    if (c.isPrimitive()) {
                            // The letters follow the JVM descriptor codes, in which Z for boolean
                            // and J for long are not the types' initial letters.
                            if (c == Integer.TYPE) {
                                    bt = 'I';
                            } else if (c == Void.TYPE) {
                                    bt = 'V';
                            } else if (c == Boolean.TYPE) {
                                    bt = 'Z';
                            } else if (c == Byte.TYPE) {
                                    bt = 'B';
                            } else if (c == Character.TYPE) {
                                    bt = 'C';
                            } else if (c == Short.TYPE) {
                                    bt = 'S';
                            } else if (c == Double.TYPE) {
                                    bt = 'D';
                            } else if (c == Float.TYPE) {
                                    bt = 'F';
                            } else { // This must be long
                                    bt = 'J';
                            }

                            buf.append(bt);

                            // Returns early because a primitive descriptor has no L prefix and no
                            // ';' terminator.
                            return;
                    } else if (c.isArray()) {
                            buf.append('[');
                            c = c.getComponentType();
                    } else {
                            // A class that is neither primitive nor an array leaves the loop to be
                            // written as an object type.
                            break;
                    }
            } while (true);

            buf.append('L');

            // Class.getName gives binary names, so a nested class keeps its '$' separator, e.g.
            // java.util.Map$Entry becomes Ljava/util/Map$Entry;.
            String name = c.getName();
            int len = name.length();

            for (int i = 0; i < len; i++) {
                    char car = name.charAt(i);
                    // Dots become slashes to form the internal name, e.g. java.lang.String is
                    // appended as java/lang/String.
                    buf.append((car == '.') ? '/' : car);
            }

            buf.append(';');
    }

    /**
     * Builds the parenthesised parameter descriptors, plus the return type when withReturnValue is
     * true. For example, void m(int, String[]) gives (I[Ljava/lang/String;)V, or
     * (I[Ljava/lang/String;) without the return type.
     */
    public static String getMethodDescriptor(Method m, boolean withReturnValue) {
        if(logger.level>=7){
            logger.lvlBuild(7,"getMethodDescriptor(Method,boolean)",1873)
               .addDetail("m", m).addDetail("includeReturnType", withReturnValue)
               .log();
        }
            Class<?>[] params = m.getParameterTypes();
            // One buffer is handed to getDescriptor for every parameter, so the descriptors
            // accumulate in declaration order.
            StringBuffer buf = new StringBuffer();

            buf.append('(');

            for (int i = 0; i < params.length; i++) {
                    getDescriptor(buf, params[i]);
            }

            buf.append(')');

            // The return descriptor, V for void, goes after the closing parenthesis.
            if (withReturnValue) {
                    getDescriptor(buf, m.getReturnType());
            }

            return buf.toString();
    }

    /**
     * Called before each lookup, and again for the declaring class when it differs from the
     * looked-up class; its body only writes a level-7 trace and changes no access state.
     */
    private static final void openModule(Class<?> cl){
        if(logger.level>=7){
            logger.lvlBuild(7,"openModule(Class)",1900).addDetail("cl",cl).log();
        }
    }
}
