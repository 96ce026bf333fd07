/*
 * Commits a SharedPreferences editor off the UI thread: doInBackground calls commit on the first
 * editor passed and returns an empty string.
 */
package org.cocos2dx.lib;

import android.content.SharedPreferences;
import android.os.AsyncTask;

class SharedPreferencedCommit extends AsyncTask<SharedPreferences.Editor, String, String> {
    protected String doInBackground(SharedPreferences.Editor... edits) {

        edits[0].commit();

        return "";
    }

    protected void onPostExecute(final String out) {
        super.onPostExecute(out);
    }

}
