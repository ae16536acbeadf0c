/*
 * Sends a scan action's field values to the server for validation and turns a reported failure
 * into a (field id, message) pair for the caller to show. The message is the server's custom text
 * when it has one. Otherwise it is a localized template looked up by message key and filled with
 * the failing field's label followed by the server's arguments.
 */
package com.brarorex.device.scan;

import android.util.Pair;

import com.brarorex.android.common.StringResolver;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanFieldsValidator {
    private static final Logger logger = LoggerFactory.getLogger(ScanFieldsValidator.class);
    /**
     * Validate all fields for the scan job and return the id of the invalid field and the error message.
     * @return A pair of (field id, errorMessage), or null if validation passed
     */
    @Nullable
    public static Pair<String, String> validateAllFields(ScanAction scanAction) {

        // The request carries the logged-in user name, the scan action id and its current field
        // values, and the reply is a flat string map that fromMap parses.
        final Map<String, String> response =
                Controller.getInstance().getConnection().validateIntegratedScanJobParams(
                        ClientGlobal.getInstance().getLoggedInUserName(),
                        "",
                        scanAction.id,
                        scanAction.fields);

        final IntegratedScanValidationResponse fieldValidationResponse = IntegratedScanValidationResponse.fromMap(response);

        if (fieldValidationResponse.validationFailed()) {
            logger.debug("validation failed, fieldID: {}, customMsg: {}, msgKey: {}, args: {}",
                    fieldValidationResponse.getFieldID(),
                    fieldValidationResponse.getCustomMessage(),
                    fieldValidationResponse.getMessageKey(),
                    fieldValidationResponse.getMessageArgs());
            final String msg;
            if (StringUtils.isNotEmpty(fieldValidationResponse.getCustomMessage())) {
                msg = fieldValidationResponse.getCustomMessage();
            } else {
                // The field label goes first so it fills the template's first format specifier.
                // For a template with three %s and server args ["1", "10"], the label takes the
                // first slot and "1" and "10" take the next two.
                List<Object> args = new ArrayList<>();
                args.add(scanAction.getFieldLabelByID(fieldValidationResponse.getFieldID()));
                args.addAll(Arrays.asList(fieldValidationResponse.getMessageArgs()));
                msg = getFailureMessage(fieldValidationResponse.getMessageKey(),
                        args.toArray());
            }
            return new Pair<>(fieldValidationResponse.getFieldID(), msg);
        }
        return null;
    }

    private static String getFailureMessage(String messageKey, Object... args) {
        String msg = StringResolver.get(messageKey);
        try {
            // If the template needs more arguments than were supplied, the assignment never
            // happens. The raw template is then returned without its asterisks removed.
            msg = String.format(msg, args);
            return msg.replace("*", "");
        } catch(MissingFormatArgumentException e) {
            logger.error("not enough arguments for the message, will just display the message without args: {}", msg);
            return msg;
        }
    }
}
