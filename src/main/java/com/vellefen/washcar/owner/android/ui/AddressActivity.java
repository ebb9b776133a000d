/*
 * Lets the user pick a parking address from cascading city, district and community lists, then
 * saves it and returns it to the calling screen. onCreate shows a progress dialog and asks
 * AddressService for cities. updateCities then requests districts for the selected city,
 * updateDistrictes requests communities for the selected district, and updateCommunities closes
 * the dialog and rebuilds the pickers whose update flags are set. Saving validates the choices,
 * builds a CarStopPosition and posts it through SettingService. backResult returns the saved
 * address as the activity result. A "setting" extra hides the common-address list and takes the
 * stored positions from the account instead.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.entity.City;
import com.vellefen.washcar.owner.android.entity.Community;
import com.vellefen.washcar.owner.android.entity.District;
import com.vellefen.washcar.owner.android.service.AddressService;
import com.vellefen.washcar.owner.android.service.SettingService;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 管理停车位置
 *
 */
public class AddressActivity extends BaseActivity {

	/**
	 * addrSvr loads the location lists, and settingSvr saves the chosen address.
	 */
	AddressService addrSvr;
	SettingService settingSvr;

	@ViewInject(R.id.carPositionEdit)
	EditText parkPosition;
	RelativeLayout cityLayout;
	List<City> cityList = null;
	ListView cityMenu;
	PopupWindow cityPopWin;
	@ViewInject(R.id.cityAddrText)
	TextView cityText;

	RelativeLayout districtLayout;
	List<District> districtList = null;
	ListView districtMenu;
	PopupWindow districtPopWin;
	@ViewInject(R.id.districtText)
	TextView districtText;

	RelativeLayout communityLayout;
	List<Community> communityList = null;
	ListView communityMenu;
	PopupWindow communityPopWin;
	@ViewInject(R.id.communityText)
	TextView communityText;

	@ViewInject(R.id.aboveText)
	TextView aboveText;
	@ViewInject(R.id.belowText)
	TextView belowText;

	@ViewInject(R.id.normalAddrView)
	ListView addrList;
	@ViewInject(R.id.addrNormalTitle)
	TextView addrNomalText;

	String[] cityArray;
	String[] districtArray;
	String[] communityArray;

	/**
	 * Index of the chosen entry at each level; -1 means that level's list was empty, and saving
	 * refuses while any index is negative.
	 */
	int citySelectIndex = 0;
	int districtSelectIndex = 0;
	int communitySelectIndex = 0;

	/**
	 * Tell updateCommunities which pickers to rebuild: picking a city sets the district and
	 * community flags, picking a district sets only the community flag. updateCity is cleared
	 * after the first rebuild and never set again here, so the city picker is built once.
	 */
	boolean updateCity = true;
	boolean updateDistrict = true;
	boolean updateCommunity = true;
	/**
	 * true selects the open-air parking type (parkType 0), false the underground one (parkType 1).
	 */
	boolean babove = true;
	boolean issetting = false;

	private ProgressDialog dialog;

	/**
	 * Known addresses used both for the quick-pick list and for reusing an id when the new address
	 * matches one of the first five.
	 */
	ArrayList<CarStopPosition> positions = new ArrayList<CarStopPosition>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		ViewUtils.inject(this);

		// Any non-null "setting" extra switches to settings mode, where the quick-pick title and
		// list are hidden.
		if (getIntent().getStringExtra("setting") != null) {
			issetting = true;
			addrNomalText.setVisibility(View.GONE);
			addrList.setVisibility(View.GONE);
		}

		// 初始化数据链接
		addrSvr = new AddressService(this);
		settingSvr = new SettingService();

		// 初始化界面
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据，请稍后...");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(false);
		// The dialog stays up until the city, district and community chain completes in
		// updateCommunities, or until a null list ends it early.
		dialog.show();
		addrSvr.getCities();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@OnClick(R.id.aboveText)
	public void onClickAboveText(View v) {
		// The tapped label takes the highlight colour and the other the muted one, so the two
		// labels act as a toggle for babove.
		belowText.setTextColor(0xff_ababab);
		aboveText.setTextColor(0xff_00aff0);
		babove = true;
	}

