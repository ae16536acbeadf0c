/*
 * Wraps a device DetectionEvent and translates its raw fields into this app's terms. The numeric
 * count type becomes copy, scan, print or fax predicates and a JobType. Paper size names become
 * the app's paper size codes, and the color and duplex strings become booleans. Paper names are
 * lowercased and stripped of a landscape suffix before lookup, and unknown ones fall back to the
 * device's configured small paper size.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.JobType;

import java.util.Locale;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrackingEvent
{
	private static final Logger logger = LoggerFactory.getLogger(TrackingEvent.class);
	private static final String LANDSCAPE_SUFFIX = "_landscape";
	private final DetectionEvent detectionEvent;

	TrackingEvent(DetectionEvent detectionEvent)
	{
		this.detectionEvent = detectionEvent;
	}

	@Override
	public String toString()
	{
		return new ToStringBuilder(this)
				.append("count", getCount())
				.append("type", getEventType())
				.append("userId", getUserId())
				.toString();
	}

	/**
	 * Count type codes are 0 copy, 1 scan, 2 print and 3 fax, the same mapping getJobType uses.
	 */
	boolean isCopyEvent()
	{
		return getEventType() == 0;
	}

	boolean isPrintEvent()
	{
		return getEventType() == 2;
	}

	boolean isScanEvent()
	{
		return getEventType() == 1;
	}

	boolean isFaxEvent() { return getEventType() == 3; }

	/**
	 * The device's small paper size is read on every call, even when the switch matches. For
	 * example, "ISO_A4_landscape" normalizes to "iso_a4" and returns "A4".
	 */
	String getPaperSize() {
		String paperSizeType = normalizePaperSize(detectionEvent.getPaperSize());
		String smallPaperSizeName = Controller.getInstance().getDeviceSpecificConfig().getPaperSizeSmall();

		switch (paperSizeType)
		{
			case "iso_c5": return "C5";
			case "iso_c6": return "C6";
			case "dl_env": return "ENVELOPE_DL";
			case "na_number_10_envelope": return "ENVELOPE_10";
			case "monarch_envelope": return "3.875X7.5";
			case "na_10x14_envelope": return "10X14";
			case "na_10x15_envelope": return "10X15";
			case "na_9x12_envelope": return "9X12";

			case "iso_a0": return "A0";
			case "iso_a1": return "A1";
			case "iso_a2": return "A2";
			case "iso_a3": return "A3";
			case "iso_a4": return "A4";
			case "iso_a5": return "A5";
			case "iso_a6": return "A6";
			case "iso_a7": return "A7";

			case "jis_b0": return "JIS-B0";
			case "jis_b1": return "JIS-B1";
			case "jis_b2": return "JIS-B2";
			case "jis_b3": return "JIS-B3";
			case "jis_b4": return "JIS-B4";
			case "jis_b6": return "JIS-B6";
			case "jis_b5": return "JIS-B5";
			case "jis_b7": return "JIS-B7";

			case "na_legal": return "LEGAL";
			case "na_letter": return "LETTER";

			case "na_8x10": return "QUARTO";
			case "size_8x10h": return "8X10.5";

			case "size_8qx13":
			{
				return "FOOLSCAP";
			}

			case "size_8x13":
			{
				return "8X13";
			}

			case "size_8qx14":
			{
				return "8.25X14";
			}

			case "invoice":
			{
				return "STATEMENT";
			}

			case "mexico_oficio":
			{
				return "OFICIO";
			}

			case "size_21x30":
			{
				return "21X30";
			}

			// Both spellings of the tabloid size map to the same code.
			case "size_11x17":
			case "ledger":
			{
				return "11X17";
			}

			case "size_9hx11":
			{
				return "9.5X11";
			}

			case "size_8hx12":
			{
				return "RA4";
			}

			case "size_12x18":
			{
				return "12X18";
			}

			case "size_13x18":
			{
				return "13X18";
			}

			case "size_11x15":
			{
				return "11X15";
			}

			case "size_11x14":
			{
				return "11X14";
			}

			case "size_12x14h":
			{
				return "12x14.5";
			}

			case "size_8hx13":
			{
				return "FOLIO";
			}

			case "size_18x24":
			{
				return "18X24";
			}

			case "size_24x36":
			{
				return "24X36";
			}

			case "size_30x42":
			{
				return "30X42";
			}

			case "size_36x48":
			{
				return "36X48";
			}

			case "size_13x19q":
			{
				return "13X19.25";
			}

			case "size_13x19":
			{
				return "13X19";
			}

			case "size_12_6x19_2":
			{
				return "12.6x19.2";
			}

			case "size_12_6x18_5":
			{
				return "12.6X18.5";
			}

			case "size_16k":
			{
				return "16K";
			}

			case "size_8k":
			{
				return "8K";
			}

			case "c": return "ANSI_C";
			case "d": return "ANSI_D";
			case "e": return "ANSI_E";
			// These two names are returned uppercased, giving "SRA3" or "SRA4".
			case "sra3":
			case "sra4": return paperSizeType.toUpperCase();
			case "custom":
			case "custom_size": return "CUSTOM";
			case "executive": return "EXECUTIVE";

			// Any unmatched name is logged as a warning and replaced by the configured small paper
			// size rather than failing.
			default:
			{
				logger.warn(
						"Unknown paper size {} - using {}", paperSizeType, smallPaperSizeName);
				return smallPaperSizeName;
			}
		}
	}

	/**
	 * Calling equals on the literal makes a null color mode yield false instead of throwing.
	 */
	boolean isGrayscale()
	{
		return "monochrome".equals(getColorMode());
	}

	/**
	 * Only the exact value "face2" counts as the second side, and null or any other value gives
	 * false.
	 */
	boolean isSide2()
	{
		return "face2".equals(detectionEvent.getDuplexMode());
	}

	int getCount()
	{
		return detectionEvent.getCount();
	}

	String getUserId()
	{
		return detectionEvent.getUserId();
	}

	String getColorMode()
	{
		return detectionEvent.getColorMode();
	}

	String getLineType() {
		return detectionEvent.getLineType();
	}

	String getScanSize()
	{
		return detectionEvent.getScanSize();
	}

	int getSendCount() {
		return detectionEvent.getSendCount();
	}

	int getSendTime() {
		return detectionEvent.getSendTime();
	}

	/**
	 * Returns null for any count type outside 0 to 3, so callers must handle a missing job type.
	 */
	JobType getJobType()
	{
		switch (getEventType())
		{
			case 0:
			{
				return JobType.COPY;
			}

			case 2:
			{
				return JobType.PRINT;
			}

			case 1:
			{
				return JobType.SCAN;
			}

			case 3: {
				return JobType.FAX;
			}

			default:
			{
				logger.warn("Unknown event type {}", getEventType());
				return null;
			}
		}
	}

	private int getEventType()
	{
		return detectionEvent.getCountType();
	}

	/**
	 * The raw size must not be null, since it is lowercased at once. Locale.ENGLISH keeps the
	 * lowercasing independent of the device locale. Lowercasing first lets an uppercase suffix
	 * match too.
	 */
	private static String normalizePaperSize(String rawPaperSize)
	{
		String normalizedPaperSize = rawPaperSize.toLowerCase(Locale.ENGLISH);

		// Paper sizes can have a "_landscape" suffix -- need to remove to enable matching
		if (!normalizedPaperSize.endsWith(LANDSCAPE_SUFFIX))
		{
			return normalizedPaperSize;
		}

		// Cutting at the last occurrence removes only the trailing suffix, so
		// "na_letter_landscape" becomes "na_letter".
		return normalizedPaperSize.substring(0, normalizedPaperSize.lastIndexOf(LANDSCAPE_SUFFIX));
	}
}
