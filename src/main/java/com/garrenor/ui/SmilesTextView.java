/*
 * Renders chat text with emoji and link spans and routes taps on those spans. Each setter builds
 * its text through ChatUtils: emoji first, falling back to the plain string when that returns
 * null, then links. Most setters install the shared LocalLinkMovementMethod. That method finds the
 * span under a down or up, selects it on down, and clicks it on up unless a long click ran, then
 * marks linkHit on the view. onTouchEvent returns linkHit, so taps off any link reach the parent.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garrenor.lib.ChatUtils;
import com.garrenor.lib.Config;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmilesTextView extends TextView {

    /**
     * Static, so it is shared by every instance and by LocalLinkMovementMethod. performLongClick
     * sets it, and the next down or up over a link clears it.
     */
    private static boolean longClickEd = false;
    /**
     * Passed to ChatUtils for emoji rendering; setActivity replaces the constructor's context.
     */
    Context mContext;
    /**
     * When true, onTouchEvent reports only whether a link was hit, so touches that miss a link
     * pass to the parent. LocalLinkMovementMethod sets linkHit; onTouchEvent resets it before each
     * event to the value last given to setLinkHit.
     */
    boolean dontConsumeNonUrlClicks = true;
    boolean linkHit = false;
    boolean keepLinkHit = false;

    public SmilesTextView(Context context) {
        super(context);
        mContext = context;
    }

    public SmilesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setActivity(Activity activty) {
        mContext = activty;
    }

    /**
     * Sets both the current and baseline values. For example, setLinkHit(true) makes onTouchEvent
     * report every touch as a link hit, so the view consumes all touches.
     */
    public void setLinkHit(boolean value) {
        linkHit = keepLinkHit = value;
    }

    /**
     * Emoji render at 0.67 scale over nickname plus content. The blue color then covers the first
     * nickname.length() characters of the processed text, which match the nickname only if
     * processing leaves that prefix the same length.
     */
    public void setMultiText2(String nickname, String content) {
        String str = nickname + content;
        SpannableString span = null;
        span = ChatUtils.getRealEmojiText(nickname + content, span, 0.67f,
                mContext);
        CharSequence cs = null;
        if (span != null) {
            cs = ChatUtils.getherHyperLink(span);
        } else {
            cs = ChatUtils.getherHyperLink(nickname + content);
        }

        // Copying into a new SpannableString carries over the spans of cs and allows the color
        // span to be added.
        SpannableString span1 = new SpannableString(cs);
        span1.setSpan(new ForegroundColorSpan(Color.parseColor("#00B2EE")), 0,
                nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(span1);
        setMovementMethod(LocalLinkMovementMethod.getInstance_2());
    }

    /**
     * Html.fromHtml turns anchor tags into URLSpans, which the movement method handles through its
     * ClickableSpan branch.
     */
    public void setHtmlText(String strSet) {
        CharSequence cs = Html.fromHtml(strSet);
        this.setText(cs);
        setMovementMethod(LocalLinkMovementMethod.getInstance_2());
    }

    public void setMultiText(String strSet) {
        SpannableString span = null;
        span = ChatUtils.getRealEmojiText(strSet, span, 0.67f, mContext);
        CharSequence cs = null;
        if (span != null) {
            cs = ChatUtils.getherHyperLink(span);
        } else {
            cs = ChatUtils.getherHyperLink(strSet);
        }
        setText(cs);
        setMovementMethod(LocalLinkMovementMethod.getInstance_2());
    }

    /**
     * Takes the emoji scale from the caller and installs no movement method itself, so taps on
     * links work only if one was set earlier.
     */
    public void setMultiTextWithoutHy(String strSet, float desity) {
        SpannableString span = null;
        span = ChatUtils.getRealEmojiText(strSet, span, desity, mContext);
        CharSequence cs = null;
        if (span != null) {
            cs = ChatUtils.getherHyperLink(span);
        } else {
            cs = ChatUtils.getherHyperLink(strSet);
        }
        setText(cs);
    }

    /**
     * Same as setMultiTextWithoutHy at scale 1.0.
     */
    public void setMultiText3(String strSet) {
        SpannableString span = null;
        span = ChatUtils.getRealEmojiText(strSet, span, 1.0f, mContext);
        CharSequence cs = null;
        if (span != null) {
            cs = ChatUtils.getherHyperLink(span);
        } else {
            cs = ChatUtils.getherHyperLink(strSet);
        }
        setText(cs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset before the movement method runs, because that method only ever sets linkHit to
        // true.
        linkHit = keepLinkHit;
        boolean res = super.onTouchEvent(event);
        if (dontConsumeNonUrlClicks) {
            return linkHit;
        }
        return res;

    }

    private String TextToLinks(String text) {
        String temp = text;
        ArrayList<String> urls_list = new ArrayList<String>();
        String regex = "(http://|https://|www[.]|yue_book_detail://|yue_book_jump://)"
                + // 只有符合网址的范围才替换掉
                "[\\w\\.\\-/:?=&,]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(temp);
        while (matcher.find()) {
            String url = matcher.group();
            String httpUrl = url;
            if (url.startsWith("www.")) {
                httpUrl = "http://" + url;
            }
            if (urls_list.indexOf(httpUrl) == -1) {
                String replaceStr = "";
                if (url.startsWith("yue_book_detail://")) {
                    replaceStr = replaceStr + "<a href=\"" + httpUrl + "\">点击查看详情</a>";
                } else if (url.startsWith("yue_book_jump://")) {
                    replaceStr = replaceStr + "<a href=\"" + httpUrl + "\">点击进入</a>";
                } else {
                    replaceStr = replaceStr + "<a href=\"" + httpUrl + "\">"
                            + httpUrl + "</a>";
                }
                temp = replaceMark(temp, url, replaceStr);
                urls_list.add(httpUrl);
            }
        }
        // The first occurrence of this app's market link is swapped for a yue_book_jump anchor
        // built from Config.packageName.
        return replaceMark(temp, "market://details?id=com.garrenor.yuexinba",
                "<a href=\"yue_book_jump://details?which=market&id=" + Config.packageName + "\">去打分评价</a>");
    }

    /**
     * Sets the shared flag so the up that ends this press skips the link click; that up then
     * clears the flag.
     */
    @Override
    public boolean performLongClick() {
        /**
         * 此处用来给longclick和onclick做一个冲突的解决
         * */
        longClickEd = true;
        return super.performLongClick();
    }

    /**
     * Replaces only the first occurrence of destStr with srcStr and returns source unchanged when
     * destStr is absent. For example, replaceMark("a-b-b", "b", "X") gives "a-X-b".
     */
    public static String replaceMark(String source, String destStr,
                                     String srcStr) {
        String retStr = "";
        int findStation = source.indexOf(destStr);
        if (findStation > -1) {
            StringBuffer retVal = new StringBuffer();
            retVal.append(source.substring(0, findStation));
            retVal.append(srcStr);
            retVal.append(source.substring(findStation + destStr.length(),
                    source.length()));
            retStr = retVal.toString();
        } else {
            retStr = source;
        }
        return retStr;
    }

    /**
     * One lazily created instance serves every view. The results travel through the view's linkHit
     * field and the static longClickEd flag.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        static LocalLinkMovementMethod sInstance;

        public static MovementMethod getInstance() {
            return getInstance_2();
        }

        public static LocalLinkMovementMethod getInstance_2() {
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            boolean handled = true;

            // Only down and up are mapped to a text offset; moves and other actions go straight to
            // Touch for scrolling.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to layout coordinates by removing padding and adding
                // scroll. For example, x=50 with 10 px of left padding and scrollX 0 gives 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // The app's TextURLSpan is checked before generic ClickableSpans, so it wins where
                // both cover the offset. Only the first span of each kind is used.
                ChatUtils.TextURLSpan[] link = buffer.getSpans(off, off,
                        ChatUtils.TextURLSpan.class);

                if (link.length != 0) {
                    // The click fires on up only if no long click happened during this press. The
                    // flag is cleared either way, so the next tap works.
                    if (action == MotionEvent.ACTION_UP) {
                        if (longClickEd == false) {
                            link[0].onClick(widget);
                        }
                        longClickEd = false;
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Down clears a stale long-click flag and selects the span's text so it
                        // shows as pressed.
                        longClickEd = false;
                        Selection.setSelection(buffer, buffer
                                .getSpanStart(link[0]), buffer
                                .getSpanEnd(link[0]));
                    }
                    if (widget instanceof SmilesTextView)
                        ((SmilesTextView) widget).linkHit = true;
                } else {
                    ClickableSpan[] links = buffer.getSpans(off, off,
                            ClickableSpan.class);
                    if (links.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            if (longClickEd == false) {
                                links[0].onClick(widget);
                            }
                            longClickEd = false;
                        } else if (action == MotionEvent.ACTION_DOWN) {
                            longClickEd = false;
                            Selection.setSelection(buffer, buffer
                                    .getSpanStart(links[0]), buffer
                                    .getSpanEnd(links[0]));
                        }
                        if (widget instanceof SmilesTextView)
                            ((SmilesTextView) widget).linkHit = true;
                    } else {
                        // A miss clears any selection and still lets Touch scroll. It returns
                        // false without setting linkHit, so onTouchEvent can pass the tap on.
                        Selection.removeSelection(buffer);
                        Touch.onTouchEvent(widget, buffer, event);
                        handled = false;
                    }
                }
            } else {
                handled = Touch.onTouchEvent(widget, buffer, event);
            }
            return handled;
        }
    }
}
