/*
 * Turns chat text into styled spans: "/smile" codes become scaled images, digit runs and web URLs
 * become links, and HTML anchor tags are replaced by their title text. Every link is a
 * TextURLSpan. A click opens the two custom schemes through an ACTION_VIEW intent and any other
 * URL in the in-app web view, using the top activity.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;

import com.garrenor.yuexinba.CommonActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils
{

	//获取真正显示的表情内容
	public static SpannableString getRealEmojiText(String orginal, SpannableString content, float scale, Context context)
	{
		// Each code is eight characters, the marker plus two digits. For example, "a/smile05b"
		// covers indices 1 to 8 with drawable index 5. A marker with fewer than two characters
		// after it ends the scan. A null content is created only when a code appears, so it stays
		// null if there is none.
		int position = 0;
		int cursorStart = 0;
		while (position != -1)
		{
			//偏移量，保存起始点位置
			position = orginal.indexOf("/smile", cursorStart);
			if (position >= 0)
			{
				if (position + 8 > orginal.length())
					break;
				if (content == null)
					content = new SpannableString(orginal);
				String value = orginal.substring(position + 6, position + 8);
				//获取相应的表情
				Drawable d = getDrawable(value, context, scale);
				if (d != null)
					content.setSpan(new ImageSpan(d), position, position + 8, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				cursorStart = position + 8;

			}
		}
		return content;
	}

	public static final CharSequence getherHyperLink(CharSequence text)
	{
		SpannableString ss = new SpannableString(text);
		// Digit runs of 5 to 16 characters get a NumberSpan, which draws no styling and ignores
		// clicks. The URL pass below removes any NumberSpan inside a URL match.
		Pattern qqPattern = Pattern.compile("\\d{5,}");
		Matcher qqMatcher = qqPattern.matcher(text);
		while (qqMatcher.find())
		{
			int start = qqMatcher.start();
			int end = qqMatcher.end();
			if (end - start <= 16)
			{
				String qqUrl = text.toString().substring(start, end);
				NumberSpan span = new NumberSpan(qqUrl);
				ss.setSpan(span, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Matching runs on a lower-cased copy, but its offsets are used to cut the URL from the
		// original text, so the link keeps its original case.
		Matcher m = Patterns.WEB_URL.matcher(text.toString().toLowerCase());
		while (m.find())
		{
			int start = m.start();
			int end = m.end();
			NumberSpan[] ns = ss.getSpans(start, end, NumberSpan.class);
			for (NumberSpan n : ns)
			{
				ss.removeSpan(n);
			}
			String url = text.toString().substring(start, end);
			String post = null;
			// A "#" fragment after index 0 is saved and put back on after URLUtil.guessUrl. This
			// applies only to URLs that are not custom-scheme jump links.
			int index = url.lastIndexOf("#");
			if (index > 0)
			{
				post = url.substring(index);
			}
			String linkedUrl = url;
			if (!isJumpUrl(linkedUrl))
			{
				linkedUrl = URLUtil.guessUrl(url);
				if (post != null)
				{
					linkedUrl += post;
				}
			}

			Object span = new ChatUtils.TextURLSpan(linkedUrl);
			ss.setSpan(span, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	public static Drawable getDrawable(String arg, Context context, float scale)
	{
		Drawable d = null;
		if (arg == null)
			return null;
		try
		{
			// The two characters are parsed as an index into Config.smile_drawable_id. A parse
			// failure, bad index or missing resource is swallowed and gives null. Bounds scale the
			// intrinsic size, so 40x40 at scale 1.5 becomes 60x60.
			int id = Integer.parseInt(arg);
			d = context.getResources().getDrawable(Config.smile_drawable_id[id]);
			if (d != null)
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * scale), (int) (d.getIntrinsicHeight() * scale));
		} catch (Throwable e)
		{

		}

		return d;

	}

	private static class NumberSpan extends URLSpan
	{
		public NumberSpan(String url)
		{
			super(url);
		}

		public void updateDrawState(TextPaint ds)
		{

		}

		public void onClick(View widget)
		{

		}
	}

	public static class TextURLSpan extends ClickableSpan
	{
		String text;

		/**
		 * Fixed at construction, this decides both where a click goes and whether the link is
		 * underlined.
		 */
		boolean isJumpUrl = false;
		/**
		 * Set from outside and used only for the grey background in updateDrawState. Nothing here
		 * triggers a redraw.
		 */
		private boolean isPressed;

		public TextURLSpan(String url)
		{
			text = url;
			isJumpUrl = isJumpUrl(url);
		}

		public void setPressed(boolean isSelected)
		{
			isPressed = isSelected;
		}

		public boolean isPressed()
		{
			return isPressed;
		}

		@Override
		public void onClick(View widget)
		{

			try
			{
				// Any failure, such as no top activity or no handler for the intent, is swallowed,
				// so a click never throws.
				CommonActivity context = YueApplication.getTopActivity();
				if (isJumpUrl)
				{
					Uri uri = Uri.parse(text);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} else
				{
					SwitchPage.gotoWebView(context, text);
				}
			} catch (Throwable e)
			{
			}
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(isJumpUrl);
			ds.bgColor = isPressed ? Color.parseColor("#FFC6C6C6") : 0;
		}
	}

	/**
	 * Each anchor match is replaced by its title. The text between "href=" and the next ">",
	 * quotes included, becomes the span target. After a replacement the matcher is rebuilt over
	 * the edited builder, and the search resumes right after the inserted title. A match missing a
	 * title or href is skipped past.
	 */
	public CharSequence recognizeHyperlink(CharSequence text)
	{
		SpannableStringBuilder ss = new SpannableStringBuilder(text);
		String regex = "<a.*?/a>";
		Pattern pt = Pattern.compile(regex);
		Matcher mt = pt.matcher(ss);
		int start = 0;
		while (mt.find(start))
		{
			String regex1 = ">.*?</a>";
			String regex2 = "href=.*?>";
			String title = null;
			String linkedUrl = null;
			Pattern pt1 = Pattern.compile(regex1);
			Matcher mt1 = pt1.matcher(mt.group());
			while (mt1.find())
			{
				title = mt1.group().replaceAll(">|</a>", "");
			}
			Pattern pt2 = Pattern.compile(regex2);
			Matcher mt2 = pt2.matcher(mt.group());
			while (mt2.find())
			{
				linkedUrl = mt2.group().replaceAll("href=|>", "");
			}
			if (title != null && linkedUrl != null)
			{
				ss.replace(mt.start(), mt.end(), title);

				Object span = new TextURLSpan(linkedUrl);
				ss.setSpan(span, mt.start(), mt.start() + title.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = mt.start() + title.length();
				mt = pt.matcher(ss);
				//重置匹配器； 针对同一正则表达式模式重置输入序列。 
				mt.reset();
			} else
			{
				start = mt.end();
			}
		}
		return ss;
	}

	private static boolean isJumpUrl(String url)
	{
		boolean isJumpUrl = false;
		// Only these two custom schemes count as jump links.
		if (url.startsWith("yue_book_detail://") || url.startsWith("yue_book_jump://"))
		{
			isJumpUrl = true;
		}

		return isJumpUrl;
	}
}
