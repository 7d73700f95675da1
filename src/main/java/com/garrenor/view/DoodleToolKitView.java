/*
 * Shows an icon with a text label placed beside, above or below it, read from XML attributes or
 * from app defaults when the view is built in code. Each constructor sends its arguments to
 * initView, which creates both child views, reads the styled attributes into fields, and adds the
 * icon first. It then turns the position bit mask into RelativeLayout rules and padding for the
 * text. The rules point at the icon through the fixed id 1. px2sp converts the pixel text size
 * read from attributes into the sp unit that TextView.setTextSize expects.
 */
package com.garrenor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

public class DoodleToolKitView
  extends RelativeLayout
{
  public static final boolean DEBUG_FLAG = true;
  public static final String TAG = "DoodleToolKitView";
  Drawable drawable;
  private ImageView mToolIcon;
  private TextView mToolText;
  int padding;
  int position;
  String text;
  ColorStateList textColors;
  /**
   * As an ARGB int, -1 is opaque white; it is used only when no color state list was read from
   * attributes.
   */
  int textColor = -1;
  int textSize = 13;
  /**
   * Bit values tested against position, so one position value can combine a horizontal and a
   * vertical side.
   */
  int left=1;
  int right=2;
  int top=4;
  int bottom=8;
  int paddingLeft=0;
  int paddingRight=0;
  int paddingTop=0;
  int paddingBottom=0;
  
  public DoodleToolKitView(Context context)
  {
    super(context);
    initView(context, null, 0);
  }
  
  public DoodleToolKitView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initView(context, attrs, 0);
  }
  
  public DoodleToolKitView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initView(context, attrs, defStyle);
  }
  
  public void initView(Context context, AttributeSet attr, int defStyle)
  {
    mToolIcon = new ImageView(context);
    mToolText = new TextView(context);
    // These ids let RelativeLayout rules refer to the icon; toolIconId must stay equal to the
    // icon's id.
    mToolIcon.setId(1);
    mToolText.setId(2);
    int toolIconId = 1;
    // -2 is WRAP_CONTENT, and -1 passed to addRule means RelativeLayout.TRUE, so the icon is
    // pinned to the top and centred horizontally.
    RelativeLayout.LayoutParams irlp = new RelativeLayout.LayoutParams(
        -2, -2);
    irlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
    irlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
    RelativeLayout.LayoutParams trlp = new RelativeLayout.LayoutParams(
        -2, -2);
    if (attr != null)
    {
      Resources.Theme localTheme = context.getTheme();
      // The loop below visits only attributes that are actually set, so unset ones keep the field
      // defaults declared above.
      TypedArray typedArray = localTheme.obtainStyledAttributes(attr,R.styleable.doodleToolKit, defStyle, 0);
      int count = typedArray.getIndexCount();
      for (int i = 0; i < count; i++)
      {
        int attrsItem = typedArray.getIndex(i);
        // Case values are indices into R.styleable.doodleToolKit, so they must follow the
        // attribute order of that styleable.
        switch (attrsItem)
        {
        case 0: 
          textSize = typedArray.getDimensionPixelSize(attrsItem, 13);
          break;
        case 1: 
          textColors = typedArray.getColorStateList(attrsItem);
          break;
        case 2: 
          text = typedArray.getString(attrsItem);
          break;
        case 3: 
          drawable = typedArray.getDrawable(attrsItem);
          break;
        case 4: 
          position = typedArray.getInteger(attrsItem, 1);
          break;
        case 5: 
          // An explicit icon width or height replaces the wrap-content size in irlp.
          irlp.width = typedArray.getDimensionPixelSize(attrsItem, -2);
          break;
        case 6: 
          irlp.height = typedArray.getDimensionPixelSize(attrsItem, -2);
          break;
        case 7: 
          padding = typedArray.getDimensionPixelSize(attrsItem, 1);
          break;
        }
      }
      // Recycling returns the TypedArray to the system pool; it must not be read after this.
      typedArray.recycle();
    }
    else
    {
      // Used when the view is created in code. The label falls back to the app icon and name, and
      // textColors stays null.
      Resources resources = context.getResources();
      textSize = 13;
      drawable = resources.getDrawable(R.drawable.icon);
      text = resources.getString(R.string.app_name);
    }
    if (true) {
      Log.d("DoodleToolKitView", "textSize: " + textSize);
    }
    if (true) {
      Log.d("DoodleToolKitView", "textColor: " + textColor);
    }
    if (true) {
      Log.d("DoodleToolKitView", "text: " + text);
    }
    mToolIcon.setBackgroundDrawable(drawable);
    mToolIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    
    addView(mToolIcon, irlp);
    mToolText.setText(text);
    // textSize holds pixels from getDimensionPixelSize, while setTextSize(float) takes sp, hence
    // px2sp.
    mToolText.setTextSize(px2sp(getContext(), textSize));
    if (textColors != null) {
      mToolText.setTextColor(textColors);
    } else {
      mToolText.setTextColor(textColor);
    }
    // position is a bit mask: left=1, right=2, top=4, bottom=8
    if ((position & left) != 0)
    {
      // With position 5 (left|top), the text goes LEFT_OF and ABOVE the icon, with padding on its
      // right and bottom edges, the sides facing the icon.
      trlp.addRule(RelativeLayout.LEFT_OF, toolIconId);
      paddingRight = padding;
    }
    else if ((position & right) != 0)
    {
      trlp.addRule(RelativeLayout.RIGHT_OF, toolIconId);
      paddingLeft = padding;
    }
    else
    {
      // No horizontal bit is set, so the text is centred over the icon's column.
      trlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
    }
    if ((position & top) != 0)
    {
      trlp.addRule(RelativeLayout.ABOVE, toolIconId);
      paddingBottom = padding;
    }
    else if ((position & bottom) != 0)
    {
      trlp.addRule(RelativeLayout.BELOW, toolIconId);
      paddingTop = padding;
    }
    else if ( ((position & left) != 0) || ((position & right) != 0))
    {
      // Only a pure side placement centres the text vertically, e.g. position 1 (left) or 2
      // (right).
      trlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
    }
    mToolText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    
    addView(mToolText, trlp);
  }
  
  public static int px2sp(Context context, float pxValue)
  {
    float scale = context.getResources().getDisplayMetrics().scaledDensity;
    // Adding 0.5 before the int cast rounds to nearest: 42 px at scaledDensity 3.0 gives 14 + 0.5,
    // which truncates to 14 sp.
    return (int)(pxValue / scale + 0.5F);
  }
  
  public TextView getTextView()
  {
    return mToolText;
  }
  
  public ImageView getImageView()
  {
    return mToolIcon;
  }
}
