/*
 * Runs HTTPUtils.HTTPGet on the given strings in the background and returns its string result.
 */
package com.valvitia;

import android.os.AsyncTask;

public class AbstractAsyncTask extends AsyncTask<String, Void, String>{

	@Override
	protected String doInBackground(String... params) {
		return HTTPUtils.HTTPGet(params);
	}

}
