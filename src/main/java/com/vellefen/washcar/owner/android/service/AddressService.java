/*
 * Loads three levels of address choices for the AddressActivity given to the constructor: cities,
 * then districts by city id, then communities by district id. Each method posts to its endpoint
 * through postRequest and handles the reply in a callback. A 200 code has its body converted by
 * the entity's list parser and passed to the matching update method. Any other code, or a
 * transport failure, shows a short Toast with the reason and passes null. The activity must
 * therefore treat null as a failed load, and each lower level needs an id chosen from the level
 * above.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.City;
import com.vellefen.washcar.owner.android.entity.Community;
import com.vellefen.washcar.owner.android.entity.District;
import com.vellefen.washcar.owner.android.ui.AddressActivity;

import java.util.List;

public class AddressService extends BaseRequest {


    /**
     * Held for the service's whole lifetime; every callback uses it both as the Toast context and
     * as the receiver of the results.
     */
    private AddressActivity view = null;

    public AddressService(AddressActivity view) {
        this.view = view;
    }

    /**
     * @Title: getCities
     * @Description: 获取城市信息
     * @return: void
     */
    public void getCities () {
        String url = Constants.CITIES_URL;

        // Passed to postRequest as null, so the city list is requested without any filter.
        RequestParams params = null;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {
                if (code == 200) {
                    List<City> cities = City.toCityList(result);

                    view.updateCities (cities);
                } else {
                    // For a non-200 code, the response body itself is shown as the reason.
                    Toast.makeText(view, "加载城市数据失败， 原因在于:" + result, Toast.LENGTH_SHORT).show();
                    view.updateCities(null );
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(view, "加载城市数据失败， 原因在于:" + error, Toast.LENGTH_SHORT).show();
                view.updateCities(null);
            }
        });
    }

    /**
     * @Title: getDistrictes
     * @Description: 获取区域信息
     * @param @param cityId
     * @return: void
     */
    public void getDistrictes(String cityId) {
        String url = Constants.DISTRICTES_URL;
        RequestParams params = new RequestParams();
        // The city id filter is sent as a query string parameter even though the call is a post.
        params.addQueryStringParameter("cityId", cityId);

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {
                if (code == 200) {
                    List<District> districtes = District.toDistrictList(result);
                    view.updateDistrictes(districtes);
                } else {
                    Toast.makeText(view, "加载地区数据失败， 原因在于:" + result, Toast.LENGTH_SHORT).show();
                    view.updateDistrictes(null);
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateDistrictes(null);
                Toast.makeText(view, "加载地区数据失败， 原因在于:" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @Title: getCommunities
     * @Description: 获取小区信息
     * @param @param districtId
     * @return: void
     */
    public void getCommunities(String districtId) {
        String url = Constants.COMMUNITIES_URL;
        RequestParams params = new RequestParams();
        // Works the same way as getDistrictes, keyed by a district id taken from the previous
        // list.
        params.addQueryStringParameter("districtId", districtId);

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {
                if (code == 200) {
                    List<Community> communities = Community.toCommunityList(result);
                    view.updateCommunities(communities);
                } else {
                    view.updateCommunities(null);
                    Toast.makeText(view, "加载小区数据失败， 原因在于:" + result, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateCommunities(null);
                Toast.makeText(view, "加载小区数据失败， 原因在于:" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
