/*
 * Connects a gateway to a RabbitMQ-based messaging layer in three ways. It reports which services
 * are registered or online, either through an HTTP processor at mqpHost or from the broker's
 * per-vhost queue listing. It sends messages to gateways over a topic exchange, either
 * fire-and-forget or with a private reply queue whose replies are matched back by correlation ID
 * through callbackMap and timeoutQueueMap; when saasCircuitBreaker is OPEN it posts them to an
 * HTTP standby endpoint instead. registerSaas stores this gateway's identity, then initAmqp
 * declares and consumes its own queue, runs the receiver on each message and publishes the result
 * to the sender's reply queue. doHeartbeat rebuilds that consumer and restarts the polling tasks
 * when they have stopped.
 */
package com.drarenor.queue.saas;

import com.drarenor.app.queue.DWQueueReceiver;
import com.drarenor.processor.enums.HttpMethod;
import com.drarenor.processor.http.model.QueryRegisterDetailResponseBody;
import com.drarenor.processor.http.model.QueryRegisterRequestBody;
import com.drarenor.processor.http.model.QueryRegisterResponseBody;
import com.drarenor.processor.model.QueueDetailInfo;
import com.drarenor.processor.model.QueueInfo;
import com.drarenor.processor.model.RegisterAP;
import com.drarenor.processor.model.RegisterDetailAP;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.queue.HttpUtil;
import com.drarenor.queue.RabbitmqTopicSupporter;
import com.drarenor.queue.TokenUtil;
import com.drarenor.queue.exceptions.MqConnectFailException;
import com.drarenor.queue.exceptions.ProcessorContenctFailException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.Charsets;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class SaasClientImpl extends SaasClient{

	private static final Log log = LogFactory.getLog(SaasClientImpl.class);
	
	
	
	/**
	 * Shared cached pool that runs the delivery handlers of both reply queues and the registered
	 * queue, plus the timeout watchers of the AMQP onSend path, so handleDelivery only hands work
	 * off and returns at once.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	
	
	/**
	 * Name of the durable queue this instance consumes; set by initAmqp from
	 * RabbitmqTopicSupporter and rewritten on every re-initialisation.
	 */
	private String queueName;
	
	/**
	 * Correlation ID to caller callback. Entries are added by the send paths and removed by the
	 * reply consumer, by the standby task's finally block or by a timeout branch. The map is
	 * synchronized because caller threads and executor threads both touch it.
	 */
	protected Map<String,CompleteCallback> callbackMap = Collections.synchronizedMap(new HashMap<String,CompleteCallback>());
	
	/**
	 * Correlation ID to a one-slot queue that the side receiving the reply offers true into; the
	 * waiting thread polls it, and a null poll result means the wait timed out.
	 */
	protected Map<String,BlockingQueue<Boolean>> timeoutQueueMap = Collections.synchronizedMap(new HashMap<String,BlockingQueue<Boolean>>());
	
	
	/**
	 * Becomes true only at the end of a successful initAmqp(), so doHeartbeat attempts consumer
	 * recovery only after the first registration has completed. The field shares its name with the
	 * initAmqp() method.
	 */
	protected Boolean initAmqp = false;
	
	
	/**
	 * Channel that carries the registered consumer; initAmqp replaces it on each call, and
	 * doHeartbeat checks whether it is still open.
	 */
	private Channel saasChannel;
	
	
	
	
	/**
	 * 查询部署在MQP上的队列；
	 * 可用于网关服务检测能力选取、更复杂的是需要网关具备某些能力、如request
	 * 
	 * 
	 * 注意：
	 *     (1)、tenantId:mqpHost=1vN,1存在，N为0,表示未注册AP；
	 *     (2)、tenantId:mqpHost=1vN,1存在，N>0,表未某个AP至少存在1个；
	 * 
	 * @param tenantId  租户ID
	 * @param apName    AP名称
	 * @param queryRegisterEnum 
	 * @return  返回上线服务的json格式描述:
	 *    例：
	 * 		[
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "aap", "isOnline": true },
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "bap", "isOnline": false},
		     {"tenantId": "tt", "gatewayId": "g2", "gatewayName": "dmp", "apName": "aap", "isOnline": true}
		    ]
		   
	 * 
	 * @throws ProcessorContenctFailException  MQP联系失败异常
	 * @throws MqConnectFailException   MQ服务联系失败异常
	 */
	@Override
	public String queryRegister(String tenantId, String apName,
			QueryRegisterEnum queryRegisterEnum) throws ProcessorContenctFailException, MqConnectFailException {
		
		// Converts the nested enum to the processor enum by constant name; valueOf throws
		// IllegalArgumentException when no constant has that name, and a null argument fails on
		// toString().
		return this.queryRegister(tenantId, apName, com.drarenor.processor.enums.QueryRegisterEnum.valueOf(queryRegisterEnum.toString()), false);
	}
	
	/**
	 * 查询部署在MQP上的队列；
	 * 可用于网关服务检测能力选取、更复杂的是需要网关具备某些能力、如request
	 * 
	 * 
	 * 注意：
	 *     (1)、tenantId:mqpHost=1vN,1存在，N为0,表示未注册AP；
	 *     (2)、tenantId:mqpHost=1vN,1存在，N>0,表未某个AP至少存在1个；
	 * 
	 * @param tenantId  租户ID
	 * @param apName    AP名称
	 * @param queryRegisterEnum 
	 * @return  返回上线服务的json格式描述:
	 *    例：
	 * 		[
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "aap", "isOnline": true },
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "bap", "isOnline": false},
		     {"tenantId": "tt", "gatewayId": "g2", "gatewayName": "dmp", "apName": "aap", "isOnline": true}
		    ]
		   
	 * 
	 * @throws ProcessorContenctFailException  MQP联系失败异常
	 * @throws MqConnectFailException   MQ服务联系失败异常
	 */
	@Override
	public String queryRegister(String tenantId, String apName,
			com.drarenor.processor.enums.QueryRegisterEnum queryRegisterEnum) throws ProcessorContenctFailException, MqConnectFailException {
		
		// Same query without detail, so each entry carries only the identity fields and isOnline.
		return this.queryRegister(tenantId, apName, queryRegisterEnum, false);
	}
	
	

	/**
	 * 查询部署在MQP上的队列；
	 * 可用于网关服务检测能力选取、更复杂的是需要网关具备某些能力、如request
	 * 
	 * 
	 * 注意：
	 *     (1)、tenantId:mqpHost=1vN,1存在，N为0,表示未注册AP；
	 *     (2)、tenantId:mqpHost=1vN,1存在，N>0,表未某个AP至少存在1个；
	 * 
	 * @param tenantId    租户ID
	 * @param apName      AP名称
	 * @param queryRegisterEnum 
	 * @param detail      是否获得详细返回, true: 获取详细信息; false: 获取基础信息   
	 * @return 若detail为true：
	 *           返回上线服务的json格式描述: isOnline：是否至少一台服务在线, messages：消息队列中消息总数, messagesReady: 可被客户端处理的消息数, messagesUnacknowledged: 已经被客户端接收但还没有响应确认的消息数,
	 *          例：
	 *          [
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "aap", "isOnline": true,
		      "messages": 3, "messagesReady": 3, "messagesUnacknowledged": 0},
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "bap", "isOnline": false,
		      "messages": 0, "messagesReady": 0, "messagesUnacknowledged": 0},
		     {"tenantId": "tt", "gatewayId": "g2", "gatewayName": "dmp", "apName": "aap", "isOnline": true,
		      "messages": 6, "messagesReady": 6, "messagesUnacknowledged": 0}
		    ]
		    
		    
	 * @throws ProcessorContenctFailException  MQP联系失败异常
	 * @throws MqConnectFailException   MQ服务联系失败异常
	 */
	@Override
	public String queryRegister(String tenantId, String apName,
			QueryRegisterEnum queryRegisterEnum, boolean detail)
			throws ProcessorContenctFailException, MqConnectFailException {

		// Same name-based enum conversion as the two-argument overload, this time keeping the
		// detail flag.
		return this.queryRegister(tenantId, apName, com.drarenor.processor.enums.QueryRegisterEnum.valueOf(queryRegisterEnum.toString()), detail);
		
	}
	
	/**
	 * 查询部署在MQP上的队列；
	 * 可用于网关服务检测能力选取、更复杂的是需要网关具备某些能力、如request
	 * 
	 * 
	 * 注意：
	 *     (1)、tenantId:mqpHost=1vN,1存在，N为0,表示未注册AP；
	 *     (2)、tenantId:mqpHost=1vN,1存在，N>0,表未某个AP至少存在1个；
	 * 
	 * @param tenantId    租户ID
	 * @param apName      AP名称
	 * @param queryRegisterEnum 
	 * @param detail      是否获得详细返回, true: 获取详细信息; false: 获取基础信息   
	 * @return 若detail为true：
	 * 		返回上线服务的json格式描述:
		 * isOnline：是否至少一台服务在线
		 * messages：消息队列中消息总数
		 * messagesReady: 可被客户端处理的消息数
		 * messagesUnacknowledged: 已经被客户端接收但还没有响应确认的消息数
	 *          例：
	 *		[
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "aap", "isOnline": true,
		      "messages": 3, "messagesReady": 3, "messagesUnacknowledged": 0},
		     {"tenantId": "tt", "gatewayId": "g1", "gatewayName": "dap", "apName": "bap", "isOnline": false,
		      "messages": 0, "messagesReady": 0, "messagesUnacknowledged": 0},
		     {"tenantId": "tt", "gatewayId": "g2", "gatewayName": "dmp", "apName": "aap", "isOnline": true,
		      "messages": 6, "messagesReady": 6, "messagesUnacknowledged": 0}
		    ]
		   
	 * 
	 * @throws ProcessorContenctFailException  MQP联系失败异常
	 * @throws MqConnectFailException   MQ服务联系失败异常
	 */
	@Override
	public String queryRegister(String tenantId, String apName,
			com.drarenor.processor.enums.QueryRegisterEnum queryRegisterEnum, boolean detail)
			throws ProcessorContenctFailException, MqConnectFailException {
		
		// At least one filter is required; when only one of them is null, that one acts as a
		// wildcard in the queue-name match below. The method returns a JSON message here rather
		// than throwing.
		if(tenantId == null && apName == null){
			JsonObject tJsonObject = new JsonObject();
			tJsonObject.addProperty("message", "at least one of tenantId or apName needs to be set");
			return tJsonObject.toString();
		}
		
		// Two backends are used: with mqpHost set, the processor's HTTP API answers; otherwise the
		// broker's queue listing is read and filtered in this method.
		if(mqpHost != null){

			String tProcessorHost = mqpHost;
			if(isIpPattern(tProcessorHost)){
				tProcessorHost += ":8080";
			}
			
			String tURL = "http://"+tProcessorHost+"/api/queryRegister";
			
			if(detail) {
				tURL += "/detail";
			}
			
			QueryRegisterRequestBody tRequestBody = new QueryRegisterRequestBody();
			tRequestBody.setTenantId(tenantId);
			tRequestBody.setApName(apName);
			tRequestBody.setQueryRegisterEnum(queryRegisterEnum);
			// The outer catch also wraps the exception thrown for a non-200 status, so every
			// failure here leaves as ProcessorContenctFailException carrying the original message.
			try(CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tURL, HttpMethod.POST, GSON.toJson(tRequestBody))){
				if(tResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
					throw new ProcessorContenctFailException("Connect to MQ processor failed:" + tURL + ":" + tResponse.toString());
				}
				String tResponseBody = EntityUtils.toString(tResponse.getEntity(), Charsets.UTF_8);
				if(detail) {
					QueryRegisterDetailResponseBody tQueryRegisterResponse = GSON.fromJson(tResponseBody, QueryRegisterDetailResponseBody.class);
					// On success the apList is re-serialised to a JSON array. On failure the
					// processor's error message is returned as a plain string, so callers must
					// tell the two apart.
					if(tQueryRegisterResponse.getSusccess()){
						List<RegisterDetailAP> tRegisterAPs = tQueryRegisterResponse.getApList();
						return GSON.toJson(tRegisterAPs);
					}else{
						return tQueryRegisterResponse.getErrorMessage();
					}
				}else {
					QueryRegisterResponseBody tQueryRegisterResponse = GSON.fromJson(tResponseBody, QueryRegisterResponseBody.class);
					if(tQueryRegisterResponse.getSusccess()){
						List<RegisterAP> tRegisterAPs = tQueryRegisterResponse.getApList();
						return GSON.toJson(tRegisterAPs);
					}else{
						return tQueryRegisterResponse.getErrorMessage();
					}
				}
			}catch(Exception e){
				throw new ProcessorContenctFailException(e.getMessage(), e);
			}
		}else{ 
		
			// Broker credentials for the HTTP queue listing are built from mqUserName and
			// mqPassword.
			UsernamePasswordCredentials tCredentials = new UsernamePasswordCredentials(
					mqUserName, mqPassword);
			
			JsonArray tAlives = new JsonArray();
			// The tenant selects the vhost segment: "tt" gives ".../queues/tt_vhost", while a null
			// tenant leaves the path ending in "/queues/".
			String tHostName = tenantId == null?"":tenantId+"_vhost";
	
			
	
			// QUERY_REGISTER reports every matching queue with its isOnline flag;
			// QUERY_ONLINE_REGISTER keeps only queues that have consumers. Any other constant runs
			// neither case and returns "[]".
			switch(queryRegisterEnum){
			case QUERY_REGISTER:
				// Failure to build the URL or execute the request becomes MqConnectFailException.
				// The inner try turns errors while reading the body into a JSON object under the
				// key "erroe".
				try (CloseableHttpResponse tHttpResponse = HttpUtil.executHttpRequest(
						url.toURI().toString()+"/queues/"+ tHostName,
						HttpMethod.GET, tCredentials);) {
					try {
						if (tHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String tResponse = EntityUtils.toString(tHttpResponse.getEntity(), Charsets.UTF_8);
							if(detail) {
								// The anonymous TypeToken subclass captures the generic list type
								// that Gson needs to deserialise the array of queue records.
								Type tType = new TypeToken<ArrayList<QueueDetailInfo>>() {
								}.getType();
			
								List<QueueDetailInfo> tQueueInfos = GSON.fromJson(tResponse, tType);
								for (QueueDetailInfo tQueueInfo : tQueueInfos) {
									// A null tenantId or apName is replaced by "\\w+" in
									// QUEUE_REGEX, so that part matches any word; the supplied
									// values are inserted into the pattern as they stand.
									if (tQueueInfo
											.getName()
											.matches(
													String.format(
															QUEUE_REGEX,
															tenantId==null?"\\w+":tenantId,
															apName==null?"\\w+":apName))) {
										// Queue names are read positionally: "tt.g1.dap.aap" gives
										// tenantId tt, gatewayId g1, gatewayName dap and apName
										// aap. A name with fewer than four segments throws
										// ArrayIndexOutOfBoundsException, which the inner catch
										// returns as an error object.
										String[] tQueueInfoParts = tQueueInfo.getName().split(
												"\\.");
										JsonObject tAlive = new JsonObject();
										tAlive.addProperty("tenantId", tQueueInfoParts[0]);
										tAlive.addProperty("gatewayId", tQueueInfoParts[1]);
										tAlive.addProperty("gatewayName", tQueueInfoParts[2]);
										tAlive.addProperty("apName", tQueueInfoParts[3]);
										// A queue counts as online when it has at least one
										// consumer.
										tAlive.addProperty("isOnline", tQueueInfo
												.getConsumers() > 0);
										// In detail mode the broker's message counters are copied
										// into each entry.
										tAlive.addProperty("messages", tQueueInfo.getMessages());
										tAlive.addProperty("messagesReady",
												tQueueInfo.getMessagesReady());
										tAlive.addProperty("messagesUnacknowledged",
												tQueueInfo.getMessagesUnacknowledged());
										tAlives.add(tAlive);
									}
								}
							}else {
								Type tType = new TypeToken<ArrayList<QueueInfo>>() {
								}.getType();
			
								List<QueueInfo> tQueueInfos = GSON.fromJson(tResponse, tType);
								for (QueueInfo tQueueInfo : tQueueInfos) {
									if (tQueueInfo
											.getName()
											.matches(
													String.format(
															QUEUE_REGEX,
															tenantId==null?"\\w+":tenantId,
															apName==null?"\\w+":apName))) {
										String[] tQueueInfoParts = tQueueInfo.getName().split(
												"\\.");
										JsonObject tAlive = new JsonObject();
										tAlive.addProperty("tenantId", tQueueInfoParts[0]);
										tAlive.addProperty("gatewayId", tQueueInfoParts[1]);
										tAlive.addProperty("gatewayName", tQueueInfoParts[2]);
										tAlive.addProperty("apName", tQueueInfoParts[3]);
										tAlive.addProperty("isOnline", tQueueInfo
												.getConsumers() > 0);
										tAlives.add(tAlive);
									}
								}
							
							}
					   }else {
						   // On a non-200 response the body becomes the message. It is embedded as
						   // JSON when it parses and as a string otherwise, for example
						   // {"status_code":401,"message":{...}}.
						   String tErrorMessage = "";
							if (tHttpResponse.getEntity() != null) {
								tErrorMessage = EntityUtils.toString(tHttpResponse.getEntity());
							}
			
							JsonObject tJsonObject = new JsonObject();
							tJsonObject.addProperty("status_code",tHttpResponse.getStatusLine().getStatusCode());
							try {
								JsonElement tJsonElement = new JsonParser().parse(tErrorMessage);
								tJsonObject.add("message", tJsonElement);
							}catch(JsonParseException e) {
								tJsonObject.addProperty("message", tErrorMessage);
							}
			
							return tJsonObject.toString();
					   }
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						JsonObject tJsonObject = new JsonObject();
						tJsonObject.addProperty("erroe", e.getMessage());
						return tJsonObject.toString();
					}
				}catch(Exception e){
					throw new MqConnectFailException("Connect to MQ server failed", e);
				}
				// Without this break, control would fall into the online case, issue a second
				// request and append its entries to the same array.
				break;
			case QUERY_ONLINE_REGISTER:
				try(CloseableHttpResponse tHttpResponse = HttpUtil.executHttpRequest(
						url.toURI().toString()+"/queues/"+ tHostName,
						HttpMethod.GET, tCredentials);){
					try {
						if (tHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String tResponse = EntityUtils.toString(
									tHttpResponse.getEntity(), Charsets.UTF_8);
							if(detail) {
								Type tType = new TypeToken<ArrayList<QueueDetailInfo>>() {
								}.getType();
								List<QueueDetailInfo> tQueueInfos = GSON.fromJson(tResponse, tType);
								for (QueueDetailInfo tQueueInfo : tQueueInfos) {
									// Queues without consumers are skipped before the name match,
									// so every entry built here is online and no isOnline field is
									// added.
									if (tQueueInfo
											.getConsumers() > 0
											&& tQueueInfo
													.getName()
													.matches(
															String.format(
																	QUEUE_REGEX,
																	tenantId==null?"\\w+":tenantId,
																	apName==null?"\\w+":apName))) {
										String[] tQueueInfoParts = tQueueInfo.getName().split(
												"\\.");
										JsonObject tAlive = new JsonObject();
										tAlive.addProperty("tenantId", tQueueInfoParts[0]);
										tAlive.addProperty("gatewayId", tQueueInfoParts[1]);
										tAlive.addProperty("gatewayName", tQueueInfoParts[2]);
										tAlive.addProperty("apName", tQueueInfoParts[3]);
										tAlive.addProperty("messages", tQueueInfo.getMessages());
										tAlive.addProperty("messagesReady",
												tQueueInfo.getMessagesReady());
										tAlive.addProperty("messagesUnacknowledged",
												tQueueInfo.getMessagesUnacknowledged());
										tAlives.add(tAlive);
									}
								}
							}else {
								Type tType = new TypeToken<ArrayList<QueueInfo>>() {
								}.getType();
								List<QueueInfo> tQueueInfos = GSON.fromJson(tResponse, tType);
								for (QueueInfo tQueueInfo : tQueueInfos) {
									if (tQueueInfo
											.getConsumers() > 0
											&& tQueueInfo
													.getName()
													.matches(
															String.format(
																	QUEUE_REGEX,
																	tenantId==null?"\\w+":tenantId,
																	apName==null?"\\w+":apName))) {
										String[] tQueueInfoParts = tQueueInfo.getName().split(
												"\\.");
										JsonObject tAlive = new JsonObject();
										tAlive.addProperty("tenantId", tQueueInfoParts[0]);
										tAlive.addProperty("gatewayId", tQueueInfoParts[1]);
										tAlive.addProperty("gatewayName", tQueueInfoParts[2]);
										tAlive.addProperty("apName", tQueueInfoParts[3]);
										tAlives.add(tAlive);
									}
								}
							}
						}else {
								String tErrorMessage = "";
								if (tHttpResponse.getEntity() != null) {
									tErrorMessage = EntityUtils.toString(tHttpResponse.getEntity());
								}
		
								JsonObject tJsonObject = new JsonObject();
								tJsonObject.addProperty("status_code", tHttpResponse.getStatusLine().getStatusCode());
								try {
									JsonElement tJsonElement = new JsonParser().parse(tErrorMessage);
									tJsonObject.add("message", tJsonElement);
								}catch(JsonParseException e) {
									tJsonObject.addProperty("message", tErrorMessage);
								}
		
								return tJsonObject.toString();
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						JsonObject tJsonObject = new JsonObject();
						tJsonObject.addProperty("erroe", e.getMessage());
						return tJsonObject.toString();
					}
				}catch(Exception e){
					throw new MqConnectFailException("Connect to MQ server failed", e);
				}
			}
			
			// Returns the collected entries, which is "[]" when nothing matched.
			return tAlives.toString();
		
	}
  }
	
	/**
	 * 同步发消息接口，默认超时时间2小时
	 * @param tenantId
	 * @param gatewayID
	 * @param message
	 * @return
	 * @throws Exception
	 */
	@Override
	public String onSyncSend(String tenantId, String gatewayID, String message) throws Exception{
		// Two hours is used as the default wait, with no timeout flag in the failure result.
		return onSyncSend(tenantId,gatewayID,message,2,TimeUnit.HOURS,false);
	}
	
	/**
	 * 同步发消息接口，指定超时时间TimeUnit
	 * @param tenantId
	 * @param gatewayID
	 * @param message
	 * @param timeout
	 * @param timeoutUnit
	 * @return
	 * @throws Exception
	 */
	@Override
	public String onSyncSend(String tenantId, String gatewayID, String message, Integer timeout, TimeUnit timeoutUnit) throws Exception{
		// Caller-chosen wait, with no timeout flag in the failure result.
		return onSyncSend(tenantId,gatewayID,message,timeout,timeoutUnit,false);
	}
	

	/**
	 * 同步发消息接口，标记返回数据超时，默认两小时超时
	 * @param tenantId
	 * @param gatewayID
	 * @param message
	 * @param timeoutMark
	 * @return
	 */
	@Override
	public String onSyncSend(String tenantId, String gatewayID, String message, boolean timeoutMark) throws Exception{
		// Two-hour wait; timeoutMark adds "timeout": true to the AMQP-path failure result.
		return onSyncSend(tenantId,gatewayID,message,2,TimeUnit.HOURS,timeoutMark);
	}
	
	/**
	 * 同步发消息接口
	 * @param tenantId  
	 * @param gatewayID
	 * @param message
	 * @param timeout 
	 * @param timeoutUnit
	 * @param timeoutMark : 是否需要超时标记
	 * @return
	 */
	@Override
	public String onSyncSend(String tenantId, String gatewayID, String message, Integer timeout, TimeUnit timeoutUnit, boolean timeoutMark) throws Exception{
			
		// Wait converted to milliseconds; for example, 2 HOURS gives 7200000. It becomes the AMQP
		// message expiration or the standby "timeout" field, and stays null when timeout or unit
		// is missing.
		Long tTimeout = null;
		if (timeout != null && timeoutUnit != null){
			tTimeout = timeoutUnit.toMillis(timeout);
		}
		
		// One-slot queue that the callback fills with the JSON result; the final poll of this
		// method returns its contents to the caller.
		final BlockingQueue<String> responseBlockingQueue = new ArrayBlockingQueue<String>(1);
		CompleteCallback completeCallback = new CompleteCallback() {
			
			@Override
			public void onCallback(String result) {
				responseBlockingQueue.offer(result);
			}
		};
		
		// While saasCircuitBreaker is OPEN, the message goes to the HTTP standby endpoint instead
		// of being published to the broker.
		if (CircuitBreaker.OPEN.equals(saasCircuitBreaker)) {
			RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(
					tenantId, gatewayID, null, null);

			String tCorrelationId = UUID.randomUUID().toString();
			if (completeCallback != null) {
				callbackMap.put(tCorrelationId, completeCallback);
			}
			
			BlockingQueue<Boolean> timeoutQueue = new ArrayBlockingQueue<Boolean>(
					1);
			// The timeout queue is registered only when a wait was requested, so the standby task
			// signals success only in that case.
			if (timeout != null) {
				this.timeoutQueueMap.put(tCorrelationId, timeoutQueue);

			}
			
		    // String.valueOf on a null Long yields "null", which is the text sent as the timeout
		    // when no wait was given.
		    final String timeoutString = String.valueOf(tTimeout);
			// One-thread executor per call. shutdown() after submit lets the task finish and the
			// thread end, while shutdownNow() on timeout interrupts a request still in progress.
			ExecutorService standbyRequestExecutorService = Executors.newSingleThreadExecutor();
			standbyRequestExecutorService.submit(() -> {
				try {
					String publishKey = topicSupporter.getPublishKey();
					// processorUrl is joined directly to "api/standby/request", so it must already
					// end with a slash.
					String url = processorUrl+ "api/standby/request";
					String token = TokenUtil.get();
					
					Map<String, String> request = new HashMap<>();
					request.put("tenantId", tenantId);
					request.put("publishKey", publishKey);
					request.put("timeout", timeoutString);
					request.put("message", message);
					request.put("token", token);
					
					String requestString = GSON.toJson(request);
					
					
					final RequestConfig defaultRequestConfig = RequestConfig.custom().build();
					try (CloseableHttpResponse response = HttpUtil.executHttpRequest(defaultRequestConfig, url, HttpMethod.POST,
							requestString);) {
						final int statusCode = response.getStatusLine().getStatusCode();
						// Only a 200 response produces a result. Any other status, or an
						// exception, leaves both queues empty, so the caller's wait ends only by
						// timeout.
						if (statusCode == HttpStatus.SC_OK) {

							final HttpEntity httpEntity = response.getEntity();
							String responseString = EntityUtils.toString(httpEntity);
						    
							JsonElement tReceiver = new JsonParser().parse(responseString);
							JsonObject tReturnJo = new JsonObject();
							JsonArray tReceiverJa = new JsonArray();
							tReceiverJa.add(tReceiver);
							tReturnJo.addProperty("result", true);
							tReturnJo.add("detail", tReceiverJa);
							// The waiter is released before the callback runs, which is why the
							// final poll below still waits a short time for the result value.
							if (this.timeoutQueueMap.containsKey(tCorrelationId)) {
								this.timeoutQueueMap.remove(tCorrelationId).offer(true);
							}
							callbackMap.get(tCorrelationId).onCallback(tReturnJo.toString());
						}
						

					} catch (Exception e) {
						log.error("[standyby] execute request message: " + e.getMessage(), e);
					} finally {
						// The callback entry is dropped whether or not the request succeeded, so a
						// late reply for this ID is never delivered.
						this.callbackMap.remove(tCorrelationId);
						
						
					}
					
				} catch (Exception e) {
					log.error("[standyby] message: " + e.getMessage(), e);
				}
			});
			standbyRequestExecutorService.shutdown();
			
			// With a timeout set, the caller blocks on the timeout queue. A null poll result
			// interrupts the standby task, clears both map entries and returns a failure object;
			// on this path that object never carries a timeout flag.
			if (timeout != null) {
				
				String topic = topicSupporter.getMainTopic();
				Boolean result = timeoutQueue.poll(timeout,	timeoutUnit);
			
				if (result == null) {
					standbyRequestExecutorService.shutdownNow();
					callbackMap.remove(tCorrelationId);
					timeoutQueueMap.remove(tCorrelationId);

					JsonObject jo = new JsonObject();
					jo.addProperty("topic", topic);
					jo.addProperty("result", false);
					jo.addProperty("message",message);
					jo.add("detail", new JsonArray());
					return jo.toString();
				}
			
			}
			// The extra five units are added in the caller's own unit: 30 SECONDS waits up to 35
			// seconds for the value, while 2 HOURS waits up to 7 hours.
			return responseBlockingQueue.poll(timeoutUnit.toMillis(timeout + 5), TimeUnit.MILLISECONDS);
		}
		// AMQP path: executeSend publishes the message and returns a wrapper only when tTimeout is
		// set; otherwise it returns null and nothing is awaited.
		ExecuteWrapper tWrapper = executeSend(tenantId, gatewayID, message, completeCallback, tTimeout);
		Channel tChannel = tWrapper.getChannel();
		if(tWrapper != null) {
			try {

				BlockingQueue<Boolean> response = tWrapper.getResponse();
				String tCorrelationId = tWrapper.getCorrelationId();
				String topic = tWrapper.getTopic();

				// The reply consumer in createReply offers true into this queue when a reply with
				// this correlation ID arrives.
				Boolean result = response.poll(timeout, timeoutUnit);

				// On timeout both map entries are cleared, so a late reply is only logged; the
				// failure object echoes the topic and message, plus "timeout": true when
				// timeoutMark is set.
				if (result == null) {
					callbackMap.remove(tCorrelationId);
					timeoutQueueMap.remove(tCorrelationId);

					JsonObject jo = new JsonObject();
					jo.addProperty("topic", topic);
					jo.addProperty("result", false);
					if (timeoutMark) {
						// 超时标识
						jo.addProperty("timeout", true);
					}
					jo.addProperty("message", message);
					jo.add("detail", new JsonArray());
					
					try {
						// Aborting the reply channel drops its consumer, and with it the
						// auto-delete reply queue declared in createReply.
						if(tChannel!=null && tChannel.isOpen()){
							tChannel.abort();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					return jo.toString();
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// Success path: the reply consumer has already filled responseBlockingQueue through the
		// callback, or does so within the extra five units.
		return responseBlockingQueue.poll(timeoutUnit.toMillis(timeout + 5), TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void onSend(String tenantId, String gatewayID, String message)
			throws Exception {
		
		// No callback and no timeout, so executeSend publishes without reply properties and
		// returns null: fire-and-forget.
		this.onSend(tenantId, gatewayID, message, null, null, null, null);

	}
	
	
	@Override
	public void onSend(String tenantId, String gatewayID, String message,
			CompleteCallback completeCallback) throws Exception {
		
		// A completion callback with a two-hour wait, so a reply queue and correlation ID are set
		// up.
		this.onSend(tenantId, gatewayID, message, completeCallback, null, 2, TimeUnit.HOURS);
	}

	@Override
	public void onSend(String tenantId, String gatewayID, String message,
			TimeoutCallback timeoutCallback,
			Integer timeout,
			TimeUnit timeoutUnit) throws Exception {
		// Only a timeout callback; a reply still clears the timeout entry, but no success callback
		// is invoked.
		this.onSend(tenantId, gatewayID, message, null, timeoutCallback, timeout, timeoutUnit);
		
	}


	
	@Override
	public void onSend(String tenantId, String gatewayID, final String message,
			final CompleteCallback completeCallback,
			final TimeoutCallback timeoutCallback, final Integer timeout,
			final TimeUnit timeoutUnit) throws Exception {
		
		Long tTimeout = null;
		if (timeout != null && timeoutUnit != null){
			tTimeout = timeoutUnit.toMillis(timeout);
		}
		
		// Standby path: the request and its timeout watcher run on their own threads, and this
		// method returns at once without waiting.
		if (CircuitBreaker.OPEN.equals(saasCircuitBreaker)) {
			RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(
					tenantId, gatewayID, null, null);

			String tCorrelationId = UUID.randomUUID().toString();
			if (completeCallback != null) {
				callbackMap.put(tCorrelationId, completeCallback);
			}
			
			BlockingQueue<Boolean> timeoutQueue = new ArrayBlockingQueue<Boolean>(
					1);
			if (timeout != null) {
				this.timeoutQueueMap.put(tCorrelationId, timeoutQueue);

			}
			
		    final String timeoutString = String.valueOf(tTimeout);
			ExecutorService standbyRequestExecutorService = Executors.newSingleThreadExecutor();
			standbyRequestExecutorService.submit(() -> {
				try {
					String publishKey = topicSupporter.getPublishKey();
					String url = processorUrl+ "api/standby/request";
					String token = TokenUtil.get();
					
					Map<String, String> request = new HashMap<>();
					request.put("tenantId", tenantId);
					request.put("publishKey", publishKey);
					request.put("timeout", timeoutString);
					request.put("message", message);
					request.put("token", token);
					
					String requestString = GSON.toJson(request);
					
					
					final RequestConfig defaultRequestConfig = RequestConfig.custom().build();
					try (CloseableHttpResponse response = HttpUtil.executHttpRequest(defaultRequestConfig, url, HttpMethod.POST,
							requestString);) {
						final int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {

							final HttpEntity httpEntity = response.getEntity();
							String responseString = EntityUtils.toString(httpEntity);
						    
							JsonElement tReceiver = new JsonParser().parse(responseString);
							JsonObject tReturnJo = new JsonObject();
							JsonArray tReceiverJa = new JsonArray();
							tReceiverJa.add(tReceiver);
							tReturnJo.addProperty("result", true);
							tReturnJo.add("detail", tReceiverJa);
							if (this.timeoutQueueMap.containsKey(tCorrelationId)) {
								this.timeoutQueueMap.remove(tCorrelationId).offer(true);
							}
							callbackMap.get(tCorrelationId).onCallback(tReturnJo.toString());
						}

					} catch (Exception e) {
						log.error("[standyby] execute request message: " + e.getMessage(), e);
					} finally {
						this.callbackMap.remove(tCorrelationId);
					}
					
				} catch (Exception e) {
					log.error("[standyby] message: " + e.getMessage(), e);
				}
			});
			standbyRequestExecutorService.shutdown();
			
			// The watcher thread polls the timeout queue. On expiry it interrupts the request and
			// reports failure to timeoutCallback if one is given, otherwise to completeCallback.
			if (timeout != null) {
				ExecutorService timeoutExecutorService = Executors.newSingleThreadExecutor();
				timeoutExecutorService.submit(() -> {
					try {
						String topic = topicSupporter.getMainTopic();

			
						Boolean result = timeoutQueue.poll(timeout,	timeoutUnit);
				
						if (result == null) {
							standbyRequestExecutorService.shutdownNow();
							callbackMap.remove(tCorrelationId);
							timeoutQueueMap.remove(tCorrelationId);

							JsonObject jo = new JsonObject();
							jo.addProperty("topic", topic);
							jo.addProperty("result", false);
							jo.addProperty("message",message);
							jo.add("detail", new JsonArray());

							if (timeoutCallback != null) {
								timeoutCallback.onCallback(jo.toString());
							} else if (completeCallback != null) {
								completeCallback.onCallback(jo.toString());
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				});
				timeoutExecutorService.shutdown();
			}
			return ;
		}
		// AMQP path: unlike onSyncSend, the wait runs on the shared executorService, so this
		// method returns right after publishing.
		ExecuteWrapper tWrapper = executeSend(tenantId, gatewayID, message, completeCallback, tTimeout);
		Channel tChannel = tWrapper != null ? tWrapper.getChannel() : null;
		if(tWrapper != null) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					try{

						BlockingQueue<Boolean> response = tWrapper.getResponse();
						String tCorrelationId = tWrapper.getCorrelationId();
						String topic = tWrapper.getTopic();

						// The reply consumer offers true here; null after the timeout means no
						// reply arrived in time.
						Boolean result = response.poll(timeout, timeoutUnit);

						if (result == null) {
							callbackMap.remove(tCorrelationId);
							timeoutQueueMap.remove(tCorrelationId);

							JsonObject jo = new JsonObject();
							jo.addProperty("topic", topic);
							jo.addProperty("result", false);
							jo.addProperty("message", message);
							jo.add("detail", new JsonArray());

							// timeoutCallback takes precedence; completeCallback gets the failure
							// object only when no timeout callback was supplied.
							if (timeoutCallback != null) {
								timeoutCallback.onCallback(jo.toString());
							} else if (completeCallback != null) {
								completeCallback.onCallback(jo.toString());
							}
							
							try {
								if(tChannel!=null && tChannel.isOpen()){
									tChannel.abort();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}



						}

					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
		}
	}
	
	
	@Override
	public void onStandardBroadcast(String tenantId, String message)
			throws Exception {
		// A null apName makes this a broadcast to the whole tenant.
		this.onStandardBroadcast(tenantId, null, message);
	}

	@Override
	public void onStandardBroadcast(String tenantId, String apName,
			String message) throws Exception {
		Connection tTenantConnection = this.getTenantConnection(tenantId);
		RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(
				tenantId, null, null, apName);
		// The routing key is the tenant topic for a tenant-wide broadcast and the AP topic
		// otherwise. No properties are set, so receivers send no reply.
		if (apName == null) {
			this.publishMessage(tTenantConnection,
					topicSupporter.getExchangeName(),
					topicSupporter.getTenantTopic(), null, message);
		} else {
			this.publishMessage(tTenantConnection,
					topicSupporter.getExchangeName(),
					topicSupporter.getApTopic(), null, message);
		}
	}

	/**
	 * Per-send state handed from executeSend to the waiting code: the correlation ID, the one-slot
	 * result queue, the main topic used in failure results, and the reply channel to abort on
	 * timeout.
	 */
	private class ExecuteWrapper{
		
		private String correlationId;
        private BlockingQueue<Boolean> response;
        private String topic;
        private Channel channel;
        
        public ExecuteWrapper(String correlationId,BlockingQueue<Boolean> response,String topic,Channel channel) {
        	this.correlationId = correlationId;
        	this.response = response;
        	this.topic = topic;
        	this.channel = channel;
		}
        
        public Channel getChannel() {return channel;}
        public String getCorrelationId() {return correlationId;}
        public BlockingQueue<Boolean> getResponse() {return response;}
        public String getTopic() {return topic;}
        
        
	}
	
	
	/**
	 * Publishes one message to a gateway and, when a timeout is given, prepares everything needed
	 * to receive its reply.
	 */
	private ExecuteWrapper executeSend(String tenantId, String gatewayId,
			String message, final CompleteCallback completeCallback,
			Long timeout) throws Exception {
		String tCorrelationId = UUID.randomUUID().toString();
		if (completeCallback != null) {
			callbackMap.put(tCorrelationId, completeCallback);
		}

		// Every send opens its own reply queue and channel, so replies for different sends never
		// share a queue.
		Map.Entry<String, Channel> replyInfo = createReply();
		String replyName = replyInfo.getKey();
		Channel channel = replyInfo.getValue();
		Connection tTenantConnection = this.getTenantConnection(tenantId);
		RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(
				tenantId, gatewayId, null, null);
		// With a timeout, the message carries the correlation ID, its reply queue and an
		// expiration in milliseconds (for example "7200000"), after which the broker discards it
		// if it has not been consumed.
		if (timeout != null) {
			AMQP.BasicProperties.Builder tBuilder = new AMQP.BasicProperties.Builder()
					.correlationId(tCorrelationId).replyTo(replyName)
					.expiration(timeout.toString());
			AMQP.BasicProperties props = tBuilder.build();
			// 同步返回Result
			BlockingQueue<Boolean> response = new ArrayBlockingQueue<Boolean>(1);
			// The result queue is registered before publishing, so a reply that arrives quickly
			// still finds it.
			timeoutQueueMap.put(tCorrelationId, response);
			this.publishMessage(tTenantConnection,
					topicSupporter.getExchangeName(),
					topicSupporter.getPublishKey(), props,
					message);
			
			return new ExecuteWrapper(tCorrelationId, response, topicSupporter.getMainTopic(),channel);

		} else {

			this.publishMessage(tTenantConnection,
					topicSupporter.getExchangeName(),
					topicSupporter.getPublishKey(), null, message);
			// Without a timeout no reply is awaited, so the reply channel is aborted at once and
			// null tells callers there is nothing to wait on.
			channel.abort();
			return null;
		}
	}

	@Override
	public void registerSaas(String tenantId, String gatewayId,
			String gatewayName, String apName,final DWQueueReceiver receiver)
			throws Exception {
		
		// Fails fast with NullPointerException, before any state is changed, when no receiver is
		// given.
		Objects.requireNonNull(receiver, "receiver cant't be null");
		// The identity fields must be stored first because initAmqp and doHeartbeat build queue
		// names, topics and the consumer tag from them.
		this.tenantId = tenantId;
		this.gatewayId = gatewayId;
		this.gatewayName = gatewayName;
		this.apName = apName;
		this.receiver = receiver;
		// initAmqp must succeed before the polling tasks start; an exception here propagates to
		// the caller, and the polling does not start.
		initAmqp();
		saasCircuitBreakerPolling();
		messagePolling();

	}

	
	/**
	 * Joins the parts with dots and removes the trailing dot: ("tt","g1","dap","aap") gives
	 * "tt.g1.dap.aap". A null part appears as "null"; with no parts at all, deleteCharAt(-1)
	 * throws StringIndexOutOfBoundsException.
	 */
	private String consumerTagParse(String... pNamespaces) {

		// 发送者标识
		StringBuilder tConsumerTagBuilder = new StringBuilder();
		for (String tNamespace : pNamespaces) {
			tConsumerTagBuilder.append(tNamespace).append(".");
		}
		tConsumerTagBuilder.deleteCharAt(tConsumerTagBuilder.length() - 1);
		return tConsumerTagBuilder.toString();
	}
	
	/**
	 * Caches one connection per tenant on the vhost "<tenant>_vhost" and replaces it when closed.
	 * The method is synchronized so concurrent senders do not open duplicate connections.
	 */
	private synchronized Connection getTenantConnection(String pTenantId)
			throws Exception {
		Connection tTenantConnection = this.tenantConnectionMap.get(pTenantId);
		if (tTenantConnection == null || !tTenantConnection.isOpen()) {
			tTenantConnection = this.getConnection(pTenantId + "_vhost");
			tenantConnectionMap.put(pTenantId, tTenantConnection);
		}
		return tTenantConnection;
	}
	
	
	
	private Map.Entry<String, Channel> createReply() throws Exception {
			
		// 响应对队列
		if(saasConnection == null || !saasConnection.isOpen()){
			saasConnection = this.getConnection("/");
		}
		Channel tSaasChannel = saasConnection.createChannel();
		// Random name plus ".reply", so every send gets a distinct reply queue.
		String replyName = UUID.randomUUID().toString() + ".reply";

		// 自动删除一定时间无使用的队列;
		Map<String, Object> tQueueArgs = new HashMap<String, Object>();
		// x-expires makes the broker delete the queue after two minutes without use, which covers
		// replies that never arrive.
		tQueueArgs.put("x-expires", TimeUnit.MINUTES.toMillis(2));

		// The reply queue is non-durable and non-exclusive, and auto-delete removes it once its
		// single consumer is cancelled.
		tSaasChannel.queueDeclare(replyName, false, false, true, tQueueArgs);
		// Manual acknowledgement, so a reply is acked only after its callback and timeout signal
		// have run.
		tSaasChannel.basicConsume(replyName, false, new DefaultConsumer(tSaasChannel) {
			public void handleDelivery(final String consumerTag, final Envelope envelope, final AMQP.BasicProperties properties,
					final byte[] body) throws IOException {
				
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// A delivery without properties has no correlation ID; it is neither acked
						// nor answered, and the channel stays open.
						if (properties != null) {
							String tCorrelationId = properties.getCorrelationId();
							String tMessage = new String(body,Charsets.UTF_8);
							try {
								// Removing the callback means only the first reply for a
								// correlation ID is delivered; replies whose entry was already
								// cleared by a timeout are only logged.
								if (callbackMap.containsKey(tCorrelationId)) {

									JsonElement tReceiver = new JsonParser().parse(tMessage);
									JsonObject tReturnJo = new JsonObject();
									JsonArray tReceiverJa = new JsonArray();
									tReceiverJa.add(tReceiver);
									tReturnJo.addProperty("result", true);
									tReturnJo.add("detail", tReceiverJa);
									callbackMap.remove(tCorrelationId).onCallback(tReturnJo.toString());
								} else {
									log.info("Invalid correlationId: " + tCorrelationId);
								}
								// Signals the waiting thread in onSyncSend, onSend or the timeout
								// watcher that the reply has arrived.
								if (timeoutQueueMap.containsKey(tCorrelationId)) {
									timeoutQueueMap.remove(tCorrelationId).offer(true);
								}
								// One reply per queue: the delivery is acked, the consumer
								// cancelled, and the channel aborted in finally, so the
								// auto-delete queue goes away.
								tSaasChannel.basicAck(envelope.getDeliveryTag(), false);

								tSaasChannel.basicCancel(consumerTag);
							} catch (IOException e) {
								log.error(e.getMessage(), e);
							} finally {
								try {
									if (tSaasChannel != null) {
										tSaasChannel.abort();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				
			}
		});
		log.info("Consumer replyQueue: " + replyName);
		// 启动心跳监控补偿
		enableHeartbeat();
		
		
		// The caller needs the queue name for replyTo and the channel so that it can abort it on
		// timeout.
		return new AbstractMap.SimpleEntry<String, Channel>(replyName, tSaasChannel);
	}
	
	
	private void initAmqp() throws Exception {
		
		// The same "/" connection as the reply queues is reused when it is open and reopened
		// otherwise.
		if(saasConnection == null || !saasConnection.isOpen()){
			saasConnection = this.getConnection("/");
		}
		
		RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(tenantId, gatewayId, gatewayName, apName);
		
		String consumerTag = this.consumerTagParse(tenantId, gatewayId,
				gatewayName, apName);

		// A new channel is opened on every call, including heartbeat recoveries, and saasChannel
		// now refers to it.
		saasChannel = saasConnection.createChannel();

		// 自定义消费者，收到消息后，进行业务处理，处理完以后给reply队列发送通知。
		Consumer tConsumer = new DefaultConsumer(saasChannel) {
			public void handleDelivery(final String consumerTag, final Envelope envelope, final AMQP.BasicProperties properties,
					final byte[] body) throws IOException {
				
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						String tMessage = new String(body);
						String tReturn = receiver.execute(tMessage);
						// A null result from the receiver becomes an empty string, so the sender
						// still gets a reply.
						tReturn = Objects.toString(tReturn, "");

						try {
							// Only messages published with a correlation ID expect a reply;
							// broadcasts and fire-and-forget sends carry none, so they are only
							// acked.
							if (properties.getCorrelationId() != null) {
								// 获取reply消息目的地;
								String tReplyTenantId = properties.getHeaders().get("tenantId").toString();
								Connection tReplyTenantConnection = getTenantConnection(tReplyTenantId);
								AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId()).build();
								
								// Retry counter for the reply publish. With retryTimes 3: attempts
								// one and two fail and sleep retryInterval, attempt three fails,
								// is logged and ends the loop, giving three attempts and two
								// sleeps.
								int count = 0; //失败重发, 初始化为0
								do {
									Channel tReplyChannel = null;
									try {
										tReplyChannel = tReplyTenantConnection.createChannel();
										// Publisher confirms make waitForConfirmsOrDie block until
										// the broker accepts the reply, and throw otherwise, which
										// triggers a retry.
										tReplyChannel.confirmSelect();
										// The default exchange "" routes by queue name, so the
										// reply goes straight to the sender's replyTo queue.
										tReplyChannel.basicPublish("", properties.getReplyTo(), replyProps,tReturn.getBytes("UTF-8"));
										tReplyChannel.waitForConfirmsOrDie();
										break;//发送无异常，跳出循环
									} catch (Exception e) {
										count++;
										if(count == retryTimes) {//count等于重试次数，说明重试失败，记录日志, 终止重试
											log.error(e.getMessage(),e);
											break;
										}
										try {
											//重试间隔
											Thread.sleep(retryInterval);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
									}finally{
										try {
											if (tReplyChannel != null) {
												tReplyChannel.abort();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} while (true);
							}
							// The delivery is acked even when every reply attempt failed, so a
							// failed reply does not cause the message to be redelivered.
							getChannel().basicAck(envelope.getDeliveryTag(), false);

						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				});
				
			}

		};

		// 1、声明topic交换器, saas队列,并绑定,
		queueName = tTopicSupporter.getQueueName();

		// Durable topic exchange and durable, non-exclusive, non-auto-delete queue, so the queue
		// and its messages remain across consumer restarts.
		saasChannel.exchangeDeclare(tTopicSupporter.getExchangeName(), BuiltinExchangeType.TOPIC,true);
		saasChannel.queueDeclare(queueName,true, false, false, null);

		// The wildcard topic binding routes to this queue every routing key published for this
		// gateway.
		saasChannel.queueBind(queueName,tTopicSupporter.getExchangeName(), tTopicSupporter.getWildcardTopic());

		// Manual acknowledgement with a consumer tag built from the identity; each message is
		// acked in its handler after processing.
		saasChannel.basicConsume(queueName, false, consumerTag, tConsumer);
		log.info("Register queue: " + queueName);
		// Set only after the consumer is active, which enables the recovery branch of doHeartbeat.
		initAmqp = true;
		enableHeartbeat();
	}
	
	
	/**
	 * Recovery in order: a closed connection, a closed channel, or a queue with zero consumers
	 * each lead to a full initAmqp(); then the two polling executors are restarted when missing,
	 * shut down or terminated. Any exception is logged and the next call tries again.
	 */
	public void doHeartbeat() {

		try {

			// saas连接重试
			if (initAmqp) {
				if (saasConnection == null || !saasConnection.isOpen()) {
					log.warn("MQ connection is closed, recover");
					this.initAmqp();
				} else if (saasChannel == null || !saasChannel.isOpen()) {
					log.warn("MQ channel is closed, recover");
					this.initAmqp();
				} else {
					RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(
							this.tenantId, this.gatewayId, this.gatewayName,
							this.apName);
					// Asks the broker how many consumers the registered queue has; zero means this
					// instance is no longer consuming it.
					long consumerCount = saasChannel.consumerCount(tTopicSupporter.getQueueName());

					if (consumerCount == 0) {
						log.warn("MQ consumer is closed, recover");
						this.initAmqp();
					}
				}
			}

			// 启动轮询补偿机制;
			if (circuitBreakerPollingExecutorService == null || circuitBreakerPollingExecutorService.isTerminated() || circuitBreakerPollingExecutorService.isShutdown()) {
				saasCircuitBreakerPolling();
			}
			
			if (messagePollingExecutorService == null || messagePollingExecutorService.isTerminated() || messagePollingExecutorService.isShutdown()) {
				messagePolling();
			}
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
}
