/*
 * Background task that POSTs to the URL given as its first argument. On HTTP 200 it parses the
 * body as JSON and credits its gold field through GoneFishingMobile.addMoney; a reply of
 * {"gold":"25"} adds 25. Any failure is only logged and no money is added: a network error, a
 * non-200 status, a body that is not JSON, or a missing or non-numeric gold. The task returns an
 * empty string in every case.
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

class GISupportGetRequest extends AsyncTask<String, String, String> {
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
  					Log.d("GISupport_get", "Completed: "+reply);

          	      // getString throws on a missing key and parseInt throws on non-numeric text; the
          	      // inner catch logs both.
          	      String gold = reply.getString("gold");

                  if (gold != null)
                  {
                	  GoneFishingMobile.addMoney(Integer.parseInt(gold));  
                  }
          	    } catch (Exception e) {
  					Log.d("GISupport_get", "Error "+e);
          	    }
              } else
              {
					Log.d("GISupport_get", "Error");

                  //Closes the connection.
                  response.getEntity().getContent().close();
                  // A non-200 reply closes the content stream and throws, and the outer catch logs
                  // it.
                  throw new IOException(statusLine.getReasonPhrase());
              }

        } catch (Exception e)
        {
			Log.d("GISupport_get", "Error "+e);

        }

    	return "";
    }

    protected void onPostExecute(final String out) {
    		super.onPostExecute(out);


    }
}
