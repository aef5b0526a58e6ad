/*
 * Stand-in for the Baidu location SDK's location result, which no registry serves here.
 */
package com.baidu.location;

/**
 * Empty, unlike the SDK's, which carries latitude and longitude.
 */
public class BDLocation {
}
