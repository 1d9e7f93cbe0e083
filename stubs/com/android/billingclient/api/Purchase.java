// Stand-in for Google Play Billing's purchase: one the store holds for the user.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    final String type;
    private final String product;
    private final int state;
    private final String token;
    private final String accountId;
    private final boolean acknowledged;

    /**
     * This stub is built from plain fields, whereas Play Billing's public constructor parses the
     * purchase's JSON and its signature.
     */
    public Purchase(String type, String product, int state, String token, String accountId, boolean acknowledged) {
        this.type = type;
        this.product = product;
        this.state = state;
        this.token = token;
        this.accountId = accountId;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Null when the purchase was made without an account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }

    /**
     * Play Billing also defines UNSPECIFIED_STATE as 0, which is absent here.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }
}
