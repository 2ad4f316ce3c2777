package com.lc.ibps.socket.biz.service;

import com.lc.ibps.socket.model.entity.PushSocketMessageVo;
import com.lc.ibps.socket.model.entity.PushSocketMessagesVo;
import com.lc.ibps.socket.model.persistence.entity.SocketFilePo;
import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;

import java.util.List;

/**
 * Entry points for pushing chat messages and file notices to socket users, plus issuing and
 * revoking each user's connection token.
 */
public interface ISocketBizService {

    /**
     * 批量推送消息至指定用户
     *
     * @param toUserId
     * @param msgDatas
     */
    void pushMsgList(String toUserId, List<SocketMessagePo> msgDatas);


    /**
     * 推送消息至多个用户
     *
     * @param pushSocketMessagesVo
     */
    void pushMsgList(PushSocketMessagesVo pushSocketMessagesVo);


    /**
     * 批量推送文件通知至指定用户
     *
     * @param toUserId
     * @param fileMsgDatas
     */
    void pushFileMsg(String toUserId, List<SocketFilePo> fileMsgDatas);


    /**
     * 推送消息至多个用户
     *
     * @param pushSocketMessageVo
     */
    void pushMsg(PushSocketMessageVo pushSocketMessageVo);

    /**
     * 批量推送消息
     *
     * @param msgDatas 消息对象，按各自的接收人逐一发送
     */
    void pushMsgList(List<SocketMessagePo> msgDatas);

    /**
     * 推送消息至多个用户
     *
     * @param msgPo 消息对象，不指定接收人，会通过员工表查询所有用户信息，逐一发送
     */
    void pushMsg(SocketMessagePo msgPo);

    /**
     * 批量推送文件通知至多个用户
     *
     * @param fileMsgDatas
     */
    void pushFileMsg(List<SocketFilePo> fileMsgDatas);

    /**
     * 推送文件通知至指定用户
     *
     * @param msgPo
     */
    void pushFileMsg(SocketMessagePo msgPo);

    /**
     * Issues a new connection token for the user and drops any earlier one. Returns null for a
     * blank user id.
     */
    String getToken(String userId);
    
    /**
     * Revokes the user's current token so it no longer passes the access check.
     */
    void removeToken(String userId);

}
