/*
 * Describes one server entry: host, domain, load weight, reachability and retry state. Static
 * fields hold the shared server lists, default credentials and the currently selected server.
 * clone delegates to copyServer.
 */
package cn.com.dormetra.entity;

import java.util.List;

/**
 * 代表一个freeSwitch Server服务器
 *
 */
public class FsServer implements Cloneable{
	//服务器IP
	public String host;
	//服务器Domain
	public String domain;
	//服务器负载权值
	public int weight;
	
    public static String defaultUsername=null;
    public static String defaultPassword=null;
	//初始化服务器列表
	public static List<FsServer> serverList = null;
	
	//通过云对讲App获取的FsServer	
	public static List<FsServer> definedServerList = null;
	
	//已注册的服务器
	public static FsServer selectedServer = null;
	
	public boolean enabled = true; //当前服务器是否可到达
	
	public int retryCount = 0; //服务器尝试重新连接的次数
	
	public boolean defined = false;//是否着通过云对讲 App SDK 获取的服务器
	
	public String ip;

	//服务器类型(节点列表中的 type)
	public String type;

	//服务器列表的 SIP 地址
	public static List<String> serverUrls = null;

	public String toUrl() {
		// For a host h this gives "sip:h"; the domain is not used.
		return "sip:" + host;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return copyServer();
	}
	
	@Override
	public String toString() {
		return "host="+host+"domain="+domain+"weight="+weight+"isDefined="+defined;
	}
	
	
	/**
	 * clone FsServer
	 * @return
	 */
	public final FsServer copyServer(){
		
		FsServer fsServer = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares the same String instances,
			// while the static fields are not per instance.
			fsServer = (FsServer) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return fsServer;
	}
	
	
}
