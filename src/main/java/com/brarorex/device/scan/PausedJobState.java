/*
 * Value object describing a paused scan job: the pages scanned so far, an optional reason, and
 * flags for error, whether scanning can continue and whether paper size detection failed.
 * Instances come only from the nested Builder, because the constructor is private. No setters
 * exist, so a state does not change once built. Equality and hash code cover all five fields, so
 * two states match only when every value matches.
 */
package com.brarorex.device.scan;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class PausedJobState {

    private String reason;
    private boolean inError;
    private boolean canContinue;
    private int pageCount;
    private boolean paperSizeDetectionFailed;

    private PausedJobState() {
    }

    public String getReason() {
        return reason;
    }

    public boolean isInError() {
        return inError;
    }

    public boolean isCanContinue() {
        return canContinue;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Sending needs at least one scanned page and a detected paper size. For example, 3 pages with
     * detection failed gives false, and 0 pages always gives false.
     */
    public boolean isCanSend() {
        return pageCount > 0 && !isPaperSizeDetectionFailed();
    }

    public boolean isPaperSizeDetectionFailed() {
        return paperSizeDetectionFailed;
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("pageCount", pageCount);
        toStringBuilder.append("inError", inError);
        toStringBuilder.append("reason", reason);
        toStringBuilder.append("canContinue", canContinue);
        toStringBuilder.append("paperSizeDetectionFailed", paperSizeDetectionFailed);
        return toStringBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PausedJobState that = (PausedJobState) o;

        // The same five fields feed equals and hashCode, so keep both lists in step when adding a
        // field.
        return new EqualsBuilder()
                .append(pageCount, that.pageCount)
                .append(inError, that.inError)
                .append(canContinue, that.canContinue)
                .append(reason, that.reason)
                .append(paperSizeDetectionFailed, that.paperSizeDetectionFailed)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(pageCount)
                .append(inError)
                .append(reason)
                .append(canContinue)
                .append(paperSizeDetectionFailed)
                .toHashCode();
    }

    /**
     * Page count is the only required value; every flag starts false and the reason starts null
     * until the matching method is called. Flags can only be switched on, never back off.
     */
    public static class Builder {
        private String reason;
        private boolean inError;
        private boolean canContinue;
        private boolean paperSizeDetectionFailed;
        private int pageCount;

        public Builder(int pageCount) {
            this.pageCount = pageCount;
        }

        public Builder withReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder inError() {
            this.inError = true;
            return this;
        }

        public Builder canContinue() {
            this.canContinue = true;
            return this;
        }

        public Builder sizeDetectionFailed() {
            this.paperSizeDetectionFailed = true;
            return this;
        }

        /**
         * Each build makes a new state from the builder's current values, so one builder can
         * produce several states.
         */
        public PausedJobState build() {
            PausedJobState justScanState = new PausedJobState();
            justScanState.pageCount = this.pageCount;
            justScanState.reason = this.reason;
            justScanState.inError = this.inError;
            justScanState.canContinue = this.canContinue;
            justScanState.paperSizeDetectionFailed = this.paperSizeDetectionFailed;
            return justScanState;
        }
    }
}
