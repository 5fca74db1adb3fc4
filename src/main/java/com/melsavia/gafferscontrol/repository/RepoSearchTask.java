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
 * Class that is responsible for handling asynchronous searches in Gaffers
 * Remote Repository.
 */
public class RepoSearchTask extends Task<List<RepoSearchTask.Result>> {

  /**
   * Instance of the Api Connection to Remote Repository.
   */
  private ApiConnection apiConnection;

  /**
   * Type of the model to lookup.
   */
  private RepoModelType modelType;

  /**
   * Search query send to Remote Repository.
   */
  private String query;

  /**
   * Filters that must be applied on the search results.
   */
  private List<RepoSearchFilter> filters;

  /**
   * Inner class used to store search details about Remote Repository resource.
   */
  public class Result {

    public final String author;
    public final String title;
    public final String hash;
    public final boolean isPublic;
    public final boolean isVerified;
    public final boolean isDeprecated;
    public final Date dateCreated;
    public final String userNotes;

    /**
     * Result is a non-static inner class, so each instance holds a reference to its enclosing
     * task.
     */
    Result(final String hash, final String title, final String author,
        final String userNotes, final boolean isPublic, final boolean isVerified,
        final boolean isDeprecated, final Date dateCreated) {

      this.hash = hash;
      this.title = title;
      this.author = author;
      this.isPublic = isPublic;
      this.isVerified = isVerified;
      this.isDeprecated = isDeprecated;
      this.dateCreated = dateCreated;
      this.userNotes = userNotes;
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

    public String getUserNotes() {
      return userNotes;
    }

    @Override
    public String toString() {
      // The hash is shown next to the title because two entries can share a title.
      return this.title + " (" + this.hash + ")";
    }
  }

  /**
   * Enum that lists possible filters for the search query.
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
   * Class constructor.
   *
   * @param apiConnection instance of the Api Connection to Remote Repository.
   * @param modelType type of the model to lookup.
   * @param filters filters that must be applied on the search results.
   * @param query search query send to Remote Repository.
   */
  public RepoSearchTask(ApiConnection apiConnection, RepoModelType modelType,
      List<RepoSearchFilter> filters, String query) {
    this.apiConnection = apiConnection;
    this.modelType = modelType;
    this.filters = filters;
    this.query = query;
  }

  @Override
  protected List<RepoSearchTask.Result> call() throws UnsupportedEncodingException {
    List<RepoSearchTask.Result> results = new LinkedList<>();

    /**
     * The search query must be formatted in a specific way, so it can be
     * transferred via URL.
     */
    String urlParams = "?search";
    // A null or empty query sends a bare "?search" flag. Example: "led par" with PUBLIC and
    // VERIFIED gives "?search=led+par&public&verified&count=1000000".
    if (query != null && !query.isEmpty()) {
      // URLEncoder turns spaces into '+' and escapes '&' and '=', so the query cannot split into
      // extra parameters.
      urlParams += "=" + URLEncoder.encode(query, "UTF-8");
    }
    // Each selected filter adds a flag without a value. Filters not in the list add nothing, and
    // filters must not be null.
    if (this.filters.contains(RepoSearchFilter.PUBLIC)) {
      urlParams += "&public";
    }
    if (this.filters.contains(RepoSearchFilter.PRIVATE)) {
      urlParams += "&private";
    }
    if (this.filters.contains(RepoSearchFilter.VERIFIED)) {
      urlParams += "&verified";
    }
    if (this.filters.contains(RepoSearchFilter.DEPRECATED)) {
      urlParams += "&deprecated";
    }
    // The large count asks for every match in one request; the results are not paged.
    urlParams += "&count=1000000";

    JSONArray resultsJson;
    try {
      switch (modelType) {
        case LIBRARY:
          resultsJson = apiConnection.requestData("GET", "v2/libraries" + urlParams, null).getJSONArray("data");
          break;
        case FIXTURE:
          resultsJson = apiConnection.requestData("GET", "v2/fixtures" + urlParams, null).getJSONArray("data");
          break;
        case LOOKUP_TABLE:
          resultsJson = apiConnection.requestData("GET", "v2/lookup-tables" + urlParams, null).getJSONArray("data");
          break;
        default:
          // This exception is not a NullPointerException, so the catch below does not handle it
          // and the task fails with it.
          throw new InvalidParameterException("Invalid model type");
      }
    } catch (NullPointerException ex) {
      updateMessage("Search request failed");
      // Thrown on, so the task fails and its failure handlers run.
      throw ex;
    }
    for (Object o : resultsJson) {
      if (o instanceof JSONObject) {
        JSONObject jsonObject = (JSONObject) o;
        // The hash, name, manufacturer for fixtures, and the three flags are read with get methods
        // and throw if missing. Author and notes fall back to placeholder text.
        results.add(new RepoSearchTask.Result(
            jsonObject.getString("hash"),
            (modelType == RepoModelType.FIXTURE)
            ? jsonObject.getString("manufacturer") + " - " + jsonObject.getString("name")
            : jsonObject.getString("name"),
            jsonObject.optString("user_id", "(no author)"),
            jsonObject.optString("user_notes", "(no notes)"),
            jsonObject.getBoolean("public"),
            jsonObject.getBoolean("verified"),
            jsonObject.getBoolean("deprecated"),
            JsonReader.getOptDate(jsonObject, "created_at", new Date())
        ));
      }
    }

    updateMessage("Finished");
    succeeded();
    return results;
  }
}
