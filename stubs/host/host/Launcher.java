/*
 * Resets the device, opens the launcher activity, lets 6.5 s pass and prints the visible views as
 * text. Unnamed horizontal rows go on one line, boxes as [x]/[ ], spinners as < item >, bars as
 * |progress of max|, followed by the top dialog if it is showing.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the phone stand-in boots, its launcher opens the app, and after a few seconds the
 * screen is printed as it shows (run with mvn test -Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Phone.reset();
		Activity screen = Phone.launch();
		Phone.run(6500);
		StringBuilder out = new StringBuilder("---- " + screen.getClass().getSimpleName() + " ----\n");
		print(screen.getWindow().getDecorView(), out);
		Dialog top = ShadowDialog.getLatestDialog();
		if (top != null && top.isShowing()) {
			out.append("---- dialog ----\n");
			if (top instanceof AlertDialog && !(top instanceof ProgressDialog))
				out.append(((TextView) top.findViewById(android.R.id.message)).getText()).append("\n[")
						.append(((AlertDialog) top).getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
						.append(((AlertDialog) top).getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]\n");
			else
				print(top.getWindow().getDecorView(), out);
		}
		System.out.println(out);
		Phone.stop();
	}

	static void print(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL && v.getId() == View.NO_ID) {
			ViewGroup row = (ViewGroup) v;
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i) instanceof TextView)
					out.append(((TextView) row.getChildAt(i)).getText()).append(' ');
			out.append('\n');
		} else if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), out);
		} else if (v instanceof CompoundButton)
			out.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((CompoundButton) v).getText()).append('\n');
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		else if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null)
			out.append("< ").append(((Spinner) v).getSelectedItem()).append(" >\n");
		else if (v instanceof SeekBar)
			out.append("|").append(((SeekBar) v).getProgress()).append(" of ").append(((SeekBar) v).getMax()).append("|\n");
	}
}
