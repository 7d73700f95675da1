package com.garrenor.ui;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

/**
 * Keeps a text box's smiley lists matched to the U+FFFC object characters left in its text: entry k
 * of both lists belongs to the k-th U+FFFC, and the entries of any U+FFFC removed from the text are
 * dropped. While paused (the box's text set again with the same smileys) nothing is dropped.
 */
public class SmileListWatcher implements TextWatcher {
	public boolean paused = false;
	private final List<String> codes;
	private final List<Integer> ids;

	public SmileListWatcher(List<String> codes, List<Integer> ids) {
		this.codes = codes;
		this.ids = ids;
	}

	/** The number of U+FFFC characters in s from from to to. */
	public static int count(CharSequence s, int from, int to) {
		int n = 0;
		for (int i = from; i < to; i++) {
			if (s.charAt(i) == '\uFFFC')
				n++;
		}
		return n;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (paused) {
			return;
		}
		int first = count(s, 0, start);
		for (int n = count(s, start, start + count); n > 0 && first < codes.size(); n--) {
			codes.remove(first);
			ids.remove(first);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
