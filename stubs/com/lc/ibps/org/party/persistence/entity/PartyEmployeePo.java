/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.org.party.persistence.entity;

import lombok.Data;

@Data
public class PartyEmployeePo {
    private String id;
}
