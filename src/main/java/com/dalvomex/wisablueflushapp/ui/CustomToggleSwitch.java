/*
 * Toggle button with a fixed switch-like size whose label moves to the left when checked and to
 * the right when unchecked. Every drawable state change reapplies the size, padding, gravity and
 * text colour.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

import com.dalvomex.wisablueflushapp.R;

public class CustomToggleSwitch extends ToggleButton {

  /**
   * Sizes below are in dp and converted to pixels with rounding; at density 2.0 the width is
   * (int)(71 * 2 + 0.5) = 142 px, the height 60 px and each side padding 40 px.
   */
  final float scale = getResources().getDisplayMetrics().density;
  private int padding_left = (int) (20 * scale + 0.5f);
  private int padding_right = (int) (20 * scale + 0.5f);
  private int button_width = (int) (71 * scale + 0.5f);
  private int button_height = (int) (30 * scale + 0.5f);
  private Context context;

  public CustomToggleSwitch(Context context) {
    super(context);
    this.context = context;
  }

  public CustomToggleSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public CustomToggleSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Applied on every state change so the size set here wins over anything the base class or
    // layout set.
    setPadding(padding_left, 0, padding_right, 0);
    setWidth(button_width);
    setHeight(button_height);
    if (isChecked()) {
      setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      // The two-argument getColor only exists from API 23, so older versions fall back to the
      // one-argument form; both branches give the same colour.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.setTextColor(getResources().getColor(R.color.textColor, null));
      } else {
        this.setTextColor(getResources().getColor(R.color.textColor));
      }
    } else {
      setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.setTextColor(getResources().getColor(R.color.textColor, null));
      } else {
        this.setTextColor(getResources().getColor(R.color.textColor));
      }
    }
  }
}
