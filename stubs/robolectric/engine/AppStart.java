/*
 * The app's start here, where Robolectric is its host: launches SplashActivity, follows its intent
 * into ActivityGroupActivity and prints the children that the group started and what the engine
 * stand-in was told. Run it with the README's start command; it is not part of the test run.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvitra.talesoflink.ActivityGroupActivity;
import com.norvitra.talesoflink.SplashActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Engine.clear();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashActivity opened " + next.getComponent().getClassName()
				+ (splash.isFinishing() ? " and finished" : ""));
		ActivityGroupActivity group = Robolectric.buildActivity(ActivityGroupActivity.class, next).setup().get();
		List<Object> records = ReflectionHelpers.getField(group.getLocalActivityManager(), "mActivityArray");
		for (Object record : records) {
			System.out.println("child " + ReflectionHelpers.getField(record, "id") + ": "
					+ ReflectionHelpers.getField(record, "activity").getClass().getName());
		}
		for (Engine.Call call : Engine.calls()) {
			System.out.println("engine told " + call);
		}
	}
}
