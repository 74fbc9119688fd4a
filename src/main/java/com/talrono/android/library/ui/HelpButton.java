package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.talrono.android.library.R;

/**
 * The button beside a field: it shows the field's help while the field is empty, and clears the
 * field once it has text.
 */
public class HelpButton extends Button {

	public interface HelpClickListener {
		void onClick(boolean isHelp);
	}

	/**
	 * True while the button offers help. The listener gets this value to choose between showing
	 * help and clearing, and callers switch it with setHelp.
	 */
	private boolean help;

	public HelpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHelp(true);
	}

	public void setHelp(boolean help) {
		this.help = help;
		setText(help ? "Help" : "Clear");
		setBackgroundResource(help ? R.drawable.ic_info : R.drawable.ic_x);
	}

	public void setHelpClickListener(final HelpClickListener listener) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads help at click time, not when the listener is set.
				listener.onClick(help);
			}
		});
	}
}
