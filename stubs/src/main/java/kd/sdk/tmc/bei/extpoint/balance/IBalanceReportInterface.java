// Stand-in for the SDK's balance report extension point: extra account filter and fields.
package kd.sdk.tmc.bei.extpoint.balance;

import kd.bos.orm.query.QFilter;

public interface IBalanceReportInterface {

    QFilter getAccountFilter(QFilter filter);

    String getAccountFields();
}
