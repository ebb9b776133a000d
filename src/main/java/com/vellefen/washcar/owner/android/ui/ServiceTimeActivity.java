/*
 * Lets the user pick a service day (today or one of the next two days) and a start-to-end hour
 * range, then returns the chosen window as epoch milliseconds. onCreate sets up three wheels and
 * requests hour slots for day indexes 0 to 2. updateSvcCnt stores each day's hour-to-count map and
 * its sorted hours, and updateWheetAdapt turns the selected day's hours into start and end labels.
 * The wheel listeners keep start no later than end and refresh the availability text through
 * updateSvcAbility. onClickSvcTimeOK runs the same availability scan again before setting the
 * result.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.adapter.WheelTextAdapter;
import com.vellefen.washcar.owner.android.service.OrderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class ServiceTimeActivity extends BaseActivity {

    @ViewInject(R.id.date) WheelView dateWheel;
    @ViewInject(R.id.start) WheelView startWheel;
    @ViewInject(R.id.end) WheelView endWheel;
    @ViewInject(R.id.svcAbilityText1) TextView svcAbility1;
    @ViewInject(R.id.svcAbilityText2) TextView svcAbility2;
    OrderService svcTime;
    ProgressDialog dialog;
    /**
     * Hour string to count for each day, filled by updateSvcCnt; a count above zero marks that
     * hour as bookable in updateSvcAbility and onClickSvcTimeOK.
     */
    Map<String,Integer> todayMap = new HashMap<String,Integer>();
    Map<String,Integer> tomorrowMap = new HashMap<String,Integer>();
    Map<String,Integer> afterTomorrowMap = new HashMap<String,Integer>();
    /**
     * Sorted hour keys of the matching maps, null until that day's reply arrives; the start and
     * end wheel positions index into these, with the end offset applied.
     */
    String[] todayData;
    String[] tomorrowData;
    String[] afterTomorrowData;
    /**
     * Date wheel labels: index 0 is a fixed label for today, and indexes 1 and 2 are MM-dd for the
     * next two days, set in updateDate.
     */
    String[] date = new String[3];
    /**
     * Labels now shown on the start and end wheels; end can be one shorter than start, which the
     * offset i or k in the listeners and checks makes up for.
     */
    String[] start = new String[0];
    String[] end = new String[0];
    /**
     * Set while a wheel is being dragged so that onChanged skips its work; onScrollingFinished
     * then does that work once.
     */
    boolean dateScrolling = false;
    boolean startScrolling = false;
    boolean endScrolling = false;
    boolean svcTimeAbility = false;
    /**
     * Server time in milliseconds from the latest updateSvcCnt call; updateWheetAdapt uses it to
     * drop today's current hour after half past.
     */
    Long now = 0l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_time);
        ViewUtils.inject(this);
        dateWheel.setVisibleItems(5);  
        dateWheel.setBackgroundColor(Color.WHITE);
        dateWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        dateWheel.setWheelForeground(R.drawable.wheel_val_holo);
        dateWheel.setShadowColor(0, 0, 0);  
        updateAdapter(dateWheel, date);
        // Changing the day rebuilds both hour wheels from that day's slots and rechecks
        // availability.
        dateWheel.addChangingListener(new OnWheelChangedListener() {
        	public void onChanged(WheelView wheel, int oldValue, int newValue) {
        		if (!dateScrolling) {
        			updateWheetAdapt(newValue);
        			updateSvcAbility();
        		}
        	}
        });
        dateWheel.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					dateScrolling = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					dateScrolling = false;
					updateWheetAdapt(dateWheel.getCurrentItem());
					updateSvcAbility();
				}
			});

        startWheel.setVisibleItems(5);  
        startWheel.setBackgroundColor(Color.WHITE);
        startWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        startWheel.setWheelForeground(R.drawable.wheel_val_holo);
        startWheel.setShadowColor(0, 0, 0);  
        updateAdapter(startWheel, start);
        startWheel.addChangingListener(new OnWheelChangedListener() {
        	public void onChanged(WheelView wheel, int oldValue, int newValue) {
        		if (!startScrolling) {
        			// When end is one shorter than start, end item e stands for data index e+1,
        			// and i=1 shifts the comparison to match. Example: start [9时,10时,11时] and end
        			// [11时,12时]; start at 2 and end at 0 gives 2 > 0+1, so end moves to 1 (12时),
        			// which means 11:00–12:00.
        			int i = 0;
        			if (start.length > end.length) i = 1;
        			if (startWheel.getCurrentItem() > endWheel.getCurrentItem() + i) 
        				endWheel.setCurrentItem(startWheel.getCurrentItem() - i);
        			updateSvcAbility();
        		}
        	}
        });
        startWheel.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					startScrolling = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					startScrolling = false;
					int i = 0;
	    			if (start.length > end.length) i = 1;
					if (startWheel.getCurrentItem() > endWheel.getCurrentItem() + i) 
						endWheel.setCurrentItem(startWheel.getCurrentItem() - i);
					updateSvcAbility();
				}
			});

        endWheel.setVisibleItems(5);  
        endWheel.setBackgroundColor(Color.WHITE);
        endWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        endWheel.setWheelForeground(R.drawable.wheel_val_holo);
        endWheel.setShadowColor(0, 0, 0);  
        updateAdapter(endWheel, end);
        endWheel.addChangingListener(new OnWheelChangedListener() {
        	public void onChanged(WheelView wheel, int oldValue, int newValue) {
        		if (!endScrolling) {
        			// Same rule as the start wheel, seen from the other side: if end is moved
        			// before start, start is pulled back to end + i so the range stays non-empty.
        			int i = 0;
        			if (start.length > end.length) i = 1;
        			if (startWheel.getCurrentItem() > endWheel.getCurrentItem() + i)
        				startWheel.setCurrentItem(endWheel.getCurrentItem() + i);
        			updateSvcAbility();
        		}
        	}
        });
        endWheel.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					endScrolling = true;
				}
				public void onScrollingFinished(WheelView wheel) {
					endScrolling = false;
					int i = 0;
	    			if (start.length > end.length) i = 1;
					if (startWheel.getCurrentItem() > endWheel.getCurrentItem() + i)
						startWheel.setCurrentItem(endWheel.getCurrentItem() + i);
					updateSvcAbility();
				}
			});

		svcTime = new OrderService();
		AppContext app = (AppContext)this.getApplicationContext();
		// The launching intent must carry a communityId extra.
		Integer communityId = this.getIntent().getExtras().getInt("communityId");
		
		// This dialog can't be cancelled and stays up until updateSvcCnt dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据，请稍后...");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(false);
		dialog.show();
		
		// One request per day index (0, 1 and 2), matching the dateIndex values that updateSvcCnt
		// handles.
		svcTime.getServiceTimes(app.getAccount().getUserId().toString(), 0, communityId.toString(), app.getAccount().getToken(), this);
		svcTime.getServiceTimes(app.getAccount().getUserId().toString(), 1, communityId.toString(), app.getAccount().getToken(), this);
		svcTime.getServiceTimes(app.getAccount().getUserId().toString(), 2, communityId.toString(), app.getAccount().getToken(), this);
		// Fills the date labels from the device clock and resets the date wheel to today.
		updateDate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Merges one day's hour counts and sorts its hours again. Only today's reply rebuilds the hour
	 * wheels at once; days 1 and 2 appear when the date wheel moves to them. The dialog closes on
	 * the day-2 reply, or on a null reply for day 0 or 1. Because of putAll, a repeated reply
	 * overwrites the hours it shares with the earlier one.
	 */
	public void updateSvcCnt(int dateIndex, Map<String,Integer> data, Long serverTicket) {
		
        now = serverTicket;
		if (dateIndex == 0) {
			if (data == null) 
				dialog.dismiss();
			else {
				todayMap.putAll(data);
				todayData = sortTimeMap(todayMap);
				updateWheetAdapt(0);
			}
		} else if (dateIndex == 1) {
			if (data == null) 
				dialog.dismiss();
			else {
				tomorrowMap.putAll(data);
				tomorrowData = sortTimeMap(tomorrowMap);
			}
		}  else if (dateIndex == 2) {
			dialog.dismiss();
			if (data != null) {
				afterTomorrowMap.putAll(data);
				afterTomorrowData = sortTimeMap(afterTomorrowMap);
			}
		}
	}

	/**
	 * Sorts hour keys as numbers, not as strings, so keys 10, 9 and 14 come out as [9, 10, 14]; a
	 * key that isn't a number makes parseInt throw.
	 */
	private String[] sortTimeMap(Map<String,Integer> timeMap) {
		List<String> sortedList = new ArrayList<String>(timeMap.keySet());
		Collections.sort(sortedList,new Comparator<String>() {
			public int compare(String o1, String o2) {
				return Integer.parseInt(o1) - Integer.parseInt(o2);
			}
		});
		String[] data = new String[sortedList.size()];
		for (int i = 0; i < sortedList.size(); i++) {
			data[i] = sortedList.get(i);
		}
		return data;
	}
	
	private void updateDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");	//设置日期格式
		// These labels come from the device clock, not from the server time held in now.
		Date curDate = new Date();
		date[0] = "今天";
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(curDate);
		calendar.add(Calendar.DATE, 1);///把日期往后增加一天.整数往后推,负数往前移动
		date[1] = formatter.format(calendar.getTime());		//明天
		calendar.setTime(curDate);
		calendar.add(Calendar.DATE, 2);
		date[2] = formatter.format(calendar.getTime());		//后天
		updateAdapter(dateWheel, date);
	}

	/**
	 * An empty array is replaced by one null entry so the wheel always has an item; the selection
	 * is then reset to the first item.
	 */
	private void updateAdapter(WheelView wheel, String[] data) {  
		WheelTextAdapter adapter = new WheelTextAdapter(this, wheel);
		adapter.setData(data.length == 0 ? new String[1] : data);
        adapter.setTextSize(18); 
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(0);    
    }  	

	/**
	 * Start labels are the slot hours, and end labels are hour+1, the end of each slot. Example
	 * with the server time at 9:40 today and hours [9,10,11]: start is [9时,10时,11时] and end is
	 * [11时,12时]. End is one shorter, so end item e maps to hour index e+1.
	 */
	private void updateWheetAdapt(int index) {
		String[] data = null;
		if (index == 0) {
			data = todayData;
		} else if (index == 1) {
			data = tomorrowData;
		} else {
			data = afterTomorrowData;
		}
		// With no reply for that day, it has no hours to book, like a day with no slots.
		if (data == null) data = new String[0];

		// Server time from updateSvcCnt; it stays 0, the epoch, until a reply has set it.
		Date now = new Date(this.now);
		this.start = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			if (index == 0) {
				this.start[i] = data[i] + "时";
			} else {
				this.start[i] = data[i] + "时";
			}
		}
		if (index == 0 && data.length > 0 && now.getHours() == Integer.parseInt(data[0]) && now.getMinutes() >= 30) {
			//当前时刻已经超过第一个服务
			this.end = new String[data.length - 1];
		} else {
			this.end = new String[data.length];
		}
		int cnt = 0;
		for (int i = 0; i < data.length; i++) {
			if (index == 0) {
				// For today, the slot for the current hour gets no end label once it is half past.
				if (now.getHours() != Integer.parseInt(data[i]) || now.getMinutes() < 30)  {
					this.end[cnt++] = new Integer(Integer.parseInt(data[i])+1).toString() + "时";
				}
			} else {
				this.end[cnt++] = new Integer(Integer.parseInt(data[i])+1).toString() + "时";
			}
		}
		// No slot, or only today's first one past its half: no range can be booked, so start is
		// emptied too and the start.length check below and in onClickSvcTimeOK applies.
		if (this.end.length == 0) this.start = this.end;

		// Both hour wheels go back to their first item, so the previous selection is lost whenever
		// the day's slots are rebuilt.
		updateAdapter(startWheel, this.start);
        updateAdapter(endWheel, this.end);
        updateSvcAbility();
	}
	
    /**
     * Scans the hours from the start index through end index + k and shows the bookable text if
     * any hour has a positive count; otherwise it shows the full text. It returns early and leaves
     * the text as it was when the day's data is missing or empty.
     */
    private void updateSvcAbility() {
    	if (start.length <= 0) {
    		svcAbility1.setTextColor(0xFFABABAB);
    		svcAbility1.setText("已经不再服务范围内容，请选择其他时间段!");
    		return ;
    	}
    	int sindex = startWheel.getCurrentItem();
    	int eindex = endWheel.getCurrentItem();
    	String[] data;
    	Map<String,Integer> map;
    	int dateIndex = dateWheel.getCurrentItem();
		if (dateIndex == 0) {
			data = todayData;
			map = todayMap;
		} else if (dateIndex == 1) {
			data = tomorrowData;
			map = tomorrowMap;
		} else if (dateIndex == 2) {
			data = afterTomorrowData;
			map = afterTomorrowMap;
		} else return ;
		
		if (data == null || data.length == 0) return ;
		
		int k = 0;
		if (start.length > end.length) k = 1;
		for (int i = sindex; i <= eindex + k; i++) {
			if (map.get(data[i]) > 0) {
				svcTimeAbility = true;
				svcAbility1.setTextColor(0xFFC1272D);
				svcAbility1.setText("当前时段可以预约");
				return ;
			}
		}
		svcTimeAbility = false;
		svcAbility1.setTextColor(0xFFABABAB);
		svcAbility1.setText("当前时段已排满");
	}
    
	/**
	 * Bound to the back view and confirms the choice. It runs the availability scan again, and the
	 * first hour in range with a positive count accepts the selection; an inverted range returns
	 * with no message.
	 */
	@OnClick(R.id.back)
	public void onClickSvcTimeOK(View view) {
		if (start.length <= 0) {
			Tools.AlertOK(this, "提示", "已经不再服务范围内容，请选择其他时间!");
    		return;
    	}
		
    	int sIndex = startWheel.getCurrentItem();
    	int eIndex = endWheel.getCurrentItem();
    	String[] data;
    	Map<String,Integer> map;
    	int dateIndex = dateWheel.getCurrentItem();
		if (dateIndex == 0) {
			data = todayData;
			map = todayMap;
		} else if (dateIndex == 1) {
			data = tomorrowData;
			map = tomorrowMap;
		} else if (dateIndex == 2) {
			data = afterTomorrowData;
			map = afterTomorrowMap;
		} else return ;
		
		int k = 0;
		if (start.length > end.length) k = 1;
		if (sIndex > eIndex + k) return ;
		
		for (int i = sIndex; i <= eIndex + k; i++) {
			if (map.get(data[i]) > 0) {
				
				//组织返回值
				Date sDate = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(sDate);
				calendar.add(Calendar.DATE, dateIndex);
				sDate = calendar.getTime();
				sDate.setHours(Integer.parseInt(data[sIndex]));
	    		sDate.setMinutes(0);
	    		sDate.setSeconds(0);
	    		Long start = sDate.getTime();
	    		Date eDate = new Date();
				calendar.setTime(eDate);
				calendar.add(Calendar.DATE, dateIndex);
				eDate = calendar.getTime();
				eDate.setHours(Integer.parseInt(data[eIndex + k]) + 1);
				eDate.setMinutes(0);
				eDate.setSeconds(0);
				Long end = eDate.getTime();
				
				Intent in = new Intent();
				// The caller reads these as long extras holding epoch milliseconds.
				in.putExtra("start", start);
				in.putExtra("end", end);
				
				this.setResult(RESULT_OK, in);
				this.finish();
				
				return ;
			}
		}
		Tools.AlertOK(this, "提示", "你选择的时段已经排满, 请重新选择时段!");
	}

    /**
     * Both back paths return RESULT_CANCELED with an empty intent, so the caller gets no start or
     * end.
     */
    @OnClick(R.id.backBtnArea)
	public void onClickBack(View view) {
    	Intent in = new Intent();
    	this.setResult(RESULT_CANCELED, in);
		this.finish();
	}
    
    @Override
    public void onBackPressed() {
    	Intent in = new Intent();
    	this.setResult(RESULT_CANCELED, in);
    	this.finish();
    }
}
