/*
 * Resolves currencies and exchange rates: an organization's own currency, its company's accounting
 * currency and rate table, and a rate between two currencies found in bd_exrate. initCurrency ties
 * these together. It chooses the store's settlement currency, then looks up today's rate from it
 * to the company's local currency. Map values stay null wherever a step finds nothing.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 币别：组织本位币
 */
public final class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * 组织的本位币：组织（bos_org）上的币别，组织不存在或未设币别时为 null
     */
    public static DynamicObject getCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }

    /**
     * 组织所属公司的核算本位币与汇率表：baseCurrencyID、exchangeRateTableID；无公司或公司无核算信息时为 null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Without an org id no company lookup is made and the result is null.
        Map<String, Object> company = orgId == null ? null : OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        Map<String, Long> map = company == null ? null : BaseDataServiceHelper.getBaseAccountingInfo((Long) company.get("id"));
        // An empty accounting map is reported as null, so callers need only one check.
        return map == null || map.isEmpty() ? null : map;
    }

    /**
     * 汇率表中原币到目标币在该日生效的最新汇率（bd_exrate：exratetable、fromcurrency、tocurrency、rate、effectdate），
     * 无（或为 0）则取反向汇率的倒数；同币为 1；缺参数或查无汇率时为 null
     */
    public static BigDecimal getExChangeRate(Long fromCurrencyId, Long toCurrencyId, Long exRateTableId, Date date) {
        // Nulls are caught before the Long arguments are unboxed into exChangeRate's long
        // parameters, which would otherwise throw.
        if (fromCurrencyId == null || toCurrencyId == null || exRateTableId == null || date == null) {
            return null;
        }
        return exChangeRate(fromCurrencyId, toCurrencyId, exRateTableId, date);
    }

    /**
     * 同上，不限汇率表
     */
    public static BigDecimal getExChangeRate(long fromCurrencyId, long toCurrencyId, Date date) {
        return exChangeRate(fromCurrencyId, toCurrencyId, null, date);
    }

    private static BigDecimal exChangeRate(long fromCurrencyId, long toCurrencyId, Long exRateTableId, Date date) {
        // The parameters are primitive longs, so this compares values; the same currency needs no
        // query.
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(fromCurrencyId, toCurrencyId, exRateTableId, date);
        if (rate != null && rate.signum() != 0) {
            return rate;
        }
        // Example: with no USD to CNY rate but a CNY to USD rate of 0.14, the result is 1 ÷ 0.14 =
        // 7.1428571429 at 10 decimals. A zero inverse counts as missing, so there is never a
        // division by zero.
        BigDecimal inverse = rate(toCurrencyId, fromCurrencyId, exRateTableId, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(long fromCurrencyId, long toCurrencyId, Long exRateTableId, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId);
        filter.and("tocurrency", "=", toCurrencyId);
        if (exRateTableId != null) {
            filter.and("exratetable", "=", exRateTableId);
        }
        filter.and("effectdate", "<=", date);
        // Sorting by effect date descending and taking one row yields the latest rate effective on
        // or before the date; rates dated later are excluded by the filter.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[]{filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }

    /**
     * 门店的结算币：门店（渠道）上的币别，未设时取组织本位币；currencyid 为其 id（无则为 null），另有组织所属公司的
     * 本位币 locurrencyid、汇率表 exratetable 及结算币到本位币的财务汇率 financeexchangerate（无则为 null）
     */
    public static Map<String, Object> initCurrency(DynamicObject branch, Long orgId) {
        // 0 means the store has no currency set.
        long currencyId = DynamicObjectUtils.getPkValue(branch, "currency");
        // The organization currency is loaded only as a fallback, when the store has none and an
        // org id is given.
        DynamicObject orgCurrency = currencyId != 0L || orgId == null ? null : getCurrency(orgId);
        Map<String, Object> map = new HashMap<>();
        map.put("currencyid", currencyId != 0L ? Long.valueOf(currencyId) : orgCurrency == null ? null : orgCurrency.getPkValue());
        // 本位币、汇率表取组织所属公司的核算信息，财务汇率为结算币到本位币当日的汇率
        Map<String, Long> accounting = getCurrencyAndExRateTable(orgId);
        Long loCurrencyId = accounting == null ? null : accounting.get("baseCurrencyID");
        Long exRateTableId = accounting == null ? null : accounting.get("exchangeRateTableID");
        map.put("locurrencyid", loCurrencyId);
        map.put("exratetable", exRateTableId);
        Object settleCurrencyId = map.get("currencyid");
        // A missing settlement currency, local currency or rate table makes financeexchangerate
        // null; a settlement currency equal to the local one gives 1.
        map.put("financeexchangerate", getExChangeRate(settleCurrencyId == null ? null : ((Number) settleCurrencyId).longValue(),
            loCurrencyId, exRateTableId, kd.bos.servicehelper.TimeServiceHelper.today()));
        return map;
    }
}
