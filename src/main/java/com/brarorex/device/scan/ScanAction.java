/*
 * Models a configurable scan destination parsed from loosely typed maps, holding its identity,
 * input fields and a flat settings map. Each setting lives under composite keys made from the
 * setting name plus a suffix such as .options, .selected, .label, .visible or .canEdit. The
 * selected option is stored as a string index into that setting's option list, and most getters
 * resolve it to an option label or value. Some answers depend on the controller's app mode: MF
 * shows every setting, and PMITC reads orientation from the paper size value.
 */
package com.brarorex.device.scan;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.capability.ClockwiseRotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ScanAction implements Serializable {

    private static final String ANNOTATION_KEY = "annotation";
    private static final String EDITABLE_KEY = "editable";
    private static final String ENABLED_KEY = "isEnabled";
    private static final String FIELDS_KEY = "fields";
    private static final String ICON_URL_KEY = "iconURL";
    private static final String ID_KEY = "id";
    private static final String LABEL_KEY = "label";
    private static final String SETTINGS_KEY = "settings";
    private static final String PHONEBOOK_SUPPORTED_KEY = "phonebookSupported";
    private static final String TYPE_KEY = "type";

    public static final int VALUE_NOT_FOUND = -1;

    public String id;
    public String type;
    public String label;
    public boolean enabled;
    public String iconURL;
    public List<Map<String, Object>> fields;
    public Map<String, Object> settings;
    public boolean editable;
    public String annotation;
    public boolean phonebookSupported;

    /**
     * Reads the nested scanAction map from a details response. isEnabled must be present, because
     * unboxing a missing Boolean throws; editable, annotation and phonebookSupported keep their
     * defaults when absent.
     */
    static ScanAction fromDetailsMap(Map<String, Object> detailsMap) {
        Map<String, Object> data = (Map<String, Object>) detailsMap.get("scanAction");

        // the details may not contain a scan action
        if (data == null) {
            return null;
        }

        ScanAction scanAction = new ScanAction();
        scanAction.id = (String) data.get(ID_KEY);
        scanAction.type = (String) data.get(TYPE_KEY);
        scanAction.label = (String) data.get(LABEL_KEY);
        scanAction.enabled = (Boolean) data.get(ENABLED_KEY);
        // Fields and settings keep the input map's objects, so later edits through
        // setSelectedPosition write into that same settings map.
        scanAction.fields = (List<Map<String, Object>>) data.get(FIELDS_KEY);
        scanAction.settings = (Map<String, Object>) data.get(SETTINGS_KEY);
        if (data.containsKey(EDITABLE_KEY)) {
            scanAction.editable = (Boolean) data.get(EDITABLE_KEY);
        }
        if (data.containsKey(ANNOTATION_KEY)) {
            scanAction.annotation = (String) data.get(ANNOTATION_KEY);
        }
        if (data.containsKey(PHONEBOOK_SUPPORTED_KEY)) {
            scanAction.phonebookSupported = (boolean) data.get(PHONEBOOK_SUPPORTED_KEY);
        }
        return scanAction;
    }

    /**
     * Builds summary actions from a list response, and a missing scanActions list yields an empty
     * result. Unlike fromDetailsMap, each entry takes iconURL but not fields, settings or
     * phonebookSupported, so those stay null or false and the setting getters throw on these
     * objects.
     */
    static List<ScanAction> fromListMap(Map<String, Object> listMap) {
        List<Map<String, Object>> options = (List<Map<String, Object>>) listMap.get("scanActions");

        if (options == null) {
            options = new ArrayList<>();
        }

        List<ScanAction> scanActions = new ArrayList<>(options.size());
        for (Map<String, Object> data : options) {
            ScanAction scanAction = new ScanAction();
            scanAction.id = (String) data.get(ID_KEY);
            scanAction.type = (String) data.get(TYPE_KEY);
            scanAction.label = (String) data.get(LABEL_KEY);
            scanAction.enabled = (Boolean) data.get(ENABLED_KEY);
            scanAction.iconURL = (String) data.get(ICON_URL_KEY);
            if (data.containsKey(EDITABLE_KEY)) {
                scanAction.editable = (Boolean) data.get(EDITABLE_KEY);
            }
            if (data.containsKey(ANNOTATION_KEY)) {
                scanAction.annotation = (String) data.get(ANNOTATION_KEY);
            }
            scanActions.add(scanAction);
        }
        return scanActions;
    }

    public boolean isFolder() {
        return type.startsWith("folder");
    }

    public boolean isEmail() {
        return type.startsWith("email");
    }

    /**
     * In MF mode every setting counts as visible. In other modes a missing .visible entry also
     * means visible, so only an explicit false hides a setting; for example, scan-dpi.visible set
     * to false hides DPI.
     */
    public boolean isSettingVisible(String setting) {
        if (Controller.getInstance().getAppMode() == AppMode.MF) {
            return true;
        }
        Boolean visible = (Boolean) settings.get(setting + ScanActionSetting.VISIBLE_SUFFIX);
        return visible == null ? true : visible;
    }

    /**
     * Checks if all settings would be invisible by the app on the screen.
     *
     * @return true if all settings are set to invisible, false if at least one is visible, or if in MF
     */
    public boolean isAllSettingsInvisible() {
        // Checks the six standard settings in turn and stops at the first visible one; other
        // settings, such as clockwise rotation, do not affect the result.
        if (Controller.getInstance().getAppMode() == AppMode.MF) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.PAPER_SIZE)) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.DUPLEX_MODE)) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.ORIENTATION)) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.DPI)) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.COLOR_MODE)) {
            return false;
        }
        if (isSettingVisible(ScanActionSetting.FILE_TYPE)) {
            return false;
        }
        return true;
    }

    public String getSettingLabel(String setting) {
        return (String) settings.get(setting + ScanActionSetting.LABEL_SUFFIX);
    }

    /**
     * Each option is a map with label and value entries, and the result is null when the setting
     * has no .options key.
     */
    public List<Map<String, String>> getOptions(String setting) {
        return (List<Map<String, String>>) settings.get(setting + ScanActionSetting.OPTIONS_SUFFIX);
    }

    public String getOptionValue(String setting, int position) {
        return getOptions(setting).get(position).get("value");
    }

    public String getOptionLabel(String setting, int position) {
        return getOptions(setting).get(position).get("label");
    }

    public int getPositionOfSelectedSetting(String setting) {
        // the selected position is stored as a String
        return Integer.valueOf((String) settings.get(setting + ScanActionSetting.SELECTED_SUFFIX));
    }

    /**
     * Checks if this setting is editable.
     *
     * @param setting The setting to query
     * @return true if editable, false otherwise
     */
    public boolean isSettingEditable(String setting) {
        // A missing .canEdit entry throws on unboxing instead of returning false.
        return (Boolean) settings.get(setting + ScanActionSetting.EDIT_SUFFIX);
    }

    public String getSelectedSettingLabel(String setting) {
        int option = getPositionOfSelectedSetting(setting);
        return getOptionLabel(setting, option);
    }

    /**
     * Combines the stored index with the option list. With .selected "1" and options A4 then
     * LETTER, this returns LETTER; an index past the end of the list throws.
     */
    public String getSelectedSettingValue(String setting) {
        int option = getPositionOfSelectedSetting(setting);
        return getOptionValue(setting, option);
    }

    public void setSelectedPosition(String setting, int position) {
        // Stores the index as a string to match how getPositionOfSelectedSetting reads it, and no
        // range check is made.
        settings.put(setting + ScanActionSetting.SELECTED_SUFFIX, Integer.toString(position));
    }

    void setClockwiseRotation(String clockwiseRotation) {
        setOptionForSetting(ScanActionSetting.CLOCKWISE_ROTATION, clockwiseRotation);
    }

    public boolean settingExists(String setting) {
        return StringUtils.isNotEmpty(getSettingLabel(setting));
    }

    public boolean isJpeg() {
        return isOptionSelected(ScanActionSetting.FILE_TYPE_JPEG, ScanActionSetting.FILE_TYPE);
    }

    public boolean isTiff() {
        return isOptionSelected(ScanActionSetting.FILE_TYPE_TIFF, ScanActionSetting.FILE_TYPE);
    }

    public boolean isPortrait() {
        return isPortrait(
                getSelectedSettingValue(ScanActionSetting.PAPER_SIZE),
                getSelectedSettingValue(ScanActionSetting.ORIENTATION));
    }

    public static boolean isPortrait(String paperSizeValue, String orientationValue) {
        // The static form lets callers test values that are not yet selected. In PMITC mode the
        // orientation argument is ignored, so A4_P gives true and A4_L gives false. In other modes
        // only an orientation equal to PORTRAIT, ignoring case, gives true.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            // PMITC paper size values contain a "portrait" (_P) or "landscape" (_L) suffix
            return paperSizeValue.toUpperCase().contains("_P");
        } else {
            // otherwise the orientation setting decides
            return ScanActionSetting.ORIENTATION_PORTRAIT.equalsIgnoreCase(orientationValue);
        }
    }

    public boolean isAutoPaperSizeSelected() {
        return ScanActionSetting.isAutoPaperSize(getSelectedSettingValue(ScanActionSetting.PAPER_SIZE));
    }

    public boolean isAutoColorModeSelected() {
        return ScanActionSetting.isAutoColor(getSelectedSettingValue(ScanActionSetting.COLOR_MODE));
    }

    /**
     * Returns the index of the first AUTO_SAME or AUTO_MIXED option, or -1 when the list holds
     * neither.
     */
    public int getPositionOfFirstAutoPaperSizeOption() {
        List<Map<String, String>> options = getOptions(ScanActionSetting.PAPER_SIZE);
        for (int i = 0; i < options.size(); ++i) {
            if (ScanActionSetting.isAutoPaperSize(options.get(i).get("value"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any paper size option is not an automatic one; an empty option list gives false.
     */
    public boolean hasManualPaperSizeOption() {
        for (Map<String, String> paperSize : getOptions(ScanActionSetting.PAPER_SIZE)) {
            if (!ScanActionSetting.isAutoPaperSize(paperSize.get("value"))) {
                return true;
            }
        }
        return false;
    }

    boolean isRotationSelected(ClockwiseRotation clockwiseRotation) {
        return isOptionSelected(clockwiseRotation.getValue(), ScanActionSetting.CLOCKWISE_ROTATION);
    }

    /**
     * The expected value is the receiver of equals, so a null value throws, while a null selected
     * value simply gives false.
     */
    private boolean isOptionSelected(String value, String setting) {
        int pos = getPositionOfSelectedSetting(setting);
        String selectedValue = getOptionValue(setting, pos);
        return value.equals(selectedValue);
    }

    private void setOptionForSetting(String setting, String value) {
        // Finds the position of the option whose value matches and selects it; an unknown value
        // throws IllegalArgumentException before the selection changes.
        int option = getPositionOfOption(setting, value);
        setSelectedPosition(setting, option);
    }

    private int getPositionOfOption(String setting, String value) {
        List<Map<String, String>> options = getOptions(setting);
        for (int i = 0; i < options.size(); ++i) {
            // StringUtils.equals treats two nulls as equal, so a null value matches the first
            // option that lacks a value entry.
            if (StringUtils.equals(value, options.get(i).get(ScanActionSetting.OPTION_VALUE_KEY))) {
                return i;
            }
        }
        throw new IllegalArgumentException("Option " + value + " is not a valid option for setting " + setting);
    }

    /**
     * One click applies only in PMITC mode and only to actions not marked editable, which includes
     * actions whose map had no editable key.
     */
    public boolean isOneClickScanAction() {
        return Controller.getInstance().getAppMode() == AppMode.PMITC && !this.editable;
    }

    public boolean isPhonebookSupported() {
        return this.phonebookSupported;
    }

    public String getFieldLabelByID(String fieldID) {
        // Matches IDs ignoring case and returns the label of the first matching field that has
        // one; fields without an ID are skipped, and no match gives an empty string. fields is
        // null for actions built by fromListMap, so this throws for them.
        for (Map<String, Object> field : fields) {
            if (field.containsKey(ScanActionField.ID)) {
                if (((String) field.get(ScanActionField.ID)).equalsIgnoreCase(fieldID)) {
                    if (field.containsKey(ScanActionField.LABEL)) {
                        return (String) field.get(ScanActionField.LABEL);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Creates a copy of the object state. (Deep clone using serialisation.)
     *
     * @return the copy
     */
    ScanAction newCopy() {
        // Every field's contents, including the nested maps and lists, must be serializable, or
        // the clone fails.
        return SerializationUtils.clone(this);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("type", type)
                .append("label", label)
                .append("enabled", enabled)
                .append("fields", fields)
                .append("settings", settings)
                .append("editable", editable)
                .append("annotation", annotation)
                .toString();
    }

}
