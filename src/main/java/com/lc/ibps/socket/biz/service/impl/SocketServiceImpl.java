/*
 * Connects the socket layer to message storage. It issues connection tokens, checks socket
 * handshakes, stores outgoing messages and file notices, and delivers them over live Netty
 * channels. One Redis hash holds each user's SocketUserInfo twice, under the token and under the
 * user id, and getToken, accessCheck and removeToken keep both entries in step. The push paths end
 * in push, which stamps and optionally saves a SocketMessagePo, and then sendMsgTo, which reads
 * the recipient's channel id from Redis and the open context from NettyConstants.CHANNEL_MAP.
 * Saved messages that are not delivered stay flagged unreceived; accessCheck replays them on
 * reconnect, and answer marks them received.
 */
package com.lc.ibps.socket.biz.service.impl;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.biz.domain.SocketFile;
import com.lc.ibps.socket.biz.domain.SocketMessage;
import com.lc.ibps.socket.biz.repository.SocketMessageRepository;
import com.lc.ibps.socket.biz.service.ISocketBizService;
import com.lc.ibps.socket.biz.service.entity.SocketUserInfo;
import com.lc.ibps.socket.constants.SocketBizConstants;
import com.lc.ibps.socket.model.entity.PushSocketMessageVo;
import com.lc.ibps.socket.model.entity.PushSocketMessagesVo;
import com.lc.ibps.socket.model.persistence.entity.SocketFilePo;
import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.netty.utils.GenSecretKeyUtil;
import com.lc.ibps.socket.netty.utils.NettyMessageUtils;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside a Spring transaction, so the message and file rows written while
 * pushing belong to that method's transaction.
 */
@Transactional
@Service
public class SocketServiceImpl implements IWebSocketService, ISocketBizService {
    private final static Logger logger = LoggerFactory.getLogger(SocketServiceImpl.class);
    /**
     * Name of the Redis hash. Each user has two fields in it, the token and the user id, both
     * mapping to the same SocketUserInfo, so it can be looked up from either side.
     */
    private static final String CACHE_SOCKET_KEY = "socket.cache";
    /**
     * Set by the autowired setters below. The repository reads messages, the two domain objects
     * write message and file rows, and the employee service supplies recipients for broadcasts.
     */
    private SocketMessageRepository socketMessageRepository;
    private SocketMessage socketMessage;
    private SocketFile socketFile;
    private IPartyEmployeeService partyEmployeeService;

    @Autowired
    public void setSocketMessageRepository(SocketMessageRepository socketMessageRepository) {
        this.socketMessageRepository = socketMessageRepository;
    }

    @Autowired
    public void setSocketMessage(SocketMessage socketMessage) {
        this.socketMessage = socketMessage;
    }

    @Autowired
    public void setSocketFile(SocketFile socketFile) {
        this.socketFile = socketFile;
    }

    @Autowired
    public void setPartyEmployeeService(IPartyEmployeeService partyEmployeeService) {
        this.partyEmployeeService = partyEmployeeService;
    }

    @Override
    public String accessCheck(String token, ChannelHandlerContext ctx, FullHttpRequest req, String channelId) {
        if (logger.isDebugEnabled()) {
            logger.debug("AccessCheck Start => channelId: [{}]", channelId);
        }

        // The Redis call can return a null Boolean, so it is turned into false before unboxing. An
        // unknown token returns null, which rejects the connection.
        Boolean hasKey = RedisUtil.redisTemplate.opsForHash().hasKey(CACHE_SOCKET_KEY, token);
        hasKey = Optional.ofNullable(hasKey).orElse(false);
        if (hasKey) {
            SocketUserInfo info = (SocketUserInfo) RedisUtil.redisTemplate.opsForHash().get(CACHE_SOCKET_KEY, token);
            // The stored entry must hold this same token. This rejects a value that matched a
            // user-id field rather than a token field.
            if (Objects.isNull(info) || !token.equals(info.getToken())) {
                return null;
            }
            // The channel id is written under both fields because sendMsgTo looks up by user id.
            // Offline messages are replayed only after this write, since delivery reads the
            // channel id back from Redis.
            info.setChannelId(channelId);
            RedisUtil.redisTemplate.opsForHash().put(CACHE_SOCKET_KEY, token, info);
            RedisUtil.redisTemplate.opsForHash().put(CACHE_SOCKET_KEY, info.getUserId(), info);
            // 推送离线消息
            checkPushNotReceiveMsg(info.getUserId());
            return info.getUserId();
        }
        return null;
    }

