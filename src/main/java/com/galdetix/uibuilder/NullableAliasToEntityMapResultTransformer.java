/*
 * Turns each Hibernate result row into a map from column alias to value, keeping nulls as entries,
 * and hands out one shared instance through getInstance; whole lists pass through unchanged.
 */
package com.galdetix.uibuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class NullableAliasToEntityMapResultTransformer implements ResultTransformer {

    public static NullableAliasToEntityMapResultTransformer INSTANCE;

    public static NullableAliasToEntityMapResultTransformer getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new NullableAliasToEntityMapResultTransformer();
        }
        return INSTANCE;
    }

    public Object transformTuple(Object[] tuple, String[] aliases) {
        Map result = null;
        try {
            // A repeated alias keeps only its last value; if aliases is shorter than tuple, the
            // exception is printed and the map filled so far is returned.
            result = new HashMap(tuple.length);
            for (int i = 0; i < tuple.length; i++) {
                String alias = aliases[i];
                result.put(alias, tuple[i]);

            }
        } catch (Exception e) {
            System.out.println("hata");
            e.printStackTrace();
        }
        return result;
    }


    public List transformList(List list) {
        return list;
    }

}
