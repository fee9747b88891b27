/*
 * Android application that keeps its application context once created and offers a method that
 * opens a chooser for sharing a fixed plain-text message. setShare relies on onCreate having run
 * first.
 */
package com.lansarix.screenshotshare;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class Share extends Application {
	
	private Context m_context;
	
	@Override
	public void onCreate() {
		m_context = getApplicationContext();
		super.onCreate();
	}

	public void setShare()
	{
	    Intent ShareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    ShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "hello vdarts");
	    ShareIntent.setType("text/plain");
	    // The new-task flag is needed because the chooser is started from an application context
	    // rather than from an activity.
	    m_context.startActivity(Intent.createChooser(ShareIntent, "V&Fun").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
