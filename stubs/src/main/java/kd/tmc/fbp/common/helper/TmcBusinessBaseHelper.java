// Stand-in for the foundation library's business data helper: exchange rates from bd_exrate
// records {fromcurrency, tocurrency, rate, effectdate} (1 fromcurrency = rate tocurrency from
// effectdate on; the latest effective record counts, the inverse record is used inverted).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcBusinessBaseHelper {

    /**
     * One row per currency of the list: tarcurrency (that currency) and rate (one unit of it in
     * the given currency at the date; null when no rate is known). The org's own rate table and
     * the last flag (the report passes false) have no counterpart here.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long currencyId, long orgId, Date date, boolean flag) {
        List<Object[]> rows = new ArrayList<>();
        for (Long from : currencyIds) {
            rows.add(new Object[]{from, rate(from, currencyId, date)});
        }
        return new DataSet(new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}), rows);
    }

    private static BigDecimal rate(Long from, Long to, Date date) {
        if (from.equals(to)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = latest(from, to, date);
        if (direct != null) {
            return direct;
        }
        BigDecimal inverse = latest(to, from, date);
        return inverse == null ? null : BigDecimal.ONE.divide(inverse, MathContext.DECIMAL64);
    }

    private static BigDecimal latest(Long from, Long to, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", from).and("tocurrency", "=", to);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        return Store.load("bd_exrate", filter.toArray()).stream()
                .max(Comparator.comparing((DynamicObject r) -> r.getDate("effectdate"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .map(r -> r.getBigDecimal("rate")).orElse(null);
    }
}
