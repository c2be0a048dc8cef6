/*
 * A plain View drawn with the boom_menu_dot background, whose fill color setColor can change.
 */
package com.zalraria.widget.boommenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalraria.R;

public class Dot extends View {

  public Dot(Context context) {
    this(context, null);
  }

  public Dot(Context context, AttributeSet attrs) {
    super(context, attrs);

    setBackgroundResource(R.drawable.boom_menu_dot);
  }

  /**
   * mutate keeps the new color from reaching other views that share this drawable; the cast fails
   * unless the background is a GradientDrawable.
   */
  public void setColor(int color) {
    ((GradientDrawable) getBackground().mutate()).setColor(color);
  }

}
