/*
 * Drives SubViewActivity as the engine would, then idles the main looper, because creating a field
 * and most changes are posted there. The field helper creates a field at 10,20 sized 200x50, with
 * a hint built from its id and a limit of 8 characters, and returns the view found by that id.
 * Every reported edit arrives as a TextViewEdit call holding the id, the text and true.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import engine.Engine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sub view layer's text fields and view control, as the engine drives them. */
public class TextViewTest extends RunningApp {
	private SubViewActivity sub;
	private InputMethodManager keyboard;

	@Before
	public void subView() {
		sub = child("TOS_SubViewActivity");
		keyboard = (InputMethodManager) sub.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private TextView field(int id, int type, int border, int align, String text, boolean edit) {
		// The last argument makes an editable field when true and a plain label when false. The 8
		// caps the text length.
		sub.CreateTextView(id, type, border, align, 10, 20, 200, 50, text, "hint " + id, "", 8, edit);
		idle();
		return sub.findViewById(id);
	}

	@Test
	public void anEditFieldTakesItsSettingsAndTellsEachChange() {
		TextView edit = field(11, 0, 1, 1, "abc", true);
		assertTrue(edit instanceof SubViewActivity.MyEditText);
		assertEquals(Arrays.asList(10, 20, 200, 50), Arrays.asList(edit.getLeft(), edit.getTop(), edit.getWidth(), edit.getHeight()));
		// Type 0 gives plain text input and align 1 gives left gravity.
		assertEquals(Arrays.asList("abc", "hint 11", InputType.TYPE_CLASS_TEXT, Gravity.LEFT, 30),
				Arrays.asList(edit.getText().toString(), edit.getHint().toString(), edit.getInputType(),
						edit.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK, Math.round(edit.getTextSize())));
		((EditText) edit).append("defghijk");
		// The limit of 8 cuts the append: abc plus defghijk keeps only abcdefgh.
		assertEquals("abcdefgh", edit.getText().toString());
		assertEquals(Arrays.asList(11, "abcdefgh", true), Arrays.asList(Engine.args("TextViewEdit").get(0)));
		// The same id again does nothing.
		sub.CreateTextView(11, 0, 1, 1, 10, 20, 200, 50, "other", "", "", 0, true);
		idle();
		// A second CreateTextView on a live id leaves the first field's text and settings alone,
		// so an id must be removed before it is reused.
		assertEquals("abcdefgh", edit.getText().toString());
		assertEquals("abcdefgh", sub.GetTextViewString(11));
	}

	@Test
	public void anAtSignIsRefusedAndTheEarlierTextPutBack() {
		EditText edit = (EditText) field(11, 0, 1, 1, "abc", true);
		// The alert's message is compared as its exact string, so changing that text breaks this
		// test.
		edit.append("@");
		assertEquals("abc", edit.getText().toString());
		assertEquals("@は入力できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Object[] told : Engine.args("TextViewEdit")) {
			assertFalse(((String) told[1]).contains("@"));
		}
	}

	@Test
	public void inputTypesFilterWhatIsTyped() {
		// Row i is for type i + 2. The first filter returns the first text as it is and turns the
		// second into an empty string. Each field holds exactly two filters.
		String[][] typed = { { "1+2", "a" }, { "a.b/c:d", "a b" }, { "a_b@c.d", "a/b" } };
		int[] inputTypes = { InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };
		for (int type = 2; type <= 4; type++) {
			TextView edit = field(20 + type, type, 1, 1, "", true);
			assertEquals(inputTypes[type - 2], edit.getInputType());
			InputFilter[] filters = edit.getFilters();
			assertEquals(2, filters.length);
			assertEquals(typed[type - 2][0], filters[0].filter(typed[type - 2][0], 0, 3, null, 0, 0).toString());
			assertEquals("", filters[0].filter(typed[type - 2][1], 0, 1, null, 0, 0).toString());
		}
	}

	@Test
	public void bordersAlignmentsAndLabels() {
		// Border 0 gives a white background, 2 the textfield_frame drawable and 3 a transparent
		// one. Align 0 centres, 1 left-aligns and 2 right-aligns. A false edit flag makes a plain
		// TextView.
		TextView plain = field(30, 0, 0, 0, "", true);
		TextView framed = field(31, 0, 2, 1, "", true);
		TextView bare = field(33, 0, 3, 2, "", false);
		assertEquals(Color.WHITE, ((ColorDrawable) plain.getBackground()).getColor());
		assertEquals(R.drawable.textfield_frame, shadowOf(framed.getBackground()).getCreatedFromResId());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) bare.getBackground()).getColor());
		assertEquals(Arrays.asList(Gravity.CENTER_HORIZONTAL, Gravity.LEFT, Gravity.RIGHT),
				Arrays.asList(plain.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK, framed.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK,
						bare.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK));
		assertFalse(bare instanceof EditText);
	}

	@Test
	public void enterClosesTheKeyboardAndTellsTheText() {
		TextView edit = field(11, 0, 1, 1, "abc", true);
		keyboard.showSoftInput(edit, 0);
		Engine.clear();
		// An Enter release with actionId 0 is consumed. The text is reported even though it has
		// not changed since the field was created.
		KeyEvent enter = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		assertTrue(shadowOf(edit).getOnEditorActionListener().onEditorAction(edit, 0, enter));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(Arrays.asList(11, "abc", true), Arrays.asList(Engine.args("TextViewEdit").get(0)));
	}

	@Test
	public void textIsSetToOneFieldOrAllAndRead() {
		TextView first = field(11, 0, 1, 1, "a", true);
		TextView second = field(12, 0, 1, 1, "b", true);
		// An id with no field, 99 here, sets the text of every field. GetTextViewString on such an
		// id then returns that shared text.
		sub.SetTextViewString(11, "one");
		idle();
		assertEquals(Arrays.asList("one", "b"), Arrays.asList(first.getText().toString(), second.getText().toString()));
		sub.SetTextViewString(99, "all");
		idle();
		assertEquals(Arrays.asList("all", "all"), Arrays.asList(first.getText().toString(), second.getText().toString()));
		assertEquals("all", sub.GetTextViewString(99));
	}

	@Test
	public void fieldsAreRemovedOneOrAllAndTheKeyboardClosed() {
		// The web view is made first, so the end can show that removing all text fields leaves
		// other views in the layer.
		sub.CreateWebView_Data(6, "<p>hi</p>", 0, 0, 100, 100);
		TextView first = field(11, 0, 1, 1, "a", true);
		TextView second = field(12, 0, 1, 1, "b", true);
		TextView third = field(13, 0, 1, 1, "c", true);
		keyboard.showSoftInput(first, 0);
		// The keyboard hides at once, without idling.
		sub.InvisibleKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		sub.RemoveTextView(11);
		idle();
		assertNull(first.getParent());
		assertTrue(second.getParent() != null);
		sub.RemoveTextView();
		idle();
		assertEquals(Arrays.asList(null, null), Arrays.asList(second.getParent(), third.getParent()));
		assertTrue(sub.SerchViewItem(6) != null);
	}

	@Test
	public void alphaAndVisibilityOfOneViewOrTheLayer() {
		TextView edit = field(11, 0, 1, 1, "a", true);
		sub.SetViewAlpha(11, 0.5f);
		idle();
		assertEquals(0.5f, edit.getAlpha(), 0f);
		// While a web page fades in, text fields keep their alpha.
		sub.CreateWebView(3, "https://example.test/news", 0, 0, 100, 100, "", false);
		idle();
		sub.SetViewAlpha(11, 0.2f);
		sub.SetViewAlpha(3, 0.7f);
		idle();
		assertEquals(0.5f, edit.getAlpha(), 0f);
		assertEquals(0.7f, sub.SerchViewItem(3).mView.getAlpha(), 0f);

		// SetVisible acts at once, without idling. Id -1 hides or shows the whole layer,
		// mMyLayout, instead of one view.
		sub.SetVisible(11, false);
		assertEquals(View.INVISIBLE, edit.getVisibility());
		sub.SetVisible(11, true);
		assertEquals(View.VISIBLE, edit.getVisibility());
		sub.SetVisible(-1, false);
		assertEquals(View.INVISIBLE, sub.mMyLayout.getVisibility());
		sub.SetVisible(-1, true);
		assertEquals(View.VISIBLE, sub.mMyLayout.getVisibility());
	}
}
