/*
 * Wraps one shared AMap location client in a lazily created singleton. The first getInstance call
 * builds the client in high-accuracy mode from the given activity; every call then replaces the
 * client's listener, so results go to the latest caller. Callers run getInstance first and then
 * startLocation. A successful fix is passed on and stops the client, while an error is passed on
 * and logged under the tag AmapErr.
 */
package com.renvomex.jinlebao.model;

import android.app.Activity;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationManager {

    public interface LocationChangeListener {

        void locationSuccess(AMapLocation aMapLocation);

        void locationFail(AMapLocation aMapLocation);
    }

    private static LocationManager mLocationManager;
    private static AMapLocationClient mLocationClient;
    private static AMapLocationClientOption mLocationOption;

    /**
     * The activity is only used when the singleton is first built; later calls reuse the existing
     * client and ignore it.
     */
    public static LocationManager getInstance(Activity activity, final LocationChangeListener locationChangeListener) {
        if (mLocationManager == null) {
            mLocationManager = new LocationManager();

            //初始化定位
            mLocationClient = new AMapLocationClient(activity);
            //初始化AMapLocationClientOption对象
            mLocationOption = new AMapLocationClientOption();

            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
        }

        //设置定位监听
        mLocationClient.setLocationListener(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        locationChangeListener.locationSuccess(aMapLocation);
                        // The client is only stopped after a success, so a failed attempt leaves
                        // it running.
                        mLocationClient.stopLocation();
                    } else {
                        // The error code and info are only logged here; the listener gets the
                        // whole AMapLocation and can read them itself.
                        String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                        locationChangeListener.locationFail(aMapLocation);
                        Log.e("AmapErr", errText);
                    }
                }
            }
        });

        return mLocationManager;
    }

    /**
     * Needs a prior getInstance call, since mLocationClient is only assigned there and stays null
     * until then.
     */
    public void startLocation() {
        mLocationClient.startLocation();
    }
}
