/*
 * Accumulates per-user page counts for copies, scans and faxes in three maps. Copies are keyed by
 * PriceLine without the count, and scans and faxes by destination string. Each append looks up the
 * existing entry and replaces it with a new immutable object holding the summed count, so entries
 * are never changed in place. Mutators and most accessors synchronize on the instance. The page
 * totals and toVectorOfVectors read those maps to produce counts and one table row per entry.
 */
package com.brarorex.device.tracking;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.builder.ToStringBuilder;

/** Maintains details of all jobs performed by a user. */
public class JobDetails {

  // List of copy job price-lines against number of pages printed/copied.
  private final Map<PriceLine, CopyDetails> copyDetails = new HashMap<PriceLine, CopyDetails>();

  // Map of scans against number of pages scanned in each scan details.
  private final Map<String, ScanJobDetails> scanDetails = new HashMap<String, ScanJobDetails>();

  // Map of faxes against number of pages faxed.
  private final Map<String, FaxJobDetails> faxDetails = new HashMap<String, FaxJobDetails>();

  public JobDetails() {}

  /**
   * Locks the source while copying its three maps; both objects then hold the same entry objects,
   * but appends replace entries rather than changing them, so one object's appends do not show in
   * the other.
   */
  public JobDetails(JobDetails jobCountTotals) {
    synchronized (jobCountTotals) {
      copyDetails.putAll(jobCountTotals.copyDetails);
      scanDetails.putAll(jobCountTotals.scanDetails);
      faxDetails.putAll(jobCountTotals.faxDetails);
    }
  }

  /**
   * Treats null as empty, and also an object whose three maps have no entries.
   */
  public static boolean isEmpty(JobDetails jobCountTotals) {
    return jobCountTotals == null
        || (jobCountTotals.getCopies().isEmpty()
            && jobCountTotals.getScans().isEmpty()
            && jobCountTotals.getFaxes().isEmpty());
  }

  public synchronized void appendDetails(JobDetails jobCounts) {
    // Iterates through each job and increment job details.
    for (CopyDetails details : jobCounts.copyDetails.values()) {
      appendCopyDetails(details);
    }

    for (ScanJobDetails details : jobCounts.scanDetails.values()) {
      appendScanDetails(details);
    }

    for (FaxJobDetails details : jobCounts.faxDetails.values()) {
      appendFaxDetails(details);
    }
  }

  public synchronized void appendCopyDetails(CopyDetails copyJob) {
    PriceLine priceLine = copyJob.getPriceLine();
    CopyDetails existing = copyDetails.get(priceLine);
    // The first job for a price line is stored as a copy, and later ones add their pages; e.g. 3
    // then 5 pages of A4 duplex grayscale leave one entry of 8.
    CopyDetails updated = (existing == null) ? new CopyDetails(copyJob) : existing.addCount(copyJob.numPages);
    copyDetails.put(priceLine, updated);
  }

  public synchronized void subtractCopyDetails(CopyDetails copyJob) {
    PriceLine priceLine = copyJob.getPriceLine();
    CopyDetails existing = copyDetails.get(priceLine);
    if (existing != null) {
      // An existing 5 minus 7 gives -2, which is removed just like 0; subtracting for a price line
      // with no entry does nothing.
      final CopyDetails updated = existing.addCount(-copyJob.numPages);
      // remove the entry altogether if the new copy job count is now zero
      if (updated.numPages > 0) {
        copyDetails.put(priceLine, updated);
      } else {
        copyDetails.remove(priceLine);
      }
    }
  }

  /**
   * Returns the HashMap's values view, not a copy, so later changes to this object appear through
   * it.
   */
  synchronized Collection<CopyDetails> getCopies() {
    return copyDetails.values();
  }

  int getNumPagesCopies() {
    int numPages = 0;

    for (CopyDetails copyDetails : getCopies()) {
      numPages += copyDetails.getPages();
    }

    return numPages;
  }

  int getNumPagesScans() {
    int numPages = 0;

    for (ScanJobDetails scanDetails : getScans()) {
      numPages += scanDetails.getPages();
    }

    return numPages;
  }

  int getNumPagesFaxes() {
    int numPages = 0;

    for (FaxJobDetails faxDetails : getFaxes()) {
      numPages += faxDetails.getPages();
    }

    return numPages;
  }

  synchronized Collection<ScanJobDetails> getScans() {
    return scanDetails.values();
  }

  synchronized Collection<FaxJobDetails> getFaxes() {
    return faxDetails.values();
  }

  public synchronized void appendScanDetails(ScanJobDetails scanJob) {
    String destinationPath = scanJob.destination;
    ScanJobDetails existing = scanDetails.get(destinationPath);
    // Same merge as copies but keyed by destination: two scans of 2 and 6 pages to one path leave
    // one entry of 8.
    ScanJobDetails updated = (existing == null) ? new ScanJobDetails(scanJob) : existing.addCount(scanJob.numPages);
    scanDetails.put(destinationPath, updated);
  }

  public synchronized void appendFaxDetails(FaxJobDetails faxJob) {
    String faxUser = faxJob.destination;
    FaxJobDetails existing = faxDetails.get(faxUser);
    FaxJobDetails updated = (existing == null) ? new FaxJobDetails(faxJob) : existing.addCount(faxJob.numPages);
    faxDetails.put(faxUser, updated);
  }

  public synchronized void clear() {
    copyDetails.clear();
    scanDetails.clear();
    faxDetails.clear();
  }

  private synchronized int getTotalPages() {
    return getNumPagesCopies() + getNumPagesScans() + getNumPagesFaxes();
  }

  /**
   * Null yields 0; otherwise the sum across all three job types, taken under the instance lock.
   */
  static int getTotalPages(JobDetails jobs) {
    if (jobs == null) {
      return 0;
    }
    return jobs.getTotalPages();
  }

  /**
   * Rows come in the order copies, scans, faxes, each starting with its job type name; e.g. two
   * copy price lines and one scan give three rows.
   */
  synchronized Vector<Vector<Object>> toVectorOfVectors() {
    Vector<Vector<Object>> jobData =
        new Vector<Vector<Object>>(copyDetails.size() + scanDetails.size() + faxDetails.size());
    // Build vector for copy details.
    for (CopyDetails details : copyDetails.values()) {
      jobData.add(details.toJobVector());
    }
    // Build vector for scan details.
    for (ScanJobDetails details : scanDetails.values()) {
      jobData.add(details.toJobVector());
    }

    // Build vector for fax details.
    for (FaxJobDetails details : faxDetails.values()) {
      jobData.add(details.toJobVector());
    }
    return jobData;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("copies", copyDetails.values())
        .append("scans", scanDetails)
        .append("faxes", faxDetails)
        .toString();
  }
}
