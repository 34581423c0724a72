/*
 * Empty static pause and resume hooks. The group may call them at any time and nothing changes.
 */
package com.norvitra.talesoflink.sound;

import android.app.Activity;

/**
 * Started by ActivityGroupActivity as TOS_SoundActivity, which forwards its pause and resume here.
 * Nothing plays sound through it, so there is nothing to pause or resume.
 */
public class SoundActivity extends Activity
{
	public static void pause()
	{
	}

	public static void resume()
	{
	}
}
