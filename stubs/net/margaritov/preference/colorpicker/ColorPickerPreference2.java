/*
 * Stand-in for the colour picker of the library net.margaritov.preference.colorpicker, which no
 * package registry serves. It has only what the app calls: built on an icon, it opens a dialog at
 * once with a red, a green and a blue slider over a swatch of the colour; OK keeps the colour and
 * tints the icon with it, Cancel keeps the colour it started with.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerPreference2 implements SeekBar.OnSeekBarChangeListener {

	private final ImageView target;
	private int color;
	private final SeekBar[] sliders = new SeekBar[3];
	private final View swatch;
	private final AlertDialog dialog;

	public ColorPickerPreference2(Context context, ImageView target, int initialColor) {
		this.target = target;
		this.color = initialColor;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		swatch = new View(context);
		swatch.setBackgroundColor(initialColor);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
		int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		for (int i = 0; i < sliders.length; i++) {
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress(start[i]);
			sliders[i].setOnSeekBarChangeListener(this);
			layout.addView(sliders[i]);
		}
		dialog = new AlertDialog.Builder(context).setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						color = chosenColor();
						ColorPickerPreference2.this.target.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
				}).setNegativeButton("Cancel", null).create();
		dialog.show();
	}

	/** The colour picked with OK, else the one the picker was opened with. */
	public int getGroupIconColor() {
		return color;
	}

	private int chosenColor() {
		return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		swatch.setBackgroundColor(chosenColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
