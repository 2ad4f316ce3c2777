/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.ObjectUtils;

public class BeanUtils extends ObjectUtils {
}
