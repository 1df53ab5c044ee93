/*
 * Picks which FS server to register with and sets up the SIP account for it through the Linphone
 * core. updateServerList flags the entry for the current host as defined, adding one if needed.
 * That flag makes pickWeightedServer return the entry directly; otherwise it draws among enabled
 * servers by weight. registerSip writes the chosen server's host and transport into the account
 * settings and records it in FsServer.selectedServer. The lists passed in are changed in place, so
 * callers see the removed and flagged entries.
 */
package unnamed;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.entity.FsServer;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.SettingsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public final class FsServerManager
{
    /**
     * Returns null for a null or empty list, when the remaining weights sum to zero, or when no
     * range matches. The first pass walks the list once, dropping disabled entries and stopping at
     * the first defined one. The second pass draws a number in [0, sum) and returns the server
     * whose [offset, offset + weight) range holds it, so each server's chance is weight / sum.
     */
    public static FsServer pickWeightedServer(List<FsServer> fsServers)
    {
        FsServer selectedServer = null;
        if(fsServers != null)
        {
            int sum = 0;

            Iterator<FsServer> iter = fsServers.iterator();
            FsServer fsServer = null;
            while(iter.hasNext())
            {
                fsServer = iter.next();
                // Removing through the iterator edits the caller's list without a
                // ConcurrentModificationException. Entries after a defined server are never
                // reached, so disabled ones there stay in the list.
                if(!fsServer.enabled)
                {
                    iter.remove();
                    continue;
                }

                // A defined server wins outright and skips the random draw, even when weighted
                // servers come before it.
                if(fsServer.defined)
                {
                    selectedServer = fsServer;
                    break;
                }

                sum += fsServer.weight;
                // retryCount is reused to hold this server's start offset in the running total.
                // Example: weights 2, 3, 5 give offsets 0, 2, 5 and a sum of 10; a draw of 6 lies
                // in [5, 10) and picks the third server.
                fsServer.retryCount = sum - fsServer.weight;
            }

            // nextInt throws for a bound of zero, which the sum > 0 check rules out.
            if(selectedServer == null && fsServers.size() != 0 && sum > 0)
            {
                int rnd = new Random().nextInt(sum);
                iter = fsServers.iterator();
                fsServer = null;
                while(iter.hasNext())
                {
                    fsServer = iter.next();

                    int segStart = fsServer.retryCount;
                    int segEnd = fsServer.retryCount + fsServer.weight;
                    if(rnd >= segStart && rnd < segEnd)
                    {
                        selectedServer = fsServer;
                        break;
                    }
                }
            }
        }

        return selectedServer;
    }

    /**
     * Returns true at once when the core's default proxy already reports RegistrationOk and
     * isRegistered. Otherwise it returns false for a null server, and false if saving a new
     * account throws. On success it creates or updates the SIP account with the server host on
     * port 443 and the chosen transport. It then sets PhoneCallApplication.isRegistered to true
     * and stores the server in FsServer.selectedServer.
     */
    public static boolean registerSip(FsServer fsServer)
    {
    	boolean rs = false;
    	
    	LinphoneCore con = CallManager.getCore();
        LinphoneCore.RegistrationState state = null;
        boolean convRegistered = false;
        if(con!=null && con.getDefaultProxyConfig() != null)
        {
        	state = con.getDefaultProxyConfig().getState();
            convRegistered = con.getDefaultProxyConfig().isRegistered();
        }

        if(state == LinphoneCore.RegistrationState.RegistrationOk && convRegistered)
        {
            rs = true;
        	FileLogger.info("本来就已注册，无需再注册");
            return rs;
        }
        
        if(fsServer==null){
        	FileLogger.info("FS为空，跳出");
        	return rs;
        }
        
        // The port is 443. Example: host "h" becomes "h:443".
        String theSipHost = fsServer.host + ":" + "443";

        FileLogger.info(new Object[] {"theSipHost1 ", theSipHost});

        // The contact record is changed and saved before the account step, so it stays changed
        // even when saving the account fails below.
        Contact.self.addAccount(FsServer.defaultUsername, theSipHost, "AVACCOUNT");
        ChatDatabase.getInstance().updateContact(Contact.self);



        String loginHost = FsServer.defaultUsername;
        String domain = FsServer.defaultPassword;
        String proxy = null;
        SettingsManager.getInstance();
        String tlson = "1";
        // An empty stored value, which is getTlsOn's default, leaves tlson at "1", so TLS is used
        // unless another value has been saved. Any value other than "1" selects UDP.
        String spTlson = PrefsStore.getTlsOn();
        if(!spTlson.isEmpty())
        {
        	tlson = spTlson;
        }

        // select udp or tls
        FileLogger.debugFormat("spTlson=%s, tlson=%s", spTlson, tlson);
        if(tlson.equals("1"))
        {
            theSipHost = theSipHost.replaceAll(":6650$", ":6651");
            proxy = "sip:" + theSipHost + ";transport=tls";
        }
        else
        {
            theSipHost = theSipHost.replaceAll(":6651$", ":6650");
            proxy = "sip:" + theSipHost + ";transport=udp";
        }

        // With no account yet, a new one is built on the core and saved, then updated with the
        // same values; otherwise the existing account is updated.
        if(SettingsManager.getAccountCount() == 0)
        {
            SettingsManager.AccountBuilder b = new SettingsManager.AccountBuilder(CallManager.getCore()).setLoginHost(loginHost).setDomain(domain).setSipHost(theSipHost).setProxy(proxy);
            try
            {
                b.saveNewAccount();
                FileLogger.debug("sip account saved");
                SettingsManager.getInstance();

                SettingsManager.updateAccount(loginHost, domain, theSipHost);
            }
            catch(LinphoneCoreException e)
            {
                e.printStackTrace();
                return rs;
            }
        }
        else
        {
            SettingsManager.getInstance();

            SettingsManager.updateAccount(loginHost, domain, theSipHost);
            FileLogger.debug("sip account updated");
        }
        PhoneCallApplication.isRegistered = Integer.valueOf(0).intValue() == 0;
        FsServer.selectedServer = fsServer;
    	rs = true;
    	return rs;
    }

	/**
	 * Makes sure the list holds a defined entry for the current host. The host is trimmed first,
	 * and the text "null" counts as no host. A matching entry gets defined = true; if none
	 * matches, a new defined entry with that host is appended. Defined flags already set on other
	 * entries are left as they are. A null list becomes a new list, which stays empty when there
	 * is no host.
	 */
	public static List updateServerList(List<FsServer> fsServerList, String currentFsHost)
	{
		currentFsHost = trimToNull(currentFsHost);
		String defaultFsHost = trimToNull(null);
		
		boolean b1 = hasValue(currentFsHost);
		boolean b2 = hasValue(defaultFsHost);
		
		if (fsServerList == null) {
		    fsServerList = new ArrayList<FsServer>();
	        if (b1) {
	            FsServer defaultFs = new FsServer();
	            defaultFs.host = currentFsHost;
	            defaultFs.defined = true;
	            fsServerList.add(defaultFs);
	            return fsServerList;
	        }
	        else if (b2) {
	            FsServer defaultFs = new FsServer();
	            defaultFs.host = defaultFsHost;
	            defaultFs.defined = true;
	            fsServerList.add(defaultFs);
	            return fsServerList;
	        }
        }

		FsServer defaultFs = null;
		FsServer defaultFs2 = null;
		for (FsServer fs : fsServerList) {
			if (currentFsHost != null ) {
				if (currentFsHost.equals(fs.host)) {
					fs.defined = true;
					defaultFs2 = fs;
					break;
				}
			}
			else if (defaultFsHost != null) {
				if (defaultFsHost.equals(fs.host)) {
					fs.defined = true;
					defaultFs = fs;
					break;
				}
			}
		}

		if (b1 && defaultFs2 == null) {
			defaultFs2 = new FsServer();
			defaultFs2.host = currentFsHost;
			defaultFs2.defined = true;
			fsServerList.add(defaultFs2);
		}
		else if (b2 && defaultFs == null && defaultFs2 == null) {
			defaultFs = new FsServer();
			defaultFs.host = defaultFsHost;
			defaultFs.defined = true;
			fsServerList.add(defaultFs);
		}

		return fsServerList;
	}

	/**
	 * Trims surrounding spaces and turns the literal text "null" into null. Example: " null "
	 * gives null and " a " gives "a", while "" stays an empty string rather than null.
	 */
	private static String trimToNull(String s)
    {
		if (s != null) {
			s = s.trim();
			if (s.equals("null")) s = null;
		}

		return s;
    }

	/**
	 * False for null, "null", an empty string or one that starts with a space; the length check
	 * catches the empty string that trimToNull can return.
	 */
	private static boolean hasValue(String s)
	{
		return s != null && !s.equals("null") && s.length() > 0 && !s.startsWith(" ");
	}
}
