/*
 * Shows an order's rating screen and its complaint status. If the Intent brought an evaluation, it
 * is shown read-only. Otherwise the user picks a level from 0 to 3, adds text and submits through
 * CommentService.publishComment, with this activity passed as its last argument; updateResult
 * receives the outcome. Both exit paths (title back and the back key) and a successful submit
 * return RESULT_OK with the current evaluation, complaint and complaint handling, so the caller
 * can refresh. A RESULT_FIRST_USER from the complaint screen is passed on with its order status.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.entity.ComplaintHandle;
import com.vellefen.washcar.owner.android.entity.Evaluation;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.service.CommentService;

import java.util.Date;

public class CommentActivity extends BaseActivity{
	Order order;
	Complaint complaint;
	ComplaintHandle complaintHandle;
	Evaluation evaData;
	/**
	 * -1 means no level is chosen yet; the very good, good, middle and poor handlers set 0, 1, 2
	 * and 3.
	 */
	Integer level = -1;
	CommentService commentSvc = new CommentService();
	private ProgressDialog dialog = null;
	@ViewInject(R.id.veryGoodLayout) RelativeLayout veryGoodLayout;
	@ViewInject(R.id.veryGoodText) TextView vreyGoodTW;
	@ViewInject(R.id.goodLayout) RelativeLayout goodLayout;
	@ViewInject(R.id.goodText) TextView goodTW;
	@ViewInject(R.id.middleLayout) RelativeLayout middleLayout;
	@ViewInject(R.id.middleText) TextView middleTW;
	@ViewInject(R.id.poorLayout) RelativeLayout poorLayout;
	@ViewInject(R.id.poorText) TextView poorTW;
	@ViewInject(R.id.commentContent) EditText commentText;
	@ViewInject(R.id.commentVerify) TextView commentVerifyText;
	@ViewInject(R.id.commentOK) ImageView commentOKBtn;
	@ViewInject(R.id.complaintBtn) ImageView complaintBtn;
	@ViewInject(R.id.complaintTip) TextView complaintText;
	/**
	 * Request code that lets onActivityResult recognise replies from ComplaintActivity.
	 */
	private static final int COMPLAINT_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		ViewUtils.inject(this);
		
		// The order must be present because its status is read at once; evaluation, complaint and
		// complaint handling may be absent and stay null.
		Bundle extras = getIntent().getExtras();
		this.order = (Order)extras.getSerializable("order");
		this.complaint = (Complaint)extras.getSerializable("complaint");
		this.complaintHandle = (ComplaintHandle)extras.getSerializable("complaintHandle");
		this.evaData = (Evaluation)extras.getSerializable("evaData");

		//显示相关
        if (this.order.getStatus().equals(Constants.OrderStatus.WASH_FINISH.getValue())){
        	Date now = new Date();
        	// 86400000 ms is 24 hours, so a complaint window is shown only within a day of the
        	// order's last modification.
        	if ((now.getTime() - this.order.getGmtModify()) <= 86400000){
        		// For example, modified 5 hours ago gives 19 hours left, and the label shows
        		// hours; with 40 minutes left the hour count is 0, so minutes are shown.
        		long diff = 86400000 - (now.getTime() - this.order.getGmtModify());
        		// When less than one minute remains, the label is hidden rather than showing zero.
        		if(diff / 60000 > 0){
        			if(diff / 3600000 > 0){
            			Long value = diff / 3600000;
            			this.complaintText.setText("该单的投诉有效时间还有" + value.toString() + "小时!");
            		}else{
            			Long value = diff / 60000;
            			this.complaintText.setText("该单的投诉有效时间还有" + value.toString() + "分钟!");
            		}
        		}else{
        			this.complaintText.setVisibility(View.GONE);
        		}
        	}else{
        		//已超过投诉时间
        		this.complaintText.setVisibility(View.GONE);
        	}	
        }else if (this.order.getStatus().equals(Constants.OrderStatus.COMPLAINT.getValue())){
        	// In complaint status the button appears only when a complaint object exists, and it
        	// then opens the complaint's details; with no complaint the label is blank and the
        	// button hidden.
        	this.complaintText.setVisibility(View.VISIBLE);
        	if (this.complaint != null){
        		this.complaintBtn.setVisibility(View.VISIBLE);
        		this.complaintText.setText("您已发起投诉，请等待处理");
        	}else{
        		this.complaintBtn.setVisibility(View.GONE);
        		this.complaintText.setText("");
        	}
        }else if ((this.order.getStatus().equals(Constants.OrderStatus.WAIT_SETTLE_ACCOUNTS.getValue())) || (this.order.getStatus().equals(Constants.OrderStatus.ALREADY_SETTLE_ACCOUNTS.getValue()))){
        	// Both settlement states are treated alike; other statuses leave the label and button
        	// as the layout sets them.
        	this.complaintText.setVisibility(View.VISIBLE);
        	if (this.complaint != null){
        		this.complaintBtn.setVisibility(View.VISIBLE);
        		this.complaintText.setText("您的投诉已处理完成");
        	}else{
        		this.complaintBtn.setVisibility(View.GONE);
        		this.complaintText.setText("");
        	}
        }
 
		// Runs after the complaint display is set up and may hide the submit button and verify
		// text when an evaluation already exists.
		initComment();
	} 

	public void initComment(){
		// Read-only mode: all rows are disabled, the stored level is highlighted and only its row
		// stays visible.
		if (this.evaData != null){
			this.commentOKBtn.setVisibility(View.GONE);
			this.commentVerifyText.setVisibility(View.GONE);
			this.veryGoodLayout.setEnabled(false);
			this.goodLayout.setEnabled(false);
			this.middleLayout.setEnabled(false);
			this.poorLayout.setEnabled(false);
			
			// A stored level outside 0 to 3 changes no row's visibility or color.
			if (this.evaData.getLevel() == 0){
				this.vreyGoodTW.setTextColor(0xffC1272D);
				this.veryGoodLayout.setVisibility(View.VISIBLE);
				this.goodLayout.setVisibility(View.GONE);
				this.middleLayout.setVisibility(View.GONE);
				this.poorLayout.setVisibility(View.GONE);
			}else if (this.evaData.getLevel() == 1){
				this.goodTW.setTextColor(0xffC1272D);
				this.veryGoodLayout.setVisibility(View.GONE);
				this.goodLayout.setVisibility(View.VISIBLE);
				this.middleLayout.setVisibility(View.GONE);
				this.poorLayout.setVisibility(View.GONE);
			}else if (this.evaData.getLevel() == 2){
				this.middleTW.setTextColor(0xffC1272D);
				this.veryGoodLayout.setVisibility(View.GONE);
				this.goodLayout.setVisibility(View.GONE);
				this.middleLayout.setVisibility(View.VISIBLE);
				this.poorLayout.setVisibility(View.GONE);
			}else if (this.evaData.getLevel() == 3){
				this.poorTW.setTextColor(0xffC1272D);
				this.veryGoodLayout.setVisibility(View.GONE);
				this.goodLayout.setVisibility(View.GONE);
				this.middleLayout.setVisibility(View.GONE);
				this.poorLayout.setVisibility(View.VISIBLE);
			}
			if (this.evaData.getRemark().isEmpty()){
				this.commentText.setText("   ");
			}else{
				this.commentText.setText(this.evaData.getRemark());
			}
			this.commentText.setEnabled(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * The row, its text and its button all route here, so a tap on any of them selects the level.
	 */
	@OnClick({R.id.veryGoodLayout, R.id.veryGoodText, R.id.veryGoodBtn})
	public void onClickVeryGood(View v){
		this.level = 0;
		vreyGoodTW.setTextColor(0xffC1272D);
		goodTW.setTextColor(0xffABABAB);
		middleTW.setTextColor(0xffABABAB);
		poorTW.setTextColor(0xffABABAB);
	}
	
	@OnClick({R.id.goodLayout, R.id.goodText, R.id.goodBtn})
	public void onClickGood(View v){
		this.level = 1;
		vreyGoodTW.setTextColor(0xffABABAB);
		goodTW.setTextColor(0xffC1272D);
		middleTW.setTextColor(0xffABABAB);
		poorTW.setTextColor(0xffABABAB);
	}
	
	@OnClick({R.id.middleLayout, R.id.middleText, R.id.middleBtn})
	public void onClickMiddle(View v){
		this.level = 2;
		vreyGoodTW.setTextColor(0xffABABAB);
		goodTW.setTextColor(0xffABABAB);
		middleTW.setTextColor(0xffC1272D);
		poorTW.setTextColor(0xffABABAB);
	}
	
	@OnClick({R.id.poorLayout, R.id.poorText, R.id.poorBtn})
	public void onClickPoor(View v){
		this.level = 3;
		vreyGoodTW.setTextColor(0xffABABAB);
		goodTW.setTextColor(0xffABABAB);
		middleTW.setTextColor(0xffABABAB);
		poorTW.setTextColor(0xffC1272D);
	}
	
	@OnClick(R.id.commentOK)
	public void onCommentOK(View v){
		// Remark text is required only for levels 2 and 3; levels 0 and 1 may be submitted with an
		// empty remark.
		if (this.level == -1){
			Tools.AlertOK(this, "提示", "请选择评价等级!");
		}else if (((this.level == 2) || (this.level == 3)) && this.commentText.getText().toString().isEmpty()){
			Tools.AlertOK(this, "提示", "请输入评价内容!");
		}else{
			dialog = new ProgressDialog(this); 
			dialog.setMessage("正在提交评论，请稍后..."); 
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show(); 
			AppContext app = (AppContext)getApplicationContext();
			// The level goes out as its decimal string, for example 2 becomes "2".
			this.commentSvc.publishComment(app.getAccount().getUserId().toString(), this.order.getId().toString(), this.level.toString(), this.commentText.getText().toString(), app.getAccount().getToken(), this);
		}
	}
	
	/**
	 * On failure the screen stays open with the chosen level and text intact, so the user can
	 * submit again.
	 */
	public void updateResult(boolean isSuccess, Evaluation data){
		if (dialog != null){
			dialog.dismiss();
		}
		if (isSuccess){
			Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
			// Stored so the returned extras carry the new evaluation along with the complaint data
			// received earlier.
			this.evaData = data;
			Intent backin = new Intent();
			Bundle extras = new Bundle();
			extras.putSerializable("evaData", this.evaData);
			extras.putSerializable("complaint", this.complaint);
			extras.putSerializable("complaintHandle", this.complaintHandle);
			backin.putExtras(extras);
			setResult(RESULT_OK, backin);
			finish();
		}else{
			Toast.makeText(this, "评论失败, 请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent backin = new Intent();
		Bundle extras = new Bundle();
		extras.putSerializable("evaData", this.evaData);
		extras.putSerializable("complaint", this.complaint);
		extras.putSerializable("complaintHandle", this.complaintHandle);
		backin.putExtras(extras);
		setResult(RESULT_OK, backin);
		finish();
	}
	
	@OnClick(R.id.titleBack)
	public void onClickBack(View v){
		Intent backin = new Intent();
		Bundle extras = new Bundle();
		extras.putSerializable("evaData", this.evaData);
		extras.putSerializable("complaint", this.complaint);
		extras.putSerializable("complaintHandle", this.complaintHandle);
		backin.putExtras(extras);
		setResult(RESULT_OK, backin);
		finish();
	}
	
	@OnClick(R.id.complaintBtn)
	public void onClickComplaintBtn(View v){
		// An existing complaint opens its details with no result expected; otherwise a new
		// complaint is started with COMPLAINT_CODE so its outcome returns here.
		if (this.complaint != null){
			Intent in = new Intent(this, ComplaintDetailActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("orderId", this.order.getId());
			extras.putSerializable("complaint", this.complaint);
			extras.putSerializable("complaintHandle", this.complaintHandle);
			in.putExtras(extras);
			startActivity(in);
		}else{
			Intent in = new Intent(this, ComplaintActivity.class);
			in.putExtra("orderId", this.order.getId());
			startActivityForResult(in, COMPLAINT_CODE);
		}
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK means a complaint was filed and its object is in the extras. data must
        // therefore be non-null.
        if ((requestCode == COMPLAINT_CODE) && (resultCode == RESULT_OK)){
        	// Replacing the field means later exits return this complaint, and the next button tap
        	// opens its details instead of a new complaint form.
        	this.complaint = (Complaint)data.getExtras().getSerializable("complaint");
        	if (this.complaint != null){
        		this.complaintText.setVisibility(View.VISIBLE);
        		this.complaintText.setText("您已发起投诉，请等待处理");
        	}
        }else if ((requestCode == COMPLAINT_CODE) && (resultCode == RESULT_FIRST_USER)){
        	//投诉页面结束了，通知主界面刷新数据
        	Intent backin = new Intent();
    		// Passes the new order status through unchanged with the same RESULT_FIRST_USER.
    		backin.putExtra("orderStatus", data.getStringExtra("orderStatus"));
			setResult(RESULT_FIRST_USER, backin);
			finish();
        }
    }
}
