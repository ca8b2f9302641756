/*
 * Opens a connection to the URL and writes key=value, with both parts URL-encoded as UTF-8. It
 * then checks the status and reads the response body to its end, discarding it.
 */
package com.lanbelor.exchange.out.unifiedpatient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one form field (application/x-www-form-urlencoded) and reads the answer.
 */
public class HttpPoster
{
   /**
    * Throws an IOException when the server answers with an HTTP error status.
    */
   public void doPost(URL url, String key, String value) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

      OutputStream out = connection.getOutputStream();
      // URL encoding leaves only ASCII characters, so US-ASCII bytes lose nothing; a key "a b"
      // gives a+b.
      out.write((URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("US-ASCII"));
      out.close();

      int code = connection.getResponseCode();
      // getResponseCode sends the request and reads the status; the status is checked first
      // because getInputStream would itself throw for 400 and above.
      if (code >= 400)
      {
         throw new IOException("HTTP " + code + " from " + url);
      }
      // Reading the body to its end and closing it lets HttpURLConnection reuse the connection.
      InputStream in = connection.getInputStream();
      in.readAllBytes();
      in.close();
   }
}
