/*
 * Immutable pair of card number and access code that Gson serializes, under the keys cardNo and
 * accessCode, as the JSON body of a card-association request.
 */
package com.brarorex.device.pmitc.userauth;

import com.google.gson.annotations.SerializedName;

public class CardAssociation {

    @SerializedName("cardNo")
    private final String cardNo;

    @SerializedName("accessCode")
    private final String accessCode;

    public CardAssociation(String cardNumber, String accessCode) {
        this.cardNo = cardNumber;
        this.accessCode = accessCode;
    }

}
