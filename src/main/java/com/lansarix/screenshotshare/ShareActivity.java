/*
 * Unity player activity that logs its creation, keeps itself as its context, and offers a method
 * that opens a system chooser for sharing a fixed plain-text message. setShare relies on onCreate
 * having stored the context first.
 */
package com.lansarix.screenshotshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class ShareActivity extends UnityPlayerActivity {
	
	private Context m_context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("[ShareActivity]", "onCreate");
		m_context = this;
	}
	
	public void setShare()
	{
		Log.e("[ShareActivity]", "setShare");
	    Intent ShareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    ShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "hello vdarts");
	    ShareIntent.setType("text/plain");
	    // No new-task flag is added because the context here is the activity itself.
	    m_context.startActivity(Intent.createChooser(ShareIntent, "V&Fun"));
	}

}
