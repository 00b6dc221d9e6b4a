/*
 * Reads the theme and push-method choices from the app's default shared preferences, under keys
 * taken from string resources. A lazily created shared instance holds the preferences handle. Each
 * enum maps the stored string code back to a constant and falls back to its first constant on an
 * unknown code.
 */
package app.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class AppSettings
{
	public static AppSettings instance;

	public SharedPreferences prefs;

	public AppSettings()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(Messenger.getInstance());
	}

	public final String getStringRes(int resId)
	{
		return Messenger.getInstance().getString(resId);
	}

	public Theme getTheme()
	{
		// A missing key yields DAY's code "0", so with nothing stored the theme is DAY.
		String code = prefs.getString(getStringRes(R.string.key_app_theme),Theme.DAY.code);
		return Theme.fromCode(code);
	}

	public PushMethod getPushMethod()
	{
		String code = prefs.getString(getStringRes(R.string.key_push_method),PushMethod.FCM.code);
		return PushMethod.fromCode(code);
	}

	public static AppSettings getInstance()
	{
		synchronized(AppSettings.class)
		{
			if(instance==null) instance = new AppSettings();
			return instance;
		}
	}
	
	public static enum PushMethod
	{
		FCM("0"),
		PERIODIC("1");

		public String code;

		private PushMethod(String code)
		{
			this.code = code;
		}

		/**
		 * Linear scan over the two constants: "1" gives PERIODIC, while null or an unknown code
		 * such as "7" gives FCM.
		 */
		public static PushMethod fromCode(String code)
		{
			for(PushMethod p : values())
				if(p.code.equals(code)) return p;
			return FCM;
		}
	}
	
	public static enum Theme
	{
		DAY("0", 1),
		NIGHT("1", 2);

		public String code;
		public int styleId;

		Theme(String code, int styleId)
		{
			this.code = code;
			this.styleId = styleId;
		}

		public static Theme fromCode(String code)
		{
			for(Theme t : values())
				if(t.code.equals(code)) return t;
			return DAY;
		}
	}
}
