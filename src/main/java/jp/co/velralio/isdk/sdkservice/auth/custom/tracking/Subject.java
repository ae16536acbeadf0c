package jp.co.velralio.isdk.sdkservice.auth.custom.tracking;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class is an object holding the detection object of the authentication
 * object.
 */
public class Subject implements Serializable {

	 /**
     * Detection of copy Black Large.
     */
	private boolean copyBlackLarge = false;

	/**
     * Detection of copy Black Small.
     */
	private boolean copyBlackSmall = false;

	/**
     * Detection of copy Color large.
     */
	private boolean copyFullColorLarge = false;

	/**
     * Detection of copy Color Small.
     */
	private boolean copyFullColorSmall = false;

	/**
     * Detection of Print Black large.
     */
	private boolean prtBlackLarge = false;

	/**
     * Detection of Print Black small.
     */
	private boolean prtBlackSmall = false;

	/**
     * Detection of Print Color Large.
     */
	private boolean prtFullColorLarge = false;

	/**
     * Detection of Print Color Small.
     */
	private boolean prtFullColorSmall = false;

	/**
     * User Authentication ID.
     */
	private String userId = null;

	/**
	 * One bit per detection flag, packed into a single short by writeObject. These bit values are
	 * the stream format, so changing any of them breaks reading previously written data.
	 */
	private final short COPY_BLACK_LARGE = 0x01;
	private final short COPY_BLACK_SMALL = 0x02;
	private final short COPY_FULLCOLOR_LARGE = 0x04;
	private final short COPY_FULLCOLOR_SMALL = 0x08;
	private final short PRINTER_BLACK_LARGE = 0x10;
	private final short PRINTER_BLACK_SMALL = 0x20;
	private final short PRINTER_FULLCOLOR_LARGE = 0x40;
	/**
	 * The cast only satisfies the short type. 0x80 is 128, which is still positive, so the > 0
	 * test in readObject holds for this bit as well.
	 */
	private final short PRINTER_FULLCOLOR_SMALL = (short)0x80;

	/**
	 * Gets the Black Large Detection of copy .
	 * @return Black Large Detection of copy
	 */
	public boolean getCopyBlackLarge() {
		return copyBlackLarge;
	}

	/**
	 * Sets the black large detection of copy.
	 * @param copyBlackLarge The black large detection of copy
	 */
	public void setCopyBlackLarge(boolean copyBlackLarge) {
		this.copyBlackLarge = copyBlackLarge;
	}

	/**
	 * Gets the black small detection of copy.
	 * @return Black small detection of copy
	 */
	public boolean getCopyBlackSmall() {
		return copyBlackSmall;
	}

	/**
	 * Sets the black small detection of copy.
	 * @param copyBlackSmall The black small detection of copy
	 */
	public void setCopyBlackSmall(boolean copyBlackSmall) {
		this.copyBlackSmall = copyBlackSmall;
	}

	/**
	 * Gets the copy color large.
	 * @return Color large detection of copy
	 */
	public boolean getCopyFullColorLarge() {
		return copyFullColorLarge;
	}

	/**
	 * Sets the copy color large.
	 * @param copyFullColorLarge The color large detection of copy
	 */
	public void setCopyFullColorLarge(boolean copyFullColorLarge) {
		this.copyFullColorLarge = copyFullColorLarge;
	}

	/**
	 * Gets the copy color small.
	 * @return copy Color small
	 */
	public boolean getCopyFullColorSmall() {
		return copyFullColorSmall;
	}

	/**
	 * Sets the copy color small.
	 * @param copyFullColorSmall The color small detection of copy
	 */
	public void setCopyFullColorSmall(boolean copyFullColorSmall) {
		this.copyFullColorSmall = copyFullColorSmall;
	}

	/**
	 * Gets the prt black large.
	 * @return Black large Print
	 */
	public boolean getPrtBlackLarge() {
		return prtBlackLarge;
	}