    @Async("pushMsgExecutor")
    void checkPushNotReceiveMsg(String userId) {
        // 查询未接收消息并推送
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        // Selects the user's stored messages still flagged N for received. Only answer changes
        // that flag, so sending a message here does not remove it from the results.
        queryFilter.addFilterWithRealValue("TO_USER_ID_", userId, userId, QueryOP.EQUAL);
        queryFilter.addFilterWithRealValue("IS_RECEIVE_", "N", "N", QueryOP.EQUAL);

        DefaultPage page = new DefaultPage();
        // Fetches pages of 100, oldest sendTime first, and stops at the first page shorter than
        // 100. For example, 250 pending messages are sent as pages 1, 2 and 3 (100, 100, 50),
        // while exactly 200 needs a third query that returns nothing.
        final int MAX = 100;
        int pageNo = 1;
        page.setPage(pageNo);
        page.setLimit(MAX);
        page.setOrders(new ArrayList<>());
        page.getOrders().add(new DefaultFieldSort("sendTime", Direction.fromString("asc")));
        queryFilter.setPage(page);

        List<SocketMessagePo> ssList;
        do {
            ssList = socketMessageRepository.query(queryFilter);
            if (ssList != null && !ssList.isEmpty()) {
                ssList.forEach(ss -> sendMsgTo(ss));
                // The page number only advances when rows came back; an empty or null result ends
                // the loop.
                pageNo++;
                page.setPage(pageNo);
            }
        } while (ssList != null && ssList.size() >= MAX);
    }

    @Override
    public void handle(ChannelHandlerContext ctx, IMDataProto.IMData.MsgData data, String userId) {
        // 处理具体场景业务逻辑
    }

    /**
     * Runs on client acknowledgement. It marks the stored message received, using the client's
     * timestamp in epoch milliseconds, which replaces the N flag the replay query filters on. An
     * unknown msgId changes nothing.
     */
    @Override
    public void answer(String msgId, long timestamp) {
        SocketMessagePo smPo = socketMessageRepository.get(msgId);
        if (BeanUtils.isNotEmpty(smPo)) {
            smPo.setIsReceive(SocketBizConstants.YesAndNoEnum.YES.getCode());
            smPo.setReceiveTime(new Date(timestamp));
            socketMessage.update(smPo);
        }
    }

    @Override
    public void channelClose(String channelId) {
        // 断链后续业务处理
    }


    /**
     * Issues a fresh token after removing any earlier one, so only the newest token passes
     * accessCheck. The new entry has no channel id until the client connects with it. A blank user
     * id returns null and touches nothing.
     */
    @Override
    public String getToken(String userId) {
        if (StringUtil.isNotBlank(userId)) {
            removeToken(userId);
            String token = GenSecretKeyUtil.genToken(userId);
            SocketUserInfo info = new SocketUserInfo();
            info.setToken(token);
            info.setUserId(userId);
            RedisUtil.redisTemplate.opsForHash().put(CACHE_SOCKET_KEY, token, info);
            RedisUtil.redisTemplate.opsForHash().put(CACHE_SOCKET_KEY, userId, info);
            return token;
        }
        return null;
    }

    @Override
    public void removeToken(String userId) {
        // 清除redis缓存中的令牌及用户信息
        Boolean hasKey = RedisUtil.redisTemplate.opsForHash().hasKey(CACHE_SOCKET_KEY, userId);
        hasKey = Optional.ofNullable(hasKey).orElse(false);
        // The lookup goes by user id because that field is the only way to find the token. Both
        // fields are then deleted, so neither the old token nor its channel id stays usable.
        if (hasKey) {
            SocketUserInfo info = (SocketUserInfo) RedisUtil.redisTemplate.opsForHash().get(CACHE_SOCKET_KEY, userId);
            if (Objects.isNull(info)) {
                return;
            }
            RedisUtil.redisTemplate.opsForHash().delete(CACHE_SOCKET_KEY, info.getToken());
            RedisUtil.redisTemplate.opsForHash().delete(CACHE_SOCKET_KEY, userId);
        }
    }

    @Override
    public void pushMsgList(String toUserId, List<SocketMessagePo> msgDatas) {
        // A blank recipient or an empty list returns at once. Otherwise each of the caller's
        // objects is retargeted to toUserId before going through the shared delivery path.
        if (StringUtil.isBlank(toUserId) || msgDatas == null || msgDatas.size() == 0) {
            return;
        }

        for (SocketMessagePo messagePo : msgDatas) {
            messagePo.setToUserId(toUserId);
        }

        pushMsgList(msgDatas);
    }

    @Override
    public void pushFileMsg(String toUserId, List<SocketFilePo> fileMsgDatas) {
        // The owner id set here is what transform2CommonMsg later uses as the recipient of the
        // notice.
        if (StringUtil.isBlank(toUserId) || fileMsgDatas == null || fileMsgDatas.size() == 0) {
            return;
        }

        for (SocketFilePo filePo : fileMsgDatas) {
            filePo.setOwnerId(toUserId);
        }

        pushFileMsg(fileMsgDatas);
    }

