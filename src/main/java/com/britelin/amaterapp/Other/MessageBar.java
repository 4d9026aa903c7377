/*
 * Builds and shows a bottom message bar. init finds the bar among the activity's views or inflates
 * it into the content frame and colours it by outcome; show then fills the text, icon and button
 * and brings the bar to the front. init must run before show, which reads mContainer.
 */
package com.britelin.amaterapp.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelin.amaterapp.R;

/**
 * A bar at the bottom of the activity with a message and one button; the button hides the bar.
 */
public class MessageBar {
	/**
	 * Opaque ARGB background colours, chosen by init's isSuccess.
	 */
	private static final int COLOR_SUCCESS = 0xFF2E7D32;
	private static final int COLOR_ERROR = 0xFFC62828;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private View mContainer;

	public static MessageBar getInstance(Activity activity) {
		return new MessageBar();
	}

	public void init(Activity activity, boolean isSuccess) {
		mContainer = activity.findViewById(R.id.messageBar);
		// Reusing a bar found by id keeps repeated messages in one view instead of inflating
		// another each time.
		if (mContainer == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			mContainer = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.messageBar);
		}
		mContainer.setBackgroundColor(isSuccess ? COLOR_SUCCESS : COLOR_ERROR);
	}

	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		TextView mMessage = (TextView) mContainer.findViewById(R.id.mbMessage);
		mMessage.setText(message);
		// With -1, resource 0 also clears any icon left from an earlier message.
		mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
		mButton.setText(button);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContainer.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		mContainer.setVisibility(View.VISIBLE);
		mContainer.bringToFront();
	}
}
