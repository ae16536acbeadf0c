package com.brarorex.device.tracking;

/** Result of an attempt to lock the device. */
public enum LockResult {
  LOCK_ABORTED,
  /**
   * Reported instead of LOCK_ABORTED when a lock was already in progress.
   */
  LOCK_ALREADY_IN_PROGRESS,
  LOCK_COMPLETED
}
