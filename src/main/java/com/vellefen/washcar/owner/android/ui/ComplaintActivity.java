/*
 * Collects a complaint's text and up to three photos for one order and submits them. Tapping a
 * picture slot opens ThumBrowserActivity for a result. onActivityResult writes the returned paths
 * into both the selector and imgPaths, which must stay aligned index for index. imgPaths and
 * startIndex survive recreation through onSaveInstanceState and onCreate. Submitting shows a
 * non-cancelable progress dialog and hands the activity to CommentService.publishComplaint.
 * updateResult and updateStatus dismiss that dialog and set the result returned to the caller.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.ui.PictureSelector;
import com.vellefen.android.common.ui.SelectorCallback;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.adapter.ImagePath;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.service.CommentService;

import java.util.ArrayList;
import java.util.List;

public class ComplaintActivity extends BaseActivity {
	@ViewInject(R.id.complaintContent)
	EditText content;

	@ViewInject(R.id.pictureSelector)
	PictureSelector bmpSelector;

	public static final int REQUEST_SELECT_IMAGE = 0;

	Complaint complaint = null;

	// 用于记录查看图片的index值
	int startIndex = -1;
	CommentService commentSvc = new CommentService();
	//存储当前选中的图片路径
	List<ImagePath> imgPaths = new ArrayList<ImagePath>();
	Integer orderId = 0;
	String orderStatus = "";
	private ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint);
		ViewUtils.inject(this);
		
		// Defaults to -1 when the caller sent no "orderId". The value is sent to the service as
		// text on submit.
		orderId = getIntent().getIntExtra("orderId", -1);
		if (savedInstanceState != null) {
			// Recreated while the browser or camera ran: the photos kept so far and the slot to fill.
			startIndex = savedInstanceState.getInt("startIndex");
			// Each string is parsed by ImagePath.valueOf from the toString form written in
			// onSaveInstanceState.
			for (String path : savedInstanceState.getStringArray("imgPaths"))
				imgPaths.add(ImagePath.valueOf(path));
			// The selector makes its slots in its first layout pass, so the photos are shown after it.
			bmpSelector.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself at once, so photos are set in the first layout
					// pass only and not again on every later relayout.
					bmpSelector.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					for (int i = 0; i < imgPaths.size(); i++)
						bmpSelector.setImage(i, BitmapFactory.decodeFile(imgPaths.get(i).getThumPath()), imgPaths.get(i));
				}
			});
		}

		bmpSelector.setSelectorCB(new SelectorCallback() {

			@Override
			public void selected(int index) {
				// A negative index means an empty slot was tapped, so startIndex becomes the
				// selector's selected count. New photos then go in after the existing ones.
				if (index < 0) {
					startIndex = bmpSelector.getSelectedCount();
				} else {
					startIndex = index;
				}
				Intent it = new Intent(ComplaintActivity.this,
						ThumBrowserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("select_count", startIndex - 1);
				bundle.putInt("total_count", 3);
				it.putExtras(bundle);
				startActivityForResult(it, REQUEST_SELECT_IMAGE);
			}

			@Override
			public void delected(int index) {
				// The list and the selector are cleared at the same index so they stay aligned.
				imgPaths.remove(index);
				bmpSelector.clearImage(index);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("startIndex", startIndex);
		// ImagePath is stored in the Bundle only through its toString form, so the list is
		// flattened to strings here.
		String[] paths = new String[imgPaths.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = imgPaths.get(i).toString();
		outState.putStringArray("imgPaths", paths);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled browse leaves imgPaths and the selector unchanged.
		if (requestCode == REQUEST_SELECT_IMAGE && resultCode == RESULT_OK) {
			String[] paths = data.getExtras().getStringArray("select_paths");
			for (int i = 0; i < paths.length; i++) {
				ImagePath imgPath = ImagePath.valueOf(paths[i]);
				// Before the selector's first layout pass (recreated) it has no slots yet; the
				// listener in onCreate shows imgPaths then.
				if (bmpSelector.getChildCount() > 0)
					bmpSelector.setImage(startIndex + i,
						BitmapFactory.decodeFile(imgPath.getThumPath()),
						imgPath);

				// Example: startIndex 1, two returned paths, imgPaths size 2. At i=0, index 1 is
				// below the size and is replaced. At i=1, index 2 is not below the size, so the
				// path is appended and the size becomes 3.
				if (startIndex + i >= imgPaths.size()) {
					imgPaths.add(imgPath);
				} else {
					imgPaths.remove(startIndex + i);
					imgPaths.add(startIndex + i, imgPath);
				}
			}
		}
	}

	/**
	 * RESULT_FIRST_USER, not RESULT_OK, tells the caller the order status changed. The new status goes
	 * back under "orderStatus".
	 */
	public void updateStatus(String status) {
		// The dialog is null if this runs before any submit.
		if ( dialog != null) {
			dialog.dismiss();
		}
		orderStatus = status;
		Intent backin = new Intent( );
		backin.putExtra("orderStatus", status);
		setResult(RESULT_FIRST_USER, backin);
		Toast.makeText(this,  "投诉失败，订单状态已经改变!", Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * The progress dialog shown on submit is dismissed first. On success the complaint is returned
	 * with RESULT_OK.
	 */
	public void updateResult ( boolean isSuccess,Complaint data) {
		if ( dialog != null) {
			dialog.dismiss();
		}
		// On failure the activity stays open and keeps the text and photos, so the user can submit
		// again.
		if (isSuccess) {
			Intent backin = new Intent( );
			Bundle extras=new Bundle();
			extras.putSerializable("complaint", data);
			backin.putExtras(extras);
			setResult(RESULT_OK, backin);
			Toast.makeText(this, "投诉成功，我们会尽快处理该投诉", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "投诉失败, 请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	@OnClick(R.id.leftBack)
	public void onClickBack(View v) {
		// The back button and system back both return RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@OnClick(R.id.complaintOK)
	public void onClickComplaintOK(View v) {
		// Only a completely empty text is refused. Whitespace-only text is not trimmed and is
		// submitted.
		if (content.getText().toString().isEmpty()) {
			Tools.AlertOK(this, "提示", "请输入投诉内容");
		} else {
			AppContext app = (AppContext) getApplicationContext();
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在提交投诉，请稍后...");
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show();
			// The service gets the activity's own imgPaths list, not a copy.
			commentSvc.publishComplaint(app.getAccount().getUserId().toString(), app.getAccount().getToken(),  
					orderId.toString(), content.getText().toString(), imgPaths, ComplaintActivity.this);
		}
	}
}
