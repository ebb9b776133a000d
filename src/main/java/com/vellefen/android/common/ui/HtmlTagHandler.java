/*
 * Turns a tag pair into a strikethrough span by leaving a zero-length mark when the tag opens and
 * replacing it with a real span when it closes.
 */
package com.vellefen.android.common.ui;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * 处理 Html.fromHtml 不认识的 <s> 标签：其中的文字加删除线（如优惠前的原价）
 */
public class HtmlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// The check ignores case, so <S> is handled too; every other tag is left to Html.
		if (!tag.equalsIgnoreCase("s")) {
			return;
		}
		int len = output.length();
		if (opening) {
			// 先在开始处放一个标记，结束标签时换成删除线
			output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
			return;
		}
		StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
		// Walking backwards takes the last open mark getSpans returns, so nested tags pair inner
		// with inner; finished spans carry SPAN_EXCLUSIVE_EXCLUSIVE and fail the flag test.
		for (int i = spans.length - 1; i >= 0; i--) {
			if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
				int start = output.getSpanStart(spans[i]);
				output.removeSpan(spans[i]);
				// An empty pair such as <s></s> leaves start equal to len, so the mark is dropped
				// and no span is added.
				if (start != len) {
					output.setSpan(new StrikethroughSpan(), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return;
			}
		}
	}
}
