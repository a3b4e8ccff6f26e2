/*
 * Holds the script text the accounting tests splice into their data and refs objects: STORE goes
 * inside a data object and STORE_REFS inside a refs object, so both are comma-joined lists with no
 * outer braces. TODAY and YESTERDAY are fixed once, when the class loads, so a run spanning
 * midnight keeps the earlier date.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.time.LocalDate;

/** Test data the accounting forms share: user 100 is the default cashier (31) of store 11. */
final class Data {

    /**
     * LocalDate.toString gives yyyy-MM-dd, the form the tests compare with the date part of date
     * fields.
     */
    static final String TODAY = LocalDate.now().toString();
    static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    /** Stores 11 and 12 (currency CNY, sales org 20 whose currency is CNY), their cashiers, pay way types 1 cash and 2 card. */
    static final String STORE = "'ocdbd_channeluser': [{'id': 31, 'sysuser': 100, 'enable': '1', 'isdefault': true, 'owner': 11, 'iscashier': true},"
        + " {'id': 32, 'sysuser': 101, 'enable': '1', 'owner': 11, 'iscashier': true}, {'id': 34, 'sysuser': 103, 'enable': '1', 'owner': 11},"
        + " {'id': 33, 'sysuser': 102, 'enable': '1', 'owner': 12, 'iscashier': true}],"
        + "'ocdbd_channel': [{'id': 11, 'number': 'S01', 'name': 'Store A', 'currency': 7, 'saleorg': 20},"
        + " {'id': 12, 'number': 'S02', 'name': 'Store B', 'currency': 7, 'saleorg': 20}],"
        + "'bd_currency': [{'id': 7, 'number': 'CNY', 'name': 'Yuan'}, {'id': 8, 'number': 'USD', 'name': 'Dollar'}],"
        + "'bos_org': [{'id': 20, 'name': 'Sales Org', 'currency': 7}],"
        + "'bos_user': [{'id': 100, 'entryentity': [{'dpt': 40}]}], 'bos_adminorg': [{'id': 40, 'name': 'Front desk'}],"
        + "'ocdbd_paywaytype': [{'id': 1, 'number': 'CASH', 'name': 'Cash'}, {'id': 2, 'number': 'CARD', 'name': 'Card'}]";

    /**
     * Maps each reference field to its entity, so ids such as owner 11 or currency 7 resolve to
     * records carrying names and numbers.
     */
    static final String STORE_REFS = "'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocdbd_channel.currency': 'bd_currency',"
        + "'ocdbd_channel.saleorg': 'bos_org', 'bos_org.currency': 'bd_currency', 'bos_user.dpt': 'bos_adminorg'";

    private Data() {
    }
}
