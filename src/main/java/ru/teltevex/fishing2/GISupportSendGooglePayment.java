/*
 * Background task that POSTs to the URL given as its first argument and only logs the outcome. On
 * HTTP 200 the body is parsed as JSON and logged, with no other effect. A non-200 reply closes the
 * content stream and throws an IOException. The task always returns an empty string.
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
import org.json.JSONObject;

class GISupportSendGooglePayment extends AsyncTask<String, String, String> {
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
  					Log.d("GISupportSendGooglePayment", "Completed: "+reply);
          	    } catch (Exception e) {
  					Log.d("GISupportSendGooglePayment", "Error "+e);
          	    }
              } else
              {
					Log.d("GISupportSendGooglePayment", "Error");

                  //Closes the connection.
                  response.getEntity().getContent().close();
                  throw new IOException(statusLine.getReasonPhrase());
              }

        } catch (Exception e)
        {
			// Request and status failures are logged under the GISupportSendReg tag, while the
			// inner parse errors use this task's own tag.
			Log.d("GISupportSendReg", "Error "+e);

        }

    	return "";
    }

    protected void onPostExecute(final String out) {
    		super.onPostExecute(out);


    }
}
