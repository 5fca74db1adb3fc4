/*
 * Sends JSON requests to the repository web API with a bearer token, logging in or refreshing the
 * token as needed. requestData loops through a small state machine held in a field. It sends the
 * caller's request, and on a 401 tries a token refresh. On a second 401 it asks the user for
 * credentials through a JavaFX login popup. It stores any token it receives in the preferences and
 * retries the original request. The token, login name and base URL are read from the preferences
 * at construction; the password lives only in memory.
 */
package com.melsavia.gafferscontrol.tools;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.gui.wizard.LoginPopup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiConnection {

	public class ApiResult {

		public final JSONObject responseData;
		public final int responseCode;

		public ApiResult(JSONObject responseData, int responseCode) {
			this.responseData = responseData;
			this.responseCode = responseCode;
		}
	}

	private enum NextRequest {
		LOGIN, REFRESH, TARGET
	};
	/**
	 * Persists across requestData calls, so a connection left in LOGIN starts its next call with
	 * the login popup.
	 */
	private NextRequest state = NextRequest.TARGET;

	private String bearerToken;
	private String baseUrl;
	private String username;
	private String password = "";

	public ApiConnection() {

		bearerToken = GaffersPreferences.preferences.get("RepoToken", "");
		username = GaffersPreferences.preferences.get("RepoLogin", "");

		baseUrl = GaffersPreferences.preferences.get("RepoUrl", "https://repository.example/api/v1/");

	}

	public String getBearerToken() {
		return bearerToken;
	}

	public void setBearerToken(String bearerToken) {
		assert (bearerToken != null);
		this.bearerToken = bearerToken;
		GaffersPreferences.preferences.put("RepoToken", bearerToken);
		GaffersPreferences.sync();
	}

	public HttpURLConnection constructRequest(String method, String resource) throws IOException {
		// Create a request
		URL url = new URL(baseUrl + resource);
		HttpURLConnection request = (HttpURLConnection) url.openConnection();
		// Set the request options to send and receive JSON
		request.setDoInput(true);
		request.setRequestMethod(method);
		// A redirect is returned as its 3xx code, which requestData treats as unexpected and
		// answers with null.
		request.setInstanceFollowRedirects(false);
		request.setRequestProperty("Accept", "application/json");
		request.setRequestProperty("Content-Type", "application/json");
		request.setRequestProperty("Authorization", "Bearer " + this.bearerToken);
		return request;
	}

	public JSONObject requestData(String method, String resource, JSONObject data) {
		HttpURLConnection request = null;
		try {

			// Worked case with an expired token: TARGET gets 401, REFRESH gets 200 and stores the
			// new token, then TARGET is sent again and its JSON body is returned. The loop ends
			// only by returning, by the popup being cancelled, or by an exception.
			while (true) {
				// Construct request
				if (this.bearerToken.isEmpty()) {
					// An empty token skips straight to the login popup, whatever the state was.
					this.state = NextRequest.LOGIN;
				}
				switch (this.state) {
					case LOGIN:
						System.out.println("[API] CONSTRUCT API LOGIN REQUEST");
						request = createAuthTokenRequest();
						if (request == null) {
							return null; // was cancelled
						}
						break;
					case REFRESH:
						System.out.println("[API] CONSTRUCT TOKEN REFRESH REQUEST");
						request = constructRequest("POST", "auth/refresh");
						break;
					case TARGET:
						System.out.println("[API] CONSTRUCT USER REQUEST");
						request = constructRequest(method, resource);
						if (data != null) {
							writeJson(request, data);
						}
						break;
					default:
						throw new RuntimeException("INVALID STATE");
				}
				System.out.println("[API] > " + request.getRequestMethod() + " : " + request.getURL());
				int code = request.getResponseCode();
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { // Unauthorized
					System.out.println("[API] > response code 401: Unauthorized");
					if (this.state == NextRequest.TARGET) {
						this.state = NextRequest.REFRESH;
					} else { // LOGIN || REFRESH
						if (this.state == NextRequest.REFRESH) {
							this.state = NextRequest.LOGIN;
						}
					}
				} else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) { // OK || Created
					System.out.println("[API] > response code 200/201: OK/Created");
					switch (this.state) {
						case LOGIN:
						case REFRESH:
							JSONObject loginJson = readJson(request);
							// Login and refresh responses must carry data.access_token; if they do
							// not, the JSONException ends the call with null.
							setBearerToken(loginJson.getJSONObject("data").getString("access_token"));
							System.out.println("[API] > api login successful");
							System.out.println("[API] > new token stored");
							this.state = NextRequest.TARGET;
							break;
						case TARGET:
							System.out.println("[API] > api request successful");
							return readJson(request);
						default:
							throw new RuntimeException("INVALID STATE");
					}
				} else if (code == 422) { // Unprocessable Entity
					System.out.println("[API] > response code 422: Validation error");
					System.out.println("[API] > " + readJsonError(request).toString());
					return null;
				} else if (code == HttpURLConnection.HTTP_BAD_GATEWAY && this.state == NextRequest.REFRESH) { // Bad Gateway
					System.out.println("[API] > response code 502: Bad Gateway (Token Invalid)");
					this.state = NextRequest.LOGIN;
					return null;
				} else {
					System.out.println("[API] > Unexpected HTTP response code: " + code);
					System.out.println("[API] > " + readJsonError(request).toString());
					return null;
				}
			}

		} catch (IOException | JSONException e) {
			e.printStackTrace();
			// The connection is disconnected only when an exception ends the call.
			if(request != null) {
				request.disconnect();
			}
			return null;
		}
	}

	public HttpURLConnection createAuthTokenRequest() throws IOException {
		do {
			try {
				// The popup runs on the JavaFX thread and get() blocks until it closes, so this
				// method must be called from another thread or it waits forever.
				FutureTask<Optional<Pair<String, String>>> loginPopupTask = new FutureTask<>(
						() -> LoginPopup.showLoginWizard(new Pair<>(username, password)));
				Platform.runLater(loginPopupTask);
				Optional<Pair<String, String>> result = loginPopupTask.get();
				// An empty result means the user cancelled, which requestData passes on as null.
				if (!result.isPresent()) {
					return null;
				}
				this.username = result.get().getKey();
				this.password = result.get().getValue();
				GaffersPreferences.preferences.put("RepoLogin", this.username);
			} catch(InterruptedException | ExecutionException e) {
				// An interrupted or failed popup is printed, and the loop shows it again unless
				// both fields are already filled.
				e.printStackTrace();
			}
		} while (username.equals("") || password.equals(""));
		JSONObject loginJson = new JSONObject();
		loginJson.put("email", username);
		loginJson.put("password", password);
		HttpURLConnection request = constructRequest("POST", "auth/login");
		JSONObject wrapperJson = new JSONObject();
		// Credentials are sent nested under a data key, as email and password.
		wrapperJson.put("data", loginJson);
		writeJson(request, wrapperJson);
		return request;
	}

	public void writeJson(HttpURLConnection request, JSONObject data) throws IOException {
		// Output must be enabled before getOutputStream is called.
		request.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(request.getOutputStream());
		// JSON is sent as UTF-8, so characters beyond ASCII arrive whole.
		out.write(data.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
		out.close();
	}

	public JSONObject readJson(HttpURLConnection request) throws IOException {
		return readJsonStream(request.getInputStream());
	}

	public JSONObject readJsonError(HttpURLConnection request) throws IOException {
		// A response below 400, or one without a body, has no error stream.
		InputStream errorStream = request.getErrorStream();
		return errorStream == null ? new JSONObject() : readJsonStream(errorStream);
	}

	private JSONObject readJsonStream(InputStream inputStream) throws IOException {
		// Read the response
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		String inputLine;
		StringBuilder response = new StringBuilder();

		// Lines are joined without separators, which JSON tolerates because newlines can only
		// occur between tokens.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		JSONTokener tokener = new JSONTokener(response.toString());
		return new JSONObject(tokener);
	}

}
