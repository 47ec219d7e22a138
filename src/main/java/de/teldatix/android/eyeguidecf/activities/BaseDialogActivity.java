/*
 * Base activity that tracks at most one dialog at a time through the platform's managed-dialog
 * callbacks. onCreateDialog builds the dialog for a numeric id and stores it, with that id, in the
 * two fields. dismissDialog dismisses it, removes it from the platform cache and resets the id to
 * -1. Subclasses supply their screen through initializeUI, which onCreate calls after choosing the
 * entry animation and registering a receiver that finishes the activity when external media goes
 * away. Ids not handled here fall through to the createDialog hook, and several dialogs call back
 * into handleCallUri, onDialogShown and onDialogDismissed.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.GuideConfig;
import de.teldatix.android.eyeguidecf.activities.dialogs.DialogFactory;
import de.teldatix.android.eyeguidecf.beacon.BeaconMonitor;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;
import de.teldatix.android.eyeguidecf.util.FontHelper;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import java.io.File;

public abstract class BaseDialogActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Id of the dialog held in the dialog field, or -1 when none is held. It is set at the start
	 * of onCreateDialog and reset whenever building yields no dialog or dismissDialog runs.
	 */
	private int dialogId;
	/**
	 * The single tracked dialog; each onCreateDialog call that builds one overwrites it, so the
	 * newest built dialog is the one dismissDialog acts on.
	 */
	private Dialog dialog;
	/**
	 * Kept so onDestroy can unregister the same instance from the application context.
	 */
	MediaRemovalReceiver mediaReceiver;
	

	
	public BaseDialogActivity() {
		super();
		new IntentFilter();
	}

	public static synchronized void warmUp() {
	}

	/**
	 * Finishes the owning activity when storage is removed, badly removed, shared or unmounted,
	 * after logging the action under the activity's class; other actions are ignored.
	 */
	public final class MediaRemovalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
					|| Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_SHARED.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				AppLogger.logSource(BaseDialogActivity.this.getClass(), "closing due to " + action);
				finish();
			}
		}
	}
	

	/**
	 * Ends the app's own process when pressed; it is attached to the quit button of the
	 * non-cancelable storage error dialog (id 3), so that dialog's only exit ends the app.
	 */
	private final class KillProcessListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * The receiver is registered on the application context for the system's media broadcasts,
	 * which carry a file: URI.
	 */
	private void registerMediaReceiver() {
		// Without addDataScheme the filter would match only intents carrying no data, so none of
		// these media broadcasts would arrive.
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		mediaReceiver = new MediaRemovalReceiver();
		// Registered on the application context rather than the activity, so
		// unregisterMediaReceiver must use that same context.
		EyeGuideCFApp.getInstance().getApplicationContext().registerReceiver(mediaReceiver,mediaFilter);
	}
	
	private void unregisterMediaReceiver() {
		if (mediaReceiver != null){
			EyeGuideCFApp.getInstance().getApplicationContext().unregisterReceiver(mediaReceiver);
		}
	}
	
	/**
	 * Dismisses any tracked dialog and logs before handing the failure to onPreloadFailed, then
	 * always throws a RuntimeException: it wraps ex, or the hook's own exception if the hook
	 * throws, so the failure still propagates out of onCreate.
	 */
	private void failPreload(Exception ex) {
		dismissDialog();
		AppLogger.info(this.getClass().toString() + " Preload task failed");
		AppLogger.logTypedException(this.getClass(), ex);
		try {
			onPreloadFailed(ex);
		} catch (Exception other) {
			throw new RuntimeException(other);
		}
		throw new RuntimeException(ex);
	}


	/**
	 * Hook for subclasses to react to an initializeUI failure; it runs after the dialog is
	 * dismissed and before failPreload rethrows, so it cannot stop creation from failing.
	 */
	protected void onPreloadFailed(Exception ex) {
		return;
	}
	
	/**
	 * Builds the subclass screen; called once from onCreate after the media receiver is registered
	 * and dialogId is -1, and any exception it throws goes through failPreload.
	 */
	protected abstract void initializeUI(final Bundle savedInstanceState);
	
	/**
	 * Synchronized, with the null check and nulling inside, so a second caller finds nothing to
	 * dismiss. removeDialog drops the platform's cached instance, so the next showDialog for this
	 * id rebuilds it through onCreateDialog.
	 */
	public synchronized final void dismissDialog() {
		
		if (dialog != null) {
			dialog.dismiss();
			removeDialog(dialogId);
			dialog = null;
			this.dialogId = -1;
		}
	}

	public Dialog getDialog() {
		return dialog;
	}

	public int getDialogId() {
		return dialogId;
	}
	
	public void requestBluetoothEnable() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        try{
            // Request code 1 is what onActivityResult checks to detect that the user declined.
            startActivityForResult(intent, 1);
        }catch (ActivityNotFoundException e){
            //this try-catch block is necessary since some devices don't have bluetooth capability.
        }

	}

	protected void openUrl(String uri){
		String address = "http://";
		if(uri.startsWith("http://") || uri.startsWith("https://"))
			address = "";

		Intent uriIntent=null;
		try{
			AnalyticsTracker.getInstance().trackUrlView(uri, "");
			uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address + uri));
		}catch(Exception e){
			AppLogger.logException(e);
		}

		if(uriIntent!=null)
			startActivity(uriIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// User did not enable Bluetooth or an error occurred
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			// Request 1 cancelled covers both a refusal and an error; this dialog is not stored in
			// the dialog field, so dismissDialog does not affect it, and its OK button only closes
			// it.
			final AlertDialog dialog2 = new AlertDialog.Builder(this).setMessage(R.string.bleb_bluetooth_disabled).
					setTitle(R.string.bleb_title).setPositiveButton(android.R.string.ok, null).setCancelable(true).create();
			dialog2.setCanceledOnTouchOutside(true);
			dialog2.show();
		}
	}

    @Override
	public void onClick(View v) {


	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the application instance the method returns right after super.onCreate, so no
		// receiver is registered, dialogId is not reset and initializeUI never runs.
		if (EyeGuideCFApp.getInstance() == null) {
			return;
		}
		// check for slide out animation
		if (getIntent().hasExtra(GuideConfig.slideOutAnimation)) {
			// The extras are only tested for presence; slideOutAnimation wins if both are set, and
			// with neither the screen slides in from the right.
			overridePendingTransition(R.anim.slide_left_to_middle, R.anim.no_fade_center);
		} else if (getIntent().hasExtra(GuideConfig.slideOutRightAnimation)) {
            overridePendingTransition(R.anim.no_fade_center, R.anim.slide_middle_to_left);
        } else {
			overridePendingTransition(R.anim.slide_right_to_middle, R.anim.no_fade_center);
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		registerMediaReceiver();
		
		// Reset before initializeUI so dialogs the subclass shows during setup start from an empty
		// tracked state.
		this.dialogId = -1;
		try {
			initializeUI(savedInstanceState);
		} catch (Exception ex) {
			AppLogger.logThrowableWithMessage("initializeUI failed", ex);
			failPreload(ex);
		}
	}
	
	protected Dialog createDialog(int id, Bundle bundle) {
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {

		// The id is recorded before building so dismissDialog and the nested listeners see it.
		// Branches that cannot build a dialog reset it to -1, either directly before returning
		// null or through the check after the switch.
		this.dialogId = id;
		
		switch (id) {

			case 10:
				dialog = ProgressDialog.show(this, "", getString(R.string.connecting_wifi), true);
				break;
		
			case 1:
				// A missing bundle or an empty message falls back to the generic loading text.
				final String loadDialogMessage = bundle != null ? bundle.getString("load_dialog_message") : "";
				if (!TextUtils.isEmpty(loadDialogMessage)) {
					dialog = ProgressDialog.show(this, "", loadDialogMessage, true);
				} else {
					dialog = ProgressDialog.show(this, "", getString(R.string.loading_text), true);
				}
				break;

			case 3:
				final AlertDialog.Builder sdCardErrorBuilder = new AlertDialog.Builder(this);
				// Not cancelable and offering only the quit button, whose listener kills the
				// process.
				sdCardErrorBuilder.setMessage(getString(R.string.sdcard_error_text))
				.setPositiveButton(getString(R.string.quit_text), new KillProcessListener())
				.setCancelable(false);
				dialog = sdCardErrorBuilder.create();
				break;
				
			case 13:
				// An empty or missing uri builds no new dialog. The yes button adds the http
				// prefix through AppUriBuilder, tracks the view, and shows a short toast if no
				// activity can open the address.
				final String uri = bundle.getString("uri");
				if ((uri == null) || uri.equals("")) {
					break; // Gegebenenfalls Log ausgeben, wenn URL nicht
					// gesetzt/gegeben ist
				}
	
				// Create a dialog to ask if we should open an external URL in a browser
				final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(getString(R.string.open_website)+" " + uri)
				.setPositiveButton(getString(R.string.yes_text),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface popupDialog, int id) {
						/* Create an Intent to open a browser with the given URL and start the browser */
						Intent uriIntent=null;
						try{
							AnalyticsTracker.getInstance().trackUrlView(uri, "");
							uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUriBuilder.withHttpPrefix(uri)));
						}catch(Exception e){
							AppLogger.logException(e);
						}

						if(uriIntent!=null){
							try{
								startActivity(uriIntent);
							}catch(Exception e){
								Toast.makeText(getApplicationContext(), R.string.opening_browser_failed, Toast.LENGTH_SHORT).show();
								AppLogger.logException(e);
							}
						}

						/* Close the dialog */
						popupDialog.cancel();
					}
				}).setNegativeButton(getString(R.string.no_text),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface popupDialog, int id) {
						/* Close the dialog */
						popupDialog.cancel();
					}
				}).setOnCancelListener(new OnCancelListener() {
					// Both buttons cancel the dialog, so this listener is the one place that
					// clears the tracked state for this id.
					@Override
					public void onCancel(DialogInterface dialog) {
						dismissDialog();
					}
		
				});
				dialog = builder1.create();
				break;

            case 17: {
                // Has no buttons; back or a touch outside cancels it, and the cancel listener then
                // clears the tracked dialog.
                AlertDialog.Builder tagging_unhandled_dialog_builder = new AlertDialog.Builder(this);
                tagging_unhandled_dialog_builder.setMessage(R.string.tagging_code_not_supported);
                tagging_unhandled_dialog_builder.setCancelable(true);
                dialog = tagging_unhandled_dialog_builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        BaseDialogActivity.this.dismissDialog();
                    }
                });
                break;
            }

			case 14:
			case 23:
	
				final LayoutInflater inflater = LayoutInflater.from(this);
				final View dialogView = inflater.inflate(R.layout.dialog_ad, null);

				final File nagFile;
				// Id 14 shows the fallback file and id 23 the popup file; only id 14 calls
				// advanceNag and installs the cancel, dismiss and show listeners below.
				if (id == 14){
					nagFile = AdManager.getInstance().getFallbackFile();
                } else if (id == 23){
					nagFile = AdManager.getInstance().getPopupFile();
                } else {
					nagFile = null;
                }

				// Returning null here skips the check after the switch, so the id is reset
				// explicitly; the dialog field keeps whatever it held.
				if (nagFile == null) {
					this.dialogId = -1;
					return null;
				}
				
				// Prepare view for nag image
				final AnimatedFileImageView nagImage = (AnimatedFileImageView)dialogView.findViewById(R.id.ad_dialog_image);
				// Tapping the image clears the tracked dialog, and for id 14 it also advances the
				// nag.
				nagImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						if(id == 14){
							AdManager.getInstance().advanceNag();
						}
					}
				});
				
				try {
					nagImage.setImageFile(nagFile);
				} catch (OutOfMemoryError e) {
					// if we fail due OOM here, we fail gracefully by just not showing this screen
					AppLogger.info("out of memory while showing nag screen");
					this.dialogId = -1;
					return null;
				}

				nagImage.setStripeScale(false);
				final DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
				// The image box is 80% of each screen dimension in integer math; for example, 1080
				// by 1920 pixels gives 864 by 1536. FIT_CENTER keeps the image's aspect ratio
				// inside that box.
				nagImage.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels * 8 / 10, metrics.heightPixels * 8 / 10));
				nagImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	
				// Create the dialog
				dialogView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
				final Dialog nagDialog = new Dialog(this,R.style.ThemeDialogCustom);
				nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				nagDialog.setContentView(dialogView);
				nagDialog.setCancelable(true);
				nagDialog.setCanceledOnTouchOutside(true);
				
				if(id == 14){
					AnalyticsTracker.getInstance().trackOverlayView(AdManager.getInstance().getFallbackText());

					// Cancelling by back or outside touch advances the nag just as tapping the
					// image does.
					nagDialog.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AdManager.getInstance().advanceNag();
						}
					});
		
					// A cancel also leads here, because a cancelled dialog is dismissed. The
					// identity check keeps this from clearing a different dialog tracked since.
					nagDialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							onDialogDismissed();
							// A page state shown since (showFragmentState) replaced the nag and stays.
							if (BaseDialogActivity.this.dialog == dialog) {
								dismissDialog();
							}
						}
					});
	
					nagDialog.setOnShowListener(new OnShowListener() {
						public void onShow(DialogInterface dialog) {
							onDialogShown();
						}
					});
				}
	
				// Reached only after the file loaded, so the stored nag dialog is never null.
				this.dialog = nagDialog;
				break;

            case 25:
				// The view button reads the callUri parcelable from the creation bundle and passes
				// it to handleCallUri before clearing the tracked dialog; the cancel button only
				// clears it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setMessage(R.string.update_talk_changes);
				builder.setTitle(R.string.update_talk_changes_info);
				builder.setPositiveButton(R.string.update_talk_changes_view,new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	Uri callUri = bundle.getParcelable("callUri");
	                	handleCallUri(callUri);
	                    dismissDialog();
	                }
	            });

	            builder.setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dismissDialog();
	                }
	            });

				dialog = builder.create(); 
				break;

            case 22:
            {
                // Yes stores bleServiceEnabled as true and starts the BLE service if Bluetooth is
                // on. If Bluetooth is off and BeaconMonitor reports an event near, it asks to
                // enable it. Then, when fine location is not granted, it requests location
                // permission with request code 4. No stores false.
                dialog = DialogFactory.createDialogFromResources(this, R.string.bleb_message, R.string.bleb_title,
                        R.string.yes_text, R.string.no_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //remember saved choice
                                EyeGuideCFApp.getInstance().putBoolPref("bleServiceEnabled", true);
                                AnalyticsTracker.getInstance().trackBeaconPermission(true);

                                if (EyeGuideCFApp.getInstance().isBluetoothEnabled()){
                                    EyeGuideCFApp.getInstance().startBleService();
                                }
                                else if (BeaconMonitor.isEventNear()){
                                    requestBluetoothEnable();
                                }

                                //request Location permission if we don't have it yet.
                                if (ContextCompat.checkSelfPermission(BaseDialogActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    PermissionRequests.requestPermission(BaseDialogActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsTracker.getInstance().trackBeaconPermission(false);
                                EyeGuideCFApp.getInstance().putBoolPref("bleServiceEnabled", false);
                            }
                        });
                break;
            }

            case 24:
            {
                AlertDialog.Builder appNotFoundBuilder = new AlertDialog.Builder(this);
                // The quit button only cancels this dialog, which the cancel listener turns into
                // dismissDialog; unlike id 3, it does not end the app.
                appNotFoundBuilder.setPositiveButton(getString(R.string.quit_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                appNotFoundBuilder.setCancelable(true);
                appNotFoundBuilder.setMessage(getString(R.string.app_not_found));
                appNotFoundBuilder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog();
                    }
                });
                dialog = appNotFoundBuilder.create();
                break;
            }
			default:
				// Ids not handled above go to the createDialog hook, which returns null by
				// default.
				dialog = createDialog(id, bundle);
				break;
		}

		if(dialog == null){
			this.dialogId = -1;
		}
		
		return dialog;
	}

	/**
	 * Receives the uri from the view button of dialog 25; does nothing unless overridden.
	 */
	public void handleCallUri(Uri calluri) {};

	@Override
	public void onDestroy() {
		// Unregisters from the application context, matching registerMediaReceiver.
		unregisterMediaReceiver();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// handle back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here: the default back handling runs, then the exit animation
			// slides the screen out to the right instead of the default transition.
			super.onBackPressed();
			this.overridePendingTransition(0, R.anim.slide_middle_to_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called only from the show listener of nag dialog 14.
	 */
	protected void onDialogShown() {
	}

	/**
	 * Called only from the dismiss listener of nag dialog 14, before it decides whether to clear
	 * the tracked dialog.
	 */
	protected void onDialogDismissed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs before every show of a managed dialog, so a cached dialog is styled again too. Only
		// AlertDialogs are styled, and only once fonts are loaded, covering the message and the
		// positive, negative and neutral buttons.
		if(FontHelper.areFontsLoaded() && dialog instanceof AlertDialog){
			AlertDialog alertDialog = (AlertDialog)dialog;

			TextView message = (TextView)alertDialog.findViewById(android.R.id.message);
			Button button1 = (Button)alertDialog.findViewById(android.R.id.button1);
			Button button2 = (Button)alertDialog.findViewById(android.R.id.button2);
			Button button3 = (Button)alertDialog.findViewById(android.R.id.button3);

			FontHelper.applyFont(message);
			FontHelper.applyFont(button1);
			FontHelper.applyFont(button2);
			FontHelper.applyFont(button3);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
