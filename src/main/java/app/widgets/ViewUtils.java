/*
 * Static view helpers. They switch an EditText between a plain-text look and an editable field,
 * set top or bottom padding in dp, append an input filter and tint an ImageView. The only shared
 * state is the padding map. setTextFieldEnabled fills it when enabling a field and empties it when
 * disabling one, so a disable restores padding only after a matching enable.
 */
package app.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import app.helper.AppUtils;

import java.util.WeakHashMap;

public class ViewUtils {
	/**
	 * Weak keys let a field be garbage collected while its saved padding is still in the map.
	 */
	public static WeakHashMap<View, Rect> originalPadding = new WeakHashMap<>();

	/**
	 * Make the text field either behave as text or edit field
	 *
	 * @param context Any valid context
	 * @param field   The field
	 * @param enabled if the field should behave as text field or edit field
	 */
	public static void setTextFieldEnabled(Context context, EditText field, boolean enabled) {
		field.setFocusable(enabled);
		field.setFocusableInTouchMode(enabled);
		field.setClickable(enabled);
		field.setCursorVisible(enabled);
		if (enabled) {
			// Padding is saved before the background changes, because setting a background
			// drawable can replace the view's padding with the drawable's own.
			Rect rect = new Rect(field.getPaddingLeft(), field.getPaddingTop(), field.getPaddingRight(), field.getPaddingBottom());
			originalPadding.put(field, rect);
			int[] attrs = {android.R.attr.editTextBackground};
			int backupDrawableRes;
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			try {
				// 0 is the fallback if the theme defines no edit text background, and
				// setBackgroundResource(0) then removes the background.
				backupDrawableRes = ta.getResourceId(0, 0);
			} finally {
				ta.recycle();
			}
			field.setBackgroundResource(backupDrawableRes);
		} else {
			field.setBackgroundColor(Color.TRANSPARENT);
			// Takes out the padding saved by an earlier enable; if the field was never enabled
			// through this method, its padding stays as it is.
			Rect originalPadding = ViewUtils.originalPadding.remove(field);
			if (originalPadding != null) {
				field.setPadding(originalPadding.left, originalPadding.top, originalPadding.right, originalPadding.bottom);
			}
		}
	}

	public static void setBottomPaddingDp(View v, int bottomPadding) {
		// The dp value goes through AppUtils.dpToPx and is cut to an int; the other three paddings
		// are kept.
		int bPad = (int) AppUtils.dpToPx(v.getContext(), bottomPadding);
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bPad);
	}

	public static void addInputFilter(EditText field, InputFilter filter) {
		InputFilter[] old = field.getFilters();
		// Copies the existing filters into an array one slot longer and puts the new filter last,
		// so the old filters are kept.
		InputFilter[] nArray = new InputFilter[old.length + 1];

		System.arraycopy(old, 0, nArray, 0, old.length);

		nArray[nArray.length - 1] = filter;

		field.setFilters(nArray);
	}

	public static void setImageTint(ImageView iv, int color) {
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(color));
	}

	public static void setTopPaddingDp(View v, int topPadding) {
		int tPad = (int) AppUtils.dpToPx(v.getContext(), topPadding);
		v.setPadding(v.getPaddingLeft(), tPad, v.getPaddingRight(), v.getPaddingBottom());
	}
}
