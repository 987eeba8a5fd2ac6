/*
 * Posts an image file and a JSON text part as one multipart/form-data request with a Bearer token,
 * on an AsyncTask, and reports through ResponseListener on the main thread. The constructor only
 * parses the URL and stores its inputs; execute starts PostTask. doInBackground streams the file
 * from disk as the "image" part, writes the text as the "data" part, reads the status and packs it
 * into a Result for onPostExecute. A 200 reply is parsed as JSON, other statuses return the error
 * body text, and IO failures or a non-JSON 200 reply give onError(null). The part headers are also
 * echoed to the log through a separate builder.
 */
package com.mivilia.hgr.server;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PathShareRequest {
	private static final String TAG = PathShareRequest.class.getSimpleName();
	/**
	 * One of its two methods is called for each finished task, on the main thread.
	 */
	private final ResponseListener listener;
	private URL url;
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;
	private String boundary;
	private static final String LINE_END = "\r\n";

	private File file;
	private String text;
	private String accessToken;
	
	public interface ResponseListener {
		void onSuccess(JsonObject response);
		void onError(String jsonResponse);
	}

	/**
	 * The token is sent as a Bearer header, and the text is written as-is into the "data" part, so
	 * the caller must pass JSON that is already serialized. The file is opened only when the task
	 * runs.
	 */
	public PathShareRequest(String url, String accessToken, File file, String text, ResponseListener listener) {
		try {
			this.url = new URL(url);
			Log.d(TAG, "url: " + this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		this.listener = listener;
		this.accessToken = accessToken;
		this.file = file;
		this.text = text;
	}

	public void execute() {
	    new PostTask().execute();
	}

	private class PostTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// The boundary is fixed, so neither the image bytes nor the text may contain it.
			boundary = "mymultipartboundary";
			try {
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setUseCaches(false);
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setRequestMethod("POST");
				// The Authorization header carries the token given to the constructor, prefixed
				// with "Bearer ".
				httpConn.setRequestProperty("Authorization", "Bearer " + accessToken);
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				httpConn.setRequestProperty("User-Agent", "HGR Android");
				httpConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				outputStream = httpConn.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(outputStream));

				// This builder mirrors the header text for logging only and is never sent. It
				// keeps growing, so the second log repeats the file part headers, and it lacks the
				// opening boundary line of the data part.
				StringBuilder debug = new StringBuilder();
				// write file header
				writer.append("--" + boundary).append(LINE_END);
				debug.append("--" + boundary).append(LINE_END);
				writer.append(
						"Content-Disposition: form-data; name=\"" + "image"
								+ "\"" + "; filename=" + "\"" + file.getName() + "\"")
						.append(LINE_END);
				debug.append(
						"Content-Disposition: form-data; name=\"" + "image"
								+ "\"" + "; filename=" + "\"" + file.getName() + "\"")
						.append(LINE_END);
				// The part is declared image/jpeg, whatever the file's real format.
				writer.append("Content-Type: image/jpeg;").append(LINE_END);
				writer.append("Content-Transfer-Encoding: binary").append(
						LINE_END);
				debug.append("Content-Type: image/jpeg;").append(LINE_END);
				debug.append("Content-Transfer-Encoding: binary").append(
						LINE_END);
				// The blank line ends the file part's headers.
				writer.append(LINE_END);
				debug.append(LINE_END);
				Log.d(TAG, debug.toString());
				writer.flush();

				// Counts the bytes streamed, for the log only; a 10000-byte file logs "file
				// written 10000".
				long total = 0;
				// try-with-resources closes the file even if writing to the connection fails; a
				// missing file throws FileNotFoundException, which ends as onError(null).
				try (FileInputStream is = new FileInputStream(file)) {
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = is.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
						total += bytesRead;
					}
				}
				outputStream.flush();

				// This CRLF ends the file bytes before the boundary of the next part.
				writer.append(LINE_END);
				writer.flush();
				Log.d(TAG, "file written " + total);
				
				// write data header
				writer.append("--" + boundary).append(LINE_END);
				// The data part has no filename, so it is sent as a plain form field named "data"
				// of type application/json.
				writer.append("Content-Disposition: form-data; name=\"data\"").append(LINE_END);
				debug.append("Content-Disposition: form-data; name=\"data\"").append(LINE_END);
				writer.append("Content-Type: application/json").append(LINE_END);
				debug.append("Content-Type: application/json").append(LINE_END);
				writer.append(LINE_END);
				// PrintWriter.append writes a null text as the four characters "null".
				writer.append(text);
				debug.append(text);

				Log.d(TAG, debug.toString());

				// This CRLF ends the data part before the closing boundary.
				writer.append(LINE_END);
				writer.append("--" + boundary + "--").append(LINE_END);
				writer.flush();
				writer.close();

				// checks server's status code first
				int status = httpConn.getResponseCode();
				Result result = new Result();
				result.httpCode = status;
				
				// Only exactly 200 counts as success; any other status reads the error stream.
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
			// was no JSON. onPostExecute reports it as onError(null).
			return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground and picks exactly one listener method.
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
	 * Reads line by line and rejoins with "\n", so CRLF endings become LF and every line ends with
	 * a newline.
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
