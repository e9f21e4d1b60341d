/*
 * Sets up the image loader and the audience-measurement SDK at startup. It also keeps a registry
 * of BaseAsyncTask callbacks, grouped by the canonical class name of the activity that registered
 * them. Detaching clears each task's activity and attaching hands the tasks the current instance
 * of that class. A key exists only while its list holds a task, and getActivityCount counts those
 * keys.
 */
package pl.zenteno.android.programtv;

import android.app.Activity;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import pl.zenteno.android.mobeacon.ApplicationMobeacon;

public class ProgramTvApplication extends ApplicationMobeacon {

	/**
	 * Keyed by class name, not by instance, so every instance of one activity class shares a list.
	 */
	private Map<String, List<BaseAsyncTask<?, ?, ?>>> callbacksByActivity = new HashMap<>();
	
	private class  PathSegmentExtractor implements FileNameGenerator {

		@Override
		public String generate(String imageUri) {
			return imageUri.substring(imageUri.lastIndexOf("/")+1);
		}
		
	}

	public int getActivityCount() {
		return callbacksByActivity.size();
	}
	
	public boolean hasCallback(BaseAsyncTask<?, ?, ?> callback) {
		boolean isExist = false;
		for (Entry<String, List<BaseAsyncTask<?, ?, ?>>> entry : callbacksByActivity.entrySet()) {
			List<BaseAsyncTask<?, ?, ?>> callbacks = entry.getValue();
			for (int i = 0; i < callbacks.size(); i++) {
				// Matches by identity, not equals(); removeCallback does the same.
				if (callbacks.get(i) == callback) {
					return true;
				}
			}
		}
		return isExist;
	}

	public void removeCallback(BaseAsyncTask<?, ?, ?> callback) {
		for (Entry<String, List<BaseAsyncTask<?, ?, ?>>> entry : callbacksByActivity.entrySet()) {
			List<BaseAsyncTask<?, ?, ?>> callbacks = entry.getValue();			
			for (int i = 0; i < callbacks.size(); i++) {
				if (callbacks.get(i) == callback) {
					callbacks.remove(i);
					break;
				}
				
			}
			// Stops the scan after removing an emptied key, because changing the map while
			// iterating its entry set would make the next step throw
			// ConcurrentModificationException.
			if (callbacks.size() == 0) {
				callbacksByActivity.remove(entry.getKey());
				break;
			}
		}		
	}

	public void addCallback(Activity activity, BaseAsyncTask<?, ?, ?> callback) {
		String key = activity.getClass().getCanonicalName();
		List<BaseAsyncTask<?, ?, ?>> callbacks = callbacksByActivity.get(key);
		if (callbacks == null) {
			callbacks = new ArrayList<BaseAsyncTask<?, ?, ?>>();
			callbacksByActivity.put(key, callbacks);
		}
		callbacks.add(callback);		
	}

	public void detachActivity(Activity activity) {
		List<BaseAsyncTask<?, ?, ?>> callbacks = callbacksByActivity.get(activity.getClass().getCanonicalName());
		if (callbacks != null) {
			for (BaseAsyncTask<?, ?, ?> callback : callbacks) {
				callback.setActivity(null);
			}
		}
	}

	public void attachActivity(Activity activity) {
		List<BaseAsyncTask<?, ?, ?>> callbacks = callbacksByActivity.get(activity.getClass().getCanonicalName());
		if (callbacks != null) {
			for (BaseAsyncTask<?, ?, ?> callback : callbacks) {
				callback.setActivity(activity);
			}
		}
	}
	
	@Override
	public void onCreate() {
		
		// The developer id is set before super.onCreate(), so it is already in place when the
		// inherited onCreate runs.
		ApplicationMobeacon.setDeveloperId(this.getString(R.string.mobeacon_developer_id));
		super.onCreate();
		Utils.logEvent("ProgramTvApplication->", "onCreate: ");
		new LruMemoryCache(4194304);
		

		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext()).
				diskCacheFileNameGenerator(new PathSegmentExtractor()).
				build();
		ImageLoader.getInstance().init(configuration);
        
        AudienceConfig.getSingleton().setHitCollectorHost("http://interia.hit.gemius.pl");
        AudienceConfig.getSingleton().setScriptIdentifier("YOUR_GEMIUS_SCRIPT_IDENTIFIER");

        //Disable Logs on Init Application
        Config.setLoggingEnabled(false);

	}
}
