/*
 * Keeps one push token string in the app's private "task" preferences under PUSH_TOKEN. Access
 * goes through a lazily created shared instance, guarded by the class lock.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.garlavio.messenger.Messenger;

public class PushTokenStore
{
	public String getPushToken()
	{
		SharedPreferences pref = Messenger.getInstance().getSharedPreferences("task", Context.MODE_PRIVATE);
		// Returns null until a token has been saved.
		return pref.getString("PUSH_TOKEN", null);
	}
	
	@SuppressLint("ApplySharedPref")
	public void setPushToken(String token)
	{
		SharedPreferences pref = Messenger.getInstance().getSharedPreferences("task", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString("PUSH_TOKEN", token);
		// commit writes synchronously, so a following getPushToken sees the new value.
		e.commit();
	}
	
	public static PushTokenStore instance;
	
	public static PushTokenStore getInstance()
	{
		synchronized(PushTokenStore.class)
		{
			if(instance == null)
				instance = new PushTokenStore();
			return instance;
		}
	}
}
