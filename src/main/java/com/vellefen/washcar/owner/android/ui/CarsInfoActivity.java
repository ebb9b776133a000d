/*
 * Collects a car's plate, type and color/brand, checks them, and sends the car to
 * SettingService.modifyCarInfo with this activity passed as its last argument; the saved car, or
 * null, comes back through backResult. The plate is a province chosen from a popup grid plus the
 * typed rest, and the type comes from a second popup list. Both popups are inflated once in
 * onCreate and opened on tap, and their PopupWindow fields let the item and cancel handlers close
 * them. Outside setting mode, the cars passed in the Intent are listed, and tapping one returns it
 * at once without saving.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.service.SettingService;

import java.util.ArrayList;

public class CarsInfoActivity extends BaseActivity {
	
	RelativeLayout carNumberLayout = null;
	GridView provinceView = null;
	/**
	 * The account's cars in setting mode, or the cars from the Intent's "cars" extra otherwise;
	 * the save step looks here for a car with the same plate.
	 */
	ArrayList<CarProperty> carsProperty = null;
	String[] provinceArray = null;
	PopupWindow carNumPopWin = null;
	
	String[] configArray = null;
	PopupWindow carCfgPopWin = null;
	RelativeLayout carCfgLayout = null;
	ListView carCfgMenu = null;
	/**
	 * True when the Intent carries any "setting" extra; only its presence is checked, never its
	 * value.
	 */
	boolean issetting = false;
	
	private ProgressDialog dialog;
	
	@ViewInject(R.id.provinceLayout) LinearLayout provinceLayout;
	@ViewInject(R.id.provinceText) TextView provinceNameText;
	@ViewInject(R.id.carNumberEdit) EditText numberEdit;
	@ViewInject(R.id.carCfgText) TextView configText;
	@ViewInject(R.id.carColorEdit) EditText colorEdit;
	@ViewInject(R.id.carNormalTitle) TextView carNormalTitle;
	
	@ViewInject(R.id.normalCarView) ListView normalCarList;

	SettingService settingSvc = new SettingService();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cars_info);
		ViewUtils.inject(this);
		if (getIntent().getStringExtra("setting") != null){
			issetting = true;
			carNormalTitle.setVisibility(View.GONE);
			normalCarList.setVisibility(View.GONE);
		}
		// initNormalCar reads issetting, so the flag must be set before these run; the popups must
		// also exist before any click can show them.
		initCarNumber();
		initCarInfo();
		initNormalCar();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void initCarNumber(){
		this.provinceArray = getResources().getStringArray(R.array.provinceList);
		// Inflated with no parent and kept, so every opening of the province popup reuses the same
		// view and adapter.
		this.carNumberLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.province, null);
		
		this.provinceView = (GridView)this.carNumberLayout.findViewById(R.id.gridProvince);
		TextView cancelText = (TextView)this.carNumberLayout.findViewById(R.id.titleBack);
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Still null if the popup was never shown, since the field is only set by
				// onClickProvinceLayout.
				if (carNumPopWin != null){
					carNumPopWin.dismiss();
				}		
			}
		});
		
		ArrayAdapter<String> provinces = new ArrayAdapter<String>(this,
				R.layout.string_item_text, this.provinceArray);
		this.provinceView.setAdapter(provinces);
		
		this.provinceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				if (carNumPopWin != null){
					carNumPopWin.dismiss();
				}
				provinceNameText.setTextColor(Color.BLACK);
				// The position indexes provinceArray directly because the grid's adapter was built
				// from that same array.
				provinceNameText.setText(provinceArray[postion]);
			}
		});	
	}
	
	private void initCarInfo(){
		this.configArray = getResources().getStringArray(R.array.carCfgList);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.string_item_text, this.configArray);
		
		this.carCfgLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.poplist_menu, null);
		
		this.carCfgMenu = (ListView)this.carCfgLayout.findViewById(R.id.carCfgMenu);
		this.carCfgMenu.setAdapter(adapter);
		
		TextView cancelText = (TextView)this.carCfgLayout.findViewById(R.id.titleBack);
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (carCfgPopWin != null){
					carCfgPopWin.dismiss();
				}		
			}
		});
		
		this.carCfgMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				if (carCfgPopWin != null){
					carCfgPopWin.dismiss();
				}
				configText.setText(configArray[postion]);
			}
		});	
	}
	
	private void initNormalCar(){
		// 如果是配置界面，就读取全局变量，如果不是，从登录等地方过来的就获取传过来的车辆信息
		if(issetting){
			AppContext app = (AppContext)getApplication();
			carsProperty = app.getAccount().getCarsProperty();
		}else{
	    	Intent in = getIntent();
	    	carsProperty = in.getParcelableArrayListExtra("cars");
	    	// Only a non-empty list gets an adapter and a click handler; with zero cars the list
	    	// stays blank.
	    	if(carsProperty.size() > 0){
	    		String[] carsInfo = new String[carsProperty.size()];
				for(int i = 0; i < carsProperty.size(); i++){
					// Each row's text is CarProperty.toString, and row i is carsProperty element
					// i, so a click position maps straight back to the car.
					carsInfo[i] = carsProperty.get(i).toString();
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.normal_item, carsInfo);
				
				this.normalCarList.setAdapter(adapter);
				
				this.normalCarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position,
							long arg3) {
						// No save happens here: dialog is still null, so backResult only returns
						// this car.
						backResult(carsProperty.get(position));
					}
				});
			}
		}
	}
	
	@OnClick(R.id.provinceLayout)
	public void onClickProvinceLayout(View view){
		// The returned window is kept so the grid and cancel handlers can dismiss it.
		this.carNumPopWin = Tools.showPopUp(view, this.carNumberLayout);
	}
	
	@OnClick(R.id.carCfgLayout)
	public void onClickCarCfgLayout(View view){
		this.carCfgPopWin = Tools.showPopUp(view, this.carCfgLayout);
	}
	
	@OnClick(R.id.okBtn)
	public void onCarInfoOK(View view){
		CarProperty car = new CarProperty();
		// For example, province "川" and typed "a00000" give "川a00000", and uppercasing makes it
		// "川A00000" before the pattern check, so lowercase input is accepted.
		String carNumber = this.provinceNameText.getText().toString() + this.numberEdit.getText().toString();
		carNumber = carNumber.toUpperCase();
		// The checks run in order, and only the first failing one is shown; a color/brand text of
		// exactly 32 characters passes, while 33 is rejected.
		if (!carNumber.matches(Constants.regExpression)){
			Tools.AlertOK(this, "提示", "输入车牌号格式错误, 请重新输入!例如:川A00000");
		}else if (this.configText.getText().toString().isEmpty()){
			Tools.AlertOK(this, "提示", "请选择车辆类型!");
		}else if (this.colorEdit.getText().toString().isEmpty()){
			Tools.AlertOK(this, "提示", "请输入车辆颜色、品牌信息!");
		}else if (this.colorEdit.getText().toString().length() > 32){
			Tools.AlertOK(this, "提示", "车辆、品牌编辑栏最大只能输入32字符!");
		}
		else{
			car.setCarNumber(carNumber);
			car.setCarType(this.configText.getText().toString());
			// The mode is always sent as an empty string from this screen.
			car.setCarMode("");
			car.setColor(this.colorEdit.getText().toString());
			
			// The first car whose plate equals the new plate lends its id to the saved car; with
			// no match the id stays as a fresh CarProperty has it.
			for(int num = 0; num < this.carsProperty.size(); num++){
				if (this.carsProperty.get(num).getCarNumber().equals(carNumber)){
					car.setId(this.carsProperty.get(num).getId());
					break;
				}
			}
			// The dialog cannot be cancelled, so the screen stays blocked until backResult
			// dismisses it.
			dialog = new ProgressDialog(this); 
			dialog.setMessage("正在保存车辆信息，请稍后..."); 
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show(); 
			AppContext app = (AppContext)getApplication();
			settingSvc.modifyCarInfo(app.getAccount().getUserId().toString(), app.getAccount().getToken(), car, this);
	
		}
	}
	
	/**
	 * Dismisses the save dialog if one was shown, then finishes with RESULT_OK.
	 * On null (the save failed) the screen stays open for another try.
	 */
	public void backResult(CarProperty car){
		if (dialog != null){
			dialog.dismiss();
		}
		if (car == null)
			return;
		
		// The caller always receives a one-element list under "result", whether the car came from
		// the quick-pick list or from a save.
		ArrayList<CarProperty> selectCar = new ArrayList<CarProperty>();
		selectCar.add(car);
		
		Intent backin = new Intent();
		backin.putParcelableArrayListExtra("result", selectCar);
		setResult(RESULT_OK, backin);
		finish();
	}
	
	@OnClick(R.id.titleBack)
	public void onClickBack(View view){
		Intent backin = new Intent();
		// With RESULT_CANCELED the caller receives no car.
		setResult(RESULT_CANCELED, backin);
		finish();
	}
	
	/**
	 * The system back key ends the screen the same way as the title back button.
	 */
	public void onBackPressed() {
		Intent backin = new Intent();
		setResult(RESULT_CANCELED, backin);
		finish();
	}
}
