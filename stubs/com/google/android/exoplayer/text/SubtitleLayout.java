// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/** Shows the current cues as one block of text at the bottom, in the caption style. */
public final class SubtitleLayout extends FrameLayout {

  private final TextView cueView;
  private float fractionalTextSize = 0.0533f;

  public SubtitleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    cueView = new TextView(context);
    cueView.setGravity(Gravity.CENTER_HORIZONTAL);
    addView(cueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    setStyle(CaptionStyleCompat.DEFAULT);
  }

  public void setCues(List<Cue> cues) {
    SpannableStringBuilder text = new SpannableStringBuilder();
    if (cues != null) {
      for (Cue cue : cues) {
        if (text.length() > 0) {
          text.append('\n');
        }
        text.append(cue.text);
      }
    }
    cueView.setText(text);
    cueView.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
  }

  public void setStyle(CaptionStyleCompat style) {
    cueView.setTextColor(style.foregroundColor);
    cueView.setBackgroundColor(style.backgroundColor);
    cueView.setTypeface(style.typeface);
    setBackgroundColor(style.windowColor);
  }

  /** The text size as a fraction of this view's height. */
  public void setFractionalTextSize(float fractionOfHeight) {
    fractionalTextSize = fractionOfHeight;
    requestLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    cueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * h);
  }
}
