/*
 * Confirms a completed payment. It shows the shop phone passed in as managerPhone and, for online
 * modes, replaces the title texts with an online-payment success message. The screen closes with
 * RESULT_OK from either back action, or with ORDERDELTAIL_CODE from the view-order button, so the
 * caller can tell which one the user chose.
 */
package com.vellefen.washcar.owner.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;

public class PayResultActivity extends BaseActivity {
	String orderId;
	String phone;
    Constants.PayType payType = Constants.PayType.BALANCE;
    
    @ViewInject(R.id.payResultTitle)
    TextView resultText;
    @ViewInject(R.id.payResultTitleText)
    TextView titleText;
    
    @ViewInject(R.id.shopPhone)
    TextView phoneText;
    
    /**
     * The value 1 equals Activity.RESULT_FIRST_USER, so it differs from both RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    private final static int ORDERDELTAIL_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_pay_result);
		ViewUtils.inject(this);
		
		String type = getIntent().getStringExtra("type");
		orderId = getIntent().getStringExtra("orderId");
		phone = getIntent().getStringExtra("managerPhone");
        // A null or empty phone clears the text instead of showing a bare label.
        if (phone != null && !phone.isEmpty()) {
        	phoneText.setText("车行电话: "+phone);
        }
        else {
        	phoneText.setText("");
        }
		
		// The constant is on the left, so a missing type makes equals return false rather than
		// throw. An unknown or missing type keeps the BALANCE default and therefore gets the
		// online title.
		if (Constants.PayType.BALANCE.getValue().equals(type)) {
			payType = Constants.PayType.BALANCE;
		}
		else if (Constants.PayType.ALIPAY.getValue().equals(type)) {
			payType = Constants.PayType.ALIPAY;
		}
		else if (Constants.PayType.OFFLINE.getValue().equals(type)) {
			payType = Constants.PayType.OFFLINE;		
		}
		
        // Offline payments keep the title texts set in the layout.
        if (payType == Constants.PayType.ALIPAY || payType == Constants.PayType.BALANCE) {
        	titleText.setText("线上支付");  
        	resultText.setText("支付成功"); 
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
		
    @OnClick(R.id.backBtn)
    public void onClickLoginTitleText(View view){
		Intent data=new Intent();
		data.putExtra("result",true);
		setResult(RESULT_OK);
		finish();           	
    }	
    
 	@Override
    public void onBackPressed() {
		
		setResult(RESULT_OK);
		finish();	    	
    }		
    
    @OnClick(R.id.ReadOrderBtn)
	public void onClickReadOrder(View v) {
    	setResult(ORDERDELTAIL_CODE);
		finish();  		
	}
    
    @OnClick(R.id.shopPhone)
    public void onClickPhone(View view) {
    	Tools.callPhone(this,phone);
    }  	    
}
