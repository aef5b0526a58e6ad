package com.lanrerio.http.entity;

/**
 * 空实体类
 */
public class EmptyResponse {
}
