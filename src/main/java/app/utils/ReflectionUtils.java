/*
 * Calls methods and constructors and reads or writes fields by class name through reflection,
 * making each member accessible first so that non-public members can be used. Methods and
 * constructors are chosen by argument count, name and runtime argument types, and the first
 * candidate that matches wins. Only members the named class declares itself are searched, not
 * inherited ones.
 */
package app.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang3.ClassUtils;

public class ReflectionUtils {

    public static Object invokeStatic(String className, String methodName, Object... args) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A null target calls the method statically; for an instance method, Method.invoke then
        // throws NullPointerException.
        return invokeMethod(className, null, methodName, args);
    }

    public static Object invokeMethod(String className, Object target, String methodName, Object... args) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = Arrays.stream(Class.forName(className).getDeclaredMethods())
                .filter(m -> m.getParameterCount() == args.length)
                .filter(m -> m.getName().equals(methodName))
                .filter(m -> {
                    for (int i = 0; i < args.length; i++) {
                        Class<?> param = m.getParameterTypes()[i];
                        // Primitive parameter types are boxed so that a boxed argument can match.
                        // For foo(int) called with 5, the argument is an Integer and int becomes
                        // Integer, so the method matches.
                        if (param.isPrimitive()) param = ClassUtils.primitiveToWrapper(param);
                        // No widening is done: an Integer argument does not match a long
                        // parameter, because Long is not assignable from Integer. A null argument
                        // makes getClass throw NullPointerException.
                        if (!param.isAssignableFrom(args[i].getClass()))
                            return false;
                    }
                    return true;
                })
                .findFirst()
                .orElseThrow(NoSuchMethodException::new);
        method.setAccessible(true);
        // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

    public static Object getField(String className, Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        // Only fields declared in that exact class are found; a null target works only for static
        // fields.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setField(String className, Object target, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A value of the wrong type makes Field.set throw IllegalArgumentException; for primitive
        // fields the value is unboxed.
        field.set(target, value);
    }

    public static Object newInstance(String className, Object... args) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // Constructors are chosen by the same count and boxing rules as methods, with the same
        // first-match behaviour.
        Constructor<?> constructor = Arrays.stream(Class.forName(className).getDeclaredConstructors())
                .filter(c -> c.getParameterCount() == args.length)
                .filter(c -> {
                    for (int i = 0; i < args.length; i++) {
                        Class<?> param = c.getParameterTypes()[i];
                        if (param.isPrimitive()) param = ClassUtils.primitiveToWrapper(param);
                        if (!param.isAssignableFrom(args[i].getClass()))
                            return false;
                    }
                    return true;
                })
                .findFirst()
                .orElseThrow(NoSuchMethodException::new);

        constructor.setAccessible(true);
        // An exception thrown inside the constructor arrives wrapped in InvocationTargetException.
        return constructor.newInstance(args);
    }

}
