// Replacement for the maker's pay module: the state of a trade a payment gateway reports.
package kd.occ.ocbase.common.pay.config;

public enum TradeStatus {
    SUCCESS, FAILED
}
