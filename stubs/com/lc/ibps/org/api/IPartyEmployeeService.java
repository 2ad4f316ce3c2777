/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

import java.util.List;

public interface IPartyEmployeeService {

    APIResult<List<PartyEmployeePo>> findAll();
}
