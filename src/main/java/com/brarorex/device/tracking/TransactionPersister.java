/*
 * Serializes DeviceTransactionDetails as JSON to a fixed file named txn and reads it back. Each
 * method resolves the path through the Controller singleton at call time. write and delete catch
 * exceptions and log them, and read returns null instead of throwing on a parse failure.
 */
package com.brarorex.device.tracking;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.util.IOUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores details of an in-progress transaction in a file in the platform's home directory, so that
 * an unclosed transaction can be read back in a later session.
 */
class TransactionPersister {

  private static final String TXN_FILE = "txn";

  private static final Logger logger = LoggerFactory.getLogger(TransactionPersister.class);

  private TransactionPersister() {
  }

  static void write(DeviceTransactionDetails details) {
    File txnFile = getFile();
    try {
      IOUtils.writeToJsonFile(txnFile, details, DeviceTransactionDetails.class);
    } catch (Exception e) {
      logger.error("Error writing transaction file: {}. {}", txnFile.getAbsolutePath(), e.getMessage());
    }
  }

  public static void delete() {
    File txnFile = getFile();
    try {
      // A missing file is not an error; nothing is logged.
      if (txnFile.exists() && txnFile.isFile()) {
        if (!txnFile.delete()) {
          logger.error("Failed to delete transaction file: {}", txnFile.getAbsolutePath());
        }
      }
    } catch (Exception e) {
      logger.error("Error deleting transaction file: {}. {}", txnFile.getAbsolutePath(), e.getMessage());
    }
  }

  static DeviceTransactionDetails read() {
    File txnFile = getFile();
    if (txnFile.exists() && txnFile.isFile()) {
      try {
        return IOUtils.readFromJsonFile(txnFile, DeviceTransactionDetails.class);
      } catch (Exception e) {
        logger.error("Error reading transaction file: {}. {}", txnFile.getAbsolutePath(), e.getMessage());
        // Removes an unreadable file so that later reads stop failing on it, then falls through to
        // return null.
        delete();
      }
    } else {
      logger.debug("Transaction file does not exist.");
    }
    // Null covers both an absent file and one that could not be parsed.
    return null;
  }

  private static File getFile() {
    return new File(Controller.getInstance().getPlatform().getHomeDirectory(), TXN_FILE);
  }
}
