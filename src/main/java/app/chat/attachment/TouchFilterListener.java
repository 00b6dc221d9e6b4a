package app.chat.attachment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consume the touch release that ends a long press on the message body, so
 * no selection handles or pop-up follow it.
 */
public class TouchFilterListener implements View.OnTouchListener {
	public final ChatAttachmentViewHolder holder;
	
	public TouchFilterListener(ChatAttachmentViewHolder holder) {
		this.holder = holder;
	}
	
	/**
	 * Clearing on DOWN stops a long press from an earlier gesture from swallowing a later release.
	 * Only the first UP after a long press is consumed; every other event goes to the view.
	 */
	@Override public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				holder.longPressed = false;
				break;
			case MotionEvent.ACTION_UP:
				if (holder.longPressed) {
					holder.longPressed = false;
					return true;
				}
				break;
		}
		return v.onTouchEvent(e);
	}
}
