/*
 * Reads IBPS_SOCKET_MESSAGE rows into SocketMessagePo beans. get fetches one row by id. query
 * builds a filtered, ordered and paged SELECT from a DefaultQueryFilter, binding the values and
 * the paging as parameters. Both methods share one row mapper, which strips each column's trailing
 * underscore so that Spring can match it to a property.
 */
package com.lc.ibps.socket.biz.repository;

import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** Reads socket messages from IBPS_SOCKET_MESSAGE. */
@Repository
public class SocketMessageRepository {
    // columns are the properties in upper snake case with a trailing underscore: TO_USER_ID_ -> toUserId
    private static final RowMapper<SocketMessagePo> MAPPER = new BeanPropertyRowMapper<>(SocketMessagePo.class) {
        @Override
        protected String lowerCaseName(String name) {
            // Stripping first turns IS_RECEIVE_ into IS_RECEIVE, which lowercases to is_receive,
            // the underscore key Spring keeps for isReceive. A trailing underscore would block the
            // match.
            return super.lowerCaseName(name.replaceAll("_$", ""));
        }
    };
    private final JdbcTemplate jdbcTemplate;

    public SocketMessageRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public SocketMessagePo get(String id) {
        List<SocketMessagePo> list = jdbcTemplate.query("SELECT * FROM IBPS_SOCKET_MESSAGE WHERE ID_ = ?", MAPPER, id);
        // Using query rather than queryForObject makes an unknown id give null instead of an
        // exception. If several rows match, the first one returned is used.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The messages that match every filter, sorted and paged as the filter's page says. */
    public List<SocketMessagePo> query(DefaultQueryFilter queryFilter) {
        // WHERE 1 = 1 lets every filter be appended the same way, as " AND ...".
        StringBuilder sql = new StringBuilder("SELECT * FROM IBPS_SOCKET_MESSAGE WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        for (DefaultQueryFilter.Filter filter : queryFilter.getFilters()) {
            // Field names and operators go into the SQL text as given, and only values are bound.
            // field must therefore already be a column name such as TO_USER_ID_.
            sql.append(" AND ").append(filter.field()).append(' ').append(filter.op().getOperator()).append(" ?");
            args.add(filter.value());
        }
        DefaultPage page = queryFilter.getPage();
        List<String> orders = new ArrayList<>();
        for (DefaultFieldSort sort : page.getOrders()) {
            // Each capital letter gets an underscore before it, then the name is upper-cased and
            // given a trailing underscore. For example, sendTime becomes send_Time, then
            // SEND_TIME_, followed by the direction ASC or DESC.
            orders.add(sort.getField().replaceAll("([A-Z])", "_$1").toUpperCase() + "_ " + sort.getDirection());
        }
        // With no sort orders, ORDER BY is left out; LIMIT ? OFFSET ? is added every time.
        sql.append(orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders)).append(" LIMIT ? OFFSET ?");
        args.add(page.getLimit());
        // Pages count from 1: page 3 with limit 20 gives OFFSET 40, so page must be at least 1.
        args.add((page.getPage() - 1) * page.getLimit());
        return jdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }
}