    @Async("pushMsgExecutor")
    @Override
    public void pushMsgList(List<SocketMessagePo> msgDatas) {
        // Each message goes to its own toUserId and is saved before sending, so an offline
        // recipient gets it later through the replay in accessCheck.
        if (msgDatas == null || msgDatas.size() == 0) {
            return;
        }

        for (SocketMessagePo messagePo : msgDatas) {
            push(messagePo, true);
        }
    }

    @Async("pushMsgExecutor")
    @Override
    public void pushMsgList(PushSocketMessagesVo pushSocketMessagesVo) {
        // Both lists must be non-null; if either is empty, the call ends without effect.
        if (pushSocketMessagesVo == null || pushSocketMessagesVo.getToUserIds().size() == 0 || pushSocketMessagesVo.getMessages().size() == 0) {
            return;
        }
        List<String> toUserIds = pushSocketMessagesVo.getToUserIds();
        List<SocketMessagePo> msgDatas = pushSocketMessagesVo.getMessages();
        // Every message goes to every recipient using the same object, and push gives it a fresh
        // id on each pass. So 2 messages for 3 users produce 6 saves with 6 distinct ids.
        for (SocketMessagePo messagePo : msgDatas) {
            for (String toUserId : toUserIds) {
                messagePo.setToUserId(toUserId);
                push(messagePo, true);
            }
        }
    }

    /**
     * Replaces any existing id, sets the read and received flags to N and the send time to now,
     * and records the sender as creator and updater. updateTime copies whatever createTime the
     * object already holds. When isNeedSave is true the row is saved before sending, so it exists
     * by the time the client's acknowledgement reaches answer.
     */
    private void push(SocketMessagePo messagePo, boolean isNeedSave) {
        String msgId = UniqueIdUtil.getId();
        messagePo.setId(msgId);
        messagePo.setIsReaded("N");
        messagePo.setIsReceive("N");
        messagePo.setSendTime(new Date());
        messagePo.setCreateBy(messagePo.getFromUserId());
        messagePo.setUpdateBy(messagePo.getFromUserId());
        messagePo.setUpdateTime(messagePo.getCreateTime());

        if (isNeedSave) {
            socketMessage.create(messagePo);
        }

        sendMsgTo(messagePo);
    }

    @Override
    @Async("pushMsgExecutor")
    public void pushMsg(SocketMessagePo msgPo) {
        // Broadcast to every employee: the same object is retargeted to each employee id in turn
        // and saved once per employee. A failed or empty lookup sends nothing.
        APIResult<List<PartyEmployeePo>> employeeResult = partyEmployeeService.findAll();
        if (employeeResult.isSuccess() && BeanUtils.isNotEmpty(employeeResult.getData())) {
            List<PartyEmployeePo> employees = employeeResult.getData();
            for (PartyEmployeePo employee : employees) {
                msgPo.setToUserId(employee.getId());
                push(msgPo, true);
            }
        }
    }

    @Override
    @Async("pushMsgExecutor")
    public void pushFileMsg(SocketMessagePo msgPo) {
        // File notices are not saved as messages; their record is the file row from
        // pushFileMsg(List). The notice reaches the owner only if they are online, and the replay
        // query never sees it.
        push(msgPo, false);
    }

    @Async("pushMsgExecutor")
    @Override
    public void pushMsg(PushSocketMessageVo pushSocketMessageVo) {
        // The recipient list must be non-null. An empty list or a missing message ends the call,
        // and each recipient then gets its own saved copy with a new id.
        if (pushSocketMessageVo == null || pushSocketMessageVo.getToUserIds().size() == 0 || pushSocketMessageVo.getMessage() == null) {
            return;
        }
        List<String> toUserIds = pushSocketMessageVo.getToUserIds();
        SocketMessagePo msgData = pushSocketMessageVo.getMessage();
        for (String toUserId : toUserIds) {
            msgData.setToUserId(toUserId);
            push(msgData, true);
        }
    }

    @Override
    public void pushFileMsg(List<SocketFilePo> fileMsgDatas) {
        if (fileMsgDatas == null || fileMsgDatas.size() == 0) {
            return;
        }

        // Each file gets a new id, an N download flag and current timestamps, is saved, and is
        // then sent to its owner as a message notice. The notice starts with the file's id, but
        // push replaces it with another new id.
        for (SocketFilePo filePo : fileMsgDatas) {
            String fileId = UniqueIdUtil.getId();
            filePo.setId(fileId);
            filePo.setIsDownload("N");
            filePo.setCreateTime(new Date());
            filePo.setUpdateTime(new Date());

            socketFile.create(filePo);

            pushFileMsg(transform2CommonMsg(filePo));
        }
    }

