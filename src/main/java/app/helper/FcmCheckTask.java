package app.helper;

import android.os.AsyncTask;

import app.widgets.TypedMarker;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Any exception from either Firebase call yields FALSE. Only a run where both calls return gives
 * TRUE.
 */
public class FcmCheckTask extends AsyncTask<Void, Void, Boolean> {

    public TypedMarker<Boolean> callback;

    public FcmCheckTask(TypedMarker<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        try {
            FirebaseInstanceId fcm = FirebaseInstanceId.getInstance();
            fcm.getId();
            fcm.getToken();

            return Boolean.TRUE;

        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Runs on the UI thread after the background step. With no callback set, the result is
        // dropped.
        if (null != callback) {
            callback.onResult(result);
        }
    }
}
