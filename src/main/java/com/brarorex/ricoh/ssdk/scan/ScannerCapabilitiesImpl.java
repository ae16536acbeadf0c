/*
 * Reports the scan options the device offers by turning the vendor scan service's supported
 * attribute values into the app's own capability enums. The constructor decides once whether
 * scanning is usable. A device-info query must show a scanner unit, the scan service must return
 * attribute categories, and the device must not expose an output-exit attribute. The six
 * option-list getters return an empty list whenever that cached flag is false. The rotation
 * methods skip that flag: one returns a fixed list, and the other picks a rotation from the scan
 * action's JPEG flag and a paper-size check in RicohPaperSize.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.scan.capability.ClockwiseRotation;
import com.brarorex.device.scan.capability.ColorMode;
import com.brarorex.device.scan.capability.Dpi;
import com.brarorex.device.scan.capability.DuplexMode;
import com.brarorex.device.scan.capability.FileType;
import com.brarorex.device.scan.capability.Orientation;
import com.brarorex.device.scan.capability.PaperSize;
import com.brarorex.device.scan.capability.ScannerCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting.FileFormat;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalOutputExit;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanDevice;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanResolution;
import jp.co.velralio.ssdk.function.scan.supported.FileSettingSupported;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetDeviceInfoResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScannerCapabilitiesImpl implements ScannerCapabilities
{
	private final static Logger logger = LoggerFactory.getLogger(ScannerCapabilitiesImpl.class);

	private final ScanService scanService;
	private final boolean scannerAvailable;
	/**
	 * Set only in the constructor and read by getRotation.
	 */
	private RicohPaperSize ricohPaperSize;
	
	ScannerCapabilitiesImpl()
	{
		this.scanService = ScanService.getService();
		// The && short-circuits, so the scan service is asked for categories only after the
		// device-info call finds a scanner unit, and the wide-format check runs only if categories
		// came back.
		this.scannerAvailable = isScannerUnitSupported() && isScannerServiceAvailable(scanService) && !isWideFormatDevice(scanService);
		this.ricohPaperSize = new RicohPaperSize();
	}
	
	@Override
	public boolean isScannerAvailable()
	{
		return scannerAvailable;
	}

	@Override
	public List<ColorMode> getColorModes()
	{
		List<ColorMode> colorModes = new ArrayList<ColorMode>();
		
		if (scannerAvailable)
		{
			// Only three vendor color values are mapped, and any other value is dropped without
			// logging, so the list can be empty even when the scanner is available.
			@SuppressWarnings("unchecked")
			final List<ScanColor> ricohColorModes = (List<ScanColor>) scanService.getSupportedAttributeValues(ScanColor.class);

			if (ricohColorModes != null)
			{
				for (ScanColor ricohColorMode : ricohColorModes)
				{
					if (ScanColor.COLOR_TEXT_PHOTO.equals(ricohColorMode))
					{
						colorModes.add(ColorMode.COLOR);
					}
					else if (ScanColor.GRAYSCALE.equals(ricohColorMode))
					{
						colorModes.add(ColorMode.GRAYSCALE);
					}
					else if (ScanColor.MONOCHROME_TEXT.equals(ricohColorMode))
					{
						colorModes.add(ColorMode.BLACK_AND_WHITE);
					}
				}
			}
		}
		
		return colorModes;
	}

	@Override
	public List<DuplexMode> getDuplexModes()
	{
		List<DuplexMode> duplexModes = new ArrayList<DuplexMode>();
		
		if (scannerAvailable)
		{
			// Simplex is offered whenever the scanner is available, and duplex is added only when
			// the feed sources include the document feeder, e.g. a list holding only the platen
			// yields just SIMPLEX.
			duplexModes.add(DuplexMode.SIMPLEX);
			
			@SuppressWarnings("unchecked")
			final List<ScanDevice> feedSources = (List<ScanDevice>) scanService.getSupportedAttributeValues(ScanDevice.class);
			
			if (feedSources != null && feedSources.contains(ScanDevice.ADF))
			{
				duplexModes.add(DuplexMode.DUPLEX);
			}
		}
		
		return duplexModes;
	}

	@Override
	public List<FileType> getFileTypes()
	{
		List<FileType> fileTypes = new ArrayList<FileType>();
		
		if (scannerAvailable)
		{
			// File settings come back as a FileSettingSupported object rather than a list, and
			// their formats are read from it.
			final FileSettingSupported fileSettingSupported = (FileSettingSupported) scanService.getSupportedAttributeValues(FileSetting.class);
			
			if (fileSettingSupported != null)
			{
				List<FileFormat> ricohFormats = fileSettingSupported.getFileFormatList();
				for (FileFormat ricohFornat : ricohFormats)
				{
					if (FileFormat.PDF.equals(ricohFornat))
					{
						fileTypes.add(FileType.PDF);
					}
					else if (FileFormat.TIFF_JPEG.equals(ricohFornat))
					{
						fileTypes.add(FileType.JPEG);
						fileTypes.add(FileType.TIFF);
					}
					else
					{
						logger.debug("Unhandled file type: {}", ricohFornat);
					}
				}
			}
		}
		
		return fileTypes;
	}

	@Override
	public List<Orientation> getOrientations()
	{
		List<Orientation> orientations = new ArrayList<Orientation>();
		
		if (scannerAvailable)
		{
			orientations.add(Orientation.PORTRAIT);
			orientations.add(Orientation.LANDSCAPE);
		}
		
		return orientations;
	}

	@Override
	public List<PaperSize> getPaperSizes()
	{
		List<PaperSize> paperSizes = new ArrayList<PaperSize>();
		
		if (scannerAvailable)
		{
			@SuppressWarnings("unchecked")
			final List<String> ricohPaperSizes = (List<String>) scanService.getSupportedAttributeValues(OriginalSize.class);

			if (ricohPaperSizes != null)
			{
				for (String ricohPaperSize : ricohPaperSizes)
				{
					// Either landscape large size unlocks both A3 and LEDGER. The break keeps them
					// from being added twice, e.g. when both A3 landscape and 11x17 landscape are
					// listed.
					if (MediaSizeName.ISO_A3_LANDSCAPE.getValue().equals(ricohPaperSize) ||
						MediaSizeName.SIZE_11X17_LANDSCAPE.getValue().equals(ricohPaperSize))
					{
						paperSizes.add(PaperSize.A3);
						paperSizes.add(PaperSize.LEDGER);
						break;
					}
				}
			}
			
			// These four sizes are added whenever the scanner is available, whatever the device
			// reports for original sizes.
			paperSizes.add(PaperSize.A4);
			paperSizes.add(PaperSize.A5);
			paperSizes.add(PaperSize.LEGAL);
			paperSizes.add(PaperSize.LETTER);
		}
		
		return paperSizes;
	}

	@Override
	public List<Dpi> getDpis()
	{
		List<Dpi> dpis = new ArrayList<Dpi>();
		
		if (scannerAvailable)
		{
			@SuppressWarnings("unchecked")
			List<ScanResolution> ricohDpis = (List<ScanResolution>) scanService.getSupportedAttributeValues(ScanResolution.class);

			if (ricohDpis != null)
			{
				for (ScanResolution ricohDpi : ricohDpis)
				{
					// Inside the loop, continue just moves to the next resolution. 100 and 150 dpi
					// are skipped without logging, while unknown values are logged and skipped.
					switch (ricohDpi)
					{
						case DPI_100:
						case DPI_150:
							continue;
							
						case DPI_200:
							dpis.add(Dpi._200);
							continue;
						
						case DPI_300:
							dpis.add(Dpi._300);
							continue;
						
						case DPI_400:
							dpis.add(Dpi._400);
							continue;
						
						case DPI_600:
							dpis.add(Dpi._600);
							continue;
						
						default:
							logger.debug("Unhandled DPI: {}", ricohDpi);
							continue;
					}
				}
			}
		}

		return dpis;
	}

	@Override
	public List<ClockwiseRotation> getSupportedRotations()
	{
		// This fixed list does not depend on scanner availability and has no 180-degree entry.
		return Arrays.asList(ClockwiseRotation.NONE, ClockwiseRotation._90, ClockwiseRotation._270);
	}
	
	@Override
	public ClockwiseRotation getRotation(ServerConnection.ScanAction scanAction)
	{
		// A rotation of 90 is chosen only when the action is JPEG and its paper size passes the
		// RicohPaperSize check. A JPEG that fails the check, or any non-JPEG, gets NONE.
		return (scanAction.isJpeg()
				&& ricohPaperSize.isPaperSizeSupported(scanAction))
				? ClockwiseRotation._90 : ClockwiseRotation.NONE;
	}
	
	private boolean isWideFormatDevice(final ScanService scanService)
	{
		// Any non-null attribute type for the output exit counts as a wide-format device, and that
		// turns scanning off in the constructor.
		final boolean wideFormat = (scanService.getSupportedAttributeType(OriginalOutputExit.class) != null);
		logger.debug("Wide format device = {}", wideFormat);
		return wideFormat;
	}
	
	private boolean isScannerServiceAvailable(final ScanService scanService)
	{
		// A null category list means the service is treated as unavailable.
		final boolean available = (scanService.getSupportedAttributeCategories() != null);
		logger.debug("Scan service available = {}", available);
		return available;
	}
	
	private boolean isScannerUnitSupported()
	{
		Request request = new Request();
		DeviceProperty deviceProperty = new DeviceProperty();
		
		boolean scannerUnitSupported = false;

		try
		{
			Response<GetDeviceInfoResponseBody> response = deviceProperty.getDeviceInfo(request);
			// Only a 200 status is examined, and the scanner unit counts as present when the body
			// holds a non-null scanner entry.
			if (response.getStatusCode() == 200)
			{
				GetDeviceInfoResponseBody body = response.getBody();
				scannerUnitSupported = body.getScanner() != null;
			}
			else
			{
				logger.error("Failed to check if scanner unit exists: status={}", response.getStatusCode());
			}
		}
		catch (Exception e)
		{
			logger.error("Failed to check if scanner unit exists: " + e.getMessage(), e);
		}
		
		logger.debug("Scanner unit supported = {}", scannerUnitSupported);
		return scannerUnitSupported;
	}
}
