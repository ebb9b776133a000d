/*
 * Shows an order summary and lets the car owner choose one of three payment modes (balance, Alipay
 * or offline cash), then starts the payment through OrderService. onCreate reads the order and
 * account details from the launching intent. The three mode handlers update currType, prevType and
 * payType, and refreshPayMode repaints the choice. onClickPay rejects expired orders first, then
 * either asks the server for Alipay keys, answered in updatePayKey, or submits the order directly,
 * answered in updatePayResult. A successful payment opens PayResultActivity, and whatever result
 * code that screen returns is passed straight back to this activity's caller.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.pay.alipay.AliPayCallback;
import com.vellefen.android.common.pay.alipay.AliPayUtils;
import com.vellefen.android.common.pay.alipay.Keys;
import com.vellefen.android.common.pay.alipay.Result;
import com.vellefen.android.common.ui.HtmlTagHandler;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.service.OrderService;
import com.vellefen.washcar.owner.android.service.ServiceTime;

import java.util.ArrayList;

public class PayActivity extends BaseActivity {
	/**
	 * Request code for PayResultActivity, matched in onActivityResult.
	 */
	private final static int PATRESULT_CODE = 1;
	OrderService svcOrder;
	
	@ViewInject(R.id.balanceModeBtn)
	ImageButton balnceBtn;
	@ViewInject(R.id.alipayModeBtn)
	ImageButton alipayBtn;
	@ViewInject(R.id.cashModeBtn)
	ImageButton cashBtn;
	
	@ViewInject(R.id.balanceModeText)
	TextView balnceText;
	@ViewInject(R.id.alipayModeText)
	TextView alipayText;
	@ViewInject(R.id.cashModeText)
	TextView cashText;	
	
    @ViewInject(R.id.carOwnerName)
    TextView nameText;
    @ViewInject(R.id.carOwnerBalance)
    TextView balanceText;
    
    @ViewInject(R.id.orderInfoTime)
    TextView svcTimeText;
    @ViewInject(R.id.orderInfoCar)
    TextView carInfoText;    
    @ViewInject(R.id.orderInfoSvc)
    TextView svcItemText; 
    
    /**
     * Index into btnList and textList of the selected mode (0 balance, 1 Alipay, 2 cash). It
     * starts at 0 to agree with the BALANCE default of payType, but nothing is repainted until the
     * first mode click.
     */
    int currType = 0;
    /**
     * Previously selected index. The initial -1 makes refreshPayMode skip the un-highlight step on
     * the first click.
     */
    int prevType = -1;    
    ArrayList<ImageButton> btnList = new ArrayList();
    ArrayList<TextView> textList = new ArrayList();    
    Constants.PayType payType = Constants.PayType.BALANCE;

    Long endDate;
    String managerPhone;
    /**
     * Price in hundredths of the displayed unit. It is compared directly with the account amount
     * and divided by 100 only for Alipay.
     */
    Integer price;
    String orderId;
    /**
     * One dialog shared by every payment path. Each path replaces it, and updatePayKey or
     * updatePayResult dismisses whichever one is current.
     */
    private ProgressDialog dialog;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_pay);
		ViewUtils.inject(this);
		
		svcOrder = new OrderService();
		
	    Intent in = getIntent();
	    String name = in.getStringExtra("name");
	    String balance = in.getStringExtra("balance");
	    // The balance arrives as a string in hundredths: "2550" becomes 25.5 and is shown as 账户金额
	    // 25.5元. A non-numeric string makes parseDouble throw.
	    Double value = Double.parseDouble(balance) / 100;
	    String svcTime = in.getStringExtra("svcTime");	   
	    String carInfo = in.getStringExtra("carInfo");
	    String svcItem = in.getStringExtra("svcItem");
	    // With the 0 default, a missing endDate is earlier than any positive current time, so
	    // onClickPay treats the order as expired.
	    endDate = in.getLongExtra("endDate",0);
        managerPhone = in.getStringExtra("managerPhone");
		price = in.getIntExtra("price",0);
		orderId = in.getStringExtra("orderId");		
		
	    // An empty name leaves only the greeting.
	    nameText.setText(name.length() > 0 ? "您好, " +name : "您好");
	    balanceText.setText("账户金额 " + value.toString() + "元");	    
	    svcTimeText.setText(svcTime);	    
	    carInfoText.setText(carInfo);	
	    svcItemText.setText(Html.fromHtml(svcItem,null,new HtmlTagHandler()));

	    // The insertion order defines the indexes used by currType and must match the 0, 1 and 2
	    // set in the mode click handlers.
	    btnList.add(balnceBtn);
	    btnList.add(alipayBtn);
	    btnList.add(cashBtn);
	    textList.add(balnceText);
	    textList.add(alipayText);
	    textList.add(cashText);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
    /**
     * Un-highlights the previous mode first and highlights the current one second. Clicking the
     * mode that is already selected sets prev equal to curr, and the second step still leaves that
     * mode highlighted. Out-of-range indexes, including the initial -1, are ignored.
     */
    void refreshPayMode() {
        if (prevType >= 0 && prevType < btnList.size()) {
        	btnList.get(prevType).setBackgroundResource(R.drawable.dot_normal_bkg);
        	textList.get(prevType).setTextColor(0xFFABABAB);           
        }
        if (currType >= 0 && currType < btnList.size()) {
        	btnList.get(currType).setBackgroundResource(R.drawable.dot_forcused_bkg);         	
        	textList.get(currType).setTextColor(0xFF00AFF0);       	
        }
    }	
    
	@OnClick({R.id.balanceModeBtn,R.id.balanceModeText})	
	public void onClickBalanceMode(View view) {
        prevType = currType;
        currType = 0;
        payType = Constants.PayType.BALANCE;
        refreshPayMode();
	}

	@OnClick({R.id.alipayModeBtn,R.id.alipayModeText})	
	public void onClickAlipayMode(View view) {
        prevType = currType;
        currType = 1;
        payType = Constants.PayType.ALIPAY;
        refreshPayMode();
	}

	@OnClick({R.id.cashModeBtn,R.id.cashModeText})	
	public void onClickCashMode(View view) {
        prevType = currType;
        currType = 2;
        payType = Constants.PayType.OFFLINE;
        refreshPayMode();
	}

	@OnClick(R.id.payBtn)	
	public void onClickPay(View view) {		
     	// Expiry is checked against ServiceTime.getNow before any request is sent. The dialog's OK
     	// button returns RESULT_CANCELED and closes the screen.
     	if (endDate < ServiceTime.getNow()) {
     		AlertDialog.Builder builder = new AlertDialog.Builder(this);
     		builder.setMessage("支付失败，订单已过期!");
     		builder.setTitle("提示");
     		builder.setPositiveButton("确认",  new DialogInterface.OnClickListener() {
     			public void onClick(DialogInterface dialog, int id) {                           
     				dialog.dismiss();
     				Intent in = new Intent();
     				setResult(RESULT_CANCELED, in);
     				finish();   
     			}
     		});
     		builder.create().show(); 			
     	}else {      
     		AppContext app = (AppContext)getApplicationContext();	        	
     		// The mode is compared by its getValue string, not by enum identity.
     		if (payType.getValue().equals(Constants.PayType.ALIPAY.getValue())) {   
	     		dialog = new ProgressDialog(PayActivity.this);
	 	        dialog.setMessage("正在支付订单，请稍后...");
	 	        dialog.setCancelable(false);
	 	        dialog.setInverseBackgroundForced(false);
	 	        dialog.show();
	 	 		// Alipay needs keys from the server first. The reply arrives in updatePayKey,
	 	 		// which dismisses this dialog.
	 	 		svcOrder.GetKeys(app.getAccount().getUserId().toString(), app.getAccount().getToken(),this);     			
     		}
     		else if (payType.getValue().equals(Constants.PayType.BALANCE.getValue())) {
     			// Missing account data gets the same insufficient-balance alert as a low balance.
     			if (app.getAccount().getAccountData() == null) {
     				Tools.AlertOK(this,"提示","当前余额不足，请先充值或使用其他支付方式!");
     			}
     			else {       				
     				Integer amount = app.getAccount().getAccountData().getAmount();
     				// Both values use the same hundredths unit. An amount of 1000 against a price
     				// of 1500 shows the alert and sends no request.
     				if (amount < price) {
         				Tools.AlertOK(this,"提示","当前余额不足，请先充值或使用其他支付方式!");
     				}
     				else {  
     					Tools.AlertOKCancel(this,"提示","确认支付？确认后钱将从你余额中扣除", new Tools.AlertCB() {
     			            @Override
     			            public void onOK() {  	   
     			         		AppContext app = (AppContext)getApplicationContext();	      				
     			         		dialog = new ProgressDialog(PayActivity.this);
 								dialog.setMessage("正在支付订单，请稍后...");
 								dialog.setCancelable(false);
 								dialog.setInverseBackgroundForced(false);
 						        dialog.show();
 			      				// Sent only after the user confirms. The response goes to
 			      				// updatePayResult.
 			      				svcOrder.PayOrder(payType.getValue(),orderId,app.getAccount().getUserId().toString(),app.getAccount().getToken(),PayActivity.this);    			       		     				
     	     		        }
     					});    						     					
     				}
     			}
     		}else {
     			// The offline path submits directly, with no confirmation and no balance check.
     			dialog = new ProgressDialog(PayActivity.this);
		        dialog.setMessage("正在支付订单，请稍后...");
		        dialog.setCancelable(false);
		        dialog.setInverseBackgroundForced(false);
		        dialog.show();
			 	svcOrder.PayOrder(payType.getValue(),orderId,app.getAccount().getUserId().toString(),app.getAccount().getToken(),this);
     		}
     	}	
	}
	
    /**
     * Handles the server's reply to GetKeys. On success it stores the keys, starts Alipay and
     * immediately submits the order through PayOrder as well, so two answers follow: the Alipay
     * callback and updatePayResult. On failure it shows tiptext, and it closes the screen only
     * when tiptext equals the same expired-order message that onClickPay uses.
     */
    public void updatePayKey(boolean bSuccess,String partner,String seller,String privateKey,String publicKey,String tiptext) {
		if (dialog != null)
			dialog.dismiss();        
        if (bSuccess) {
        	final AppContext app = (AppContext)getApplicationContext();
            // These fields are static, so the keys are shared across the whole process and replace
            // any earlier values.
            Keys.DEFAULT_PARTNER = partner;
            Keys.DEFAULT_SELLER = seller;
            Keys.PRIVATE = privateKey;
            Keys.PUBLIC = publicKey;
    		AliPayUtils alipay = new AliPayUtils(this, new AliPayCallback() {  
   			 @Override  
   			 public void updateResult(Result result) {
           		// A null code gets its own alert suggesting Alipay again. Only "9000" opens the
           		// result screen, and any other code sends the user to the orders page to retry.
           		if (result.getCode() == null) {
           			Tools.AlertOK(PayActivity.this,"提示","调用支付宝支付失败，可重新选择支付宝支付");
           		}
           		else if (result.getCode().equals("9000")) {  
	        		Intent in = new Intent(PayActivity.this, PayResultActivity.class);
	        		in.putExtra("type", payType.getValue());  
	        		in.putExtra("orderId", orderId);  
	        		// managerPhone is read when this callback fires, so it carries the number from
	        		// updatePayResult only if that reply arrived first.
	        		in.putExtra("managerPhone", managerPhone);
	        		startActivityForResult(in,PATRESULT_CODE); 	        			
           		}	        				
           		else {
           			Tools.AlertOK(PayActivity.this, "提示", "本次支付失败，可以在\"订单\"页面中再次支付");
           		}
   			 }	
           });   
            // The amount is the price divided by 100: a price of 1500 gives 1500*1.0/100 = 15.0,
            // sent as "15.0". The body is the car info, a tab, then the service item text.
            alipay.pay(orderId,svcItemText.getText().toString(),carInfoText.getText().toString()+"\t"+
            		svcItemText.getText().toString(),new Double(price*1.0 / 100).toString() );
			svcOrder.PayOrder(payType.getValue(),orderId,app.getAccount().getUserId().toString(),app.getAccount().getToken(),this);        	
        }
        else {
			Tools.AlertOK(this,"提示",tiptext);
			if (tiptext.equals("支付失败，订单已过期!")) {
				Intent in = new Intent();
				setResult(RESULT_CANCELED, in);
				finish();				
			}			
		}
    }
    
    /**
     * Handles the reply to PayOrder for every mode. Offline and balance successes open
     * PayResultActivity with the returned number as the shop phone. A failure shows tiptext and
     * leaves the screen open for a retry, unless tiptext is the expired-order message.
     */
    public void updatePayResult(boolean bSuccess,String number,String tiptext) {
		if (dialog != null)
			dialog.dismiss();
    	if (bSuccess) {
    		// For Alipay, opening the result screen is left to the Alipay callback, so only the
    		// phone number is kept here.
    		if (payType.getValue().equals(Constants.PayType.ALIPAY.getValue())) {
    			managerPhone = number;
    		}
    		else {
        		Intent in = new Intent(PayActivity.this, PayResultActivity.class);
        		in.putExtra("type", payType.getValue());  
        		in.putExtra("orderId", orderId);  
        		in.putExtra("managerPhone", number);
        		startActivityForResult(in,PATRESULT_CODE); 	        			    			
    		}
    	}
    	else {
    		Tools.AlertOK(this,"提示",tiptext);
			if (tiptext.equals("支付失败，订单已过期!")) {
				Intent in = new Intent();
				setResult(RESULT_CANCELED, in);
				finish();				
			}
    	}
    }
    
 	@Override
    public void onBackPressed() {
    	Intent in = new Intent();
		setResult(RESULT_CANCELED, in);
		finish();	    	
    }		
	
    @OnClick(R.id.backBtn)        
    public void onClickBack(View view){
		Intent in = new Intent();
		setResult(RESULT_CANCELED, in);
		finish();	    	
    }    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PATRESULT_CODE: {			
			Intent in = new Intent();
			setResult(resultCode, in);
			finish();	    	
		}
		break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}  
}
