/*
 * Lets the user choose a home area on a map and save it. A pin image stays fixed over the map
 * center, and the camera moves under it by panning, by an address search or by a current-location
 * lookup. Camera idle events, map clicks and the search decide when the setting button is enabled.
 * Its click, handled in MyAreaManager, floors the center to six decimals and checks the zip code;
 * MyAreaRenewTask then posts the area to a push registration endpoint, stores it and closes the
 * screen. Location work needs onMapReady to have run first, because that callback creates
 * mMyAreaManager.
 */
package jp.pelriza.ecnavixshufoo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.pelriza.ecnavixshufoo.api.APIChirashiPostJSON;
import jp.pelriza.ecnavixshufoo.api.APIGetAddress;
import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MapSearchAddressBean;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.PermissionUtil;

/**
 * The activity is also the click listener for the header close button, which onClick handles.
 */
public class MyAreaActivity extends ShufooBaseMapActivity implements View.OnClickListener{
	/**
	 * Delay in milliseconds that the success path waits before DelayFinishActivity closes the
	 * screen.
	 */
	private static final int DELAY = 20;

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION = 1001;

	private LinearLayout mRootLayout;
	/**
	 * Fallback timer created by startGPS. It is cancelled by stopTimer, cancelMap, onPause and the
	 * first location the listener receives.
	 */
	private Timer mLocationTimer = null;
	/**
	 * One listener instance is shared by the network update request and the timer fallback, so
	 * every removeUpdates call must pass this same object.
	 */
	private MyAreaLocationListener mLocationListener = null;
	private LocationManager mLocationManager = null;
	private GoogleMap mGoogleMap;
	/**
	 * Static and shared: MyAreaManager.onClick writes the chosen coordinates here, and
	 * MyAreaRenewTask reads them and adds the zip code.
	 */
	private static MyArea mMyArea;
	/**
	 * Blocks a second submit while one is running. It is cleared by showRetry, by a failed renewal
	 * and in onResume.
	 */
	private boolean mProhibitClick = false;
	DialogFragment dialog;
	/**img_**************************マップ***************************************/
	public final float MAP_ZOOM_LEVEL = 15.0f;
	public final float MAP_TILT = 0;
	public final float MAP_BEARING = 0;
	//カメラの中心位置
	private LatLng mLatLng;
	/**
	 * Stays false until the first camera idle event after the map loads.
	 */
	private boolean mFirstExecFlag = false;
	/**
	 * Set by the current-location button and the keyboard search action, so that the next camera
	 * idle enables the setting button without comparing positions.
	 */
	private boolean mSettingSt = false;
	/**img_************************自エリア設定**************************************/
	private MyAreaManager mMyAreaManager;
	/**
	 * The same logic object is handed to MyAreaManager and used by the renewal task to persist the
	 * area.
	 */
	private MyAreaLogic mMyAreaLogic = new MyAreaLogic();
	/**
	 * Stored area coordinates loaded by initLocation and read later by goIntentArea.
	 */
	private double mMyLat;
	private double mMyLng;
	/**ボタン***************************************/
	private ImageView mSettingButton;
	private EditText mSearchEdit;
	//alert
	private AlertDialog mAlert;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The order matters: setSearchButton must run before setSettingButton, because
		// settingButtonNullity hides the keyboard using mSearchEdit's window token.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_myarea);

