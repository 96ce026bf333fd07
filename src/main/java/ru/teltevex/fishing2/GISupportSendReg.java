/*
 * Background task that POSTs to the URL given as its first argument and keeps the sid from the
 * JSON reply. On HTTP 200 a non-empty sid is stored under support_id through Cocos2dxHelper and
 * flushed at once. Errors of any kind are logged and leave the stored id as it was.
 */
package ru.teltevex.fishing2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

class GISupportSendReg extends AsyncTask<String, String, String> {
    protected String doInBackground(String... uri) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;

        try {
            HttpPost httpPost = new HttpPost(uri[0]);
            response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){

            	try {
          	      ByteArrayOutputStream out = new ByteArrayOutputStream();
          	      response.getEntity().writeTo(out);
          	      out.close();
          	      String responseString = out.toString();

          	      JSONObject reply = new JSONObject(responseString);
  					Log.d("GISupportSendReg", "Completed: "+reply);

          	      // getString throws when sid is absent, so a missing field is logged by the inner
          	      // catch and nothing is stored.
          	      String sid = reply.getString("sid");

                  // An empty sid is skipped, so any id stored earlier is kept.
                  if (sid != null && !sid.equals(""))
                  {
                	  Cocos2dxHelper.setStringForKey("support_id", sid);
                      Cocos2dxHelper.flush();
                  }

          	    } catch (Exception e) {
  					Log.d("GISupportSendReg", "Error "+e);
          	    }
              } else
              {
					Log.d("GISupportSendReg", "Error");

                  //Closes the connection.
                  response.getEntity().getContent().close();
                  throw new IOException(statusLine.getReasonPhrase());
              }

        } catch (Exception e)
        {
			Log.d("GISupportSendReg", "Error "+e);

        } finally {
            // The connection manager is shut down after success or failure, which frees the
            // client's connections.
            httpclient.getConnectionManager().shutdown();
        }

    	return "";
    }

    protected void onPostExecute(final String out) {
    		super.onPostExecute(out);


    }
}
