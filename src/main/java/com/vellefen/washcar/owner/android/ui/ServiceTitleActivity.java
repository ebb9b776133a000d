/*
 * Lists the service items offered for a car in a booking window and returns the one the user taps.
 * onCreate reads the community, car number, car type and start/end times from the intent, then
 * asks OrderService for the items. updateServices fills svcPrices and the list's HTML titles in
 * the same step, and the click listener returns the item at the tapped position as a serializable
 * result.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.ui.HtmlTagHandler;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.ServiceItemContent;
import com.vellefen.washcar.owner.android.service.OrderService;

import java.util.ArrayList;
import java.util.List;

public class ServiceTitleActivity extends BaseActivity {

	@ViewInject(R.id.serviceTitleList) ListView listView;
	OrderService orderSvc;
	List<ServiceItemContent> svcPrices = null;
	ProgressDialog dialog;
	/**
	 * Numeric car type taken from the carType extra: 2 for the label 轿车, 1 for any other label;
	 * updateServices compares each item's price car type with it.
	 */
	Integer carType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_title);		
			
        ViewUtils.inject(this);
		orderSvc = new OrderService(null);
		
		AppContext app = (AppContext)this.getApplicationContext();
		Integer communityId = this.getIntent().getExtras().getInt("communityId");
		String carNumber = this.getIntent().getExtras().getString("carNumber");
		Long startDate = this.getIntent().getExtras().getLong("start");
		Long endDate = this.getIntent().getExtras().getLong("end");
		
		// The carType extra must be present, because equals is called on the string it returns.
		if (this.getIntent().getExtras().getString("carType").equals("轿车"))
			carType = 2;
		else 
			carType = 1;
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				 // A position maps straight to svcPrices, because updateServices adds each item
				 // and its title together.
				 if (position < svcPrices.size()) {
					 Intent in = new Intent();
					 Bundle data = new Bundle();
					 data.putSerializable("result", svcPrices.get(position));
					 in.putExtras(data);
					 ServiceTitleActivity.this.setResult(RESULT_OK, in);
					 ServiceTitleActivity.this.finish();
				 }
			 }
		 });
		
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据，请稍后...");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(false);
		dialog.show();
		// The start and end long extras go unchanged into the item request.
		orderSvc.getServiceItem(app.getAccount().getUserId().toString(), communityId.toString(), carNumber, app.getAccount().getToken(), this, startDate, endDate);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
    
	@Override
    public void onBackPressed() {
    	Intent in = new Intent();
    	this.setResult(RESULT_CANCELED, in);
    	this.finish();
    }
    
    @OnClick(R.id.backBtnArea)
	public void onClickBack(View view) {
    	Intent in = new Intent();
    	this.setResult(RESULT_CANCELED, in);
		this.finish();
	}

	/**
	 * Closes the loading dialog first; a null list then leaves the view without an adapter. Each
	 * item that passes the car-type comparison is added to svcPrices, and its toString is rendered
	 * as HTML with HtmlTagHandler as the tag handler.
	 */
	public void updateServices(List<ServiceItemContent> data) {
		dialog.dismiss();
		if (data != null) {
			svcPrices = new ArrayList<ServiceItemContent>();
			List <Spanned> svcTitle = new ArrayList<Spanned>();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getPrice().getCarType() != carType) {
					svcPrices.add(data.get(i));
					svcTitle.add(Html.fromHtml(data.get(i).toString(), null, new HtmlTagHandler()));
				}
			}
			ArrayAdapter<Spanned> adapter = new ArrayAdapter<Spanned>(this,R.layout.service_title_item,svcTitle);
			listView.setAdapter(adapter);
		}
	}
}
