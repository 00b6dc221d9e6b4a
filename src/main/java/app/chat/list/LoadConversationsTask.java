/*
 * Loads chat summaries from ChatSummaryDao, starting at 0, on a background thread and passes the
 * list to MainActivity.onChatsLoaded.
 */
package app.chat.list;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.data.ChatSummary;
import app.data.ChatSummaryDao;

import java.util.List;

import org.garlavio.messenger.MainActivity;

public class LoadConversationsTask extends AsyncTask<Void, Void, List<ChatSummary>> {

    /**
     * Setting this to null before the load finishes suppresses the onChatsLoaded callback.
     */
    public @SuppressLint("StaticFieldLeak")
    MainActivity activity;

    public LoadConversationsTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public List<ChatSummary> doInBackground(Void... empty) {
        return ChatSummaryDao.getInstance().loadChats(0);
    }

    @Override
    public void onPostExecute(List<ChatSummary> chats) {
        if (activity != null) {
            activity.onChatsLoaded(chats);
        }
    }
}
