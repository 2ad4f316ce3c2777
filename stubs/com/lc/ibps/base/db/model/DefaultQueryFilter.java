/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DefaultQueryFilter {
    private final List<Filter> filters = new ArrayList<>();
    private DefaultPage page;

    /** A condition on a column: field op value. */
    public record Filter(String field, Object value, QueryOP op) {
    }

    public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
        filters.add(new Filter(field, realValue, op));
    }
}
