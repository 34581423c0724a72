package com.norvitra.talesoflink;

import android.app.Activity;

/**
 * Started by ActivityGroupActivity as TOS_PostActivity. It shows no view and nothing calls into it.
 */
public class PostActivity extends Activity
{
}
