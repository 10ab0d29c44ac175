/*
 * Turns one transaction map from the points transactions response into a read-only Transaction.
 * The constructor removes each known key from the map it is given and keeps the rest as extras, an
 * unmodifiable view over that same reduced map. The kind, source and type stay as raw strings and
 * are translated to enums on every getter call, with null or unrecognised text giving UNKNOWN.
 */
package com.obvefen.core.transaction.data;

import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreTransaction implements Transaction {
    @Override
    public int getBalance() {
        return balance;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public String getRecordID() {
        return record_id;
    }

    @Override
    public String getRecordModelID() {
        return record_model_id;
    }

    @Override
    public TransactionKind getTransaction() {
        TransactionKind kind;
        // A String switch on null throws NullPointerException, so a missing value is switched as
        // the empty string, which lands in the default branch.
        switch (transaction != null ? transaction : "") {
            case "credit":
                kind = TransactionKind.CREDIT;
                break;
            case "debit":
                kind = TransactionKind.DEBIT;
                break;
            default:
                kind = TransactionKind.UNKNOWN;
                break;
        }
        return kind;
    }

    @Override
    public TransactionSource getSource() {
        TransactionSource transactionSource;
        // Some of these strings (achievement, sponsor, comp) also appear in getType; the two
        // getters are independent and map them to different enums.
        switch (source != null ? source : "") {
            case "achievement":
                transactionSource = TransactionSource.ACHIEVEMENT;
                break;
            case "contest":
                transactionSource = TransactionSource.CONTEST;
                break;
            case "sponsor":
                transactionSource = TransactionSource.SPONSOR;
                break;
            case "merchant_rewards":
                transactionSource = TransactionSource.MERCHANT_REWARDS;
                break;
            case "enterprise":
                transactionSource = TransactionSource.ENTERPRISE;
                break;
            case "comp":
                transactionSource = TransactionSource.COMP;
                break;
            case "used":
                transactionSource = TransactionSource.USED;
                break;
            default:
                transactionSource = TransactionSource.UNKNOWN;
                break;
        }
        return transactionSource;
    }

    @Override
    public TransactionPointsType getType() {
        TransactionPointsType t;
        switch (type != null ? type : "") {
            case "donation":
                t = TransactionPointsType.DONATION;
                break;
            case "sweepstakes":
                t = TransactionPointsType.SWEEPSTAKES;
                break;
            case "merchandise":
                t = TransactionPointsType.MERCHANDISE;
                break;
            case "digital":
                t = TransactionPointsType.DIGITAL;
                break;
            case "physical":
                t = TransactionPointsType.PHYSICAL;
                break;
            case "receipt":
                t = TransactionPointsType.RECEIPT;
                break;
            case "loyalty_card":
                t = TransactionPointsType.LOYALTY_CARD;
                break;
            case "achievement":
                t = TransactionPointsType.ACHIEVEMENT;
                break;
            case "historical":
                t = TransactionPointsType.HISTORICAL;
                break;
            // The server strings "sponsor" and "comp" map to the constants SPONSER and COMPED, so
            // search by the quoted text here rather than by constant name.
            case "sponsor":
                t = TransactionPointsType.SPONSER;
                break;
            case "image_validation":
                t = TransactionPointsType.IMAGE_VALIDATION;
                break;
            case "comp":
                t = TransactionPointsType.COMPED;
                break;
            case "offer":
                t = TransactionPointsType.OFFER;
                break;
            default:
                t = TransactionPointsType.UNKNOWN;
                break;
        }
        return t;
    }

    /**
     * Returns null for a null map, and TransactionResult adds that null to its list as it is.
     */
    public static Transaction make(Map data) {
        return (data == null ? null : new CoreTransaction(data));
    }

    /**
     * Keys are removed rather than read, so the caller's map loses these entries; the direct
     * String casts throw ClassCastException when another type arrives, which
     * TransactionsController reports as a generic failure.
     */
    public CoreTransaction(Map data) {
        // balance and points pass 0 as the fallback argument to CoreUtils.asInt.
        balance = CoreUtils.asInt(data.remove("balance"), 0);
        date = (String)data.remove("date");
        description = (String)data.remove("description");
        points = CoreUtils.asInt(data.remove("points"), 0);
        record_id = (String)data.remove("record_id");
        // Unlike the other string fields, this one goes through CoreUtils.asString instead of a
        // cast.
        record_model_id = CoreUtils.asString(data.remove("record_model_id"));
        transaction = (String)data.remove("transaction");
        source = (String)data.remove("source");
        type = (String)data.remove("type");
        // Wraps the same map rather than a copy, so everything not removed above stays visible as
        // extras.
        extras = Collections.unmodifiableMap(data);
    }

    private final int balance;
    private final String date;
    private final String description;
    private final int points;
    private final String record_id;
    private final String record_model_id;
    private final String transaction;
    private final String source;
    private final String type;
    private final Map extras;
}
