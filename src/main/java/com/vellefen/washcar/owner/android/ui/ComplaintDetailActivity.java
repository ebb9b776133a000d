/*
 * Shows one submitted complaint, and its handling if there is any, using only intent extras. The
 * complaint text fills the content view. Its comma-separated image paths are read in pairs, and
 * the second of each pair is loaded from Constants.FASTDFS_IMAGE_URL into up to three image views.
 * A handling record with repay mode 1 lists the account refund and cash compensation. Mode 2 shows
 * a settled message.
 */
package com.vellefen.washcar.owner.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.entity.ComplaintHandle;
import com.vellefen.washcar.owner.android.common.Constants;

public class ComplaintDetailActivity extends BaseActivity {
	
	private Complaint complaint;
	private ComplaintHandle complaintHandle;
	private Integer orderId;

	@ViewInject(R.id.complaintContent)
	TextView content;
	
	@ViewInject(R.id.complaintImageTitle)
	TextView imgTitle;
	
	@ViewInject(R.id.complaintResult)
	TextView resultTitle;
	
	@ViewInject(R.id.resultContent)
	TextView resultContent;
	
	@ViewInject(R.id.imageView1)
	ImageView image1;
	@ViewInject(R.id.imageView2)
	ImageView image2;
	@ViewInject(R.id.imageView3)
	ImageView image3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint_detail);
		ViewUtils.inject(this);
		
		Bundle extras=getIntent().getExtras();
		// "complaint" must be present because its content and image paths are read without a null
		// check. "complaintHandle" may be absent.
		orderId = (Integer)extras.getSerializable("orderId");
		complaint = (Complaint) extras.getSerializable("complaint");
		complaintHandle = (ComplaintHandle)extras.getSerializable("complaintHandle");
		content.setText(complaint.getContent());
		// 图片路径成对出现，显示每对中的第二个
		String[] paths = complaint.getImgPath().split(",");
		// Example: "a,b,c,d" splits into four parts, so cnt is 2 and b and d are shown. An odd
		// trailing part is ignored. An empty string splits into one part, so cnt is 0 and the
		// image title stays in its layout state.
		int cnt = paths.length/2;
		if (cnt > 0) {
			imgTitle.setVisibility(View.VISIBLE);
		}
		// Pairs after the third fall through every branch and are not shown.
		for (int i = 0; i < cnt; i++) {
			if (i == 0) {
				image1.setVisibility(View.VISIBLE);
				BitmapUtils bmpUtils = new BitmapUtils(this);
				bmpUtils.display(image1, Constants.FASTDFS_IMAGE_URL + paths[i*2 + 1]);
			} else if(i == 1){
				image2.setVisibility(View.VISIBLE);
				BitmapUtils bmpUtils = new BitmapUtils(this);
				bmpUtils.display(image2, Constants.FASTDFS_IMAGE_URL + paths[i*2 + 1]);
			}
			else if(i == 2){
				image3.setVisibility(View.VISIBLE);
				BitmapUtils bmpUtils = new BitmapUtils(this);
				bmpUtils.display(image3, Constants.FASTDFS_IMAGE_URL + paths[i*2 + 1]);
			}
		}
		// Without a handling record, the result title and text keep their layout visibility.
		if (complaintHandle != null) {
			resultTitle.setVisibility(View.VISIBLE);
			resultContent.setVisibility(View.VISIBLE);
			if (complaintHandle.getRepayMode() == 1) {
				String content = "";
				if (complaintHandle.getRepayAmount() > 0) {
					// Amounts are whole hundredths and are divided by 100 for the yuan display.
					// For example, 1250 shows as 12.5.
					Double value  = (double)complaintHandle.getRepayAmount() / 100;
					content = "账户返款额：" + value.toString() + "元;";
				}
				if (complaintHandle.getOfflineRepay() > 0) {
					Double value = (double)complaintHandle.getOfflineRepay() / 100;
					// The line break is added only when both amounts are positive. If neither is
					// positive, the text is set empty.
					if (!content.isEmpty()) {
						content += "\n";
					}
					content += "现金赔偿额：" + value.toString() + "元;";
				}
				resultContent.setText(content);
			} else if (complaintHandle.getRepayMode() == 2) {
				resultContent.setText("该投诉已经达成和解");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@OnClick(R.id.leftBack)
	public void onClickBack(View v) {
		finish();
	}
}
