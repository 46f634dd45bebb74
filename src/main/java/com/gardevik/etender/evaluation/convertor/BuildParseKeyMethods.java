/*
 * Uses reflection to collect the methods of an object's class and its superclasses that carry
 * ParseKeyMethod with a given Type, mapping each annotation Key to its method. The walk starts at
 * the runtime class and moves upward, and the first method found for a key is kept, so a subclass
 * declaration shadows one in a superclass.
 */
package com.gardevik.etender.evaluation.convertor;

import com.google.common.collect.Maps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Map;

public class BuildParseKeyMethods {

    /**
     * The empty type matches methods that leave Type at its default.
     */
    public static Map<String,Method> parsers(Object obj){
        return parsers(obj,"");
    }

    public static   Map<String,Method> parsers(Object obj,String type){
        Map<String,Method> ret = Maps.newHashMap();
        Class<?> clazz = obj.getClass();
        while (clazz != null ){
            // getDeclaredMethods includes private methods but not inherited ones, which is why the
            // loop climbs the superclass chain up to Object.
            Method[] methods = clazz.getDeclaredMethods();
            build(ret,methods,type);
            clazz = clazz.getSuperclass();
        }
        return ret;
    }



    private static void build(Map<String,Method> parsers,Method[] methods ,String type){
        for(Method method : methods){
            ParseKeyMethod ann = method.getAnnotation(ParseKeyMethod.class);
            // Type must match exactly. Within one class, getDeclaredMethods returns methods in no
            // fixed order, so two methods with the same key there compete arbitrarily.
            if(ann != null && type.equals(ann.Type()) &&  parsers.get(ann.Key()) == null){
                parsers.put(ann.Key(),method);
            }
        }
    }


    /**
     * 标注一个方法为分析方法,详见各自的key字段
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParseKeyMethod {
        /**
         *
         * @return 一个方法指定一个对应的类型
         */
        String Type() default "";

        /**
         *
         * @return 一个类型转换类指定一个key，表明需要转换的key，key与转换方法中的一个参数类型一致
         */
        String Key() ;

    }


}
