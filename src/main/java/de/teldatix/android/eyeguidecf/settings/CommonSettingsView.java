/*
 * Builds the general settings page from a layout and wires each control straight to stored
 * preferences or app services, with no state kept in the view itself. Each switch is first set
 * from its stored value and only then given its listener, so the initial setChecked does not write
 * the value back or start a service. Rows for push, analytics and beacons are hidden when their
 * feature is not configured or supported. The update-interval spinner maps list positions to
 * RefreshInterval constants by index.
 */
package de.teldatix.android.eyeguidecf.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.BaseDialogActivity;
import de.teldatix.android.eyeguidecf.database.RefreshInterval;
import de.teldatix.android.eyeguidecf.database.Utils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;

final class CommonSettingsView extends TableLayout implements SettingsPage {

	public CommonSettingsView(Context context) {
		super(context);
		initView();
	}

	@Override
	public void setPageListener(PageSelectionListener pageListener) {
	}
	
	private void initView() {
		
		inflate(getContext(), R.layout.page_settings_common, this);
		
		TableRow pushSettings = (TableRow) findViewById(R.id.page_settings_common_push_row);
		// Push, analytics and beacon rows share one pattern: find the row, then find its switch
		// inside that row.
		CompoundButton pushSwitch = (CompoundButton) pushSettings.findViewById(R.id.page_settings_common_push_switch);
		
		pushSwitch.setChecked(AppConfig.isPushNotificationsEnabled());
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppConfig.setPushNotificationsEnabled(isChecked);
			};
		});
		
		// push row is only shown if an app config exists
		pushSettings.setVisibility(AppConfig.hasAppConfig() ? View.VISIBLE : View.GONE);

		// Enable Google Analytics switch
		TableRow gaSettings = (TableRow) findViewById(R.id.page_settings_common_ga_row);
		// The analytics row stays visible if either a Google tracking id or a Matomo setup exists;
		// otherwise it is hidden and its switch is never wired.
		if (AnalyticsTracker.getInstance().hasGoogleTrackingId() || AnalyticsTracker.getInstance().isMatomoConfigured()) {
			CompoundButton gaSwitch = (CompoundButton) gaSettings.findViewById(R.id.page_settings_common_ga_switch);
			gaSwitch.setChecked(EyeGuideCFApp.getInstance().getBoolPrefOr("googleAnalyticsEnabled", false));
			gaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is stored before Utils.setEnabled is called, so the stored
					// preference reflects the switch even if that call fails.
					EyeGuideCFApp.getInstance().putBoolPref("googleAnalyticsEnabled", isChecked);
					Utils.setEnabled(isChecked);
				};
			});
		} else {
			gaSettings.setVisibility(View.GONE);
		}

		// Beacon Service switch
		TableRow beaconSettings = (TableRow) findViewById(R.id.page_settings_common_beacon_row);
		// The beacon row is shown only when the device supports BLE and a beacon config is
		// present; otherwise no listener is attached.
		if (!EyeGuideCFApp.getInstance().isBleSupported() || EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
			beaconSettings.setVisibility(View.GONE);
		} else {
			CompoundButton beaconSwitch = (CompoundButton) beaconSettings.findViewById(R.id.page_settings_common_beacon_switch);
			beaconSwitch.setChecked(EyeGuideCFApp.getInstance().getBoolPrefOr("bleServiceEnabled", false));
			beaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The preference is written before any service or permission step, so it
					// records the user's choice even when Bluetooth still has to be enabled.
					EyeGuideCFApp.getInstance().putBoolPref("bleServiceEnabled", isChecked);
					if (isChecked) {
						if (EyeGuideCFApp.getInstance().isBluetoothEnabled()) {
							// Casting getContext() below requires this view to be hosted by a
							// BaseDialogActivity; any other context throws ClassCastException.
							EyeGuideCFApp.getInstance().startBleService();
						} else {
							((BaseDialogActivity) getContext()).requestBluetoothEnable();
						}
					
						// Fine and coarse location are requested whether or not Bluetooth is enabled. 4 is
						// the request code passed to PermissionRequests.
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							PermissionRequests.requestPermission(((BaseDialogActivity) getContext()), new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
						}
					} else {
						// Turning the switch off only stops the service; location permissions
						// already granted are left as they are.
						EyeGuideCFApp.getInstance().stopBleService();
					}
				}
			});
		}
		
		// update interval
		Spinner updateMode = (Spinner) findViewById(R.id.page_settings_common_update_spinner);

		// The spinner rows come from the updateIntervalLables resource array, in array order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.updateIntervalLables, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateMode.setAdapter(adapter);

		// The stored value is the enum constant name; with no stored value it falls back to
		// ON_START. RefreshInterval.valueOf throws IllegalArgumentException if the stored name
		// matches no constant.
		String intName = EyeGuideCFApp.getInstance().getPrefStringOr("listUpdateInterval", RefreshInterval.ON_START.name());
		// Labels are handed to RefreshInterval from the same array the adapter shows, before
		// getLabel is used, so the label lookup below can find a matching adapter row.
		RefreshInterval.setLabels(getResources().getStringArray(R.array.updateIntervalLables));
		updateMode.setSelection(adapter.getPosition(RefreshInterval.valueOf(intName).getLabel()));
		updateMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> parent, View view, int position,
               long id) {
        	   // The position is used directly as an enum index, so the label array must list
        	   // entries in RefreshInterval declaration order; position 2 stores
        	   // values()[2].name(), for example.
        	   RefreshInterval interval = RefreshInterval.values()[position];

        	   EyeGuideCFApp.getInstance().putStringPref("listUpdateInterval", interval.name());
           }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {
           //NOP
          }
         });
	}
}
