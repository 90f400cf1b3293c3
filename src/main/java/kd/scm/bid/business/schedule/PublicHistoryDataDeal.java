/*
 * Backfills the business partner of bid publish supplier rows from their suppliers in three
 * passes. First it loads every publish bill with its sections and supplier rows, and gathers the
 * rows that lack a partner together with their supplier ids. Then it loads just those suppliers in
 * one query. Finally it sets the partners and saves only the bills that gained one.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发标商务伙伴历史数据处理：发标单供应商分录的商务伙伴取自供应商
 */
public class PublicHistoryDataDeal {

    /**
     * Gives every supplier row of the bid publish bills that has no business partner the one of
     * its supplier. Rows with no supplier, or whose supplier has none, stay as they are.
     */
    public void updateData() {
        // An empty filter array loads all publish bills, selecting the supplier and partner fields
        // of the nested rows.
        DynamicObject[] publishs = BusinessDataServiceHelper.load("bid_bidpublish",
                "bidsection.supplierentry.supplier,bidsection.supplierentry.bizpartner", new QFilter[0]);
        // 待更新的供应商分录 -> 所属发标单
        Map<DynamicObject, DynamicObject> rowBills = new IdentityHashMap<>();
        // Ids may repeat when several rows share a supplier.
        List<Object> supplierIds = new ArrayList<>();
        for (DynamicObject publish : publishs) {
            for (DynamicObject section : publish.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = row.getDynamicObject("supplier");
                    if (supplier != null && row.getDynamicObject("bizpartner") == null) {
                        rowBills.put(row, publish);
                        supplierIds.add(supplier.getPkValue());
                    }
                }
            }
        }
        // With nothing to fill, the supplier query is never made.
        if (rowBills.isEmpty()) {
            return;
        }

        // Keyed by the id as text, so the lookup below matches whatever object type the id comes
        // as.
        Map<String, DynamicObject> partners = new HashMap<>(16);
        for (DynamicObject supplier : BusinessDataServiceHelper.load("bd_supplier", "id,bizpartner",
                new QFilter[]{new QFilter("id", "in", supplierIds)})) {
            // A supplier without a partner maps to null, which the loop below treats like an
            // unknown supplier and skips.
            partners.put(String.valueOf(supplier.getPkValue()), supplier.getDynamicObject("bizpartner"));
        }

        // A set, so a bill with several filled rows is saved once, in first-seen order.
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (Map.Entry<DynamicObject, DynamicObject> rowBill : rowBills.entrySet()) {
            DynamicObject row = rowBill.getKey();
            DynamicObject bizpartner = partners.get(String.valueOf(row.getDynamicObject("supplier").getPkValue()));
            if (bizpartner != null) {
                row.set("bizpartner", bizpartner);
                changed.add(rowBill.getValue());
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
