package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a request to release a job.
 */
public class ReleaseRequest {

  @SerializedName("jobs")
  private final List<ReleaseJob> jobs = new ArrayList<>();

  /**
   * The release URL, set to the internal URI printer-app://self.
   */
  @SerializedName("releaseURL")
  private final String releaseUrl;

  @SerializedName("language")
  private final String language;

  /**
   * Constructor.
   *
   * @param jobs     The jobs to release.
   * @param language The language used.
   */
  public ReleaseRequest(List<ReleaseJob> jobs, String language) {
    // Always this fixed internal URI, which callers cannot choose.
    this.releaseUrl = "printer-app://self";
    // A null list throws NullPointerException. An empty list sends no jobs.
    this.jobs.addAll(jobs);
    this.language = language;
  }
}
