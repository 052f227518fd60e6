/*
 * Hands out Redis connections from a lazily built pool and wraps single commands around them.
 * getInstance builds the singleton from Configuration values. On every call it also switches the
 * static poolType to sentinel mode when both slave-sentinel settings are non-empty. getJedis then
 * borrows from a sentinel pool or a plain pool to match, and rebuilds a pool that is missing or
 * closed. Each command method borrows a connection through getJedis, runs one command, rethrows
 * any failure and releases the connection with closeJedis in a finally block. getInstance must run
 * first, because the pool getters read their settings from the static instance.
 */
package com.torvaren.CrossTopic;

import com.torvaren.msgQueue.config.Configuration;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class JedisUtil {  
    static Logger log = Logger.getLogger(JedisUtil.class);
    /**
     * Both pools are static and shared by every caller; a pool is replaced only after it has been
     * closed, which getJedis does when borrowing fails.
     */
    private static JedisSentinelPool sentinelpool = null;  
    private static JedisPool          pool        = null;  
    /**
     * Starts as 1 and is only ever set to 2 by getInstance, so once sentinel settings are seen the
     * plain pool is no longer chosen.
     */
    private static int			  poolType        = 1;   //1-单 ip   2-sentinel 
    /*初始化连接池类*/  
    private static JedisUtil redisUtils = null;  
    private JedisUtil() {  
    }  
  
    /*设置一些初始化参数*/  
    /*redis w/r ip */  
    private String gateWayIp ;    //redis ip  
    private int gateWayPort ;    //redis调用端口  
  
    /**
     * Passed to the plain JedisPool as its timeout after conversion to milliseconds; the sentinel
     * pool does not use it.
     */
    private int waitTimeout ;   // 取得可用的 jedis 超时时间 单位（秒）  
    private int maxWaitMillis ;  // 获取 jedis 连接的最大等待时间（毫秒）  
    private int maxIdle ;   // 连接池最大空闲数  
    private int maxTotal ;    // 连接池最大连接数  
  
    /**
     * Settings are read only when the instance is first created, while the sentinel check below
     * runs on every call.
     */
    public static synchronized JedisUtil getInstance() {  
    	Configuration config = Configuration.getInstance();
        if (redisUtils == null) {  
           redisUtils = new JedisUtil();  
           /*redis 参数*/   
            try {  
            	redisUtils.gateWayIp = config.getValue("gateWayIp");  
                redisUtils.gateWayPort = Integer.parseInt(config.getValue("gateWayPort"));  
                redisUtils.waitTimeout = Integer.parseInt(config.getValue("waitTimeout"));  
                redisUtils.maxWaitMillis = Integer.parseInt(config.getValue("maxWaitMillis"));  
                redisUtils.maxIdle = Integer.parseInt(config.getValue("maxIdle"));  
                redisUtils.maxTotal = Integer.parseInt(config.getValue("maxTotal"));  
            }  
            catch (Exception e) {  
              /*处理异常*/  
                e.printStackTrace();  
                // Integer.parseInt throws on a missing or non-numeric value, so that field and all
                // after it stay 0, yet the instance is still returned.
                log.error("---------------->>>读取 配置文件出错,请检查配置文件<<<----------------");  
            }  
        }  
        /*判断Redis 是否使用 sentinel */
        String masterIPSlave ,masterPortSlave; 
        // Sentinel mode needs both the slave address and its sentinel port to be non-null and
        // non-empty; otherwise poolType keeps its current value.
        masterIPSlave 			= config.getValue("gateWayIpSlave");  
		masterPortSlave 		= config.getValue("gateWayPortSlaveSentinel");  
        if(masterIPSlave != null && !"".equals(masterIPSlave) &&
        		masterPortSlave != null && !"".equals(masterPortSlave))
        	poolType = 2;
        return redisUtils;  
    }  
  
    /**
     * Builds the sentinel pool on first use or after it was closed, testing connections both when
     * borrowed and when returned.
     */
    private synchronized JedisSentinelPool getSentinelPool() {  
        if (sentinelpool == null||sentinelpool.isClosed() ) {  
            JedisPoolConfig jedisConfig = new JedisPoolConfig();  
            jedisConfig.setMaxTotal(redisUtils.maxTotal); 
            jedisConfig.setMaxIdle(redisUtils.maxIdle);  
            jedisConfig.setMaxWaitMillis(redisUtils.maxWaitMillis);  
  	        jedisConfig.setTestOnBorrow(true);
  	        jedisConfig.setTestOnReturn(true);
  	      Configuration config = Configuration.getInstance();
  	    /*redis w/r ip */  
      	 String masterIP, masterPort, masterIPSlave ,masterPortSlave; 
      	 // The master address is paired with gateWayPortSentinel rather than gateWayPort, so the
      	 // set holds sentinel endpoints; the HashSet keeps one entry if both settings give the
      	 // same host:port.
      	 masterIP 				= config.getValue("gateWayIp");  
      	 masterPort 			= config.getValue("gateWayPortSentinel");  
      	 masterIPSlave 			= config.getValue("gateWayIpSlave");  
      	 masterPortSlave 		= config.getValue("gateWayPortSlaveSentinel"); 
      	
      	Set<String> sentinels = new HashSet<String>();
      	sentinels.add(masterIP + ":" +masterPort);
      	/*增加sentinel slave 的ip与 端口*/  
      	if(masterIPSlave != null && !"".equals(masterIPSlave) &&
      			masterPortSlave != null && !"".equals(masterPortSlave)){
      		sentinels.add(masterIPSlave + ":" +masterPortSlave);
      	}   
      	// The master is looked up under the name mymaster through these sentinels.
      	sentinelpool = new JedisSentinelPool("mymaster", sentinels, jedisConfig);
        }  
        return sentinelpool;  
    }  
    /**
     * Builds the single-address pool on first use or after it was closed; connections are tested
     * only when borrowed.
     */
    private synchronized JedisPool getPool() {  
        if (pool == null||pool.isClosed() ) {  
            JedisPoolConfig jedisConfig = new JedisPoolConfig();  
            jedisConfig.setMaxTotal(redisUtils.maxTotal); 
            jedisConfig.setMaxIdle(redisUtils.maxIdle);  
            jedisConfig.setMaxWaitMillis(redisUtils.maxWaitMillis);  
            jedisConfig.setTestOnBorrow(true);
          
            // waitTimeout is in seconds, so a setting of 5 becomes a 5000 ms timeout.
            pool = new JedisPool(jedisConfig, gateWayIp, gateWayPort, waitTimeout*1000);  
        }  
        return pool;  
    }  
  
    /** 
     * 描述:调用这个方法是 要记住Jedis jedis=JedisUtil.getInstance().getJedis 并关闭
     */  
    public Jedis getJedis() {  
    	Jedis jedis = null ;	
    	try{
    		 // The pool used follows poolType as left by the latest getInstance call.
    		 if(poolType==2 ){
    		    	JedisSentinelPool sentinelpool = getSentinelPool();
    		    	jedis = sentinelpool.getResource();  
    		    }else{
    		    	JedisPool pool = getPool();  
    		    	jedis = pool.getResource();  
    			}  
    		// A connection that is not connected is reported as null, so every caller must check
    		// for null.
    		if(jedis == null || !jedis.isConnected()){
    			return null;
    		}else{
    			return jedis;
    		}
    	}catch(Exception e){
    		// Closing the pool that failed makes the next getJedis rebuild it, since both pool
    		// getters recreate a closed pool.
    		if(poolType==2){
    			if(sentinelpool != null)
    				sentinelpool.close();
    		}else{
    			if(pool != null)
    				pool.close();
    		}
    		// jedis is still null here when getResource itself threw, and closeJedis ignores null.
    		closeJedis(jedis);
    		return null;
    	}
    }  
    
    /**
     * True only when the connection reports connected and PING returns exactly PONG; the PING
     * itself can throw on a broken socket.
     */
    public boolean isConnected(Jedis jedis){
    	if(jedis == null){
    		return false;
    	}else if(jedis.isConnected()){
    		if (jedis.ping().equals("PONG")){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Hands the connection back to the pool matching poolType; nothing happens if that pool was
     * never built, and errors are only printed.
     */
    public void returnResource(Jedis jedis) {  
    	try{
    		if(poolType==2 ){
    			if(jedis != null&& sentinelpool!=null  )
    		    	sentinelpool.returnResourceObject(jedis);
    	    }else{
    	    	if(jedis != null&& pool !=null  )
    	    	{
    	    		pool.returnResourceObject(jedis);
    	    	}

    			} 
    	}catch(Exception e){
    		 e.printStackTrace();
    	}
    }  
    
    
    /**** 操作 redis 的方法 *******/  
    @SuppressWarnings("deprecation")  
    /*一条消息*/ 
    public boolean rpush(String key ,String strings) throws Exception {  
        boolean flag = false;  
        Jedis jedis = null;  
        try {   
            // Each wrapper borrows its own connection and releases it in finally, so no connection
            // is held between calls.
            jedis = getJedis();  
            jedis.rpush(key,strings);
            flag = true;  
        }catch(Exception e){
        	throw e;
        } finally {   
        	closeJedis(jedis);
        }  
        return flag;  
    }  

    /** 
     * 设置key的内容 
     * @param key 
     * @param val 
     * @return 
     */  
    public String set(String key, String val) throws Exception {  
        String flag = null;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.set(key, val);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
         
        return flag;  
    }  
	public long expire(String key, int iSeconds) throws Exception {  
        long flag = 0;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.expire(key, iSeconds);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
         
        return flag;  
    }  
    public boolean exists(String key) throws Exception { 
        boolean flag = false;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            jedis.exists(key);
            flag = true;
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
         
        return flag;  
    }  
    
    /** 
     * 根据key获取内容 
     * @param key 
     * @return 
     */  
    public String get(String key) throws Exception {  
        String flag = null;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.get(key);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
        return flag;  
    }  
    
    /** 
     * 根据key获取删除key
     * @param key 
     * @return 
     */  
    public long delete(String key) throws Exception {  
        // Returns the number of keys DEL removed, 0 when the key was absent.
        long flag = 0;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.del(key);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
        return flag;  
    } 
	  /**
	   * All keys go in one DEL command; the result counts only keys that existed, so two keys of
	   * which one exists give 1.
	   */
	  public long deleteAry(String [] key ) throws Exception {  
        long flag = 0;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.del(key);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
        return flag;  
    }
	  
	 /**
	  * Returns the PUBLISH reply, the number of subscribers that received the message.
	  */
	 public long publish(String channel, String message) throws Exception {  
        long flag = 0;   
        Jedis jedis = null;  
        try {   
            jedis = getJedis();  
            flag = jedis.publish(channel, message);  
        }catch(Exception e){
        	throw e;
        }   
        finally {
        	closeJedis(jedis);
        }
        return flag;  
    } 
	 
     /**
      * Called on both success and failure paths; for a pooled connection Jedis.close gives it back
      * to its pool, and any error is logged rather than thrown.
      */
     public void closeJedis(Jedis jedis){
    	 try {
			if(jedis!=null)
				 jedis.close();
			} catch (Exception e2) {
				log.error("Error occured " +  e2);
			}                                                           
     }
  
}
