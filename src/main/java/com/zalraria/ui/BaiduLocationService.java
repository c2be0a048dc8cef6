/*
 * Starts location updates for one activity and passes each usable fix to the app and to an
 * optional callback. The constructor takes the shared LocationService from the application,
 * registers the private listener, applies the default client option and starts the service.
 * onDestroy reverses those steps and has to be called when the activity goes away. Each fix that
 * is neither null nor a server error is written to standard output as a text report, stored with
 * getApp().setLocation, and then forwarded to the callback.
 */
package com.zalraria.ui;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseApplication;
import com.zalraria.ui.service.LocationService;

public class BaiduLocationService {
    private LocationService locationService;
    BaseActivity activity;
    GetLocationListener locationListener;
    public interface GetLocationListener{
        public void onReceiveLocation(BDLocation location);
    }

    public BaiduLocationService(BaseActivity activity,GetLocationListener locationListener) {
        this.activity=activity;
        this.locationListener=locationListener;
        // -----------location config ------------
        locationService = ((BaseApplication) activity.getApplication()).getLocationService();

        // mListener is set by a field initializer, so it already exists when the constructor body
        // registers it here, before start().
        locationService.registerListener(mListener);
        //通过LocationService设置定位参数
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();

    }

    public void onDestroy() {
        // Unregistering happens before stopping, and any Exception thrown by either call is
        // swallowed, so onDestroy never passes one on to its caller.
        try {
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
        catch(Exception e)
        {
        }
    }

    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // Null fixes and server-error fixes are dropped and reach neither the app nor the
            // callback. Other failure types, such as a network exception, still go through.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                // The report is only printed; 256 is just the buffer's starting capacity, and the
                // buffer grows as needed.
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nerror code : ");
                sb.append(location.getLocType());
                sb.append("\nlatitude : ");// 纬度
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");// 经度
                sb.append(location.getLongitude());
                sb.append("\nradius : ");// 半径
                sb.append(location.getRadius());
                sb.append("\nCountryCode : ");// 获取当前定位点的 国家码
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");// 获取当前定位点的国家名称
                sb.append(location.getCountry());
                sb.append("\ncitycode : ");// 获取当前定位点的 城镇 码
                sb.append(location.getCityCode());
                sb.append("\ncity : ");// 获取当前定位点的 所属 城市
                sb.append(location.getCity());
                sb.append("\nDistrict : ");// 当前定位点所属 县/县级市/区
                sb.append(location.getDistrict());
                sb.append("\nStreet : ");// 街道
                sb.append(location.getStreet());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\nDescribe: ");
                sb.append(location.getLocationDescribe()); // 描述信息 当前坐标点所处位置的语义化描述
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection()); // 方向
                sb.append("\nPoi: ");// POI信息
                // A ";" follows each POI name, so two POIs named A and B produce "A;B;".
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int i = 0; i < location.getPoiList().size(); i++) {
                        Poi poi = (Poi) location.getPoiList().get(i);
                        sb.append(poi.getName() + ";");
                    }
                }
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed()); // 速度
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber()); // 卫星数目
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude()); // 海拔高度
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    sb.append("\noperationers : ");// 运营商信息
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }
                System.out.println(sb.toString());
                
                // The app's stored location is updated before the callback runs.
                activity.getApp().setLocation(location);
                if(locationListener!=null)
                {
                    locationListener.onReceiveLocation(location);
                }


            }
        }

    };
}
