/*
 * Typed HTTP response callback: onResponse receives a T and the headers, onFailure does nothing by
 * default, and getType reads T from the subclass's generic superclass.
 */
package com.lanrerio.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Headers;

/**
 * http封装类
 */
public abstract class HttpResponseListener<T> {


    public Type getType(){
        // 通过反射 获取 Model 类型
        return ((ParameterizedType) getClazz().getGenericSuperclass()).getActualTypeArguments()[0];
    }


    public abstract void onResponse(T response, Headers headers);

    public void onFailure(Call call, Throwable throwable) {

    }

    public Class getClazz(){
        return getClass();
    }
}
