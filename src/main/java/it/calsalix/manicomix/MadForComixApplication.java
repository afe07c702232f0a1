/*
 * Application subclass that keeps its own instance in a static field for global lookup, then at
 * startup sets up the Parse SDK, sends pushes to MainActivity and saves the current installation.
 */
package it.calsalix.manicomix;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import it.calsalix.manicomix.activities.MainActivity;

public class MadForComixApplication extends Application {

	private static MadForComixApplication s_instance = null;
	
	/**
	 * The static field is set when the system constructs the application, so getApplication
	 * returns null before that point.
	 */
	public MadForComixApplication(){
		s_instance = this;
	}
	
	public static MadForComixApplication getApplication(){
		return s_instance;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();

		 // Initialize the Parse SDK
		 Parse.initialize(getApplicationContext(), "YOUR_PARSE_APPLICATION_ID", 
				 			"YOUR_PARSE_CLIENT_KEY");

		 // Specify an Activity to handle all pushes by default.
		 PushService.setDefaultPushCallback(getApplicationContext(), MainActivity.class);

		 // Comes after Parse.initialize, which must run first; the save runs in the background so
		 // it does not block startup.
		 ParseInstallation.getCurrentInstallation().saveInBackground();
	}

}
