/*
 * Application entry that stores itself in a static field at construction and, in onCreate,
 * initialises the database accessor, logs the SUID, starts Mobile Ads and requests the Firebase
 * messaging token.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * アプリのエントリ。
 * 
 */
public class ShufooApp extends Application {

	
	/**
	 * Assigned in the constructor, so getInstance returns null only before the Application object
	 * is constructed.
	 */
	private static ShufooApp self;
	
	public ShufooApp() {
		self = this;
	}
	public static ShufooApp getInstance() {
		return self;
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Application#onCreate()
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        // Database initialisation comes first in onCreate, ahead of the SUID lookup.
        ShufooDBAccessor.init(this);

        Logger.debug( "suid now " + Common.getSUID(getInstance()));

      	MobileAds.initialize(this, new OnInitializationCompleteListener() {
      		  @Override
      		  public void onInitializationComplete(InitializationStatus initializationStatus) {}
      	});
      	
        // The token arrives asynchronously; MyMessagingService.regId_ is set only on success and
        // stays unchanged on failure.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
        	@Override
        	public void onSuccess(String regId) {
				Logger.debug("token="+ regId);
        		MyMessagingService.regId_ = regId;
        	}
        });
        
    }

	
}
