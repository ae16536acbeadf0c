// Stand-in of the printer SDK: a card held to the card reader.
package jp.co.velralio.ssdk.framework.type;

public class CardInfo {
    private final byte[] cardId;

    public CardInfo(byte[] cardId) {
        this.cardId = cardId;
    }

    public byte[] getCardId() {
        return cardId;
    }
}
