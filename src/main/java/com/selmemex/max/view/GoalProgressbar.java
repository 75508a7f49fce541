/*
 * A ProgressBar subclass that adds no behaviour of its own and only passes the context and XML
 * attributes through to ProgressBar.
 */
package com.selmemex.max.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The goal bar of the start screen: a horizontal ProgressBar. */
public class GoalProgressbar extends ProgressBar {

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
