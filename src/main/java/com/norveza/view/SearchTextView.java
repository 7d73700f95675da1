package com.norveza.view;

/** Text with book titles that can be searched. */
public class SearchTextView {

	/** Marks each 《book title》 in text as a link to the search, for Html.fromHtml; line breaks become &lt;br&gt;. */
	public static String transStr(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("《([^《》]+)》", "<a href=\"search:$1\">《$1》</a>").replace("\n", "<br>");
	}
}
