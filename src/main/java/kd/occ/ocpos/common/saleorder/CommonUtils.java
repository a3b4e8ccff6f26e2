package kd.occ.ocpos.common.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 零售单据通用方法
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 币别汇率：原币 1 单位折合目标币的数额。同币别为 1；取汇率表（bd_exrate）中生效日期不晚于今天的最新汇率，
     * 无正向汇率时取反向汇率的倒数，均无时为 0
     */
    public static BigDecimal getCurrencyRate(long fromCurrencyId, long toCurrencyId) {
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = latestRate(fromCurrencyId, toCurrencyId);
        if (rate.signum() != 0) {
            return rate;
        }
        BigDecimal inverse = latestRate(toCurrencyId, fromCurrencyId);
        return inverse.signum() == 0 ? BigDecimal.ZERO : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal latestRate(long fromCurrencyId, long toCurrencyId) {
        QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId);
        filter.and("tocurrency", "=", toCurrencyId);
        filter.and("effectdate", "<=", TimeServiceHelper.now());
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate, effectdate", new QFilter[]{filter}, "effectdate desc", 1);
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal("rate");
    }
}
