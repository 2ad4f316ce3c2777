/* Stand-in for the IBPS organisation service: its employees are the ids in the setting ibps.org.employees. */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PartyEmployeeServiceStub implements IPartyEmployeeService {
    @Value("${ibps.org.employees:}")
    private List<String> employeeIds;

    @Override
    public APIResult<List<PartyEmployeePo>> findAll() {
        List<PartyEmployeePo> employees = new ArrayList<>();
        for (String id : employeeIds) {
            PartyEmployeePo employee = new PartyEmployeePo();
            employee.setId(id.trim());
            employees.add(employee);
        }
        return new APIResult<>(true, employees);
    }
}
