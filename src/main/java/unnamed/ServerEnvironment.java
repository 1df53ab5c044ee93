/*
 * Holds the server addresses for three environments, public, test and dev, as three shared
 * instances whose subclass constructors fill in the fields. getCurrent chooses one from
 * AppHelper.getClientVersion(). Most URL getters put a host saved by PrefsStore.savePgmHost in
 * place of the built-in one when one is present. The static helpers cycle through the environment
 * names and label them.
 */
package unnamed;

/**
 * 各种环境
 */
public class ServerEnvironment
{
	/**
	 * Created when the class loads, so each constructor reads AppConfig.useCasLogin once at that
	 * time; a later change to the flag does not change loginUrl.
	 */
	public static ServerEnvironment DEV_ENVIRONMENT = new DevEnvironment();
	public static ServerEnvironment TEST_ENVIRONMENT = new TestEnvironment();
	public static ServerEnvironment PUBLIC_ENVIRONMENT = new PublicEnvironment();

	String loginUrl;
	String baseUrl;
	String casUrl;
	String casHost;
	String host;
	String gatewayUrl;

    public final String getLoginUrl()
    {
        String[] hosts = loginUrl.split("//");
        return  hosts[0] +"//"+ PrefsStore.getPgmHost(hosts[1]);
    }

    public final String getCasUrl()
    {
        return  casUrl;
    }

    public final String getHost()
    {
        return host;
    }

    public final String getPushWsUrl()
    {
        // Always uses the ws scheme, whatever scheme the other URLs use.
        return "ws://"+PrefsStore.getPgmHost(host)+"/push/subscribe";
    }

    public final String getGatewayUrl()
    {
        // Only the scheme comes from gatewayUrl; the host part is the saved pgm host or, when none
        // is saved, the host field.
        String[] hosts = gatewayUrl.split("//");
        return  hosts[0] +"//"+ PrefsStore.getPgmHost(host);
    }

    public final String getHttpsUrl()
    {
        return "https://" + PrefsStore.getPgmHost(host);
    }

    public static ServerEnvironment getCurrent()
    {
    	// Any name other than the three known ones maps to the public environment.
    	switch(AppHelper.getClientVersion())
    	{
    		case "public":
    			return PUBLIC_ENVIRONMENT;
    		case "test":
    			return TEST_ENVIRONMENT;
    		case "dev":
    			return DEV_ENVIRONMENT;
    		default:
    			return PUBLIC_ENVIRONMENT;
    	}
    }

    /**
     * 获取环境名称
     * */
    public static String getEnvName(){
    	return AppHelper.getClientVersion();
    }
    
    /**
     * 获取下一个环境名称
     * */
    public static String getNextEnvironmentName(){
    	return nextEnvironment(AppHelper.getClientVersion());
    }
    
    /**
     * 获取下一个环境名称
     * @param envName 环境名称
     * */
    public static String nextEnvironment( String envName){
    	// Cycles public to test to dev and back to public; a null name throws NullPointerException
    	// from the switch.
    	switch (envName)
		{
			case "public":
				return "test";
			case "test":
				return "dev";
			case "dev":
				return "public";
			default:
				return "test";// 默认返回测试环境
		}
    }
    
    public static String getEnvDisplayName(String envName){
    	// Maps each of the three names to its Chinese label for display; as with nextEnvironment,
    	// a null name throws from the switch.
    	switch (envName){
			case "test":
				return "测试";
			case "public":
				return "正式";
			case "dev":
				return "开发";
			default:
				return "正式";// 默认返回正式环境
		}
    }
    
    public static final class DevEnvironment extends ServerEnvironment
    {
        public DevEnvironment()
        {
            baseUrl = "https://203.0.113.10:8084";
            loginUrl = "https://203.0.113.10:8084";
            casUrl = "https://203.0.113.10:8084";
            casHost = "203.0.113.10:8084";
            host = "203.0.113.10:8084";
            gatewayUrl = "https://203.0.113.10:8084";

        }
    }

    public static final class PublicEnvironment extends ServerEnvironment
    {
        public PublicEnvironment()
        {
        	baseUrl = "https://app.example";
            casUrl = "https://auth.example";
            casHost = "auth.example";
            host = "app.example";
            gatewayUrl = "https://app.example";
			if (AppConfig.useCasLogin) {
				loginUrl = "https://auth.example";
			} else {
				loginUrl = "https://app.example";
			}
        }
    }

    public static final class TestEnvironment extends ServerEnvironment
    {
        public TestEnvironment()
        {
        	baseUrl = "https://staging.example";
            loginUrl = "https://staging.example";
            casUrl = "https://staging.example";
            casHost = "staging.example";
            host = "staging.example";
            gatewayUrl = "https://staging.example";
			if (AppConfig.useCasLogin) {
				loginUrl = "https://staging.example";
			} else {
				loginUrl = "https://staging.example";
			}
		}
    }
}