		mRootLayout = (LinearLayout)findViewById(R.id.myAreaRoot);
		mRootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch anywhere on the root hides the keyboard and consumes the event by
				// returning true.
				softkeybordNonDisplay();
				return true;
			}
		});

		initLocationPermission();
		// initLocationPermission may already have started LaunchActivity and called finish(); the
		// rest of the setup is then skipped.
		if(isFinishing()){
			return;
		}

        setHeaderLayout();
        setSearchButton();
		setMap(savedInstanceState);
		setPointer();
		setGPSButton();
		setSettingButton();
	}

	/**
	 * 位置情報使用の許可状態をチェックします。<br>
	 * <ul>
	 *     <li>位置情報が許可されている場合は、許可状態をOKで保存します。</li>
	 *     <li>許可状態の保存がOKだが、未許可になっている場合は許可状態を上書きし、LaunchActivityを起動して終了します。</li>
	 *     <li>上記以外の場合は、位置情報の許可をリクエストします。</li>
	 * </ul>
	 */
	private void initLocationPermission(){
		// Compares the current permission state with the state stored on the previous visit, both
		// as PermissionUtil strings such as OK.
		String flag = PermissionUtil.getLocationPermission(this);					//許可状態
		String stockLocFlag = PermissionUtil.getLocationPermissionFlag(this);
		if (flag.equals("OK")) {
			PermissionUtil.setLocationPermissionFlag(this , "OK");
		} else if (stockLocFlag.equals("OK")){
			// The stored OK is replaced by the current state, so on the next visit neither value
			// is OK and the permission request runs instead of this redirect.
			PermissionUtil.setLocationPermissionFlag(this, flag);

			Intent intent = new Intent(this, LaunchActivity.class);
			startActivity(intent);
			finish();
		} else {
			requestLocationPermission();
		}
	}
    /**
     * ヘッダ部分のセット設定をします。
     */
    private void setHeaderLayout() {
        // Reuses the settings title bar. Its close button routes to this activity's onClick, which
        // cancels the screen.
        LinearLayout headerLayout = (LinearLayout) mRootLayout.findViewById(R.id.titleBarForSettings);
        headerLayout.setVisibility(View.VISIBLE);
        TextView titleTextView = (TextView) headerLayout.findViewById(R.id.titleBarSettings);
        titleTextView.setText(R.string.MyAreaTable_Title);
        ImageView button = (ImageView) headerLayout.findViewById(R.id.titleBarSettingsClose);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }
	/**img_************************現在地ボタン**************************************/
	private void setGPSButton() {
		ImageView currentLoc = (ImageView)mRootLayout.findViewById(R.id.currentLocation);

		// Without a LocationManager the current-location button is disabled and gets no listener.
		mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (mLocationManager == null) {
            currentLoc.setEnabled(false);
        } else {
            currentLoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					//カメラを移動したフラグ
					mSettingSt = true;
                    softkeybordNonDisplay();
                    // When location access is off on the device, only a toast pointing to the
                    // settings is shown.
                    if (!PermissionUtil.isSomeAccessLocationEnabled()) {
                        Toast.makeText(MyAreaActivity.this, getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Tries the fused provider's last known location first. A null result or a
                    // failure falls back to startGPS(false), which reports a missing permission
                    // with a toast.
                    FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(MyAreaActivity.this);
                    locationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        moveCamera(true, new LatLng(location.getLatitude(), location.getLongitude()));
                                    } else {
                                        startGPS(false);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    startGPS(false);
                                }
                            });
                }
            });
        }
    }
    /**
     * autoMode true is the silent call from initLocation and suppresses the permission toast. A
     * worker thread creates the listener, replaces any earlier timer and schedules a repeating
     * ten-second fallback. It also posts the network update request to the main looper. Whichever
     * path delivers a location first calls onLocationChanged, which stops the timer.
     */
    private void startGPS(final boolean autoMode) {
        String flag = PermissionUtil.getLocationPermission(MyAreaActivity.this);
        if (!flag.equals("OK")) {
            if (!autoMode) {
                Toast.makeText(MyAreaActivity.this, getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
            }
            return;
        }

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread() {
            @Override
            public void run() {
                //LocationListenerは内部クラスのものをインスタンス化
                mLocationListener = new MyAreaLocationListener(mLocationManager);
                //リスナーの取得間隔を設定する
                stopTimer();

                mLocationTimer = new Timer();
                // Runs first after ten seconds and then every ten seconds, until onLocationChanged
                // or cancelMap cancels it.
                mLocationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mLocationManager == null) {
                            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        }
                        // Stops the live network updates before falling back to the last known
                        // locations.
                        mLocationManager.removeUpdates(mLocationListener);
                        Location gpsLoc;
                        Location networkLoc;
                        try {
                            gpsLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            networkLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                            // Throwing here sends the no-location case into the same catch branch
                            // as any exception thrown by getLastKnownLocation.
                            if (gpsLoc == null && networkLoc == null) {
                                throw new NullPointerException();
                            }
                            Location loc = null;
                            if (gpsLoc != null && networkLoc != null) {
                                // Picks the more recent reading by getTime. For example, gps at
                                // 1000 and network at 2000 gives network; equal times give gps.
                                loc = gpsLoc.getTime() < networkLoc.getTime() ? networkLoc : gpsLoc;
                            } else if (gpsLoc != null) {
                                loc = gpsLoc;
                            } else {
                                loc = networkLoc;
                            }
                            // The listener moves the map and shows dialogs, so it runs on the main
                            // looper, not on this timer thread.
                            final Location fix = loc;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLocationListener.onLocationChanged(fix);
                                }
                            });
                        } catch (Exception e) {
                            // cancelMap clears mLocationManager, so the posted runnable has to
                            // look the manager up again before removing updates.
                            cancelMap();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Common.showRetry(MyAreaActivity.this, Constants.MESSAGE_LOCATE_ERROR, MyAreaActivity.this.getString(R.string.reget_button_label), false, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startGPS(false);
                                        }
                                    });
                                    if (mLocationManager == null) {
                                        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                                    }
                                    mLocationManager.removeUpdates(mLocationListener);
                                    // On failure the setting button is disabled and the camera
                                    // goes back to the stored area, or to the default location
                                    // when none is stored.
                                    settingButtonNullity();

                                    mMyAreaManager.goMyArea();
                                }
                            });
                        }
                    }
                }, 10000L, 10000L);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLocationManager != null) {
                            // The update request runs on the main thread so that updates are
                            // delivered through its looper. A minimum time and distance of 0
                            // accept every update.
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                        }
                    }
                });
            }
        };
        thread.start();
    }
	/**img_************************マップ***************************************/
	@SuppressWarnings("deprecation")//MapFragment
	private void setMap(Bundle savedInstanceState) {
		// Everything that needs mGoogleMap happens inside onMapReady, because the map is delivered
		// asynchronously.
		try {
			FragmentManager fm = this.getFragmentManager();
			MapFragment mf = ((MapFragment)fm.findFragmentById(R.id.map));
			mf.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mGoogleMap = googleMap;
					mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							softkeybordNonDisplay();
							// Tapping the map enables the setting button.
							settingButtonValidity();
						}
					});
					//カメラが停止したときに使用する、設定ボタンの制御のフラグ
					mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
						@Override
						public void onCameraIdle() {
							if(mSettingSt){
								settingButtonValidity();
								mSettingSt = false;
							}else {
								// The first idle after the map loads only sets mFirstExecFlag, so
								// the initial camera placement leaves the button disabled. Later
								// idles enable it only when the converted camera target differs
								// from mLatLng, the last position given to moveCamera, or when no
								// position was given yet (a recreated screen skips mapInit).
								if (mFirstExecFlag) {
									MyArea myAreaData = new MyArea();
									CameraPosition cp = mGoogleMap.getCameraPosition();
									myAreaData.setLat(cp.target.latitude);
									myAreaData.setLng(cp.target.longitude);
									// This conversion result is what the comparison below uses
									// against mLatLng.
									Location tkyLatLng = MyAreaLogic.getTkyLocation(myAreaData);
									if (mLatLng == null || mLatLng.latitude != tkyLatLng.getLatitude() || mLatLng.longitude != tkyLatLng.getLongitude()) {
										settingButtonValidity();
									}
								}
								mFirstExecFlag = true;
							}
						}
					});
					if (checkPlayServices()) {
						if (savedInstanceState == null) {
							// First creation only: the retained fragment keeps its map across
							// recreation, so mapInit's camera placement is not repeated.
							mf.setRetainInstance(true);
							mapInit();
						}
						// Created only after the map is ready. Both initLocation and the timer's
						// failure branch call into it.
						mMyAreaManager = new MyAreaManager(MyAreaActivity.this, mGoogleMap, mMyAreaLogic);
						//現在地取得
						if (PermissionUtil.getLocationPermission(MyAreaActivity.this).equals("OK")) {
							initLocation();
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}
	/**
	 * 現在地取得前にPlay Serviceのチェックをする
	 */
	private boolean checkPlayServices() {
		// Returns false for any result other than SUCCESS. A user-resolvable problem shows the
		// library's error dialog with request code 10, whose dismiss listener does nothing.
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(result)) {
				Dialog errorDialog = api.getErrorDialog(this, result, 10);
				errorDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
				errorDialog.show();
			} else {
				Logger.debug("Play Service not support");
			}
			return false;
		}
		return true;
	}
	/**img_*************************現在地まで移動する**************************************/
	private void initLocation(){
		// When an area is stored, the camera jumps to it. Otherwise a silent startGPS(true) looks
		// up the current location.
		MyAreaLogic myAreaLogic = new MyAreaLogic();
		mMyArea = myAreaLogic.getMyArea(MyAreaActivity.this);
        if(mMyArea != null){
            mMyLat = mMyArea.getLat();
            mMyLng = mMyArea.getLng();

            mMyAreaManager.goIntentArea();
        }else {
            startGPS(true);
        }
	}
    /**************************************************************************************/
    /**************************************************************************************/
    /**************************************************************************************/
    //指定位置に設定するためにピンを画像に貼付け
	private void setPointer(){
        // The pin is decoded as RGB_565 and scaled on decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = true;
		options.inDither = true;
		// With inScaled set and inDensity 600, the bitmap is scaled by the screen density divided
		// by 600; on a 300 dpi screen, for example, it comes out at half size.
		options.inDensity = 600;
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s03_myarea_map_point, options);
		ImageView imageView = (ImageView)findViewById(R.id.pointer);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// A full-size frame with a 100-pixel bottom margin and CENTER scale type draws the image
		// centered 50 pixels above the parent's vertical center.
		layoutParams.setMargins(0, 0, 0, 100);
		imageView.setLayoutParams(layoutParams);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
	}


	/**************************************************************************************/
	/**img_************************自エリア設定**************************************/
	private void setSettingButton() {
		// The button starts disabled; camera movement, a map tap or a search enables it.
		mSettingButton = (ImageView)findViewById(R.id.settingButtonForMyArea);
		settingButtonNullity();
	}
	private void settingButtonNullity() {
		softkeybordNonDisplay();
		// A translucent dark filter marks the disabled state while clicks are turned off.
		mSettingButton.setColorFilter(0x22000000);
		mSettingButton.setClickable(false);
	}
	private void settingButtonValidity() {
		try {
			softkeybordNonDisplay();
			mSettingButton.setClickable(true);
			mSettingButton.clearColorFilter();
			// The click goes to MyAreaManager, which reads the camera target at the moment of the
			// click.
			mSettingButton.setOnClickListener(mMyAreaManager);
		} catch(NullPointerException e) {}
	}

	/**
	 * img_************************検索ボタン**************************************
	 */
	private void setSearchButton() {
        mSearchEdit = (EditText) mRootLayout.findViewById(R.id.myAreaDditText);
        mSearchEdit.setText("");
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only the keyboard search action sets mSettingSt; the search icon calls
                    // searchStart without it.
                    case EditorInfo.IME_ACTION_SEARCH:
					//検索中のフラグ
					mSettingSt = true;
                        searchStart();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        ImageView searchButton = (ImageView) mRootLayout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                searchStart();
                                            }
                                        }
        );
    }

    /**
     * Cancels the timer but keeps the reference, unlike cancelMap and onPause, which also clear
     * it.
     */
    private void stopTimer(){
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
        }
    }
    /**
     * Acts only while a fallback timer exists. It also ends the listener's updates and clears
     * mLocationManager, so later users must look the manager up again.
     */
    private void cancelMap(){
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
            mLocationTimer = null;
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }
	/**img_************************マップ設定**************************************/
	private void mapInit(){
		// Does nothing until the map is ready. It is called from onMapReady and again after a
		// permission grant.
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mGoogleMap.setIndoorEnabled(false);
			mGoogleMap.setBuildingsEnabled(false);

			String flag = PermissionUtil.getLocationPermission(MyAreaActivity.this);
			if (flag.equals("OK")) {
				// The blue location dot is enabled only when permission is OK.
				mGoogleMap.setMyLocationEnabled(true); //現在地
			}
			//コントロールの活性
			UiSettings us = mGoogleMap.getUiSettings();
			//拡大縮小のコントロール
			us.setZoomControlsEnabled(true);
			//ツールバーの表示
			us.setMapToolbarEnabled(true);
			//両手の変更
			us.setTiltGesturesEnabled(true);
			//デフォルトの自分の位置
			us.setMyLocationButtonEnabled(false);

			// A null center places the camera on Constants.DEFAULT_LOCATION.
			moveCamera(false, null);
		}
	}
	/**img_************************カメラ移動**************************************/
	private void moveCamera(boolean animate, LatLng center){
		// Falls back to the default location when center is null. It requires mGoogleMap to be
		// set.
		if(center == null) {
			center = Constants.DEFAULT_LOCATION;
		}
		// Records the target so that the camera idle listener can tell whether the user has moved
		// away from it.
		mLatLng = center;

		CameraPosition cameraPosition = new CameraPosition(center,
				MAP_ZOOM_LEVEL,
				MAP_TILT,
				MAP_BEARING
		);
		// Only the current-location button animates; stored areas, search results and listener
		// updates jump directly.
		if (animate) {
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else {
			mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}


	/**img_************************キーボード非表示・出現**************************************/
	private void softkeybordNonDisplay(){
		// Needs mSearchEdit to be set, since its window token is used to hide the keyboard.
		final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		//キーボードを閉じる
		inputMethodManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
	}
	private void keyboardNonDisp() {
		// With no focused view it sets the window to keep the keyboard hidden; otherwise it hides
		// it through the focused view. Called from onResume.
		if (getCurrentFocus() == null) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		else {
			final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			//キーボードを閉じる
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**img_************************自エリア確認**************************************/
	private final void confirmAddress(Context context, final double lat, final double lng)
	{
		// The progress dialog is dismissed here on failure, or passed to MyAreaRenewTask, which
		// dismisses it when it ends.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(Constants.MESSAGE_CONNECTING);
		pd.show();
		//住所が取れない場合は処理を行わない
		new APIChirashiPostJSON(context).searchGpsForAddress(new APIChirashiPostJSON.APIChirashiPostHolder() {
																 @Override
																 public void endAPI(APIChirashiPostJSON api) {
																	 if(api == null){
																		 Common.dismissProgressDialog(pd);
																		 showRetry(context, lat, lng);
																	 }
																	 else {
																		 String zipCode = api.getZipCode();
																		 // The zip code is accepted only when it is non-empty
																		 // and differs from the fixed value compared here;
																		 // otherwise a retry dialog offers to repeat the
																		 // check.
																		 if(!TextUtils.isEmpty(zipCode) && !zipCode.equals("999-9999")){
																			 // The task reads its coordinates from mMyArea, not
																			 // from lat and lng.
																			 MyAreaRenewTask task = new MyAreaRenewTask(context, pd);
																			 task.execute();
																		 }
																		 else{
																			 Common.dismissProgressDialog(pd);
																			 showRetry(context, lat, lng);
																		 }
																	 }
																 }
															 },
				lat, lng);
	}
	/**
	 * リトライ表示
	 * @param lat
	 * @param lng
	 */
	private final void showRetry(final Context context, final double lat, final double lng)
	{
		// Failure allows the setting button to be pressed again.
		mProhibitClick = false;
		// While a retry alert is showing, further failures add no second one; the dismiss listener
		// clears mAlert so the next failure can show again.
		if (mAlert != null && mAlert.isShowing()) return;

		mAlert = Common.showRetry(context, Constants.MESSAGE_SETTING_ERROR, false, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmAddress(context, lat, lng);
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAlert = null;
			}
		});

	}


    /**********************************************************************************************/
    /********************************住所取得API マルチアドレスのため******************************/
	private AlertDialog mDialog;
	/**
	 * Parallel lists: entry i of mStrAddressList is the address of bean i, and mAddressPos indexes
	 * both.
	 */
	private ArrayList<MapSearchAddressBean> mMapSearchAddressBeanList;
	private List<String> mStrAddressList; //アドレスを保持。後の作業用
	private APIGetAddress mAPIGetAddress;
	private int mAddressPos;
	private double mGeoLat;
	private double mGeoLng;
	/**
	 * サーチスタート
	 */
	private void searchStart(){
		// mAddressPos is reset to 0 so that a single result, or the preselected first row, uses
		// the first bean.
		softkeybordNonDisplay();
		//初期化
		mAddressPos = 0;
		// When the no-service flag is set, a retry dialog that runs the search again is shown
		// instead of a request.
		if (AndroidUtil.getNoServiceFlag(getApplicationContext())) {
			Common.showRetry(this, false, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					searchStart();
				}
			});
			return;
		}
		mAPIGetAddress = new APIGetAddress(this);
		try {
			// The query text is URL-encoded as UTF-8 before it goes to the address API.
			mAPIGetAddress.getAddressData(URLEncoder.encode(mSearchEdit.getText().toString(), "UTF-8"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	//ラジオボタンで選択した時のリスナー
	DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
		/**
		 * which:選択した位置
		 */
		public void onClick(DialogInterface dialog, int which) {
			// Records the chosen row, puts the example text into the field's hint, and moves the
			// camera through setDist.
			mAddressPos = which;
			mSearchEdit.setText("");//検索フィールドクリア
			final SpannableStringBuilder sp = (SpannableStringBuilder)mSearchEdit.getText();
			sp.append(getResources().getString(R.string.message_location_example));//例としてhintに文字列を入れる
			mSearchEdit.setHint(sp);
			// Clearing the text again leaves the example string only as the hint.
			mSearchEdit.setText("");
			setDist();
		}
	};
	/**
	 * キャンセルボタン用リスナー
	 */
	DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener()
	{
		// Only closes the list dialog; the camera and selection stay unchanged.
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	// APIから取得した住所データが返ってきた後の処理
	public void endGetAddressAPI(ArrayList<MapSearchAddressBean> addressBeanList , Exception error) {

		ProgressDialog pd = new ProgressDialog(MyAreaActivity.this);
		pd.setMessage(getString(R.string.message_current_location));
		pd.show();

		if (error != null) {
			pd.dismiss();
			Common.showRetry(MyAreaActivity.this, MyAreaActivity.this.getString(R.string.error_data), false, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					searchStart();
				}
			},null);
		}
		else {
			//複数のアドレスを取得する
			mMapSearchAddressBeanList = new ArrayList<MapSearchAddressBean>(addressBeanList);
			mStrAddressList = new ArrayList<String>();

			if(mMapSearchAddressBeanList.isEmpty()){
				pd.dismiss();// プログレスダイアログを消す
				new AlertDialog.Builder(MyAreaActivity.this).setMessage("取得エラー").setPositiveButton(R.string.dialog_positive_label, null).show();
			} else{
				for( MapSearchAddressBean ma : mMapSearchAddressBeanList ){
					mStrAddressList.add(ma.getAddress());
				}//for

				if(mStrAddressList.size() == 0){
					pd.dismiss();// プログレスダイアログを消す
					Common.showRetry(MyAreaActivity.this, MyAreaActivity.this.getString(R.string.error_data), false, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							searchStart();
						}
					},null);
					return;
				}

				pd.dismiss();// プログレスダイアログを消す

				// One result needs no dialog, so mDialog is never created; setDist checks the same
				// size before dismissing it.
				if(mStrAddressList.size()==1){  //１件のみは確認を出さずにそのまま距離情報をセット
					setDist();  //この時の距離情報をセット
				}
				else {
					/*********************************************************************/
					//AlertDialogで住所の配列を表示してbutton選択させる
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
					alertDlg.setTitle("検索結果");
					// Row 0 is preselected, which matches the mAddressPos reset done in
					// searchStart.
					alertDlg.setSingleChoiceItems(new ArrayAdapter(this, R.layout.myarea_search_result, mStrAddressList), 0, mItemListener);
					//一覧ダイアログのキャンセルボタン
					alertDlg.setNeutralButton("キャンセル", mButtonListener);
					mDialog = alertDlg.create();
					mDialog.show();
				}
			}//if

		}//if
	}
	//アドレス選択からの距離情報をセット
	protected void setDist() {
		//複数だった場合だけダイアログを削除する
		if(mStrAddressList.size()!=1){
			mDialog.dismiss();
		}

		/*
		 *アドレスの緯度経度を保持
		 */
		mGeoLat = Double.valueOf(mMapSearchAddressBeanList.get(mAddressPos).getLat());
		mGeoLng = Double.valueOf(mMapSearchAddressBeanList.get(mAddressPos).getLng());

		// Jumps without animation and updates mLatLng, which the next camera idle compares
		// against.
		moveCamera(false, new LatLng(mGeoLat, mGeoLng));
        InputMethodManager inputMethodManager = (InputMethodManager) this.getApplication().getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard through the focused view, so a focused view must exist at this point.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Asks the runtime to collect garbage when the system reports low memory.
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the fallback timer and the listener's updates when the screen leaves the
		// foreground.
		if(mLocationTimer != null){
			mLocationTimer.cancel();
			mLocationTimer = null;
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the setting button's click when the user returns to this screen.
		mProhibitClick = false;
		keyboardNonDisp();

		// Sends a screen-view event under this screen name.
		AnalyticsWebInterface.sendScreenView(this, "Myエリア設定");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		AndroidUtil.cleanupView(mRootLayout);
		// ビットマップを解放する
		System.gc();
	}
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Results without data are ignored. A pop-to-root result is passed on to the caller and
		// this screen closes.
		if (intent == null) {
			return;
		}
		if (intent.getBooleanExtra(Constants.KEY_POP_TO_ROOT, false)) {
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	@Override
	public void onClick(View view) {
		// The header close button leaves without saving and returns RESULT_CANCELED.
		if (view.getId() == R.id.titleBarSettingsClose){
			setResult(RESULT_CANCELED);
			finish();
		}
	}



	/**
	 * Holds the ready map, the shared logic and the context. It moves the camera to stored areas
	 * and handles the setting button's click.
	 */
	private class MyAreaManager implements View.OnClickListener{
		private MyAreaLogic myAreaLogic;
		private GoogleMap mapView;
		private Context context;

		//コンストラクタ
		public MyAreaManager(Context context, GoogleMap mapView, MyAreaLogic myAreaLogic) {
			this.context = context;
			this.mapView = mapView;
			this.myAreaLogic = myAreaLogic;
		}

		/**
		 * Reloads the stored area. A missing area or missing coordinates leave the default
		 * location as the target.
		 */
		public void goMyArea(){

			mMyArea = myAreaLogic.getMyArea(context);
			LatLng center = Constants.DEFAULT_LOCATION;
			Double tmpLat = 0.0;
			Double tmpLng = 0.0;
			if (mMyArea != null) {
				tmpLat = mMyArea.getLat();
				tmpLng = mMyArea.getLng();
				if(tmpLat != null && tmpLng != null){
					center = new LatLng(tmpLat, tmpLng);
				}
			}
			moveCamera(false, new LatLng(center.latitude, center.longitude));
		}
		/**
		 * Moves to the coordinates that initLocation loaded from the stored area.
		 */
		public void goIntentArea(){

			LatLng tmpCenter = Constants.DEFAULT_LOCATION;

			Double tmpLat = mMyLat;
			Double tmpLng = mMyLng;

			if (tmpLat != null && tmpLng != null) {
				tmpCenter = new LatLng(tmpLat, tmpLng);
			}
			moveCamera(false, new LatLng(tmpCenter.latitude, tmpCenter.longitude));
		}
		@Override
		public void onClick(View v) {
			// Ignores taps while a submit is in progress; the flag is set before any work starts.
			if (mProhibitClick) return;
			mProhibitClick = true;
			double myCenterPositionLat = mapView.getCameraPosition().target.latitude;
			double myCenterPositionLng = mapView.getCameraPosition().target.longitude;
			// 小数点以下6桁に切り捨てる
			BigDecimal decLat = new BigDecimal(myCenterPositionLat);
			BigDecimal decLng = new BigDecimal(myCenterPositionLng);

			myCenterPositionLat = decLat.setScale(6, RoundingMode.FLOOR).doubleValue();
			myCenterPositionLng = decLng.setScale(6, RoundingMode.FLOOR).doubleValue();

			//mMyAreaに画面中心座標を設定
			mMyArea = myAreaLogic.getMyArea(context);
			if(mMyArea == null){
				mMyArea = new MyArea();
			}

			mMyArea.setLat(myCenterPositionLat);
			mMyArea.setLng(myCenterPositionLng);

			confirmAddress(context, myCenterPositionLat, myCenterPositionLng);
		}
	}

    // ////////////////////LocationListener///////////////////////////////////////
    protected class MyAreaLocationListener implements LocationListener {
        /**
         * Assigning the outer manager here means that creating the listener also resets
         * mLocationManager.
         */
        public MyAreaLocationListener(LocationManager lm) {
            super();
            mLocationManager = lm;
        }

        // 取得した位置情報でCurrentPositionをセットする
        public void onLocationChanged(Location location) {
            // The first location received cancels the ten-second fallback.
            stopTimer();
            if (mGoogleMap != null) {
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(this);
                }
                boolean isGpsOn = false;
                try {
                    // When the GPS setting check fails, or the check throws, a retry dialog is
                    // shown instead of moving the camera. The same dialog appears when the map is
                    // not ready yet.
                    isGpsOn = PermissionUtil.checkGpsSettings(MyAreaActivity.this);
					if (!isGpsOn) {
						Common.showRetry(MyAreaActivity.this
								, Constants.MESSAGE_LOCATE_ERROR, MyAreaActivity.this.getString(R.string.reget_button_label)
								, false, new DialogInterface.OnClickListener() {@Override
						public void onClick(DialogInterface dialog, int which) {
							startGPS(false);
						}
						});
					} else {
						moveCamera(false, new LatLng(location.getLatitude(), location.getLongitude()));
					}
                } catch (Exception e) {
                    e.printStackTrace();
					Common.showRetry(MyAreaActivity.this
							, Constants.MESSAGE_LOCATE_ERROR, MyAreaActivity.this.getString(R.string.reget_button_label)
							, false, new DialogInterface.OnClickListener() {@Override
					public void onClick(DialogInterface dialog, int which) {
						startGPS(false);
					}
					});
				}
			} else {
				Common.showRetry(MyAreaActivity.this
						, Constants.MESSAGE_LOCATE_ERROR, MyAreaActivity.this.getString(R.string.reget_button_label)
						, false, new DialogInterface.OnClickListener() {@Override
				public void onClick(DialogInterface dialog, int which) {
					startGPS(false);
				}
				});
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}
		@Override
		public void onProviderEnabled(String provider) {

		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * The renewal runs in doInBackground. It waits for the zip code, normalizes it, posts the
	 * registration, then persists the area and updates preferences. It returns null on success or
	 * the exception that stopped it, and onPostExecute acts on that.
	 */
	private class MyAreaRenewTask extends ConCurrentTask<Void, Exception> implements APIChirashiPostJSON.APIChirashiPostHolder
	{
		private Context context_;
		private boolean validZipcode_;
		private boolean isZipCode_;
		private String zipCode_;
		private ProgressDialog pd_;

		public MyAreaRenewTask(Context context, ProgressDialog pd)
		{
			context_ = context;
			pd_ = pd;
		}
		@Override
		protected Exception doInBackground(Void ... params)
		{
			Exception ex = null;
			try
			{
				// This task is passed as the holder, and its endAPI ends the wait inside
				// checkZipCode.
				new APIChirashiPostJSON(null).searchGpsForAddress(this, mMyArea.getLat(), mMyArea.getLng());

				// An invalid zip code becomes an exception, which the catch below turns into the
				// return value.
				if(!checkZipCode())
				{
					Log.w("shufoo", "不正な位置情報");
					throw new Exception("不正なzipcode");
				}
				else
				{
					// The zip code is stored as seven digits without a hyphen.
					mMyArea.setZipCode(zipCode_);
				}

				// ＵＲＬに接続
				int stat = Common.sendPostRequest("https://push.app.example/t/allianceapp/push/regist_push_user_android.php",
						new PushParamListForPost(context_).setPushParam(context_, mMyArea).getList()).code();

				if (200 != stat){
					Log.w("shufoo", "" + stat);
					ex = new Exception("通信に失敗しました");
					throw ex;
				}

				// The area is saved locally only after the server has accepted it.
				mMyAreaLogic.updateMyArea(context_, mMyArea);

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context_);
				// Marks an area as set and drops the stored address, with two separate synchronous
				// commits on this background thread.
				prefs.edit().putBoolean(Constants.KEY_MYAREA_SET, true).commit();
				prefs.edit().remove(Constants.KEY_MYAREA_ADDRESS).commit();
			}
			catch(Exception e)
			{
				ex = e;
				e.printStackTrace();
			}
			return ex;
		}

		@Override
		protected void onPostExecute(Exception e)
		{
			super.onPostExecute(e);
			// Dismisses the progress dialog from confirmAddress on both outcomes.
			Common.dismissProgressDialog(pd_);
			if(e != null)
			{
				Common.showRetry(context_, getString(R.string.error_data), false, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A retry runs the whole renewal again, including the zip code lookup.
						MyAreaRenewTask task = new MyAreaRenewTask(context_,pd_);
						task.execute();
					}
				},null);
				// After a failure the setting button can be pressed again.
				mProhibitClick = false;
			}
			else
			{
				// On success the screen closes DELAY milliseconds later, on the timer's thread.
				final Timer timer = new Timer();
				timer.schedule(new DelayFinishActivity(), DELAY);
			}
		}
		private boolean checkZipCode()
		{
			// Polls every 100 milliseconds with no timeout and ignores interrupts. endAPI writes
			// validZipcode_ and zipCode_ before it sets the flag inside the same monitor, so once
			// the loop sees the flag those values are visible here.
			for(;;)
			{
				synchronized (this)
				{
					if(isZipCode_)
					{
						break;
					}
				}
				try{Thread.sleep(100);}
				catch(InterruptedException ex){}
			}
			return validZipcode_;
		}
		@Override
		public void endAPI(APIChirashiPostJSON api)
		{
			// 取得失敗時も待機を終わらせるため、郵便番号なしとして扱う
			String tmpZipCode = api != null ? api.getZipCode() : null;
			// Example: "1234567" (length 7) is kept as is; "123-4567" (length 8) is split at the
			// hyphen into "1234567"; any other length marks the zip code invalid.
			if(!TextUtils.isEmpty(tmpZipCode) && !tmpZipCode.equals("999-9999"))
			{
				validZipcode_ = true;
				if(7 == tmpZipCode.length())
				{
					zipCode_ = tmpZipCode;
				}
				else if(8 == tmpZipCode.length())
				{
					String[] sub = tmpZipCode.split("-");
					zipCode_ = sub[0] + sub[1];
				}
				else
				{
					validZipcode_ = false;
				}
			}
			synchronized (this)
			{
				// The flag is set even when the result was null or invalid, so the polling loop
				// always ends once endAPI has run.
				isZipCode_ = true;
			}
		}
	}
	/**
	 * Builds the result from the intent that opened this screen, then closes it.
	 */
	private class DelayFinishActivity extends TimerTask {

		@Override
		public void run() {
			Intent intent = MyAreaActivity.this.getIntent();
			//Extra データ取得
			int searchType = intent.getIntExtra(Constants.KEY_SEARCH_TYPE, 0);

			// For these three search types, the result asks the caller to pop to root and move to
			// the area search, keeping the search type; the title-category type also forwards
			// category, title and category name.
			if(searchType == Constants.SEARCH_TYPE_MYAREA
					|| searchType == Constants.SEARCH_TYPE_CAMPAIGN_COUPON
					|| searchType == Constants.SEARCH_TYPE_TITLE_CATEGORY) {

				Intent intent2 = new Intent();

				intent2.putExtra(Constants.KEY_POP_TO_ROOT, true);
				intent2.putExtra(Constants.KEY_MOVE_TO_MYAREA_SEARCH, true);

				intent2.putExtra(Constants.KEY_SEARCH_TYPE, searchType);


				if(searchType == Constants.SEARCH_TYPE_TITLE_CATEGORY){
					intent2.putExtra(Constants.KEY_CATEGORY, intent.getStringExtra(Constants.KEY_CATEGORY));
					intent2.putExtra(Constants.KEY_TITLE, intent.getStringExtra(Constants.KEY_TITLE));
					intent2.putExtra(Constants.KEY_CATEGORY_NAME, intent.getStringExtra(Constants.KEY_CATEGORY_NAME));
				}

				setResult(RESULT_OK , intent2 );
			}

			final int startMainActivity = 8;
			if(startMainActivity == intent.getIntExtra(Constants.KEY_ACTIVITY , 0)) {
				// When the KEY_ACTIVITY extra equals 8, this RESULT_OK without data replaces any
				// result set above.
				setResult(RESULT_OK);
			}
			finish();
		}
	}
    private void requestLocationPermission() {
        // Asks for fine and coarse location together; the answer comes back to
        // onRequestPermissionsResult under REQUEST_PERMISSION.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isSuccess = true;
        // Other request codes, and an empty result array, leave everything unchanged.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            isSuccess = PermissionUtil.isLocationPermissionGranted(grantResults);

            // On grant the map setup and the initial location that setMap skipped are done now.
            // mapInit does nothing while the map is not ready yet, and the location then waits
            // for onMapReady, which creates mMyAreaManager.
            if (isSuccess) {
                mapInit();
                if (mMyAreaManager != null) {
                    initLocation();
                }
                PermissionUtil.setLocationPermissionFlag(this, "OK");
            } else {
                // When PermissionUtil reports neither fine nor coarse location enabled, MORE_NG is
                // stored with a toast pointing to the settings; otherwise NG is stored with an
                // information toast.
                boolean isFine = PermissionUtil.isAccessFineLocationEnabled();
                boolean isCoarse = PermissionUtil.isAccessCoarseLocationEnabled();
                if (!isFine && !isCoarse) {
                    Toast.makeText(this, getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
                    PermissionUtil.setLocationPermissionFlag(this, "MORE_NG");
                } else {
                    Toast.makeText(this, getString(R.string.permission_request_location_info), Toast.LENGTH_LONG).show();
                    PermissionUtil.setLocationPermissionFlag(this, "NG");
                }
                return;
            }
        }
    }
}