	/**
	 * Sets the Print black large.
	 * @param prtBlackLarge The black large of print
	 */
	public void setPrtBlackLarge(boolean prtBlackLarge) {
		this.prtBlackLarge = prtBlackLarge;
	}

	/**
	 * Gets the prt black small.
	 * @return Black small Print
	 */
	public boolean getPrtBlackSmall() {
		return prtBlackSmall;
	}

	/**
	 * Sets the Print black small.
	 * @param prtBlackSmall The black small of print
	 */
	public void setPrtBlackSmall(boolean prtBlackSmall) {
		this.prtBlackSmall = prtBlackSmall;
	}

	/**
	 * Gets the prt Color large.
	 * @return Color large Print
	 */
	public boolean getPrtFullColorLarge() {
		return prtFullColorLarge;
	}

	/**
	 * Sets the Print Color large.
	 * @param prtFullColorLarge The Color large Print
	 */
	public void setPrtFullColorLarge(boolean prtFullColorLarge) {
		this.prtFullColorLarge = prtFullColorLarge;
	}

	/**
	 * Gets the prt Color small.
	 * @return Color small Print
	 */
	public boolean getPrtFullColorSmall() {
		return prtFullColorSmall;
	}

	/**
	 * Sets the Print Color small.
	 * @param prtFullColorSmall The Color small of Print.
	 */
	public void setPrtFullColorSmall(boolean prtFullColorSmall) {
		this.prtFullColorSmall = prtFullColorSmall;
	}

	/**
     * Gets the user identification of the authentication.
     * @return The user identification of the authentication
     */
	public String getUserId() {
		return userId;
	}

    /**
     * Sets the user identification of the authentication.
     * @param userId The user identification of the authentication
     */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Packs the eight booleans into one short. For example, copyBlackLarge and prtBlackSmall set
	 * gives 0x01 | 0x20 = 0x21. No default field data is written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		short value = 0x00;
		if(copyBlackLarge){
			value |= COPY_BLACK_LARGE;
		}
		if(copyBlackSmall){
			value |= COPY_BLACK_SMALL;
		}
		if(copyFullColorLarge){
			value |= COPY_FULLCOLOR_LARGE;
		}
		if(copyFullColorSmall){
			value |= COPY_FULLCOLOR_SMALL;
		}
		if(prtBlackLarge){
			value |= PRINTER_BLACK_LARGE;
		}
		if(prtBlackSmall){
			value |= PRINTER_BLACK_SMALL;
		}
		if(prtFullColorLarge){
			value |= PRINTER_FULLCOLOR_LARGE;
		}
		if(prtFullColorSmall){
			value |= PRINTER_FULLCOLOR_SMALL;
		}
		// The order (flags short, then userId) must match readObject. userId goes through
		// writeUTF, so an unset (null) userId is written as an empty string.
		out.writeShort(value);
		out.writeUTF(this.userId != null ? this.userId : "");
	}


	private void readObject(ObjectInputStream in) throws IOException{
		short value = in.readShort();
		// All masks lie between 0x01 and 0x80, so a set bit always makes the masked value
		// positive.
		copyBlackLarge = (value & COPY_BLACK_LARGE) > 0;
		copyBlackSmall = (value & COPY_BLACK_SMALL) > 0;
		copyFullColorLarge = (value & COPY_FULLCOLOR_LARGE) > 0;
		copyFullColorSmall = (value & COPY_FULLCOLOR_SMALL) > 0;
		prtBlackLarge = (value & PRINTER_BLACK_LARGE) > 0;
		prtBlackSmall = (value & PRINTER_BLACK_SMALL) > 0;
		prtFullColorLarge = (value & PRINTER_FULLCOLOR_LARGE) > 0;
		prtFullColorSmall = (value & PRINTER_FULLCOLOR_SMALL) > 0;
		this.userId = in.readUTF();
	}

}