	@OnClick(R.id.belowText)
	public void onClickBelowText(View v) {
		aboveText.setTextColor(0xff_ababab);
		belowText.setTextColor(0xff_00aff0);
		babove = false;
	}

	/**
	 * Runs once after the first full load. In settings mode it only fills positions from the
	 * account; otherwise it shows up to five of the passed "addrs" entries.
	 */
	private void initNormalAddr() {
		if (issetting) {
			AppContext app = (AppContext) this.getApplication();
			positions = app.getAccount().getCarsStopPosition();
		} else {
			positions = getIntent().getParcelableArrayListExtra("addrs");
			if (positions.size() > 0) {
				// 最多显示5条常用地址
				int cnt = 5;
				// Caps the count at the list size, for example 8 addresses give cnt 5 and 3 give
				// cnt 3.
				if (cnt > positions.size())
					cnt = positions.size();

				String[] carsAddr = new String[cnt];
				for (int i = 0; i < cnt; i++) {
					carsAddr[i] = positions.get(i).toString();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.normal_item, carsAddr);
				addrList.setAdapter(adapter);
				addrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The adapter holds the first cnt entries of positions in order, so the
						// clicked row index picks the same address, which is returned directly
						// without a save request.
						backResult(positions.get(position));
					}

				});
			}
		}
	}

	@OnClick(R.id.cityAddrText)
	public void onClickCityAddr(View v) {
		if (cityList.size() == 0) {
			Toast.makeText(this, "没有可选城市", Toast.LENGTH_SHORT).show();
		} else {
			// The popup is shown only when there are entries; otherwise a toast reports the empty
			// list.
			cityPopWin = Tools.showPopUp(v, cityLayout);
		}
	}

	/**
	 * Builds the city popup from cityArray, so cityArray must be filled first, as
	 * updateCommunities does before calling this.
	 */
	public void initCity() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.string_item_text, cityArray);
		LayoutInflater layInflater = LayoutInflater.from(this);
		cityLayout = (RelativeLayout) layInflater.inflate(
				R.layout.poplist_menu, null);
		cityMenu = (ListView) cityLayout.findViewById(R.id.carCfgMenu);
		cityMenu.setAdapter(adapter);
		TextView titleText = (TextView) cityLayout.findViewById(R.id.titleText);
		titleText.setText("城市选择");
		TextView cancelText = (TextView) cityLayout
				.findViewById(R.id.titleBack);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (cityPopWin != null) {
					cityPopWin.dismiss();
				}
			}
		});
		cityMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (cityPopWin != null) {
					cityPopWin.dismiss();
				}
				// A new city resets the district to its first entry and flags both lower pickers;
				// the districts request then chains on to communities, which rebuild those
				// pickers.
				cityText.setText(cityArray[position]);
				updateDistrict = true;
				updateCommunity = true;
				citySelectIndex = position;
				districtSelectIndex = 0;
				addrSvr.getDistrictes(cityList.get(position).getId().toString());

			}
		});
	}

	@OnClick(R.id.districtText)
	public void onClickDistrictAddr(View v) {
		if (districtList.size() == 0) {
			Toast.makeText(this, "没有可选区县", Toast.LENGTH_SHORT).show();
		} else {
			districtPopWin = Tools.showPopUp(v, districtLayout);
		}
	}

	public void initDistrict() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.string_item_text, districtArray);
		LayoutInflater layInflater = LayoutInflater.from(this);
		districtLayout = (RelativeLayout) layInflater.inflate(
				R.layout.poplist_menu, null);
		districtMenu = (ListView) districtLayout.findViewById(R.id.carCfgMenu);
		districtMenu.setAdapter(adapter);
		TextView titleText = (TextView) districtLayout
				.findViewById(R.id.titleText);
		titleText.setText("区县选择");
		TextView cancelText = (TextView) districtLayout
				.findViewById(R.id.titleBack);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (districtPopWin != null) {
					districtPopWin.dismiss();
				}
			}
		});
		districtMenu
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						if (districtPopWin != null) {
							districtPopWin.dismiss();
						}
						// A new district flags only the community picker for rebuilding; the
						// community index is reset when updateCommunities rebuilds it.
						districtText.setText(districtArray[position]);
						updateCommunity = true;
						districtSelectIndex = position;
						addrSvr.getCommunities(districtList
								.get(districtSelectIndex).getId().toString());
					}
				});
	}

	@OnClick(R.id.communityText)
	public void onClickCommunityAddr(View v) {
		if (communityList.size() == 0) {
			Toast.makeText(this, "没有可选小区", Toast.LENGTH_SHORT).show();
		} else {
			communityPopWin = Tools.showPopUp(v, communityLayout);
		}
	}

	public void initCommunity() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.string_item_text, communityArray);
		LayoutInflater layInflater = LayoutInflater.from(this);
		communityLayout = (RelativeLayout) layInflater.inflate(
				R.layout.poplist_menu, null);
		communityMenu = (ListView) communityLayout
				.findViewById(R.id.carCfgMenu);
		communityMenu.setAdapter(adapter);
		TextView titleText = (TextView) communityLayout
				.findViewById(R.id.titleText);
		titleText.setText("小区选择");
		TextView cancelText = (TextView) communityLayout
				.findViewById(R.id.titleBack);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (communityPopWin != null) {
					communityPopWin.dismiss();
				}
			}
		});
		communityMenu
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int postion, long arg3) {
						if (communityPopWin != null) {
							communityPopWin.dismiss();
						}
						// Choosing a community only records the index, because no further level
						// depends on it.
						communityText.setText(communityArray[postion]);
						communitySelectIndex = postion;
					}
				});
	}

	public void updateCities(List<City> citys) {
		// A null city list closes the screen, since nothing can be chosen without cities.
		if (citys == null) {
			dialog.dismiss();
			finish();
		} else {
			// Keeps a view over the whole list. If the saved index is past the end, for example an
			// empty list with index 0, an empty district list is passed on, so the chain still
			// reaches updateCommunities and closes the dialog.
			cityList = citys.subList(0, citys.size());
			if (citySelectIndex < cityList.size()) {
				addrSvr.getDistrictes(cityList.get(citySelectIndex).getId()
						.toString());
			} else {
				updateDistrictes(new ArrayList<District>());
			}
		}
	}

	public void updateDistrictes(List<District> districtes) {
		// A null district list only closes the dialog and keeps the previous lists and flags;
		// updateCommunities is not called.
		if (districtes == null) {
			dialog.dismiss();
		} else {
			districtList = districtes.subList(0, districtes.size());
			// Same cascade as cities: with districts present, the communities of the selected
			// district are requested; otherwise an empty community list ends the chain.
			if (districtSelectIndex < districtList.size()) {
				addrSvr.getCommunities(districtList.get(districtSelectIndex)
						.getId().toString());
			} else {
				updateCommunities(new ArrayList<Community>());
			}
		}
	}

	public void updateCommunities(List<Community> communities) {
		// Dismissed first, so every chain that reaches this point closes the loading dialog, even
		// when communities is null.
		dialog.dismiss();

		if (communities != null) {
			communityList = communities.subList(0, communities.size());
			if (updateCity == true) {
				updateCity = false;

				// 初始化城市选择
				if (cityList.size() > 0) {
					cityArray = new String[cityList.size()];
					for (int i = 0; i < cityList.size(); i++) {
						cityArray[i] = cityList.get(i).getName();
					}
					initCity();
					cityText.setText(cityArray[0]);
					citySelectIndex = 0;
				} else {
					citySelectIndex = -1;
					cityText.setText("");
				}
				initNormalAddr();
			}

			if (updateDistrict == true) {
				updateDistrict = false;
				// 初始化区县选择

				if (districtList.size() > 0) {
					districtArray = new String[districtList.size()];
					for (int i = 0; i < districtList.size(); i++) {
						districtArray[i] = districtList.get(i).getName();
					}
					initDistrict();
					districtText.setText(districtArray[0]);
					districtSelectIndex = 0;
				} else {
					districtSelectIndex = -1;
					districtText.setText("");
				}
			}

			if (updateCommunity == true) {
				updateCommunity = false;
				// 初始化小区选择
				if (communityList.size() > 0) {
					communityArray = new String[communityList.size()];
					for (int i = 0; i < communityList.size(); i++) {
						communityArray[i] = communityList.get(i).getName();
					}
					initCommunity();
					communityText.setText(communityArray[0]);
					communitySelectIndex = 0;
				} else {
					communitySelectIndex = -1;
					communityText.setText("");
				}
			}
		}
	}

	/**
	 * 保存地址
	 * 
	 * @param v
	 */
	@OnClick(R.id.communitySaveBut)
	public void onClickParkAddressOK(View v) {
		// The checks run from top to bottom, and only the first failing one is shown. The
		// free-text position must be non-empty and at most 32 characters.
		if (citySelectIndex < 0) {
			Tools.AlertOK(this, "提示", "请选择所在城市!");
		} else if (districtSelectIndex < 0) {
			Tools.AlertOK(this, "提示", "请选择所在区县!");
		} else if (communitySelectIndex < 0) {
			Tools.AlertOK(this, "提示", "请选择所在小区!");
		} else if (parkPosition.getText().toString().isEmpty() == true) {
			Tools.AlertOK(this, "提示", "请输入具体停车位置!");
		} else if (parkPosition.getText().toString().length() > 32) {
			Tools.AlertOK(this, "提示", "具体停车位置长度不能超过32字符!");
		} else {
			CarStopPosition addr = new CarStopPosition();

			addr.setCityId(cityList.get(citySelectIndex).getId());
			addr.setCityName(cityList.get(citySelectIndex).getName());

			addr.setDistrictId(districtList.get(districtSelectIndex).getId());
			addr.setDistrictName(districtList.get(districtSelectIndex)
					.getName());

			addr.setCommunityId(communityList.get(communitySelectIndex).getId());
			addr.setCommunityName(communityList.get(communitySelectIndex)
					.getName());

			// The parking type name and number both follow the same toggle, so they cannot
			// disagree.
			addr.setParkName(babove == true ? "露天" : "地下");
			addr.setParkType(babove == true ? 0 : 1);
			addr.setPosition(parkPosition.getText().toString());

			AppContext app = (AppContext) this.getApplication();

			// 与前5条常用地址比对，相同则沿用其id
			int cnt = 5;
			if (cnt > positions.size())
				cnt = positions.size();

			for (int i = 0; i < cnt; i++) {
				if (positions.get(i).toString().equals(addr.toString())) {
					addr.setId(positions.get(i).getId());
					break;
				}
			}

			// A new dialog replaces the field, and backResult dismisses it when the save answer
			// arrives.
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在保存地址信息，请稍后...");
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show();

			settingSvr.modifyCarAddr(app.getAccount().getUserId().toString(),
					app.getAccount().getToken().toString(), addr, this);
		}
	}

	public void backResult(CarStopPosition addr) {
		dialog.dismiss();
		// On null (the save failed) the screen stays open for another try.
		if (addr == null)
			return;

		// The saved address goes back with RESULT_OK as a one-element list under "result".
		ArrayList<CarStopPosition> selectAddr = new ArrayList<CarStopPosition>();
		selectAddr.add(addr);
		Intent backin = new Intent();
		backin.putParcelableArrayListExtra("result", selectAddr);
		setResult(RESULT_OK, backin);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Both back paths report RESULT_CANCELED with an empty intent, so the caller gets no
		// address.
		Intent backin = new Intent();
		setResult(RESULT_CANCELED, backin);
		finish();
	}

	@OnClick(R.id.addressBackBut)
	public void onClickBack(View v) {
		Intent backin = new Intent();
		setResult(RESULT_CANCELED, backin);
		finish();
	}
}
