/*
 * Row of IBPS_SOCKET_FILE. SimpleJdbcInsert matches its properties to columns by name, for example
 * ownerId to OWNER_ID_.
 */
package com.lc.ibps.socket.model.persistence.entity;

import java.util.Date;

import lombok.Data;

@Data
public class SocketFilePo {
    private String id;
    private String ownerId;
    private String name;
    private String type;
    private String storageId;
    private String isDownload;
    private String createBy;
    private Date createTime;
    private Date updateTime;
}
