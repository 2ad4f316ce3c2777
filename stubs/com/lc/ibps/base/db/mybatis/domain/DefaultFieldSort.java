/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.query.Direction;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DefaultFieldSort {
    private String field;
    private Direction direction;
}
