/*
 * Receives location results from the Baidu location SDK by extending its abstract listener;
 * neither handler does anything with what it gets.
 */
package com.solrotor.tni.service;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

public class LocationListener extends BDAbstractLocationListener {
    @Override
    public void onReceiveLocation(BDLocation location) {
        //此处的BDLocation为定位结果信息类
    }

    public void onPermissionFail(){
    }
}
