package com.melsavia.gafferscontrol.repository;

import com.melsavia.gafferscontrol.state.converters.JsonReader;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task queries the repository for models matching the given search string.
 * Can search by model type and apply filters to narrow the results.
 */
public class RepoSearchTask extends Task<List<RepoSearchTask.Result>> {

    private ApiConnection apiConnection;
    private String query;
    private RepoModelType modelType;
    /**
     * Must be non-null, because call() calls contains() on it; use an empty list for no filters.
     */
    private List<RepoSearchFilter> filters;

    /**
     * Used to store data results from the search.
     */
    public class Result {
        final public String author;
        final public String title;
        final public String hash;
        final public boolean isPublic;
        final public boolean isVerified;
        final public boolean isDeprecated;
        final public Date dateCreated;
        final public String authorNotes;

        /**
         * The parameter order (hash, title, author, notes, ...) differs from the field order, so
         * callers must pass arguments in this order.
         */
        Result(  String hash,
                 String title,
                 String author,
                 String authorNotes,
                 boolean isPublic,
                 boolean isVerified,
                 boolean isDeprecated,
                 Date dateCreated) {

            this.hash = hash;
            this.title = title;
            this.author = author;
            this.isPublic = isPublic;
            this.isVerified = isVerified;
            this.isDeprecated = isDeprecated;
            this.dateCreated = dateCreated;
            this.authorNotes = authorNotes;
        }

        public String getAuthor() {
            return author;
        }

        public String getTitle() {
            return title;
        }

        public String getHash() {
            return hash;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public boolean isVerified() {
            return isVerified;
        }

        public boolean isDeprecated() {
            return isDeprecated;
        }

        public Date getDateCreated() {
            return dateCreated;
        }

        public String getAuthorNotes() {
            return authorNotes;
        }

        @Override
        public String toString() {
            // For example, "Name (hash)", or "Maker - Name (hash)" for a fixture.
            return title + " (" + hash + ")";
        }
    }

    /**
     * Filters used to narrow results returned from a search.
     */
    public enum RepoSearchFilter {

        PUBLIC("Public"),
        PRIVATE("Private"),
        VERIFIED("Verified"),
        DEPRECATED("Deprecated");

        private String label;

        RepoSearchFilter(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }


    /**
     * Sets up the task, but does not start.
     * @param apiConnection API Connection Instance
     * @param modelType Fixture, Library, or Lookup-Table
     * @param filters Filters to apply to the results
     * @param query Text for which to search
     */
    public RepoSearchTask(ApiConnection apiConnection,
                          RepoModelType modelType,
                          List<RepoSearchFilter> filters,
                          String query) {

        this.apiConnection = apiConnection;
        this.modelType = modelType;
        this.filters = filters;
        this.query = query;
    }


    /**
     * Requests a list of models from the remote repository. Interprets
     * and returns the list of search matches as a List of Results.
     * @return List of Results. Returns null on failure.
     */
    @Override
    protected List<Result> call() throws UnsupportedEncodingException {

        // An empty list means there were no matches; null is returned only when the request fails.
        List<Result> results = new LinkedList<>();

        // The search param is always present, even without a query
        String urlParams = "?search";

        // Add search query param
        if (query != null && !query.isEmpty()) {
            // URLEncoder uses form encoding, so a query of "par 64" becomes "?search=par+64". A
            // null or empty query leaves a bare "?search".
            urlParams += "=" + URLEncoder.encode(query, "UTF-8");
        }

        // Add search filters to query params
        if (filters.contains(RepoSearchFilter.PUBLIC)) {
            urlParams += "&public";
        }

        if (filters.contains(RepoSearchFilter.PRIVATE)) {
            urlParams += "&private";
        }

        if (filters.contains(RepoSearchFilter.VERIFIED)) {
            urlParams += "&verified";
        }

        if (filters.contains(RepoSearchFilter.DEPRECATED)) {
            urlParams += "&deprecated";
        }

        // Request a large result count
        urlParams += "&count=1000000";
        // No paging is done; every match is expected in this one response.
        JSONArray resultsJson;

        try {
            // Set query endpoint according to model type
            switch (modelType) {
                case LIBRARY:
                    resultsJson = apiConnection.requestData("GET", "libraries" + urlParams, null)
                            .getJSONArray("data");
                    break;

                case FIXTURE:
                    resultsJson = apiConnection.requestData("GET", "fixtures" + urlParams, null)
                            .getJSONArray("data");
                    break;

                case LOOKUP_TABLE:
                    resultsJson = apiConnection.requestData("GET", "lookup-tables" + urlParams, null)
                            .getJSONArray("data");
                    break;

                default:
                    // Thrown out of call() and fails the Task; unlike a failed request, it does
                    // not return null.
                    throw new InvalidParameterException("Invalid model type");
            }

        } catch (NullPointerException ex) {
            updateMessage("Search request failed");
            failed();
            return null;
        }

        // Convert the returned JSON objects into Results
        for (Object obj : resultsJson) {
            // Non-object entries are skipped.
            if (obj instanceof JSONObject) {
                JSONObject resultJson = (JSONObject) obj;
                // A missing hash, name, manufacturer or public/verified/deprecated key throws
                // JSONException out of call(). A missing author or notes falls back to placeholder
                // text. A missing created_at falls back to the time of parsing.
                results.add(new Result(
                        resultJson.getString("hash"),
                        modelType == RepoModelType.FIXTURE
                                ? resultJson.getString("manufacturer") + " - " + resultJson.getString("name")
                                : resultJson.getString("name"),
                        resultJson.optString("user_id", "(no author)"),
                        resultJson.optString("user_notes", "(no notes)"),
                        resultJson.getBoolean("public"),
                        resultJson.getBoolean("verified"),
                        resultJson.getBoolean("deprecated"),
                        JsonReader.getOptDate(resultJson, "created_at", new Date())
                ));
            }
        }

        updateMessage("Finished");
        succeeded();
        return results;
    }
}