    /**
     * 发送消息至指定客户端
     *
     * @param smPo 发送消息内容
     */
    private void sendMsgTo(SocketMessagePo smPo) {
        // Only recipients with a user-id field in the cache are tried; others are skipped without
        // logging, and their saved message stays unreceived.
        Boolean hasKey = RedisUtil.redisTemplate.opsForHash().hasKey(CACHE_SOCKET_KEY, smPo.getToUserId());
        hasKey = Optional.ofNullable(hasKey).orElse(false);
        if (hasKey) {
            try {
                IMDataProto.IMData.MsgData.Builder builder = IMDataProto.IMData.MsgData.newBuilder();
                builder.setId(smPo.getId());
                builder.setToUserId(smPo.getToUserId());
                builder.setMsgType(smPo.getType());
                builder.setCustomType(smPo.getCustomType());
                builder.setMsgBody(smPo.getBody());
                // The send time is sent as epoch milliseconds. A missing send time, or a null text
                // field in the setters above, throws and ends in the catch block below.
                builder.setSendTime(smPo.getSendTime().getTime());
                if (StringUtil.isNotBlank(smPo.getExpand())) {
                    // The expand JSON is flattened into string pairs, so a number such as the
                    // duration of 5000 arrives as the text "5000".
                    Map<String, Object> ext = JacksonUtil.toMap(smPo.getExpand());
                    ext.forEach((k, v) -> builder.putExpand(k, v.toString()));
                }

                IMDataProto.IMData.MsgData.FromUser.Builder fromUser = IMDataProto.IMData.MsgData.FromUser.newBuilder();
                fromUser.setId(smPo.getFromUserId());
                builder.setFromUser(fromUser.build());

                // 获取用户对应通道，通道为空，说明用户离线
                SocketUserInfo socketUserInfo = (SocketUserInfo) RedisUtil.redisTemplate.opsForHash().get(CACHE_SOCKET_KEY, smPo.getToUserId());
                if (Objects.isNull(socketUserInfo)) {
                    return;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("获得缓存中的用户信息 => userId: [{}]", socketUserInfo.getUserId());
                }
                String channelId = socketUserInfo.getChannelId();
                if (logger.isDebugEnabled()) {
                    logger.debug("channelId: [{}], isNotBlank: [{}]", socketUserInfo.getChannelId(), StringUtil.isNotBlank(channelId));
                }
                // Delivery needs both a channel id in Redis and a live context in the in-process
                // CHANNEL_MAP. Without both, the message is only logged here and not retried.
                if (StringUtil.isNotBlank(channelId) && NettyConstants.CHANNEL_MAP.containsKey(channelId)) {
                    ChannelHandlerContext ctx = NettyConstants.CHANNEL_MAP.get(channelId);
                    if (logger.isDebugEnabled()) {
                        logger.debug("build => [{}]", builder.toString());
                    }
                    NettyMessageUtils.sendMessage(ctx, null, NettyConstants.DataType.MSG_PARAM, builder);
                } else {
                    logger.info("-------------------》用户{},未连接，消息推送失败！待用户重连再推", smPo.getToUserId());
                }
            } catch (Exception e) {
                // Errors are logged with the message as JSON and not rethrown, so one failed send
                // does not stop the rest of a batch.
                logger.error("推送信息异常：{}", JacksonUtil.toJsonString(smPo), e);
            }

        }
    }

    /**
     * 转换为公用消息逻辑
     *
     * @param fileMsg
     * @return
     */
    private SocketMessagePo transform2CommonMsg(SocketFilePo fileMsg) {
        // Maps a file onto a message of type and customType file. The file name becomes the body,
        // the owner the recipient and the creator the sender.
        SocketMessagePo target = new SocketMessagePo();
        target.setId(fileMsg.getId());
        target.setType("file");
        target.setCustomType("file");
        target.setBody(fileMsg.getName());
        target.setToUserId(fileMsg.getOwnerId());
        target.setFromUserId(fileMsg.getCreateBy());
        target.setSendTime(new Date());

        // Display hints plus the storage id, name and type of the file, stored as JSON in expand
        // and later flattened to strings by sendMsgTo.
        Map<String, Object> ext = new HashMap<String, Object>() {
            private static final long serialVersionUID = 1L;

            {
                put("title", "下载提示");
                put("style", "success");
                put("position", "bottom-right");
                put("duration", 5000);
                put("storageId", fileMsg.getStorageId());
                put("name", fileMsg.getName());
                put("type", fileMsg.getType());
            }
        };

        target.setExpand(JacksonUtil.toJsonString(ext));

        return target;
    }

}
