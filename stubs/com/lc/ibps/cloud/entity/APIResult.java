/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.cloud.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class APIResult<T> {
    private boolean success;
    private T data;
}
