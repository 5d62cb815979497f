/*
 * Lets the user tick devices from the nearby and recent-connection groups held by CommonControl
 * and add them to the group whose index arrives in the launching intent. Each list gets its own
 * DevicePickerAdapter that tracks the ticks. The back arrow asks for confirmation when anything is
 * ticked, then adds the picks to the group and finishes.
 */
package com.calderio.colorful.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.DevicePickerAdapter;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;

import java.util.ArrayList;
import java.util.List;

public class DevicePickActivity extends BaseActivity implements View.OnClickListener {

	public final static int DEVICE_PICK_ACTIVITY_CODE = 100;

	private List<DeviceBean> nearbyDevices;
	private List<DeviceBean> recentDevices;

	private DevicePickerAdapter nearbyPickerAdapter;
	private DevicePickerAdapter recentPickerAdapter;

	private int groupIndex;




	/**
	 * Pairs the two lists by index. With flags [false, true, true], beans 1 and 2 are returned.
	 * The flag list must not be longer than the bean list.
	 */
	private List<DeviceBean> getSelectDeviceBean(List<DeviceBean> deviceBeans, List<Boolean> deviceSelect) {
		List<DeviceBean> selectDeviceBeans = new ArrayList<>();
		for(int i=0;i<deviceSelect.size();i++) {
			if(deviceSelect.get(i)) {
				selectDeviceBeans.add(deviceBeans.get(i));
			}
		}
		return selectDeviceBeans;
	}

	private void setupView(){
		final ImageView deviceDoneImageView = findViewById(R.id.id_iv_back);
		ListView nearbyListView = findViewById(R.id.id_lv_nearby_devices);
		ListView recentListView = findViewById(R.id.id_lv_recent_devices);

		nearbyDevices = CommonControl.getInstance().getDeviceGroupBeanList().get(CommonControl.NEARBY_DEVICE_GROUP_INDEX).getDeviceList();
		recentDevices = CommonControl.getInstance().getDeviceGroupBeanList().get(CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList();
		recentPickerAdapter = new DevicePickerAdapter(this,R.layout.newgroup_pick_item,recentDevices);
		nearbyPickerAdapter = new DevicePickerAdapter(this,R.layout.newgroup_pick_item,nearbyDevices);
		nearbyListView.setAdapter(nearbyPickerAdapter);
		recentListView.setAdapter(recentPickerAdapter);
		deviceDoneImageView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The back arrow is the only view using this listener, so every call here is a request to
		// leave the screen.
		int selectCount = recentPickerAdapter.getDeviceSelectCount()+nearbyPickerAdapter.getDeviceSelectCount();
		if(selectCount >0)
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(android.R.drawable.ic_menu_info_details);
			// Uses groupIndex, which onCreate reads from the intent with a default of -1, so
			// callers must pass a valid index in "wl.extra.group.index".
			builder.setTitle(CommonControl.getInstance().getDeviceGroupBeanList().get(groupIndex).getGroupName());
			builder.setMessage(getString(R.string.string_save_to_group));
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {

					// Recent picks are added before nearby picks, both to the same group.
					CommonControl.getInstance().addNewControlBean(
							getSelectDeviceBean(recentDevices,recentPickerAdapter.getDeviceSelect()), groupIndex);
					CommonControl.getInstance().addNewControlBean(
							getSelectDeviceBean(nearbyDevices,nearbyPickerAdapter.getDeviceSelect()),groupIndex);
					// Result code 1 marks a save; cancelling sets RESULT_CANCELED.
					setResult(1);
					finish();
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.show();
		}
		else {
			// Nothing is ticked, so the screen closes without a dialog and without setting a
			// result.
			finish();
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newgroup);  //设置你的activity主界面xml文件

		setupView();

		// Read after setupView, but only the click handlers use it, so the order does not matter.
		groupIndex = this.getIntent().getIntExtra("wl.extra.group.index", -1);
	}
}
