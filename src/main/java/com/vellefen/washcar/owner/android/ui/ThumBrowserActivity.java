/*
 * Lets the user pick photos from a grid of thumbnails or take a new one with the camera, and
 * returns the picks to the caller as a "select_paths" string array. BitmapThumbnail builds the
 * thumbnails only after the grid's first layout, because their size comes from the grid width, and
 * each finished one is appended to the adapter. Checking a thumbnail compresses its source into
 * the thumbnail cache and records it in selectResult by grid position, and the save button returns
 * those records. A camera shot instead returns at once as a single entry that joins the source,
 * thumbnail and compressed paths with commas.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.bitmap.BitmapCompress;
import com.vellefen.android.common.bitmap.BitmapThumbnail;
import com.vellefen.android.common.bitmap.CompressCB;
import com.vellefen.android.common.bitmap.ThumbnailCB;
import com.vellefen.android.common.ui.CheckBoxCallback;
import com.vellefen.android.common.ui.ImageCheckBox;
import com.vellefen.android.common.utils.FileUtils;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.adapter.ImageAdapter;
import com.vellefen.washcar.owner.android.adapter.ImagePath;
import com.vellefen.washcar.owner.android.common.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumBrowserActivity extends BaseActivity {
	/**
	 * Folder for camera shots, joined to the SD root from FileUtils.
	 */
	public static final String cameraPath = "washcar/Camera/";
	/**
	 * Size limit given to BitmapCompress, 1024 * 100 = 102400; both compression paths use it.
	 */
	public static final int maxBmpSize = 1024 * 100;
	public static final int REQUEST_CODE_CAMERA = 2;
	
	@ViewInject(R.id.thum_view) GridView thumGridView;
	@ViewInject(R.id.select_btn_save) Button saveButton;
	BitmapThumbnail imgThum;
	ImageAdapter imgAdpter = null;
	FileUtils fileUtils;
	/**
	 * photoPath and fileName name the file the camera is told to write. They are saved across
	 * recreation because the camera result refers back to them.
	 */
	String photoPath = "";
	String fileName = "";
	/**
	 * Maps each checked grid position to the string form of its adapter item.
	 */
	Map<Integer, String> selectResult;
	int selectCount = 0;
	int totalCount = 0;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thum_browser);
		ViewUtils.inject(this);
		
		fileUtils = new FileUtils(this);
		selectResult = new HashMap<Integer, String>();
		if(savedInstanceState != null) {
			// Recreated while the camera ran: the file it was told to write.
			photoPath = savedInstanceState.getString("photoPath");
			fileName = savedInstanceState.getString("fileName");
		}

		Bundle bundle = getIntent().getExtras();
		// select_count is the index of the last image the caller keeps (-1 for none); total_count is its limit.
		selectCount = bundle.getInt("select_count");
		totalCount = bundle.getInt("total_count");
		
		imgAdpter = new ImageAdapter(this);
		thumGridView.setAdapter(imgAdpter);
		
		fileUtils.createSDDir(Constants.THUM_CACHE_PATH);
		fileUtils.createSDDir(cameraPath);
		
		thumGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The width is known only after layout. 30 is taken off and the rest is split in
				// three, so a grid 330 wide gives thumbnails of 100 by 100.
				Integer width = thumGridView.getWidth();
				width = width - 30;
				imgThum = new BitmapThumbnail(ThumBrowserActivity.this, Constants.THUM_CACHE_PATH, width / 3, width / 3);
				imgThum.init(new ThumbnailCB() {
					@Override
					public void Finish(String srcPath, String thumPath) {
						imgAdpter.add(srcPath, thumPath, "");
						imgAdpter.notifyDataSetChanged();
					}
				});
				// The listener is removed before Execuse so that later layout passes do not build
				// a second set of thumbnails.
				thumGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				imgThum.Execuse();
			}
		});  
		
		ImageCheckBox.setClickListener(new CheckBoxCallback() {
			@Override
			public boolean checked(Object data, boolean bcheck) {
				if(bcheck) {
					// The check uses the count before it is raised. Starting from -1 with a limit
					// of 3, the first three checks pass (0, 1 and 2 are below 3), and the fourth,
					// at 2 + 1 = 3, is refused with a toast.
					if(selectCount + 1 >= totalCount) {
						Toast.makeText(ThumBrowserActivity.this, "最多只能选择" + totalCount + "张", Toast.LENGTH_SHORT).show();
						// Refusing returns false and leaves selectCount and selectResult
						// unchanged.
						return false;
					}
				}
				
				Integer index = (Integer) data;
				if(bcheck) {
					selectCount++;
					// Compression runs on this thread before the box is reported checked. Its
					// output path is kept on the item so that unchecking can delete the file.
					BitmapCompress compress = new BitmapCompress(Constants.THUM_CACHE_PATH, maxBmpSize);
					String comPath = compress.Execute(((ImagePath)imgAdpter.getItem(index)).getSrcPath());
					((ImagePath)imgAdpter.getItem(index)).setCompressPath(comPath);
 					selectResult.put(index, imgAdpter.getItem(index).toString());
				} else {
					// Unchecking deletes the compressed copy and drops the position, so
					// selectResult holds only checked items.
					selectCount--;
					String comPath = ((ImagePath)imgAdpter.getItem(index)).getCompressPath();
					if(comPath != "") {
						File file = new File(comPath);
						file.delete();
					}
					selectResult.remove(index);
				}
				((ImagePath)imgAdpter.getItem(index)).setChecked(bcheck);
				return true;
			}

			@Override
			public void browser() {}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
		outState.putString("fileName", fileName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_CAMERA) {  
			if (resultCode == RESULT_OK) {
                if (imgThum == null) {
                    // Recreated while the camera ran, the result comes before the first layout pass
                    // has made imgThum, so it is handled once that pass has run.
                    thumGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            thumGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            onActivityResult(requestCode, resultCode, data);
                        }
                    });
                    return;
                }
                // The dialog cannot be cancelled. It stays up until the compression callback
                // dismisses it, and that callback also ends the activity.
                dialog = new ProgressDialog(ThumBrowserActivity.this);
                dialog.setMessage("正在处理文件...");
        		dialog.setCancelable(false);
        		dialog.setInverseBackgroundForced(false);
                dialog.show();

                // The shot is added to the media store first; the thumbnail and the compressed
                // copy are then made from the same file.
                addImageAsApplication(getContentResolver(), photoPath, fileName);
                // imgThum exists only after the first layout pass, which the lines above wait for.
                final String thumPath = imgThum.createThumbnail(photoPath + "/" + fileName);
    		
        		BitmapCompress compress = new BitmapCompress(Constants.THUM_CACHE_PATH, maxBmpSize);
    			compress.Init(new CompressCB() {
    				@Override
    				public void Finish(List<String> imageList) {
    					dialog.dismiss();
    					// The entry has the form source,thumbnail,compressed, where the source is
    					// photoPath/fileName; only the first compressed path is used.
    					String path = photoPath + "/" + fileName + "," + thumPath + "," + imageList.get(0);
    					AppContext app = (AppContext) getApplication();
    					app.updateGallery();
    					
    					Intent backIntent = new Intent();
			    		Bundle bundle = new Bundle();
			    		String[] paths = {path};
			    		bundle.putStringArray("select_paths", paths);
			    		backIntent.putExtras(bundle);
			    		setResult(RESULT_OK, backIntent);
			    		finish();	
    				}
    			});
    			compress.Execute(photoPath + "/" + fileName);
            }
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Both back paths answer RESULT_CANCELED with an empty intent, so the caller gets no
    	// paths.
    	Intent backIntent = new Intent();
		setResult(RESULT_CANCELED, backIntent);
		finish();
    }
    
	@OnClick(R.id.select_btn_back)
	public void backButtonClick(View v) {
		Intent backIntent = new Intent();
		setResult(RESULT_CANCELED, backIntent);
		finish();
	}
	
	@OnClick(R.id.select_btn_save)
	public void saveButtonClick(View v) {
		// Values come out in HashMap order, not in the order the boxes were checked.
		String[] tmpvalues = new String[selectResult.size()];
		int i = 0;
		for(String value : selectResult.values()) {
			tmpvalues[i++] = value;
		}
		Intent backIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArray("select_paths", tmpvalues);
		backIntent.putExtras(bundle);
		setResult(RESULT_OK, backIntent);
		finish();
	}
	
	@OnClick(R.id.select_btn_camera)
	public void onCameraClick(View v) {
		String path = cameraPath;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
	    // Names follow the pattern yyyy-MM-dd_kk.mm.ss plus .jpg, taken from the current time, so
	    // names differ only down to the second.
	    String name = createName(System.currentTimeMillis())+ ".jpg";  
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileUtils.getSDPATH() + "/" + path, name)));
	    // The fields are set before launch so that onSaveInstanceState can keep them if this
	    // activity is destroyed while the camera runs.
	    photoPath = fileUtils.getSDPATH() + "/" + path;
	    fileName = name;
	    startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}
	
	private static String createName(long dateTaken) {
		return DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString();
	}
	
	/**
	 * Adds a row for the file to the external images table of the media store, with its full path
	 * and the current time as the date taken, and returns the Uri of the new row that insert gives
	 * back.
	 */
	public static Uri addImageAsApplication(ContentResolver cr, String directory, String filename) {

	    ContentValues values = new ContentValues(7);
	    values.put(MediaStore.Images.Media.TITLE, filename);
	    values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.Media.DATA, directory + "/" + filename);

	    return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
