/*
 * Persists socket messages. create inserts a whole SocketMessagePo into IBPS_SOCKET_MESSAGE, and
 * update later writes only that row's receipt.
 */
package com.lc.ibps.socket.biz.domain;

import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Component;

/** Writes socket messages to IBPS_SOCKET_MESSAGE. */
@Component
public class SocketMessage {
    private final JdbcTemplate jdbcTemplate;
    private final SimpleJdbcInsert insert;

    public SocketMessage(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // Columns are matched to bean properties by name, using table metadata read on the first
        // execute.
        this.insert = new SimpleJdbcInsert(dataSource).withTableName("IBPS_SOCKET_MESSAGE");
    }

    public void create(SocketMessagePo po) {
        insert.execute(new BeanPropertySqlParameterSource(po));
    }

    /** Saves the receipt of the message. */
    public void update(SocketMessagePo po) {
        // Only the receipt flag and receipt time change, keyed by ID_. Other fields of po are
        // ignored, and an unknown id updates no row and raises no error.
        jdbcTemplate.update("UPDATE IBPS_SOCKET_MESSAGE SET IS_RECEIVE_ = ?, RECEIVE_TIME_ = ? WHERE ID_ = ?",
                po.getIsReceive(), po.getReceiveTime(), po.getId());
    }
}
