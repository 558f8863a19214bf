package com.selmetor.management.billing;

/**
 * The outcome of a PaymentManager request: the billing response code (0 is OK, the service codes
 * run from 0 to 8, local failures are the negative IABHELPER_* codes) and a message.
 */
public class ManagerResult {
    private final int response;
    private final String message;

    public ManagerResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only code 0 counts as success. Any other service code and every negative local code is a
     * failure.
     */
    public boolean isSuccessful() {
        return response == PaymentManager.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "ManagerResult: " + response + " " + message;
    }
}
