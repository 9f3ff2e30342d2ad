package com.jalrilia.shorttunes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image URL; get() gives it as a Drawable, or null when it cannot be had.
 */
public class AsyncHttpImageRequest extends AsyncTask<String, Void, Drawable> {
	public AsyncHttpImageRequest(Context context) {
		// the callers hand in their context; the request itself needs none
	}

	@Override
	protected Drawable doInBackground(String... url) {
		try {
			InputStream in = new URL(url[0]).openStream();
			try {
				return Drawable.createFromStream(in, url[0]);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MyUtils.log(e.toString());
			return null;
		}
	}
}
