/*
 * Shows image thumbnails as checkable tiles. add records the source, thumbnail and compressed
 * paths of each image. getView binds each ImageCheckBox with its position, its checked state and a
 * bitmap decoded from the thumbnail file. getPathList returns only the source paths, in insertion
 * order.
 */
package com.vellefen.washcar.owner.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellefen.android.common.ui.ImageCheckBox;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private List<ImagePath> pathList = new ArrayList<ImagePath>();
	private Context context;
	
	public ImageAdapter(Context context) {
		this.context = context;
	}
	
	public void add(String srcPath, String thumPath, String compressPath) {
		this.pathList.add(new ImagePath(srcPath, thumPath, compressPath));
	}
	
	/**
	 * Builds a new list on each call, so callers can change it without touching the adapter's
	 * entries.
	 */
	public ArrayList<String> getPathList() {
		ArrayList<String> pathList = new ArrayList<String>();
		for (int i=0; i<this.pathList.size(); i++) {
			pathList.add(this.pathList.get(i).getSrcPath());
		}
			
		return pathList;
	}
	
	@Override
	public int getCount() {
		return pathList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole path entry, not a string.
		return pathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageCheckBox imgCheck;
		if (convertView == null) {
			imgCheck = new ImageCheckBox(this.context, null);
			convertView = imgCheck;
		} else {
			imgCheck = (ImageCheckBox) convertView;
		}
		
		// Tiles are reused across positions, so the position and checked state are reset on every
		// bind.
		imgCheck.setData(new Integer(position));
		imgCheck.setCheck(pathList.get(position).isChecked());
		// The thumbnail file is decoded again on every bind, including for recycled tiles.
		Bitmap imgThum = BitmapFactory.decodeFile(pathList.get(position).getThumPath());
		imgCheck.setImageBitmap(imgThum);
		
		return convertView; 
	}

}
