package jp.co.velralio.isdk.sdkservice.auth.custom.tracking;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is event object to control the counter of authentication in
 * particular to Copy limitation , Print limitation ,Fax limitation .<br>
 */
public class DetectionEvent implements Serializable {

	/**
	 * Count Type Copy
	 */
	public static final int COUNT_TYPE_COPY = 0;

	/**
	 * Count Type Scan
	 */
	public static final int COUNT_TYPE_SCAN = 1;

	/**
	 * Count Type Print
	 */
	public static final int COUNT_TYPE_PRINT = 2;

	/**
	 * Count Type FAX Send
	 */
	public static final int COUNT_TYPE_FAX_SEND = 3;

	/**
	 * Count Type FAX Receive
	 */
	public static final int COUNT_TYPE_FAX_RECEIVE = 4;

	/**
	 * Count Type Staple
	 */
	public static final int COUNT_TYPE_STAPLE = 5;

	/**
	 * The raw JSON text is kept because serialization writes only this text and the count type.
	 * readObject rebuilds every other field by parsing it again.
	 */
	private String json = null;
	/**
	 * Count Type
	 */
	private int countType = -1;

	/**
	 * Count
	 */
	private int count = -1;

	/**
	 * Color Mode
	 */
	private String colorMode = null;

	/**
	 * Duplex Mode
	 */
	private String duplexMode = null;

	/**
	 * Paper Size
	 */
	private String paperSize = null;

	/**
	 * Scan Size
	 */
	private String scanSize = null;

	/**
	 * Paper Kind
	 */
	private String paperKind = null;

	/**
	 * Line Type
	 */
	private String lineType = null;

	/**
	 * Send time
	 */
	private int sendTime = -1;

	/**
	 * Send count
	 */
	private int sendCount = -1;

	/**
	 * User Authentication ID
	 */
	private String userId = null;

	/**
	 * DetectionEvent generation
	 * 
	 * @param countType
	 *            the count type
	 * @param json
	 *            the jSON string
	 */
	public DetectionEvent(int countType, JSONObject json) {
		// The object is turned into text so that construction and deserialization both go through
		// the same decode path.
		decode(countType, json.toString());
	}

	/**
	 * Parses json according to countType. Fields that do not belong to that type keep -1 or null.
	 * An unknown countType leaves every field except countType and json at those defaults.
	 */
	private void decode(int countType, String json) {
		this.json = json;
		Log
				.d("iSDK_Srv", "[" + this.getClass().getSimpleName()
						+ "] json : " + json);

		this.countType = countType;
		try {
			// A malformed string or a missing key ends the parse at that point. Fields read before
			// it keep their values, later ones stay at their defaults, and no exception reaches
			// the caller.
			JSONObject jsonEvent = new JSONObject(json);

			// Copy, print and fax receive read the same keys, and "paperType" is stored as
			// paperKind.
			if (countType == COUNT_TYPE_COPY) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
				this.colorMode = jsonEvent.getString("colorMode");
				this.duplexMode = jsonEvent.getString("duplexMode");
				this.paperSize = jsonEvent.getString("paperSize");
				this.paperKind = jsonEvent.getString("paperType");
			} else if (countType == COUNT_TYPE_SCAN) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
				this.colorMode = jsonEvent.getString("colorMode");
				this.scanSize = jsonEvent.getString("scanSize");
			} else if (countType == COUNT_TYPE_PRINT) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
				this.colorMode = jsonEvent.getString("colorMode");
				this.duplexMode = jsonEvent.getString("duplexMode");
				this.paperSize = jsonEvent.getString("paperSize");
				this.paperKind = jsonEvent.getString("paperType");
			} else if (countType == COUNT_TYPE_FAX_SEND) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
				// "txCount" and "txTime" are stored as sendCount and sendTime.
				this.sendCount = jsonEvent.getInt("txCount");
				this.sendTime = jsonEvent.getInt("txTime");
				this.lineType = jsonEvent.getString("lineType");
			} else if (countType == COUNT_TYPE_FAX_RECEIVE) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
				this.colorMode = jsonEvent.getString("colorMode");
				this.duplexMode = jsonEvent.getString("duplexMode");
				this.paperSize = jsonEvent.getString("paperSize");
				this.paperKind = jsonEvent.getString("paperType");
				this.lineType = jsonEvent.getString("lineType");
			} else if (countType == COUNT_TYPE_STAPLE) {
				this.userId = jsonEvent.getString("userID");
				this.count = jsonEvent.getInt("count");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The write order (count type, then JSON text) must match readObject. writeUTF rejects strings
	 * whose encoded form exceeds 65535 bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(this.countType);
		out.writeUTF(this.json);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		// Reads in the order writeObject wrote, then re-decodes so that every derived field is
		// restored.
		decode(in.readInt(), in.readUTF());
	}

	/**
	 * Get Count Type.
	 * 
	 * @return the count type
	 */
	public int getCountType() {
		return countType;
	}

	/**
	 * Get Count.
	 * 
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Get Color Mode.
	 * 
	 * @return the color mode
	 */
	public String getColorMode() {
		return colorMode;
	}

	/**
	 * Get Duplex Mode.
	 * 
	 * @return the duplex mode
	 */
	public String getDuplexMode() {
		return duplexMode;
	}

	/**
	 * Get Paper Size.
	 * 
	 * @return the paper size
	 */
	public String getPaperSize() {
		return paperSize;
	}

	/**
	 * Get Scan Size.
	 * 
	 * @return the scan size
	 */
	public String getScanSize() {
		return scanSize;
	}

	/**
	 * Get Paper Kind.
	 * 
	 * @return the paper kind
	 */
	public String getPaperKind() {
		return paperKind;
	}

	/**
	 * Get Line Type.
	 * 
	 * @return the line type
	 */
	public String getLineType() {
		return lineType;
	}

	/**
	 * Get Send Time.
	 * 
	 * @return the send time
	 */
	public int getSendTime() {
		return sendTime;
	}

	/**
	 * Get Send Count.
	 * 
	 * @return the send count
	 */
	public int getSendCount() {
		return sendCount;
	}

	/**
	 * Gets the user identification of the authentication.
	 * 
	 * @return The user identification of the authentication
	 */
	public String getUserId() {
		return userId;
	}

}
