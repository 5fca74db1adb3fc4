/*
 * Sends JSON requests to a REST API with a bearer token and recovers from rejected tokens through
 * a small state machine. requestData loops: each pass builds a request for the current state
 * (login, token refresh or the caller's own request), sends it and moves the state from the
 * response code. A 401 steps TARGET to REFRESH and REFRESH to LOGIN, and a 200 or 201 on login or
 * refresh stores the new token and retries the caller's request. Login asks the user for
 * credentials through a JavaFX dialog. The state field persists between calls, so a call starts
 * wherever the previous one left it.
 */
package com.melsavia.gafferscontrol.tools;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.adapters.gui.wizard.LoginPopup;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiConnection {

    private static final Logger logger = LoggerFactory.getLogger(ApiConnection.class);

    /**
     * Chooses which request the next loop pass builds; begins at TARGET and is not reset when
     * requestData returns.
     */
    private NextRequest state = NextRequest.TARGET;

    private String bearerToken;
    private String baseUrl;
    private String username;
    /**
     * Starts empty, so the first login dialog keeps reappearing until the user fills in both
     * fields.
     */
    private String password = "";


    public class ApiResult {
        public final JSONObject responseData;
        public final int responseCode;
        public ApiResult(JSONObject responseData, int responseCode) {
            this.responseData = responseData;
            this.responseCode = responseCode;
        }
    }

    private  enum NextRequest{
        LOGIN,REFRESH,TARGET
    }

    public ApiConnection(String bearerToken, String baseUrl, String username) {
        this.bearerToken = bearerToken;
        this.baseUrl = baseUrl;
        this.username = username;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        // The assert only runs with assertions enabled; the token is saved to preferences and
        // synced, so it is kept for later runs.
        assert bearerToken != null;
        this.bearerToken = bearerToken;
        GaffersPreferences.preferences.put("RepoToken",bearerToken);
        GaffersPreferences.sync();
    }

    public HttpURLConnection constructRequest(String method, String resource) throws IOException {
        URL url = new URL(this.baseUrl+resource);
        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        request.setDoInput(true);
        request.setRequestMethod(method);
        // Redirects are not followed, so a 3xx response falls to the final else branch and the
        // request returns null.
        request.setInstanceFollowRedirects(false);
        request.setRequestProperty("Accept", "application/json");
        request.setRequestProperty("Content-Type", "application/json");
        // The current token is sent on every request, refresh included, so the refresh call
        // presents the old token.
        request.setRequestProperty("Authorization","Bearer "+ bearerToken);
        return request;
    }

    public JSONObject requestData(String method, String resource, JSONObject data){
        HttpURLConnection request = null;
        try {
            while (true) {
                // The token must be non-null; an empty one forces login whatever the previous
                // state was.
                if (bearerToken.isEmpty()) state = NextRequest.LOGIN;
                switch (state) {
                    case LOGIN:
                        logger.debug("[API] CONSTRUCT API LOGIN REQUEST");
                        request = createAuthTokenRequest();
                        // A null request means the user dismissed the login dialog, and the whole
                        // call gives up.
                        if (request == null) return null;
                        break;
                    case REFRESH:
                        logger.debug("[API] CONSTRUCT TOKEN REFRESH REQUEST");
                        request = constructRequest("POST","v1/auth/refresh");
                        break;
                    case TARGET:
                        logger.debug("[API] CONSTRUCT USER REQUEST");
                        request = constructRequest(method,resource);
                        if (data != null){
                            logger.debug("Writing json: {}",data);
                            // The body must be written before getResponseCode, which sends the
                            // request and waits for the status line.
                            writeJson(request, data);
                        }
                        break;
                    default: throw new RuntimeException("INVALID STATE");
                }
                logger.debug("[API] > "+request.getRequestMethod()+" : "+request.getURL());

                int code = request.getResponseCode();
                // A 401 in LOGIN state leaves the state unchanged, so the next pass shows the
                // login dialog again.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    //Unauthorized - Token out of date
                    logger.debug("[API] > response code 401: Unauthorized");
                    if (state == NextRequest.TARGET) {
                        state = NextRequest.REFRESH;
                    } else if (state == NextRequest.REFRESH) {
                        state = NextRequest.LOGIN;
                    }
                } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                    //OK/Created
                    logger.debug("[API] > response code 200/201: OK/Created");
                    logger.debug("Response: {}",request.getResponseMessage());
                    switch (state) {
                        // Both calls return the token under data.access_token. Example: target
                        // 401, refresh 200, target 200 makes three requests and returns the last
                        // body.
                        case LOGIN:case REFRESH:
                            setBearerToken(readJson(request).getJSONObject("data").getString("access_token"));
                            logger.debug("[API] > api login successful");
                            logger.debug("[API] > new token stored");
                            state = NextRequest.TARGET;
                            break;
                        case TARGET:
                            logger.debug("[API] > api request successful");
                            return readJson(request);
                        default: throw new RuntimeException("INVALID STATE");
                    }
                }  else if (code == 422){
                    // Unprocessable Entity
                    logger.debug("[API] > response code 422: Validation error");
                    logger.debug("[API] > {}",readJsonError(request).toString());
                    // toString(4) prints the request body indented by four spaces.
                    logger.debug("[API] > Json request was: \n {}",data != null ? data.toString(4) : null);
                    return null;
                } else if (code == HttpURLConnection.HTTP_BAD_GATEWAY && state == NextRequest.REFRESH) {
                    logger.debug("[API] > response code 502: Bad Gateway (Token Invalid)");
                    state = NextRequest.LOGIN;
                    return null;
                } else {
                    logger.debug("[API] > Unexpected HTTP response code: {}",code);
                    logger.debug("[API] > {}",readJsonError(request).toString());
                    return null;
                }
            }
        }catch (IOException e) {
            // Any IOException ends the call with null and leaves the state as it was.
            logger.error("Failure in sending the request",e);
            if (request!=null) request.disconnect();
            return null;
        }
    }

    /**
     * The dialog runs on the JavaFX application thread and get blocks until it closes, so this
     * must not be called on that thread, where get would wait forever.
     */
    public HttpURLConnection createAuthTokenRequest() throws IOException {
        do {
            try {
                FutureTask<Optional<Pair<String,String>>> loginPopupTask = new FutureTask<>(()-> LoginPopup.showLoginWizard(new Pair<>(username,password)));
                Platform.runLater(loginPopupTask);
                Optional<Pair<String,String>> result = loginPopupTask.get();
                if (result.isPresent()) {
                    username = result.get().getKey();
                    password = result.get().getValue();
                    // Only the user name is saved to preferences; the password stays in memory.
                    GaffersPreferences.preferences.put("RepoLogin",username);
                }else{
                    return null;
                }
            } catch (InterruptedException | ExecutionException e) {
                // After an interruption or dialog failure the loop asks again only while a field
                // is empty; otherwise the earlier credentials are used.
                e.printStackTrace();
            }
        } while(username.equals("") || password.equals(""));

        // The login body has the form {"data": {"email": ..., "password": ...}}.
        JSONObject loginJson = new JSONObject();
        loginJson.put("email",username);
        loginJson.put("password",password);

        HttpURLConnection request = constructRequest("POST","v1/auth/login");
        JSONObject wrapperJson = new JSONObject();
        wrapperJson.put("data",loginJson);
        writeJson(request,wrapperJson);
        return request;
    }

    public void writeJson(HttpURLConnection request, JSONObject data) throws IOException {
        request.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(request.getOutputStream());
        // The body is sent as UTF-8, so text beyond ASCII arrives whole.
        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Closing the stream completes the body before the response is read.
        out.close();
    }

    public JSONObject readJson(HttpURLConnection request) throws IOException {
        return readJsonStream(request.getInputStream());
    }
    public JSONObject readJsonError(HttpURLConnection request) throws IOException {
        // Codes below 400 have no error stream, so their error body is empty.
        InputStream errorStream = request.getErrorStream();
        return errorStream == null ? new JSONObject() : readJsonStream(errorStream);
    }

    /**
     * Lines are joined without separators; JSON treats line breaks as whitespace, so parsing gives
     * the same result.
     */
    private JSONObject readJsonStream(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        JSONTokener tokener = new JSONTokener(response.toString());
        try {
            return new JSONObject(tokener);
        }catch (JSONException e){
            logger.debug(response.toString());
            e.printStackTrace();
            // JSONException is unchecked, so a body that is not JSON escapes requestData's
            // IOException handler and reaches the caller.
            throw e;
        }
    }
}
