/*
 * Uploads one in-memory byte array as a single-part multipart/form-data POST on an AsyncTask and
 * reports the outcome on the main thread through ResponseListener. The constructor only parses the
 * URL and stores the data. execute starts PostTask, whose doInBackground writes the body, reads
 * the status and packs it into a Result that onPostExecute dispatches. A 200 reply is parsed as a
 * JSON object, other statuses return the raw error body as text, and IO failures or a non-JSON 200
 * reply give onError(null). The connection, writer, stream and boundary are fields written by the
 * task, not locals.
 */
package com.mivilia.hgr.server;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MultipartPostRequest {
	private static final String TAG = MultipartPostRequest.class
			.getSimpleName();
	/**
	 * One of its two methods is called for each finished task, always on the main thread.
	 */
	private final ResponseListener listener;
	private URL url;
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;
	private String boundary;
	private static final String LINE_END = "\r\n";

	private byte[] data;
	private String name;

	public interface ResponseListener {
		void onSuccess(JsonObject response);

		void onError(String jsonResponse);
	}

	/**
	 * A malformed URL is only logged and leaves url null; nothing is sent until execute is called.
	 */
	public MultipartPostRequest(String url, String name, byte[] data,
			ResponseListener listener) {

		try {
			this.url = new URL(url);
			Log.d(TAG, "url: " + this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		this.listener = listener;
		this.name = name;
		this.data = data;
	}

	public void execute() {
		new PostTask().execute();
	}

	private class PostTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// The boundary comes from the current time; for example, a clock value of 123 gives
			// "***123***". The upload bytes must not contain it.
			boundary = "***" + System.currentTimeMillis() + "***";
			try {
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setUseCaches(false);
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				httpConn.setRequestProperty("User-Agent", "HGR Android");
				httpConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				outputStream = httpConn.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(outputStream));

				// write header
				writer.append("--" + boundary).append(LINE_END);
				// The form field name is fixed as "file" and the filename is the name passed in;
				// the part is always declared image/jpeg.
				writer.append(
						"Content-Disposition: form-data; name=\"" + "file"
								+ "\"" + "; filename=" + "\"" + name + "\"")
						.append(LINE_END);
				writer.append("Content-Type: image/jpeg").append(LINE_END);
				writer.append("Content-Transfer-Encoding: binary").append(
						LINE_END);
				writer.append(LINE_END);
				// The writer buffers, and the raw bytes below go straight to outputStream, so this
				// flush keeps the headers ahead of the image on the wire.
				writer.flush();

				InputStream is = new ByteArrayInputStream(data);

				// Copies in 4096-byte chunks; a 10000-byte image goes out as 4096, 4096 and 1808
				// bytes.
				byte[] buffer = new byte[4096];
				int bytesRead = -1;
				while ((bytesRead = is.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
				is.close();

				// The CRLF ends the image data, and the closing boundary with its trailing "--"
				// ends the body.
				writer.append(LINE_END);
				writer.flush();

				writer.append("--" + boundary + "--").append(LINE_END);
				writer.flush();
				writer.close();

				// checks server's status code first
				int status = httpConn.getResponseCode();
				Result result = new Result();
				result.httpCode = status;
				
				// Only exactly 200 counts as success; any other status, including other 2xx codes,
				// takes the error branch.
				if (status == HttpURLConnection.HTTP_OK) {
					JsonObject response = getResponseJson(httpConn
							.getInputStream());
					result.successResult = response;
				} else {
					String errorMessage = getResponse(httpConn.getErrorStream());
					result.errorMessage = errorMessage;
				}
				return result;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				// a 200 reply that is no JSON
				e.printStackTrace();
			} finally {
				// On success or failure, the writer and the connection are let go here.
				if (writer != null) {
					writer.close();
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
			// A null result means an IOException occurred before a status arrived, or a 200 reply
			// was no JSON. onPostExecute turns it into onError(null).
			return null;
		}
		
		/**
		 * Runs on the main thread, so listener code may touch views directly.
		 */
		@Override
		public void onPostExecute(Result result) {
			super.onPostExecute(result);
			if (result == null) {
				// the request failed before a response arrived, or its reply was no JSON
				listener.onError(null);
			} else if (result.httpCode == HttpURLConnection.HTTP_OK) {
				listener.onSuccess(result.successResult);
			} else {
				listener.onError(result.errorMessage);
			}
		}
	}
	
	/**
	 * Holds the status with the parsed body when it is 200, or the error text otherwise.
	 */
	private class Result {
		public int httpCode;
		public JsonObject successResult;
		public String errorMessage;
	}

	/**
	 * Reads line by line and rejoins with "\n", so CRLF endings become LF and every line, the last
	 * one included, ends with a newline.
	 */
	private String getResponse(InputStream inputStream) throws IOException {
		StringBuilder response = new StringBuilder();
		String line;
		// A reply with no body has no error stream.
		if (inputStream == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));

		while ((line = reader.readLine()) != null) {
			response.append(line).append("\n");
		}
		reader.close();

		return response.toString();
	}
	
	/**
	 * Gson reads the whole stream into one JsonObject using the platform default charset;
	 * malformed JSON throws JsonParseException, which doInBackground catches.
	 */
	private JsonObject getResponseJson(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		return new Gson().fromJson(reader, JsonObject.class);
	}
}
