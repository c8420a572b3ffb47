/*
 * Holds the shared state of device setup in one lazily created instance: serial, SSID, found
 * device, module link status and assorted flags read and written through accessors. On Wi-Fi,
 * findDev broadcasts a query and records a reply whose serial matches. buildConnect opens a TCP
 * link to the module through TcpClient on the shared pool. easyLink starts two threads sharing the
 * elConnecting flag: one keeps encoding SSID, password and user info into multicast destinations
 * and packet lengths, and one listens on port 49999 for a JSON reply whose product_type matches
 * curProductType. The loops stop only through setElConnecting(false) or close().
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.network.MxModuleUtil;
import com.mx.elvovel.network.TcpClient;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.DmHelpUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.NwSoftApView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConnectManager {
	private String ssid = "";
	private byte[] apStationBytes;
	private Executor executor;
	private int configCode;
	private String deviceId;
	private String productId;
	private String nickName;
	private String mark;
	private int responseCode;
	private boolean markActive;
	private boolean isConfigOk = false;
	private boolean isConnectOk = false;
	private boolean isOneStepOnline;
	private boolean markForBind;
	// 是否是新设备：mode3162
	private boolean isModel3162 = true;
	private String curProductType = "checker";
	public static final int CONFIG_CODE_READ_OK = 100;
	public static final int CONFIG_CODE_WRITE_OK = 200;
	public static final int CONFIG_CODE_APPLING = 300;
	public static final int CONFIG_CODE_CONNECT_OK = 400;
	private DatagramSocket elDataSocket;
	private DatagramSocket socketQuery;
	private TcpClient tcpClient;
	
	private DeviceInfo curDeviceInfo;
	private String sn;
	/**
	 * States of connectStatus: connect moves CONNECT_NO to CONNECT_ING, a failed TcpClient and
	 * closeSocket put it back to CONNECT_NO, and only setConnectStatus can set CONNECT_OK.
	 */
	public static final int CONNECT_NO = 0;
	public static final int CONNECT_ING = 1;
	public static final int CONNECT_OK = 2;
	private int connectStatus;
	/**
	 * Built by getIns on first use and dropped by destroy, so the next getIns starts with default
	 * field values.
	 */
	private static ConnectManager ins;
	/**
	 * Destination port of every provisioning datagram sent by elConfig.
	 */
	public static final int EL_PORT = 10000;
	/**
	 * Local port that mUdpServer binds to wait for the device's JSON reply.
	 */
	public static final int EL_FIND_PORT = 49999;
	/**
	 * elConfig sends this with a length of 20, so only its first 20 bytes go out.
	 */
	private static final String EL_SYNCHSTRING = "abcdefghijklmnopqrstuvw";
	/**
	 * Rewritten by elConfig before each packet; it holds the last address used.
	 */
	private String elIp;
	/**
	 * Keeps both easyLink threads looping; it must be true before they start, or they exit at
	 * once.
	 */
	private boolean elConnecting = false;
	
	/**
	 * Default module address for buildConnect; the system property elvovel.module.host overrides
	 * the host only.
	 */
	public static final String IP_MODULE = "10.10.10.1";
	public static final int PORT_MODULE = 8080;
	
	public static ConnectManager getIns() {
		if (ins == null) {
			ins = new ConnectManager();
		}
		return ins;
	}
	
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getSn() {
		return sn;
	}
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public void setCurDeviceInfo(DeviceInfo info) {
		curDeviceInfo = info;
	}
	public DeviceInfo getCurDeviceInfo() {
		return curDeviceInfo;
	}
	
	/**
	 * Broadcasts a query to port 80 and accepts the first reply within a second. A device is
	 * recorded only if its serial equals the one set by setSn. Any failure is silently dropped.
	 */
	public void findDev(final BaseActivity act) {
		// Each qualifying call queues a new task, so repeated calls can have several queries
		// pending at once.
		if (DeviceUtil.isWifi() && curDeviceInfo == null) {
			getExecutor().execute(new Runnable() {
				public void run() {
					DatagramSocket udpSocket = null;
					try {
						udpSocket = new DatagramSocket();
						final String dataStr = "bb0000060a0251010000";
						byte[] bt = DmHelpUtil.hexStringToBytes(dataStr);
						InetAddress addr = InetAddress.getByName(System.getProperty("elvovel.discovery.host", "255.255.255.255"));
						DatagramPacket dataPacket = new DatagramPacket(bt,bt.length, addr, 80);
	
	    				// The reply is read at offsets 10 (18-byte MAC) and 94 (32-byte serial),
	    				// so it needs 126 bytes to fill both fields.
	    				byte[] buf = new byte[256];
	    				DatagramPacket dpIn = new DatagramPacket(buf, buf.length);
						udpSocket.send(dataPacket);
						// One second, the soft-AP view's find tick; then the task ends and frees its
						// pool thread.
						udpSocket.setSoTimeout(1000);
						// Blocks until a reply arrives or the timeout throws, which the catch
						// below absorbs.
						udpSocket.receive(dpIn);
						udpSocket.close();
	
						// getData returns the whole 256-byte buffer, not just the reply, so fields
						// past the end of a short reply read as zero bytes.
						byte[] data = dpIn.getData();
						byte[] macBuf = new byte[18];
						System.arraycopy(data, 10, macBuf, 0, macBuf.length);
						byte[] snBuf = new byte[32];
						System.arraycopy(data, 94, snBuf, 0, snBuf.length);
						String mac = new String(MxModuleUtil.filterStrOfBytes(macBuf)).trim();
						String snTemp = new String(MxModuleUtil.filterStrOfBytes(snBuf)).trim();
						LogUtil.d("mac="+mac+" sn="+snTemp);
						// Checked again because another task may have recorded a device while this
						// one waited.
						if (curDeviceInfo == null && !StringUtil.isStringEmpty(snTemp)) {
							if (snTemp.equals(sn)) {
								curDeviceInfo = new DeviceInfo();
								curDeviceInfo.setSn(snTemp);
								curDeviceInfo.setMac(mac);
								act.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_FIND_SUC);
							}
						}
					} catch (Exception e) {
						if (udpSocket != null) {
							udpSocket.close();
						}
					}
				}
			});
		}
	}

	/**
	 * The only place CONNECT_OK can be set in this code.
	 */
	public void setConnectStatus(int cs) {
		connectStatus = cs;
	}
	
	/**
	 * Only starts when no link exists or is pending. The status is set to CONNECT_ING before the
	 * thread runs. If TcpClient fails, the status goes back to CONNECT_NO, so the next call tries
	 * again.
	 */
	private void connect(final String ip, final int port) {
		if (connectStatus != CONNECT_OK && connectStatus != CONNECT_ING) {
			LogUtil.d("connect ip="+ip+" port="+port);
			connectStatus = CONNECT_ING;
			getExecutor().execute(new Runnable() {
				public void run() {
					try {
						// On an exception the assignment does not happen, so tcpClient keeps any
						// earlier instance.
						tcpClient = new TcpClient(port, ip);
					} catch (Exception e) {
						connectStatus = CONNECT_NO;
					}
				}
			});
		}
	}
	
	/**
	 * Resetting the status lets the next buildConnect pass connect's guard.
	 */
	public void closeSocket() {
		if (tcpClient != null) {
			tcpClient.closeSocket();
		}
		connectStatus = CONNECT_NO;
	}
	
	public void buildConnect() {
		connect(System.getProperty("elvovel.module.host", IP_MODULE), PORT_MODULE);
	}
	
	/**
	 * One pool of 20 threads, shared by findDev and connect, is made on first call and kept.
	 */
	public Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(20);
		}
		return executor;
	}
	
	/**
	 * If the broadcast socket cannot be opened, the error is only logged and both threads still
	 * start; each failed round in the sender loop is logged and the loop goes on.
	 */
	public void easyLink(final String ssid, final String key, final String userInfo, final MCallback mc) {
		LogUtil.d("easyLink() ssid="+ssid+" userInfo="+userInfo);
		elConnecting = true;
		try {
			elDataSocket = new DatagramSocket();
			elDataSocket.setBroadcast(true);
		} catch (Exception e1) {
			e1.printStackTrace();
			LogUtil.e("easyLink() e1=" + e1.toString());
		}
		new Thread(new Runnable() {
			public void run() {
				mUdpServer(mc);
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				while (elConnecting) {
					try {
						elConfig(ssid, key, userInfo);
						// Pause between full rounds of sync and data packets.
						Thread.sleep(50);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("easyLink() e2=" + e.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Sleeps 500 ms before each receive. A matching reply stores its code and calls mc with (0,
	 * 24, 0, null), and the loop keeps going, so every matching reply calls back again.
	 * Unparseable text is ignored. receive has no timeout, so a cleared elConnecting is seen only
	 * after the next packet or once close() makes receive throw.
	 */
	private void mUdpServer(MCallback mc) {
		 try {
            socketQuery = new DatagramSocket(EL_FIND_PORT);
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (elConnecting) {
            		Thread.sleep(500);
            		socketQuery.receive(packet);
                int len = packet.getLength();
                if(len > 0)
                {
                    try {
                        String result = new String(buf, 0, len, "UTF-8");
                        JSONObject rsp = new JSONObject(result);
                        int code = rsp.optInt("code");
                        String productType = rsp.optString("product_type");
                        if (!StringUtil.isStringEmpty(productType) && productType.equals(curProductType)) {
                        	responseCode = code;
							mc.mCallback(0, 24, 0, null);
                        } else {
                            // A reply with a missing or different product_type ends the listener
                            // for good; the socket stays open until close().
                            return;
                        }
                    } catch (Exception e)
                    {
                    }
                }
            }
       } catch (Exception e) {
            LogUtil.e("mUdpServer() e=" + e.toString());
       }
	}
	
    private void elConfig(String mSsid, String mPwd ,String userInfo) throws SocketException, Exception {
        byte []syncHBuffer = EL_SYNCHSTRING.getBytes();
        byte []s_key = new byte[mPwd.getBytes("UTF-8").length];
        byte []s_ssid = new byte[mSsid.getBytes("UTF-8").length];
        byte []data = new byte[2];
        // User info uses the platform default charset, while the SSID and password use UTF-8.
        int userlength = userInfo.getBytes().length;
        byte []userinfoArr = new byte[userlength];  
        System.arraycopy(userInfo.getBytes(), 0, userinfoArr, 0, userlength);
        System.arraycopy(mPwd.getBytes("UTF-8"), 0, s_key, 0, s_key.length);
        System.arraycopy(mSsid.getBytes("UTF-8"), 0, s_ssid, 0, mSsid.getBytes("UTF-8").length);
        // The cast keeps only the low 8 bits, so a 300-byte SSID would be sent as length 44.
        data[0] = (byte)s_ssid.length;
        data[1] = (byte)s_key.length;
        byte []temp = byteMerger(s_ssid,s_key);
        data = byteMerger(data,temp);
        // Sync destination is the property prefix (default 239.118) plus ".0.0".
        elIp = System.getProperty("elvovel.easylink.sync", "239.118") + ".0.0";
        byte []bb = new byte[20];
        for(int i = 0 ;i<5;i++) {
            InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(elIp),EL_PORT);
            DatagramPacket dp = new DatagramPacket(syncHBuffer, bb.length, sockAddr);
            elSendData(dp);
        }
        // An empty user info is announced as length 1.
        if(userlength == 0){
            userlength++;
        }
        // Even length with no user info appends [len,0,0], even with user info appends [len,0],
        // and odd appends [0,len,0].
        if(data.length % 2 == 0){
            if(userinfoArr.length == 0){
                byte []temp_length = new byte[3];
                temp_length[0] = (byte)userlength;
                data = byteMerger(data,temp_length);
            }else{
                byte []temp_length = new byte[2];
                temp_length[0] = (byte)userlength;
                data = byteMerger(data,temp_length);
            }
        }else{
            byte []temp_length = new byte[3];
            temp_length[1] = (byte)userlength;
            data = byteMerger(data,temp_length);
        }
        data = byteMerger(data,userinfoArr);  
        // Each byte pair becomes the last two octets of the destination; an odd final byte is
        // paired with 0.
        int k = 0;
        while(k < data.length){
            if(k+1 < data.length){
                elIp= System.getProperty("elvovel.easylink.data", "239.126")+"."+(0xff & data[k])+"."+(0xff & data[k+1]);
            }else{
                elIp = System.getProperty("elvovel.easylink.data", "239.126")+"."+(0xff & data[k])+".0";
            }
            InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(elIp),EL_PORT);
            // The payload is all zeros; only its length k/2+20 carries data, giving the pair's
            // index (pair 0 is 20, pair 1 is 21).
            byte []payload = new byte[k/2+20];
            DatagramPacket dp = new DatagramPacket(payload,k/2 + 20,sockAddr);
            elSendData(dp);
            k+=2;
        }
    }
    
    /**
     * Returns a new array holding byte_1 followed by byte_2; neither input is changed.
     */
    private byte[] byteMerger(byte [] byte_1, byte [] byte_2){   
        byte [] byte_3 = new byte[byte_1.length+byte_2.length];   
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);   
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);   
        return byte_3;   
    }   
    
    /**
     * Uses the socket opened by easyLink; before the first easyLink it is null.
     */
    private void elSendData(DatagramPacket packet) throws Exception {
        elDataSocket.send(packet);
    }
    
	public void setApStationBytes(byte[] apStationBytes) {
		this.apStationBytes = apStationBytes;
	}

	public byte[] getApStationBytes() {
		return apStationBytes;
	}
	
	public void setConfigCode(int configCode) {
		this.configCode = configCode;
	}
	public int getConfigCode() {
		return configCode;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public boolean isMarkActive() {
		return markActive;
	}
	public void setMarkActive(boolean markActive) {
		this.markActive = markActive;
	}

	public boolean isConfigOk() {
		return isConfigOk;
	}

	public void setConfigOk(boolean isConfigOk) {
		this.isConfigOk = isConfigOk;
	}
	public String getMark() {
		return mark;
	}
	public boolean isConnectOk() {
		return isConnectOk;
	}

	public void setConnectOk(boolean isConnectOk) {
		this.isConnectOk = isConnectOk;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	/**
	 * The code field of the last matching reply; optInt makes it 0 when the field is absent.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Passing false is what ends the sender loop and, after its next packet, the listener loop.
	 */
	public void setElConnecting(boolean elConnecting) {
		this.elConnecting = elConnecting;
	}

	/**
	 * Closing socketQuery makes a blocked receive throw, which ends mUdpServer through its outer
	 * catch. elConnecting is left unchanged.
	 */
	public void close() {
		try {
			if (elDataSocket != null) {
				elDataSocket.close();
			}
			if (socketQuery != null) {
				socketQuery.close();
			}
		} catch (Exception e) {
		}
	}

	public boolean isOneStepOnline() {
		return isOneStepOnline;
	}

	public void setOneStepOnline(boolean isOneStepOnline) {
		this.isOneStepOnline = isOneStepOnline;
	}
	
	public boolean isModel3162() {
		return isModel3162;
	}

	public void setModel3162(boolean isModel3162) {
		this.isModel3162 = isModel3162;
	}

	public String getCurProductType() {
		return curProductType;
	}

	public void setCurProductType(String curProductType) {
		this.curProductType = curProductType;
	}

	public boolean isMarkForBind() {
		return markForBind;
	}

	public void setMarkForBind(boolean markForBind) {
		this.markForBind = markForBind;
	}
	
	/**
	 * Drops only the reference; open sockets, the pool and running threads are not touched here.
	 */
	public static void destroy() {
		ins = null;
	}

	/**
	 * Sends time zone and location from ConfigApp, then either sn or product_type, through
	 * MRequestUtil.reqMarkCreate. Any exception while building is swallowed, so a partly filled
	 * JSON is still sent.
	 */
	public void markCreate(MCallback mc) {
		JSONObject json = new JSONObject();
		try {
			json.put("time_zone", DeviceUtil.getCurTimeZone());
			JSONObject location = new JSONObject();
			location.put("province", ConfigApp.getCurProvince());
			location.put("city", ConfigApp.getCurCity());
			location.put("street", ConfigApp.getCurCityAddr());
			location.put("lat", ConfigApp.getCurLat());
			location.put("long", ConfigApp.getCurLong());
			json.put("location", location);
			
    		// Read through getIns, which is this object unless destroy ran in between.
    		String sn = getIns().getSn();
			// Serials longer than 12 characters are sent as sn. Otherwise, or with no serial set,
			// the current product type is sent.
			if (sn != null && sn.length() > 12) {
				json.put("sn", sn);
			} else {
				json.put("product_type", ConnectManager.getIns().getCurProductType());
			}
		} catch (Exception e) {
		}
		LogUtil.d("reqMarkCreate() json="+json.toString());
		MRequestUtil.reqMarkCreate(mc, json.toString());
	}
}
