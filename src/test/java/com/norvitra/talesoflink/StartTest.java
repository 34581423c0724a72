/*
 * Each test runs on the app already started by RunningApp with the Engine record cleared. It
 * checks the children and ids the group creates, how their windows stack, and the order of the
 * native registrations. It also checks how the group turns touches and the back key into engine
 * calls, how resume reapplies sub view layout, and how appFinish ends the process.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.norvitra.talesoflink.network.HTTPConnectActivity;
import com.norvitra.talesoflink.purchase.PurchaseActivity;
import com.norvitra.talesoflink.purchase.UtilPurchaseActivity;
import com.norvitra.talesoflink.sound.SoundActivity;

import engine.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends RunningApp {

	@Test
	public void startOpensTheGroupWithItsEightChildrenThenTellsTheEngine() {
		// kinds and ids are parallel lists: index i pairs a class with the id the group starts it
		// under.
		List<Class<?>> kinds = Arrays.<Class<?>>asList(MainActivity.class, SubViewActivity.class, HTTPConnectActivity.class,
				SoundActivity.class, PurchaseActivity.class, PostActivity.class, OutlineViewActivity.class, UtilPurchaseActivity.class);
		String[] ids = { "TOS_MainActivity", "TOS_SubViewActivity", "TOS_HTTPConnectActivity", "TOS_SoundActivity",
				"TOS_PurchaseActivity", "TOS_PostActivity", "TOS_OutLineActivity", "TOS_UtilPurchaseActivity" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(kinds.get(i), child(ids[i]).getClass());
		}
		// Main, sub view, sound, then the outline on top.
		ViewGroup stack = (ViewGroup) decor("TOS_MainActivity").getParent();
		// Only four of the eight children put their windows into the shared parent; the rest run
		// with no view there.
		assertEquals(4, stack.getChildCount());
		String[] stacked = { "TOS_MainActivity", "TOS_SubViewActivity", "TOS_SoundActivity", "TOS_OutLineActivity" };
		for (int i = 0; i < stacked.length; i++) {
			assertEquals(decor(stacked[i]), stack.getChildAt(i));
		}
		// The registrations must arrive in this order, with SetActivityJavaObject last.
		assertEquals("SetViewActivityJavaObject SetHTTPConnectJavaObject SetPurchaseGatewayJavaObject"
				+ " SetUtilPurchaseJavaObject SetActivityJavaObject", started);
		assertEquals(group, ActivityGroupActivity.m_Instance);
	}

	@Test
	public void debugLoggingFollowsThePackagesDebuggableFlag() {
		// Set to true first so the assertion shows that starting a group overwrites it from the
		// package's flags, which here are not debuggable.
		DebugLog.isDebug = true;
		Robolectric.buildActivity(ActivityGroupActivity.class).setup();
		assertFalse(DebugLog.isDebug);
	}

	@Test
	public void eachTouchActionGivesTheTypeThatOnTouchEventStates() {
		// Each row is action, expected type, x, y. Down gives 2, move 1, up and cancel 3, and
		// pointer-up 0. Only down and move pass the touch point; the others send -1, -1.
		int[][] cases = { { MotionEvent.ACTION_DOWN, 2, 30, 40 }, { MotionEvent.ACTION_MOVE, 1, 30, 40 },
				{ MotionEvent.ACTION_UP, 3, -1, -1 }, { MotionEvent.ACTION_CANCEL, 3, -1, -1 },
				{ MotionEvent.ACTION_POINTER_UP, 0, -1, -1 } };
		for (int[] c : cases) {
			Engine.clear();
			group.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), c[0], 30, 40, 0));
			assertEquals(Arrays.asList(c[1], c[2], c[3]), Arrays.asList(Engine.args("setTouch").get(0)));
		}
	}

	@Test
	public void aFirstTouchClosesTheKeyboard() {
		SubViewActivity sub = child("TOS_SubViewActivity");
		sub.CreateTextView(5, 0, 1, 1, 0, 0, 200, 40, "", "", "", 0, true);
		idle();
		InputMethodManager keyboard = (InputMethodManager) sub.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(sub.findViewById(5), 0);
		// A move leaves the keyboard up; only the down that starts a touch hides it.
		group.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1, 1, 0));
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		group.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void theBackKeyIsConsumedAndItsReleaseTellsSetMainTouchOn() {
		assertTrue(group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The press is consumed without telling the engine, and only the release calls
		// SetMainTouchOn. Back never finishes the group.
		assertEquals(0, Engine.args("SetMainTouchOn").size());
		assertTrue(group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, Engine.args("SetMainTouchOn").size());
		assertFalse(group.isFinishing());
	}

	@Test
	public void resumeThroughTheGroupReappliesTheSubViewsLayout() {
		SubViewActivity sub = child("TOS_SubViewActivity");
		sub.CreateTextView(5, 0, 1, 1, 10, 20, 200, 40, "", "", "", 0, true);
		idle();
		View field = sub.findViewById(5);
		assertEquals(10, field.getLeft());
		ViewData data = sub.SerchViewItem(5);
		// Changing only the stored rectangle moves nothing. Pause does not reapply it; resume
		// does, and the new position and the kept size show after idling.
		data.x = 50;
		data.y = 60;
		groupController.pause();
		idle();
		assertEquals(10, field.getLeft());
		groupController.resume();
		idle();
		assertEquals(50, field.getLeft());
		assertEquals(60, field.getTop());
		assertEquals(200, field.getWidth());
	}

	@Test
	public void appFinishEndsTheApp() {
		// appFinish finishes the group, clears m_Instance and kills its own process. Robolectric
		// only records the kill, so the test goes on to check it.
		group.appFinish();
		assertTrue(group.isFinishing());
		assertNull(ActivityGroupActivity.m_Instance);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private View decor(String id) {
		Activity activity = child(id);
		return activity.getWindow().getDecorView();
	}
}
