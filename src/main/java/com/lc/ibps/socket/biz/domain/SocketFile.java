/*
 * Inserts one SocketFilePo as one row of IBPS_SOCKET_FILE on each create call, using Spring's
 * SimpleJdbcInsert.
 */
package com.lc.ibps.socket.biz.domain;

import com.lc.ibps.socket.model.persistence.entity.SocketFilePo;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Component;

/** Writes file notices to IBPS_SOCKET_FILE. */
@Component
public class SocketFile {
    private final SimpleJdbcInsert insert;

    public SocketFile(DataSource dataSource) {
        // The insert reads the table's columns from database metadata on first use. It fills each
        // column from the bean property whose name matches.
        this.insert = new SimpleJdbcInsert(dataSource).withTableName("IBPS_SOCKET_FILE");
    }

    public void create(SocketFilePo po) {
        insert.execute(new BeanPropertySqlParameterSource(po));
    }
}
