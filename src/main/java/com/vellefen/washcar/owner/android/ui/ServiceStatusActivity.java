/*
 * Shows the progress of one wash order: a three-step bar for ordered, started and finished, a shop
 * contact line, a tip line and up to three service photos. onCreate takes the Order, the Pay, the
 * shop name and the phone from the intent extras, then calls updateStatus once, and the screen is
 * not refreshed afterwards. updateStatus chooses colours and texts from the order status. The pay
 * record, which may be null, only changes the wording of the tip.
 */
package com.vellefen.washcar.owner.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants.OrderStatus;
import com.vellefen.washcar.owner.android.common.Constants.PayType;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.entity.Pay;
import com.vellefen.washcar.owner.android.common.Constants;

public class ServiceStatusActivity extends BaseActivity {
	Order order = null;
	Pay pay = null;
	
	String shopName = "";
	String phone = "";

    @ViewInject(R.id.shopInfoLayout)
    RelativeLayout shopInfoLayout;
	
	@ViewInject(R.id.serviceTitleStartText)
	TextView startText;
	@ViewInject(R.id.serviceTitleEndText)
	TextView endText;	
	
	@ViewInject(R.id.serviceProcessOrderImage)
	View orderView;
	@ViewInject(R.id.serviceProcessStartImage)
	View startView;
	@ViewInject(R.id.serviceProcessEndImage)
	View endView;
	@ViewInject(R.id.shopInfo)
	TextView shopInfo;
    
	@ViewInject(R.id.serviceTipText)
	TextView tipText;
	
	@ViewInject(R.id.pictureShowLayout)
	RelativeLayout bmpShowLayout;
	@ViewInject(R.id.pictureShow1)
	ImageView bmpShow1;
	@ViewInject(R.id.pictureShow2)
	ImageView bmpShow2;
	@ViewInject(R.id.pictureShow3)
	ImageView bmpShow3;
	/**
	 * Filled in onCreate in the order 1, 2, 3, so photo i of the order goes to bmpView[i].
	 */
	ImageView bmpView[] = new ImageView[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_status);
		ViewUtils.inject(this);
		
		Bundle data = getIntent().getExtras();  
		order = (Order)data.getSerializable("order"); 
		pay = (Pay)data.getSerializable("pay"); 
		shopName = data.getString("shopName");
		phone = data.getString("phone");

		bmpView[0] = bmpShow1;
		bmpView[1] = bmpShow2;
		bmpView[2] = bmpShow3;
		
		updateStatus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Each argument is an ARGB colour for one step marker. The parameter named order hides the
	 * order field inside this method.
	 */
	void updateProgress(int order,int start,int end) {
		orderView.setBackgroundColor(order);
		startView.setBackgroundColor(start);
		endView.setBackgroundColor(end);
	}
	/**
	 * A status that matches none of the branches leaves every view as the layout set it.
	 */
	void updateStatus() {
		if (order.getStatus().equals(OrderStatus.CANCEL_ORDER.getValue())) {
			shopInfoLayout.setVisibility(View.GONE);
			
			startText.setTextColor(0xFFABABAB);
			endText.setTextColor(0xFFABABAB);
			
			// With no pay record the tip is blank. An offline payment gets a plain cancellation
			// message, and any other mode is promised a refund.
			if (pay != null) {
				if (pay.getPayMode().equals(PayType.OFFLINE.getValue())) {
					tipText.setText("订单已取消");
				}
				else {
					tipText.setText("订单已取消，所付金额将尽快退还至您的账户");
				}
			}
			else {
				tipText.setText("");
			}
			
			// The cancelled and refunded states use the same bar colours and differ only in the
			// tip text.
			updateProgress(0x8F00AFF0,0xC0ABABAB,0xFFABABAB);
		}
		else if (order.getStatus().equals(OrderStatus.ALREADY_REFUND.getValue())) {
			shopInfoLayout.setVisibility(View.GONE);
			
			startText.setTextColor(0xFFABABAB);
			endText.setTextColor(0xFFABABAB);			
			tipText.setText("订单已取消，所付金额已退还至您的账户");
			
			updateProgress(0x8F00AFF0,0xC0ABABAB,0xFFABABAB);		
		}
		else if (order.getStatus().equals(OrderStatus.ALREADY_ARRANGE.getValue())) {	
			// The shop line is filled only from the arranged state onward, and the earlier
			// branches hide it.
			shopInfo.setText(shopName+": "+phone);
			
			startText.setTextColor(0xFF00AFF0);
			endText.setTextColor(0xFFABABAB);			
			tipText.setText("");
			
			updateProgress(0x8F00AFF0,0xC000AFF0,0xFFABABAB);									
		}
		else if (order.getStatus().equals(OrderStatus.WASH_FINISH.getValue()) || 
				order.getStatus().equals(OrderStatus.WAIT_SETTLE_ACCOUNTS.getValue()) ||
				order.getStatus().equals(OrderStatus.COMPLAINT.getValue()) ||
				order.getStatus().equals(OrderStatus.ALREADY_SETTLE_ACCOUNTS.getValue())) {
			shopInfo.setText(shopName+": "+phone);			
			startText.setTextColor(0xFF00AFF0);						
			endText.setTextColor(0xFF00AFF0);		
			updateProgress(0x8F00AFF0,0xC000AFF0,0xFF00AFF0);
			
			// image path list holds pairs; the second entry of each pair is the picture path
			String array[] = order.getImgPath().split(",");
			if (array.length >= 2) {
				bmpShowLayout.setVisibility(View.VISIBLE);
				// The count is half the entries, capped at three views. For "a,b,c,d,e" (length 5)
				// cnt is 2 and array[1] and array[3] are loaded. Eight entries are capped at 3.
				// With fewer than 2 entries the photo layout is left as the layout set it.
				int cnt = Math.min(array.length / 2, bmpView.length);
				for(int i=0;i<cnt;++i)
				{
					bmpView[i].setVisibility(View.VISIBLE);
					BitmapUtils bitMap = new BitmapUtils(this);
					bitMap.display(bmpView[i], Constants.FASTDFS_IMAGE_URL+array[i*2+1]);	
				}
			}
			
			// The payment prompt appears when there is no pay record, or when the record is
			// offline with a zero amount. Every other case, and every later status, clears the
			// tip.
			if (order.getStatus().equals(OrderStatus.WASH_FINISH.getValue())) {
				if (pay == null) {
					tipText.setText("亲，该订单已服务完毕，请尽快完成付款");
				}
				else {
					if (pay.getPayMode().equals(PayType.OFFLINE.getValue()) && (pay.getPayAmount() == 0)) {
						tipText.setText("亲，该订单已服务完毕，请尽快完成付款");
					}
					else {
						tipText.setText("");
					}
				}
			}
			else {
				tipText.setText("");
			}
		}		
	}
	
    
    @OnClick({R.id.callImage, R.id.shopInfo, R.id.shopInfoLayout})
    public void onClickPhone(View v) {
    	// Dials the phone passed in the extras, whichever of the three views was tapped.
    	Tools.callPhone(this,phone);
    }
    
    @OnClick(R.id.backBtn)
    public void onClickBack(View v) {    	
		finish();  		
	}   
    
 	@Override
    public void onBackPressed() {
    	finish();
    }		    
}
