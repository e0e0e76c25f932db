/*
 * Parses a CSS-style length (a signed decimal followed by px, %, c or em) from a text and converts
 * it to a fraction or to pixels. CssLengthPair reads two lengths in a row, starting the second
 * where the first match ended. A failed parse leaves unit 'i', which isSpecified reports as
 * unspecified.
 */
package com.google.android.exoplayer.text.ttml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CssLength {
  
  private final char unit;
  private final int end;
  private final float value;

  public CssLength(CharSequence lengthText) {
    // These defaults stay when parsing fails. A null text, or no match (group then throws
    // IllegalStateException), is swallowed below and leaves end at 0.
    float value = Float.MIN_VALUE;
    char unit = 'i';
    int end = 0;
    try {
      Pattern pattern = Pattern.compile("\\s*([-+]?\\d+(\\.\\d+)?)(px|%|c|em)");
      Matcher matcher = pattern.matcher(lengthText);
      matcher.find();
      value = Float.parseFloat(matcher.group(1));
      String unitText = matcher.group(3);
      // Only the unit's first letter is kept, so px becomes 'p' and em becomes 'e'. For "10px 20%"
      // this gives value 10, unit 'p' and end 4.
      unit = unitText.toLowerCase().charAt(0);
      end = matcher.end();
    }
    catch (Exception e) { }
    this.value = value;
    this.unit = unit;
    this.end = end;
  }

  public int getEnd() {
    return end;
  }

  /**
   * "50%" gives 0.5. c and px divide by containerLength, em returns the value unchanged, and an
   * unspecified unit gives Float.MIN_VALUE.
   */
  public float toFraction(float containerLength) {
    switch (getUnit()) {
      case '%':
        return getValue() / 100f;
      case 'c':
        return getValue() / containerLength;
      case 'e':
        return getValue();
      case 'p':
        return getValue() / containerLength;
    }
    return Float.MIN_VALUE;
  }
  
  public boolean isSpecified() {
    return (getUnit() != 'i');
  }
  
  public float getValue() {
    return value;
  }
  
  public char getUnit() {
    return unit;
  }

  /**
   * With cellLength 640, "50%" gives 320 and "2em" gives 1280.
   */
  public float toPixels(float cellLength) {
    switch (getUnit()) {
      case '%': 
        return getValue() * cellLength / 100f;
      case 'c':
        return getValue();
      case 'e': 
        return getValue() * cellLength;
      case 'p':
        return getValue();
    }
    return Float.MIN_VALUE;
  }
  

  public static class CssLengthPair {
    
    public final CssLength horizontal;
    public final CssLength vertical;

    public CssLengthPair(String pair) {
      horizontal = new CssLength(pair);
      // The vertical parse starts after the horizontal match, so "10% 80%" yields 10% and 80%. A
      // failed horizontal leaves end 0, so the whole text is parsed again.
      vertical = ((pair != null) ?
       new CssLength(pair.subSequence(horizontal.getEnd(), pair.length())) : new CssLength(pair));
    }

    public boolean isComplete() {
      return (horizontal.isSpecified() && vertical.isSpecified());
    }
    
  }

}
