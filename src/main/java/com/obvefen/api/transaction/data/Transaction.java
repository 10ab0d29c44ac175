package com.obvefen.api.transaction.data;

/**
 * One entry of the user's points ledger: a credit or a debit, with the balance after it.
 */
public interface Transaction {
    enum TransactionKind {
        CREDIT, DEBIT, UNKNOWN
    }

    /** Where the points came from or went to. */
    enum TransactionSource {
        ACHIEVEMENT, CONTEST, SPONSOR, MERCHANT_REWARDS, ENTERPRISE, COMP, USED, UNKNOWN
    }

    /** What the points were for. */
    enum TransactionPointsType {
        DONATION, SWEEPSTAKES, MERCHANDISE, DIGITAL, PHYSICAL, RECEIPT, LOYALTY_CARD,
        ACHIEVEMENT, HISTORICAL, SPONSER, IMAGE_VALIDATION, COMPED, OFFER, UNKNOWN
    }

    /** The user's points after this transaction. */
    int getBalance();

    String getDate();

    String getDescription();

    /** The amount, always positive; getTransaction() tells a credit from a debit. */
    int getPoints();

    String getRecordID();

    /** The id of what the transaction is about (the place, the order and so on). */
    String getRecordModelID();

    TransactionKind getTransaction();

    TransactionSource getSource();

    TransactionPointsType getType();
}
